/*
 * Sends upsell checkout and pre-checkout requests for the cart. Each public entry point wraps its
 * inputs in a request object, and that object's buildParams supplies the method-specific fields.
 * BaseRequest then adds the shared cart fields, attaches the cart data file and any cover images,
 * posts everything through WrendaApiClient and reports the result to the PaymentPage. Card, ELV
 * and nonce checkouts wait for Braintree device data through submit, while preCheckout goes
 * straight to uploadWithoutDeviceData. A successful checkout deletes the cart data file and stores
 * any returned 3ds_nonce in UpsellManager, and a later CreditCardRequest sends that value back as
 * server_payment_nonce.
 */
package com.zalrolix.wrenda.workflow.pages.payment.checkout;

import android.text.TextUtils;

import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.LocalPaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.zalrolix.devicedata.BraintreeDeviceData;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentPage;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory.UpsellType;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.CartOrderManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

class PaymentSubmitter5 extends PaymentCheckoutBase {

	@Override
	public void checkoutWithCreditCard(PaymentPage paymentPage, String cardholderName, String cardNumber, String cardExpiration, String cardExpiration2, boolean rememberSaveCard, boolean rememberCard, String originalOrder, boolean autoPay, UpsellType cartType, boolean payAgain)
	{
		// The base request's pay_again comes from autoPay, while payAgain goes only into the card
		// fields built by getBaseCCParamters.
		CreditCardRequest request = new CreditCardRequest(paymentPage, cardholderName, cardExpiration2, rememberCard, originalOrder, cardNumber, cardExpiration, rememberSaveCard, autoPay, cartType, payAgain);
		request.submit();
	}
	
	@Override
	public void checkoutWithElv(PaymentPage paymentPage, String accountHolderName, String accountNumber, String bankLocation, String bankLocationId, String bankName, String rechargeAgreementId, String originalOrder, boolean autoPay, UpsellType cartType) {
		// autoPay becomes the base pay_again value, and that is the one the server receives,
		// because upload writes pay_again after buildParams returns.
		ElvRequest request = new ElvRequest(paymentPage, accountHolderName, accountNumber, bankLocation, bankLocationId, bankName, rechargeAgreementId, originalOrder, autoPay, cartType);
		request.submit();
	}

    @Override
    public void checkoutWithNonce(PaymentPage paymentPage, String serverPaymentNonce, String altServerPaymentNonce, String expiredServerPaymentNonce, String rechargeAgreementId, boolean done, String originalOrder, PaymentMethodNonce nonce, UpsellType cartType, PaymentMethod localPaymentType, boolean done2, boolean payAgain) {
		// Arguments are mapped by position: originalOrder becomes agreementId and orig_order,
		// done2 decides remembered_for_user, and payAgain turns on sending the server nonces. The
		// base pay_again flag comes from UpsellManager.isUpsellMode() instead.
		NonceRequest request = new NonceRequest(paymentPage, serverPaymentNonce, altServerPaymentNonce, expiredServerPaymentNonce, rechargeAgreementId, cartType, originalOrder, nonce, true, localPaymentType, done2, payAgain);
		request.submit();
    }

    @Override
    public void preCheckout(PaymentPage paymentPage, UpsellType cartType, String paymentId, PaymentMethod localPaymentType) {
        // Called with no params, so buildParams sees an empty array and the request carries only
        // paymentID plus the shared cart fields.
        PaymentIdRequest request = new PaymentIdRequest(paymentPage, cartType, paymentId, localPaymentType);
        request.uploadWithoutDeviceData();
    }
	
	/**
	 * Holds the page, cart type and order flags shared by every request type. Subclasses supply
	 * only their own fields through buildParams, and the base keys are written afterwards, so they
	 * replace any same-named keys a subclass returns.
	 */
	public abstract class BaseRequest {
		
		/**
		 * May be null. Every progress and result call checks it first, so requests still go out
		 * without a page.
		 */
		protected PaymentPage paymentPage = null;
		protected UpsellType cartType;
		protected String originalOrder;
		private boolean payAgain;
        /**
         * Handed back to processSucceededResult, and null for card and ELV requests.
         */
        protected PaymentMethod paymentOption;
		
		public BaseRequest(PaymentPage paymentPage, UpsellType cartType, String originalOrder, boolean payAgain, PaymentMethod paymentOption) {
			this.paymentPage = paymentPage;
			this.cartType = cartType;
			this.originalOrder = originalOrder;
			this.payAgain = payAgain;
            this.paymentOption = paymentOption;
		}
		
		/**
		 * Receives the varargs given to submit or uploadWithoutDeviceData. Returning null is
		 * allowed and is treated as an empty map.
		 */
		public abstract HashMap<String, String> buildParams(Object... params);
		
		// Uploads only after the Braintree device data is available.
		public void submit(final Object... params) {
			// The upload runs inside the callback, so nothing is sent until BraintreeDeviceData
			// reports completion, and only then is device_data read.
			BraintreeDeviceData.waitDeviceData(new BraintreeDeviceData.DeviceDataCallback() {
				@Override
				public void onComplete() {
                    upload(params);
				}
			});
		}
		
		/**
		 * Runs once device data is ready. showPaymentProgress fires before the payment file check, so
		 * a missing file or an exception leaves the page with no response or error callback.
		 */
		private void upload(Object... params) {
			try {
				if (paymentPage != null) {
					paymentPage.showPaymentProgress();
				}
				// The path depends on cartType, so each upsell type reads and sends its own cart
				// data file.
				File paymentFile = new File(CartOrderManager.getInstance().getCartDataPath(cartType));

				// If the cart data file does not exist, no request is made.
				if (paymentFile.exists()) {
					HashMap<String, String> dictionParams = buildParams(params);
					if (dictionParams == null) {
						dictionParams = new HashMap<String, String>();
					}
					
					// cartID and fileName share the cart code, so code ABC gives fileName
					// ABC.json.
					String orderId = PBCart.getInstance().getCartCode();
					dictionParams.put("cartID", orderId);
					dictionParams.put("orig_order", originalOrder);
					dictionParams.put("pay_again", payAgain?"1":"0");
					// real_finalize_order is 0 only when more than one offer is held. One offer or
					// none gives 1, and two or more give 0.
					if (UpsellManager.getInstance().hasOffers() && UpsellManager.getInstance().getOffers().size() > 1) {
						dictionParams.put("real_finalize_order", "0");
					}
					else {
						dictionParams.put("real_finalize_order", "1");
					}
					dictionParams.put("fileName", orderId + ".json");
					dictionParams.put("device_data", BraintreeDeviceData.getBrainTreeCorrelationId());
					
					HashMap<String, File> dictionFiles = new HashMap<String, File>();
					// The cart data file is always sent under Filedata. Cover files are added
					// below only for the upgrade and more-books cart types.
					dictionFiles.put("Filedata", paymentFile);
					
					// For hardcover upgrades the checkout-clicked flag is set, and each cart book
					// that has a cover file is attached as cover_<bookId> under its own id.
					if (cartType == UpsellType.UPSELL_SMALLHARD_UPGRADE || cartType == UpsellType.UPSELL_SQUARE_SMALLHARD_UPGRADE || cartType == UpsellType.UPSELL_LARGEHARD_UPGRADE || cartType == UpsellType.UPSELL_SQUARE_LARGEHARD_UPGRADE) {
						PBCart.setCheckoutClicked(true);
						List<String> photobookIds = PBCart.getInstance().getBookItemIds();
						for (int i=0; i<photobookIds.size(); i++) {
							PhotoBook photoBook = PBCart.getInstance().getPhotoBook(photobookIds.get(i));
							if (photoBook != null && photoBook.getPhotoFile(photoBook.getBookId()) != null) {
								dictionFiles.put(String.format("cover_%s", photoBook.getBookId()), photoBook.getPhotoFile(photoBook.getBookId()));
							}
						}
					}
					else if (cartType == UpsellType.UPSELL_MORE_BOOKS || cartType == UpsellType.UPSELL_SQUARE_MORE_BOOKS){
						// For added books, every added book id gets the cover file of the cart
						// book at its position, the book it copies. Nothing is attached if either
						// list is null or empty.
						List<PBCart.BookItem> bookItems = UpsellManager.getInstance().getBookItems();
						List<String> photobookIds = PBCart.getInstance().getBookItemIds();
						if (bookItems != null && bookItems.size() > 0 && photobookIds != null && photobookIds.size() > 0) {
							// The loop stops at the shorter list. With added ids [A, B, C] and
							// cart ids [x, y], x's cover is sent as cover_A and y's as cover_B,
							// and C gets none.
							for (int i=0; i<bookItems.size() && i<photobookIds.size(); i++) {
								PhotoBook photoBook = PBCart.getInstance().getPhotoBook(photobookIds.get(i));
								if (photoBook != null && photoBook.getPhotoFile(photoBook.getBookId()) != null) {
									dictionFiles.put(String.format("cover_%s", bookItems.get(i).getBookId()), photoBook.getPhotoFile(photoBook.getBookId()));
								}
							}
						}
					}
					
					WrendaApiClient.getsInstance().checkoutUpsell(dictionParams, dictionFiles, new WrendaApiClient.NetworkCallback() {

						@Override
						public void onSuccess(JSONObject response) {
							// The file is deleted first, so a repeated submit for this cart type
							// finds no file and sends nothing. On error the file is kept and is
							// sent again on the next submit.
							paymentFile.delete();
							// Runs before processSucceededResult, so the page already sees the
							// cleared promo code and the new pending nonce.
							handleResponse(response);
							if (paymentPage != null) {
								paymentPage.processSucceededResult(response, paymentOption);
							}
						}

						@Override
						public void onError(JSONObject error) {
							if (paymentPage != null) {
								// A null error body is treated as a network failure, and any JSON
								// body goes to processFailedResult.
								if (error == null) {
									paymentPage.onPaymentNetworkError();
								}
								else {
									paymentPage.processFailedResult(error);
								}
							}
						}
					});
				}
			}
			catch (Exception e) {
				// Only the message is logged and the exception is not rethrown.
				PhotobookLogger.error(e.toString());
			}
		}

		// Resets the upsell state and stores the 3DS nonce returned by the server, if any.
		private void handleResponse(JSONObject response) {
			// A null response leaves the promo code, the seen offers and the pending nonce
			// untouched.
			if (response == null) {
				return;
			}
			UpsellManager.getInstance().setPromoCode("");
			UpsellManager.getInstance().clearSeen();
			// optString yields an empty string when the key is absent, so a response without
			// 3ds_nonce clears any pending nonce left by an earlier reply.
			String getNonce = response.optString("3ds_nonce");
			if (TextUtils.isEmpty(getNonce)) {
				UpsellManager.getInstance().setPendingPage("");
			} else {
				UpsellManager.getInstance().setPendingPage(getNonce);
			}
		}
		
		/**
		 * Same parameter and file assembly as upload, but without device_data and without
		 * showPaymentProgress. The page is told through showBankConnectingProgress just before the request.
		 */
		public void uploadWithoutDeviceData(Object... params) {
			try {
				File paymentFile = new File(CartOrderManager.getInstance().getCartDataPath(cartType));

				if (paymentFile.exists()) {
					HashMap<String, String> dictionParams = buildParams(params);
					if (dictionParams == null) {
						dictionParams = new HashMap<String, String>();
					}
					
					String orderId = PBCart.getInstance().getCartCode();
					dictionParams.put("cartID", orderId);
					dictionParams.put("orig_order", originalOrder);
					dictionParams.put("pay_again", payAgain?"1":"0");
					if (UpsellManager.getInstance().hasOffers() && UpsellManager.getInstance().getOffers().size() > 1) {
						dictionParams.put("real_finalize_order", "0");
					}
					else {
						dictionParams.put("real_finalize_order", "1");
					}
					dictionParams.put("fileName", orderId + ".json");
					
					HashMap<String, File> dictionFiles = new HashMap<String, File>();
					dictionFiles.put("Filedata", paymentFile);
					
					if (cartType == UpsellType.UPSELL_SMALLHARD_UPGRADE || cartType == UpsellType.UPSELL_SQUARE_SMALLHARD_UPGRADE || cartType == UpsellType.UPSELL_LARGEHARD_UPGRADE || cartType == UpsellType.UPSELL_SQUARE_LARGEHARD_UPGRADE) {
						PBCart.setCheckoutClicked(true);
						List<String> photobookIds = PBCart.getInstance().getBookItemIds();
						for (int i=0; i<photobookIds.size(); i++) {
							PhotoBook photoBook = PBCart.getInstance().getPhotoBook(photobookIds.get(i));
							if (photoBook != null && photoBook.getPhotoFile(photoBook.getBookId()) != null) {
								dictionFiles.put(String.format("cover_%s", photoBook.getBookId()), photoBook.getPhotoFile(photoBook.getBookId()));
							}
						}
					}
					else if (cartType == UpsellType.UPSELL_MORE_BOOKS || cartType == UpsellType.UPSELL_SQUARE_MORE_BOOKS){
						List<PBCart.BookItem> bookItems = UpsellManager.getInstance().getBookItems();
						List<String> photobookIds = PBCart.getInstance().getBookItemIds();
						if (bookItems != null && bookItems.size() > 0 && photobookIds != null && photobookIds.size() > 0) {
							for (int i=0; i<bookItems.size() && i<photobookIds.size(); i++) {
								PhotoBook photoBook = PBCart.getInstance().getPhotoBook(photobookIds.get(i));
								if (photoBook != null && photoBook.getPhotoFile(photoBook.getBookId()) != null) {
									dictionFiles.put(String.format("cover_%s", bookItems.get(i).getBookId()), photoBook.getPhotoFile(photoBook.getBookId()));
								}
							}
						}
					}
					// Shown only after the file and parameters are ready, so a missing cart file
					// leaves the page with no progress and no callback.
					if (paymentPage != null) {
						paymentPage.showBankConnectingProgress();
					}
					WrendaApiClient.getsInstance().preCheckout(dictionParams, dictionFiles, new WrendaApiClient.NetworkCallback() {

						@Override
						public void onSuccess(JSONObject response) {
							// Unlike upload, success here does not call handleResponse, so the
							// promo code and the pending nonce stay as they were.
							paymentFile.delete();
							if (paymentPage != null) {
								paymentPage.processSucceededResult(response, paymentOption);
							}
						}

						@Override
						public void onError(JSONObject error) {
							if (paymentPage != null) {
								if (error == null) {
									paymentPage.onPaymentNetworkError();
								}
								else {
									paymentPage.processFailedResult(error);
								}
							}
						}
					});
				}
			}
			catch (Exception e) {
				PhotobookLogger.error(e.toString());
			}	
		}
	}
	
	/**
	 * Sends card details through getBaseCCParamters, plus any 3DS nonce stored by an earlier
	 * response.
	 */
	private class CreditCardRequest extends BaseRequest {
		private String cardholderName;
		private String cardNumber;
		private boolean rememberCard;
		private String cardExpiration;
		private String cardExpiration2;
		private boolean rememberSaveCard;	
		/**
		 * Kept apart from the base payAgain field, which the constructor fills from autoPay. Only
		 * this field reaches getBaseCCParamters.
		 */
		private boolean payAgain;
		
		public CreditCardRequest(PaymentPage paymentPage, String cardholderName, String cardExpiration2, boolean rememberCard, String originalOrder, String cardNumber, String cardExpiration, boolean rememberSaveCard, boolean autoPay, UpsellType cartType, boolean payAgain) {
			super(paymentPage, cartType, originalOrder, autoPay, null);
			this.cardholderName = cardholderName;
			this.cardExpiration2 = cardExpiration2;
			this.rememberCard = rememberCard;
			this.cardNumber = cardNumber;
			this.cardExpiration = cardExpiration;
			this.rememberSaveCard = rememberSaveCard;
			this.payAgain = payAgain;
		}

		@Override
		public HashMap<String, String> buildParams(Object... params) {
			HashMap<String, String> dictionParams = getBaseCCParamters(cardholderName, cardExpiration2, rememberCard, cardNumber, cardExpiration, rememberSaveCard, payAgain);
			// The pending page value is the 3ds_nonce saved by handleResponse. A reply with
			// 3ds_nonce N makes the next card checkout send N as server_payment_nonce.
			String pendingNonce = UpsellManager.getInstance().getPendingPage();
			if (!TextUtils.isEmpty(pendingNonce)) {
				dictionParams.put("server_payment_nonce", UpsellManager.getInstance().getPendingPage());
			}
			return dictionParams;
		}
	}
	
	/**
	 * Carries only the payment id for pre-checkout. orig_order is put as null and pay_again is 0.
	 */
	private class PaymentIdRequest extends BaseRequest {

		private String paymentId;

		public PaymentIdRequest(PaymentPage paymentPage, UpsellType cartType, String paymentId, PaymentMethod paymentOption) {
			super(paymentPage, cartType, null, false, paymentOption);
			this.paymentId = paymentId;
		}

		@Override
		public HashMap<String, String> buildParams(Object... params) {
			HashMap<String, String> dictionParams = new HashMap<String, String>();
			try {
				dictionParams.put("paymentID", paymentId);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			return dictionParams;
		}
		
	}
	
	/**
	 * Builds bank debit fields, with the account number sent under cc_num and remembered_for_user
	 * always set to 1.
	 */
	private class ElvRequest extends BaseRequest {
		String paymentOption7 = "elv";
		String accountHolderName;
		String accountNumber;
		String bankLocation;
		String bankLocationId;
		String bankName;
		String rechargeAgreementId;
		String originalOrder2;
		boolean payAgain3;
		
		public ElvRequest(PaymentPage paymentPage, String accountHolderName, String accountNumber, String bankLocation, String bankLocationId, String bankName, String rechargeAgreementId, String originalOrder, boolean payAgain, UpsellType cartType) {
			super(paymentPage, cartType, originalOrder, payAgain, null);
			this.accountHolderName = accountHolderName;
			this.accountNumber = accountNumber;
			this.bankLocation = bankLocation;
			this.bankLocationId = bankLocationId;
			this.bankName = bankName;
			this.rechargeAgreementId = rechargeAgreementId;
			this.originalOrder2 = originalOrder;
			
			// A null agreement id becomes an empty string, so recharge_agreement_id is always put
			// into the map.
			if (rechargeAgreementId == null) {
				this.rechargeAgreementId = "";
			}
		}

		@Override
		public HashMap<String, String> buildParams(Object... params) {
			HashMap<String, String> dictionParams = new HashMap<String, String>();

			try {
				dictionParams.put("rdoPaymentOption", paymentOption7);

				dictionParams.put("email", AccountManager.getEmail());
				dictionParams.put("elv_accountHolderName", accountHolderName);
				dictionParams.put("cc_num", accountNumber);
				dictionParams.put("elv_bankLocation", bankLocation);
				dictionParams.put("elv_bankLocationId", bankLocationId);
				dictionParams.put("elv_bankName", bankName);
				dictionParams.put("remembered_for_user", "1");
				dictionParams.put("recharge_agreement_id", rechargeAgreementId);
				// The orig_order and pay_again set here are overwritten by upload, which writes
				// the base values after buildParams returns.
				dictionParams.put("pay_again", payAgain3?"1":"0");
				
				dictionParams.put("orig_order", originalOrder);
			}
			catch (Exception e) {
				// Failures go to sendExceptionToGA, and the partly filled map is still returned.
				PhotobookLogger.sendExceptionToGA(e);
			}
			
			return dictionParams;
		}
		
	}
	
	/**
	 * Sends a Braintree payment nonce under rdoPaymentOption bt, tagged with a nonceOption code
	 * chosen from the nonce's class.
	 */
	public class NonceRequest extends BaseRequest {
		String serverPaymentNonce;
		String altServerPaymentNonce;
		String expiredServerPaymentNonce;
		String rechargeAgreementId;
		boolean useServerNonces;
		private String agreementId;
		private PaymentMethodNonce nonce;
		private PaymentMethod paymentOption6;
		private boolean rememberCard;

		public NonceRequest(PaymentPage paymentPage, String serverPaymentNonce, String altServerPaymentNonce, String expiredServerPaymentNonce, String rechargeAgreementId, UpsellType cartType, String agreementId, PaymentMethodNonce nonce, boolean payAgain, PaymentMethod paymentOption, boolean done, boolean payAgain2) {
			// The base pay_again flag depends on whether UpsellManager is in upsell mode, not on
			// the payAgain argument.
			super(paymentPage, cartType, agreementId, UpsellManager.getInstance().isUpsellMode(), paymentOption);
			this.serverPaymentNonce = serverPaymentNonce;
			this.altServerPaymentNonce = altServerPaymentNonce;
			this.expiredServerPaymentNonce = expiredServerPaymentNonce;
			this.rechargeAgreementId = rechargeAgreementId;
			this.agreementId = agreementId;
			this.nonce = nonce;
			this.paymentOption6 = paymentOption;
			// done sets remembered_for_user, and payAgain2 decides whether the server nonces are
			// sent.
			this.rememberCard = done;
			this.useServerNonces = payAgain2;
		}

		@Override
		public HashMap<String, String> buildParams(Object[] params) {
			HashMap<String, String> dictionParams = new HashMap<String, String>();
			dictionParams.put("rdoPaymentOption", "bt");
			String pendingMetod = null;
			// The first instanceof branch that matches picks the code. Only the card branch adds
			// the last four digits, the remember flag, the agreement id and the server nonces.
			if (nonce != null) {
				dictionParams.put("payment_nonce", nonce.getNonce());
				if (nonce instanceof GooglePaymentCardNonce) {
					pendingMetod = "GPAY";
				} else if (nonce instanceof PayPalAccountNonce) {
					pendingMetod = "OTCH";
				} else if (nonce instanceof LocalPaymentResult) {
					// For local payments the code depends on the chosen method. Any other method
					// leaves pendingMetod null, so no nonceOption is sent.
					if (paymentOption6 == PaymentMethod.IDEAL) {
						pendingMetod = "IDEL";
					} else if (paymentOption6 == PaymentMethod.BANCONTACT) {
						pendingMetod = "BNCT";
					} else if (paymentOption6 == PaymentMethod.P24) {
						pendingMetod = "P24";
					} else if (paymentOption6 == PaymentMethod.SOFORT_BRAIN_TREE) {
						pendingMetod = "KPNS";
					}
				} else if (nonce instanceof CardNonce) {
					CardNonce cardNonce = (CardNonce) nonce;
					dictionParams.put("cc_num_last4",cardNonce.getLastFour());
					pendingMetod = "CC";
					if (rememberCard) {
						dictionParams.put("remembered_for_user", "1");
					} else {
						dictionParams.put("remembered_for_user", "0");
					}
					if (!TextUtils.isEmpty(rechargeAgreementId)) {
						dictionParams.put("recharge_agreement_id", rechargeAgreementId);
					}
					// Server nonces are sent only when useServerNonces is set, and each one only
					// if it is non-empty.
					if (useServerNonces) {
						if (!TextUtils.isEmpty(serverPaymentNonce)) {
							dictionParams.put("server_payment_nonce", serverPaymentNonce);
						}
						if (!TextUtils.isEmpty(expiredServerPaymentNonce)) {
							dictionParams.put("expired_server_payment_nonce", expiredServerPaymentNonce);
						}
					}
				}
				// A nonce of a type not matched above leaves pendingMetod null, and the request
				// then goes out without nonceOption.
				if (!TextUtils.isEmpty(pendingMetod)) {
					dictionParams.put("nonceOption", pendingMetod);
				}
			} else {
				// With no nonce the request is still tagged as a card payment but carries no
				// payment_nonce or cc_num_last4. The other card fields follow the same rules as in
				// the card branch.
				dictionParams.put("nonceOption", "CC");
				if (rememberCard) {
					dictionParams.put("remembered_for_user", "1");
				} else {
					dictionParams.put("remembered_for_user", "0");
				}
				if (!TextUtils.isEmpty(rechargeAgreementId)) {
					dictionParams.put("recharge_agreement_id", rechargeAgreementId);
				}
				if (useServerNonces) {
					if (!TextUtils.isEmpty(serverPaymentNonce)) {
						dictionParams.put("server_payment_nonce", serverPaymentNonce);
					}
					if (!TextUtils.isEmpty(expiredServerPaymentNonce)) {
						dictionParams.put("expired_server_payment_nonce", expiredServerPaymentNonce);
					}
				}
			}
			return dictionParams;
		}

	}
}
