/*
 * Shows a share menu in a bottom sheet over a transparent layout and sends an invite text by
 * e-mail, SMS, Facebook or Twitter. onCreate measures the display, sizes a blank layer that
 * finishes the activity when tapped, and calls initSdks; onResume then opens the menu, and each
 * menu item dispatches to one share method. Dismissing the sheet finishes the activity through
 * dismissListener. The Facebook path depends on callbackManager from initSdks and on
 * onActivityResult forwarding to it. Its callback posts codes to messageHandler, which finishes
 * the activity after handling any message.
 */
package com.zalrolix.wrenda.workflow.pages.tellafriend;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrendafr.R;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import java.net.MalformedURLException;
import java.net.URL;

public class WDShareActivity extends FBYActivity {

	protected BottomSheetLayout bottomSheet;
	/**
	 * Created in initSdks and null until then; shareOnFacebook registers its dialog callback on it
	 * and onActivityResult feeds it results.
	 */
	protected CallbackManager callbackManager;
	protected ShareDialog shareDialog;
	private LinearLayout blankLayer;
	/**
	 * The larger and smaller display dimensions in pixels, e.g. 2340 and 1080 for a 1080x2340
	 * screen; only onCreate assigns them, so they keep their first values after rotation.
	 */
	private int longSide, shortSide;
	/**
	 * Created lazily by showProgress and set back to null by hideProgress, so the next show builds
	 * a new dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Read from the "from_inviteEarn" extra, default false; it picks which menu resource the sheet
	 * inflates.
	 */
	private boolean fromInviteEarn;
	
    /**
     * Builds the share text for SMS and e-mail, with the invite-and-earn rule appended when there is one.
     *
     * @return share text
     */
    static String showNotificationDialog() {
    	// Base text, to which the rule is appended directly with no separator when it is
    	// non-empty.
    	String shareSMSText = AppStrings.getString(R.string.TXT_SHARE_SMS_EMAIL);{
    		String rule = DeveloperPreference.getInviteAndEarnRule(true);		// get rule and replace invite code in it.
			// Only the first "%@" becomes "%s", and String.format gets one argument, the invite
			// code. For example "Use code %@" with code ABC gives "Use code ABC".
			if(rule.contains("%@")) 
				rule = rule.replaceFirst("%@", "%s");
			if(rule.contains("%s")) 
				rule = String.format(rule, AccountManager.getInviteCode());
			if(!TextUtils.isEmpty(rule))
				shareSMSText += rule;
			
    	}
        return shareSMSText;
    }

    /**
     * Same substitution without the base text; the result is parsed as the link for both the tweet
     * and the Facebook content.
     */
    static String getInviteLink(){
    	String rule = DeveloperPreference.getInviteAndEarnRule(true);		// get rule and replace invite code in it.
		if(rule.contains("%@")) 
			rule = rule.replaceFirst("%@", "%s");
		if(rule.contains("%s")) 
			rule = String.format(rule, AccountManager.getInviteCode());
		return rule;
    }
    
    static String getFacebookInviteText(){
    	String text =  AppStrings.getString(R.string.TXT_SHARE_INVITE_FACEBOOK);
		return text;
    }

    static String getTwitterInviteText(){
    	String text =  AppStrings.getString(R.string.TXT_SHARE_INVITE_TWITTER);
		return text;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets a transparent status bar before super.onCreate and before the content view is
		// inflated.
		if (getWindow() != null) {
			getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
		}	
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_share_transparent);

	    DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = getWindowManager();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
	
		fromInviteEarn = getIntent().getBooleanExtra("from_inviteEarn", false);
		// Orders the two dimensions so longSide always holds the larger one whatever the current
		// orientation.
		if(displayMetrics.widthPixels > displayMetrics.heightPixels){
			longSide = displayMetrics.widthPixels;
			shortSide = displayMetrics.heightPixels;
		}else{
			longSide = displayMetrics.heightPixels;
			shortSide = displayMetrics.widthPixels;
		}
		bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
		
		blankLayer = (LinearLayout) findViewById(R.id.layer_blank);
		FrameLayout.LayoutParams layerParam = (FrameLayout.LayoutParams)blankLayer.getLayoutParams();
		// In landscape the layer gets shortSide by longSide; in portrait it gets longSide by
		// shortSide, e.g. 2340 by 1080 on a 1080x2340 portrait screen.
		if(displayMetrics.widthPixels > displayMetrics.heightPixels){
			layerParam.width = shortSide;
			layerParam.height = longSide;
		}else{
			layerParam.width = longSide;
			layerParam.height = shortSide;
		}
		
		blankLayer.setLayoutParams(layerParam);
		if (blankLayer != null) {
			// Tapping the blank area outside the sheet closes the share screen.
			blankLayer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WDShareActivity.this.finish();
				}
			});
		}
		// Runs at the end of onCreate, so callbackManager exists before onResume shows the menu
		// and any Facebook share can register on it.
		initSdks();
	}
	

	@Override
	protected void hideShareSheet(boolean animated) {
		// A NullPointerException from the sheet call is caught and logged, not propagated.
		updateBlankLayerSize();
		try {
			bottomSheet.b();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();


	}
	
	/**
	 * Finishes the activity on sheet dismissal; it is removed in the Twitter branch and on
	 * configuration change, so in those paths it no longer ends the activity.
	 */
	OnSheetDismissedListener dismissListener = new OnSheetDismissedListener() {

		@Override
		public void onDismissed(BottomSheetLayout bottomSheetLayout) {
			WDShareActivity.this.finish();
		}
	};
	
	public void showShareMenu(MenuSheetView.MenuType sheetType) {
		updateBlankLayerSize();
		// Every item click ends with bottomSheet.c() and returns true to mark the click consumed;
		// the e-mail and SMS handlers finish the activity themselves.
		MenuSheetView mMenuSheetView = new MenuSheetView(this, sheetType,getResources().getString(R.string.navigate_share), new MenuSheetView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.share_email:
					shareByEmail();
					break;

				case R.id.share_sms:
					shareBySms();
					break;

				case R.id.share_facebook:
					shareOnFacebook();
					break;

				case R.id.share_twitter:
					shareOnTwitter();
					// After the Twitter composer is started, the listener is removed, so the
					// activity stays alive to receive that composer's result.
					bottomSheet.removeOnSheetDismissedListener(dismissListener);
					break;
				}

				bottomSheet.c();
				return true;
			}
		});
		// The invite-and-earn variant uses its own menu resource; both are shown with the same
		// title and background colour.
		if(fromInviteEarn)
			mMenuSheetView.a(R.menu.share_menu_inviteearn);
		else
			mMenuSheetView.a(R.menu.share_menu);
		mMenuSheetView.setMenuItemBackgroundColor(getResources().getColor(R.color.clrActionBarBackground));

		// The listener is added after the sheet is shown, and it is added again on each call, so
		// callers remove it first to keep one registration.
		bottomSheet.setShouldDimContentView(false);
		bottomSheet.showWithSheetView(mMenuSheetView);
		bottomSheet.addOnSheetDismissedListener(dismissListener);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// When d() is true, the listener is removed before c() and the rebuild, so the rebuild
		// neither finishes the activity nor leaves a second listener attached.
		if(bottomSheet.d()){
			bottomSheet.removeOnSheetDismissedListener(dismissListener);
			bottomSheet.c();

			showShareMenu(MenuSheetView.MenuType.GRID);
		}
	}
	
	@Override
	protected void onLoadFinished() {
	}
	/**
	 * Re-reads the display metrics and sets the blank layer to longSide wide by shortSide high,
	 * e.g. 2340 by 1080 for a 1080x2340 display.
	 */
	private void updateBlankLayerSize(){
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = getWindowManager();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		
		FrameLayout.LayoutParams layerParam = (FrameLayout.LayoutParams)blankLayer.getLayoutParams();
		if(displayMetrics.widthPixels > displayMetrics.heightPixels){
			layerParam.width = longSide;
			layerParam.height = shortSide;

		}else{
			layerParam.width = longSide;
			layerParam.height = shortSide;

		}
		blankLayer.setLayoutParams(layerParam);

	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.i("Twitter", "onNewIntent");

    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to the Facebook callback manager without checking the request
		// code; the null check covers results arriving before initSdks.
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	   @Override
	    protected void onDestroy() {
		   super.onDestroy();
	    }

	@Override
	protected void onResume() {
		// Shows the menu only when d() returns false, and does so before super.onResume.
		if(!bottomSheet.d()){
			showShareMenu(MenuSheetView.MenuType.GRID);
		}
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Twitter is initialised only when both key and secret are non-null, while a Facebook callback
	 * manager is created on every call and replaces any earlier one.
	 */
	public void initSdks() {
		//initialise social networks
		String consumerKey = DeveloperPreference.getTwitterAappKey();
		String consumerSecret = DeveloperPreference.getTwitterAppSecret();
		if(consumerKey != null && consumerSecret != null) {
			Twitter.initialize(new com.twitter.sdk.android.core.TwitterConfig.Builder(this).twitterAuthConfig(new TwitterAuthConfig(consumerKey, consumerSecret)).build());
		}

		//facebook sdk
		 callbackManager = CallbackManager.Factory.create();	
	}
	
	  /**
	   * Builds a tweet composer intent with the text and the invite link as URL, and starts it
	   * with request code 100. A MalformedURLException from parsing the link is only logged.
	   */
	  private void shareTweet(String shareMessage) {
		  Intent intent = null;
		  try {
			  intent = new  com.twitter.sdk.android.tweetcomposer.TweetComposer.Builder(this)
			  .text(shareMessage)
			  .url( new URL(getInviteLink()))    
			  .createIntent();
		  } catch (MalformedURLException e) {
			  e.printStackTrace();
		  }
		  startActivityForResult(intent,100);

	}
	/**
	 * Reuses the existing dialog or creates one; any exception while showing it is logged.
	 */
	private void showProgress() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setTitle(AppStrings.getString(R.string.TXT_LOADING) +  "...");
            progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
            progressDialog.show();
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    
	}
	
	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
		
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there.
	 * Codes 1 and 5 show the "exception" string from the message data when it is non-empty.
	 * finish() runs after every code, including unknown ones.
	 */
	private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(final Message message) {
            switch (message.what) {
                case 0:
                	hideProgress();
                	ToastHelper.makeText(WDShareActivity.this,AppStrings.getString(R.string.TXT_TWITTER_POST_SUCCEEDED),Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                	hideProgress();
                    Bundle bundleError = message.getData();
                    String errorMsg = bundleError.getString("exception");
                    if (errorMsg != null && errorMsg.length() > 0) {
                    	ToastHelper.makeText(WDShareActivity.this,bundleError.getString("exception"),Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                	hideProgress();
                    break;
                case 3:
                	hideProgress();  
                    break;
                case 4:   
                	showProgress();
                    break;
                case 5:   
                	hideProgress();
                    Bundle bundleResult = message.getData();
                    String errorTempMsg = bundleResult.getString("exception");
                    if (errorTempMsg != null && errorTempMsg.length() > 0) {
                    	ToastHelper.makeText(WDShareActivity.this,bundleResult.getString("exception"),Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            finish();
        }
    };
	
	/**
	 * A mailto: URI with ACTION_SENDTO limits the chooser to e-mail apps. The finally block
	 * finishes the activity whether the start succeeded or threw, for example when no app can
	 * handle it.
	 */
	private void shareByEmail() {
		try {
			Uri emailUri = Uri.parse("mailto:");
			Intent intent = new Intent(Intent.ACTION_SENDTO, emailUri);
			intent.putExtra(Intent.EXTRA_SUBJECT, AppStrings.getString(R.string.TXT_SHARE_SMS_EMAIL_SUBJECT));
			intent.putExtra(Intent.EXTRA_TEXT, showNotificationDialog())
			.putExtra(Intent.EXTRA_TITLE, AppStrings.getString(R.string.TXT_SYSTEM_SHARE_TITLE));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			finish();
		}
	}

	private void shareBySms() {
		try {
			// SMS apps read the "sms_body" extra as the prefilled text; as with e-mail, finally
			// closes the activity in every case.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
	        intent.putExtra("sms_body", showNotificationDialog());
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			finish();
		}
	}

	/**
	 * Finishes only on an exception; otherwise the activity stays open for the composer result.
	 */
	private void shareOnTwitter() {
		try {
			shareTweet(getTwitterInviteText());
		} catch (Exception e) {
			finish();
		}
	}

	private void shareOnFacebook() {
		try {
			shareDialog = new ShareDialog(this);
			// A successful share posts code 4 and an error posts code 1, while a cancel posts
			// nothing.
			shareDialog.registerCallback(callbackManager, new FacebookCallback() {
				@Override
				public void onSuccess(Object result) {
					handleShareResult((Sharer.Result) result);
				}
	
				public void handleShareResult(Sharer.Result result) {
	                messageHandler.sendMessage(messageHandler.obtainMessage(4));
				}
	
				@Override
				public void onError(FacebookException error) {
	                // The error text is attached only when non-null; without it the handler shows
	                // no toast.
	                Message message = messageHandler.obtainMessage(1);
	            	String errorMsg = error.getMessage();
	                if (errorMsg != null) {
	                    Bundle b = new Bundle();
	                    b.putString("exception", errorMsg);
	                    message.setData(b);
	                }
	                messageHandler.sendMessage(message);
				}
	
				@Override
				public void onCancel() {
				}
			});
	
		    // The dialog is shown only if it can display link content; any exception here finishes
		    // the activity.
		    if (ShareDialog.canShow(ShareLinkContent.class)) {
	            ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentTitle(AppStrings.getString(R.string.TXT_SYSTEM_SHARE_TITLE))
	                    .setContentDescription(getFacebookInviteText())
	                    .setContentUrl(Uri.parse(getInviteLink())).build();
	            shareDialog.show(linkContent);
	        }
		} catch (Exception e) {
			finish();
		}
	}
}
