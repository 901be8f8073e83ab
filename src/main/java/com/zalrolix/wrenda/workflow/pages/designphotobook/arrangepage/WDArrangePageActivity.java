/*
 * Hosts the arrange-pages screen: onCreate puts a WDArrangePageFragment for the latest album into
 * R.id.container, wires the undo/redo button to UndoRedoManager, and listens on the local
 * broadcast "dialog_enlarge_shrink" for a page index to refresh. Undo and redo each swap in a
 * stored PhotoBook, save it, make it current and move the fragment to that book's page. onResume
 * starts an undo session and registers the shake sensor, and onPause saves the book and
 * unregisters the sensor. Going back or turning to portrait finishes with an isOrderChanged
 * result, and selectPhotoForPage sends a picked photo to WDSelectCoverActivity.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseAlbumSelector;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.fplib.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.ShakeDetector;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.view.UndoRedoView;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectCoverActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.UndoRedoManager;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.List;

public class WDArrangePageActivity extends FBYActivity {

	private static final String TAG = "WDArrangePageActivity";

	private Album selectedAlbum;
	/**
	 * Kept separately so the fragment still gets the album's source when selectedAlbum is cleared
	 * for having no id.
	 */
	private PhotoSource albumSource;

	// UI
	private WDArrangePageFragment fragment;

	/**
	 * Set through setOrderChanged, sent back as the "isOrderChanged" extra, then reset to false so
	 * the flag is only reported once.
	 */
	private boolean orderChanged = false;

	private UndoRedoView undoRedoView;
	private ShakeDetector lifecycleHelper;

	@Override
	protected void onSetupViews() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wd_activity_arrangepage);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.b(true);
		}

		setTitle(AppStrings.getString(R.string.TXT_TITLE_ARRANGEPAGES));

		selectedAlbum = BaseAlbumSelector.getLatestAlbum();
		if (selectedAlbum != null) {
			// The source is read before the id check, so an album with a null id still passes its
			// source on while the album itself becomes null.
			albumSource = selectedAlbum.from;

			if (selectedAlbum.id == null) {
				selectedAlbum = null;
			}
		}

		fragment = new WDArrangePageFragment();
		fragment.setAlbum(selectedAlbum, albumSource);
		fragment.setArrangeMode(PhotoBookArrangeAdapter.ArrangeMode.change);
		FragmentTransaction fm = getSupportFragmentManager().a();
		fm.a(R.id.container, fragment);
		fm.b();

		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Registered on the LocalBroadcastManager of PurpleRainApp.getLastInstance(), and
		// onDestroy unregisters from that same instance; a receiver left registered would outlive
		// the activity.
		LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(pageIndexReceiver,
				new IntentFilter("dialog_enlarge_shrink"));

		undoRedoView = (UndoRedoView) findViewById(R.id.btnUndo);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) undoRedoView.getLayoutParams();
		// 20 dp is converted to pixels for the current screen density before it becomes the bottom
		// margin.
		params.bottomMargin = DisplayUtils.dipToPixels(this, 20.0f);
		undoRedoView.setRedoUnoCallBack(new UndoRedoView.OnUndoRedoListener() {
			@Override
			public void onAction(int acttion) {
				// 1 = undo, anything else = redo
				if (acttion == 1) {
					// undo() returns null when there is nothing to restore, and then nothing
					// changes; otherwise the restored book is saved first and only then made
					// current, and the fragment jumps to the page the book had open.
					PhotoBook book = UndoRedoManager.INSTANCE.undo();
					if (book != null) {
						book.saveToStorage();
						PhotoBookManager.getInstance().setCurrentBook(book);
						if (fragment != null) {
							fragment.setCurrentPage(book.getCurrentPageIndex());
							fragment.refreshPages();
						}
					}

				} else {
					// Redo mirrors undo, but pulls the book from loadNextBook().
					PhotoBook book = UndoRedoManager.INSTANCE.loadNextBook();
					if (book != null) {
						book.saveToStorage();
						PhotoBookManager.getInstance().setCurrentBook(book);
						fragment.setCurrentPage(book.getCurrentPageIndex());
						if (fragment != null) {
							fragment.refreshPages();
						}
					}

				}
			}
		});
		UndoRedoManager.INSTANCE.setSaveCallBack(new UndoRedoManager.SaveCallBack() {
			@Override
			public void onUndoRedoStateChanged(boolean unDoEnable, boolean reDoEnable) {
				Logger.i("UndoRedoManager", "unDoEnable= " + unDoEnable + "  reDoEnable=  " + reDoEnable);
				// The view stays up while at least one action is possible and shows only the
				// enabled buttons; with both off it is hidden at once.
				if (unDoEnable || reDoEnable) {
					undoRedoView.setButtonsVisible(unDoEnable, reDoEnable);
					undoRedoView.show();
				} else {
					undoRedoView.hideNow();
				}
			}
		});
		// Registered in onResume and unregistered in onPause, so shakes only count while the
		// screen is in front; a shake just asks UndoRedoManager to report its state again.
		lifecycleHelper = new ShakeDetector(this);
		lifecycleHelper.setShakeListener(new ShakeDetector.ShakeListener() {
			@Override
			public void onShake() {
				UndoRedoManager.INSTANCE.refreshUndoRedoState();
			}
		});

	}

	private final BroadcastReceiver pageIndexReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without "page_index" yields -1 and is ignored, as is any other negative
			// index.
			int index = intent.getIntExtra("page_index", -1);
			if (index >= 0) {
				refreshPageAt(index);
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape is only logged. Turning to portrait ends the screen with the same result as
		// the back button, so it only stays open in landscape.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Logger.d(TAG, "onConfigurationChanged--->Landscape!");
		} else {
			Logger.d(TAG, "onConfigurationChanged--->portrait!");
			Intent intent = new Intent();
			intent.putExtra("isOrderChanged", orderChanged);
			setResult(RESULT_OK, intent);
			orderChanged = false;
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.sendTaplyticsView(this, "DesignPhotoBook-ArrangePage");

		if (lifecycleHelper != null) {
			lifecycleHelper.registerSensor();
		}
		// Runs on every resume, including the return from the editor started with request 1006, so
		// each session begins from the fragment's book as it is then.
		UndoRedoManager.INSTANCE.startSession(fragment.getPhotoBook());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		// Saving comes before super.onPause() and relies on PhotoBookManager holding a current
		// book.
		PhotoBookManager.getInstance().getCurrentBook().saveToStorage();
		super.onPause();
		if (lifecycleHelper != null) {
			lifecycleHelper.unregisterSensor();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(pageIndexReceiver);
	}

	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);

		// Only these request codes reach the fragment; 1006 is the one selectPhotoForPage uses,
		// and any other result is handled by the superclass alone.
		if (req == 1003 || req == 1005 || req == 1006) {
			fragment.onActivityResult(req, res, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Builds the same result as the portrait branch of onConfigurationChanged before the
		// default back handling finishes the screen.
		Intent intent = new Intent();
		intent.putExtra("isOrderChanged", orderChanged);
		setResult(RESULT_OK, intent);
		orderChanged = false;

		super.onBackPressed();
	}

	public void setOrderChanged(boolean orderChanged) {
		this.orderChanged = orderChanged;
	}

	public void selectPhotoForPage(final WDPage page) {
		SelectPhotoPicker.show(this, true, null, null, new SelectPhotoPicker.SelectPhotoListener() {
			@Override
			public void onPickerFinished(Context activity) {
			}

			@Override
			public boolean hasSelectedPhotos() {
				return false;
			}

			@Override
			public ArrayList<String> getSelectedPaths() {
				// Returns photo ids, not file paths, read from a duplicate of the page. Empty and
				// repeated ids are dropped and first-seen order is kept, so ids "a", "", "a", "b"
				// give ["a", "b"].
				List<CartItem> items = page.duplicatePage().getPhotoItems();

				ArrayList<String> arrs = new ArrayList<String>();
				for (int i = 0; i < items.size(); i++) {
					CartItem item = items.get(i);
					item.getPhotoSource();

					String itemID = item.getPhotoId();

					if (!TextUtils.isEmpty(itemID) && !arrs.contains(itemID)) {
						arrs.add(itemID);
					}
				}

				return arrs;
			}

			@Override
			public void onFragmentAttached(Fragment fragment) {
			}

			@Override
			public SelectPhotoPicker.SelectState checkSelectState(Photo photo) {
				// Front and rear covers return before the size check, so a cover page accepts a
				// photo of any size.
				if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
					return SelectPhotoPicker.SelectState.COVER_CAN_SELECT;
				}
				// 过滤超过50M的图片
				if (!TextUtils.isEmpty(photo.size) && Long.valueOf(photo.size) > 52428800) {
					// photo.size is parsed as a decimal long, and the limit is 52428800 = 50 ×
					// 1024 × 1024 bytes. A size of exactly 52428800 still passes, while 52428801
					// gets the dialog with the too-large title and text.
					SelectPhotoPicker.SelectState state = SelectPhotoPicker.SelectState.CANNOT_SELECT_DIALOG;
					String tip = AppStrings.getString(R.string.TXT_FILE_TOO_LARGE_INFO);
					state.setTexts(AppStrings.getString(R.string.TXT_FILE_TOO_LARGE_TITLE), tip);
					return state;
				}
				return SelectPhotoPicker.SelectState.CAN_SELECT;
			}

			@Override
			public SelectPhotoPicker.SelectState getDefaultSelectState() {
				return SelectPhotoPicker.SelectState.CAN_SELECT;
			}

			@Override
			public void onPickerClosed() {
			}

			@Override
			public void onSourceChanged(Activity activity, PhotoSource newSource) {
			}

			@Override
			public void onPhotoSelected(String id,Photo photo, Album album, WDFaceResult result) {
				// 记录photo
				WDPhoto wdPhoto = new WDPhoto();
				// The new WDPhoto is tied to the page with face info on. Its photo id becomes the
				// item id that the page's book assigns when the photo is added, and the face
				// result is then stored for the picked photo.
				wdPhoto.setPage(page);
				wdPhoto.setUseFaceInfo(true);
				wdPhoto.setPhotoId(page.getBook().addPhotoItem(wdPhoto, id, photo).getItemId());
				FaceDetectionManager.getInstance().saveFaceResult(result, photo);

				Intent enlarge = new Intent(WDArrangePageActivity.this, WDSelectCoverActivity.class);
				enlarge.addCategory(Intent.CATEGORY_DEFAULT);
				// The index is looked up in the current book, so the page is expected to belong to
				// PhotoBookManager's current book.
				enlarge.putExtra("page_index", PhotoBookManager.getInstance().getCurrentBook().getPageIndex(page));
				enlarge.putExtra("layoutmode", page.getLayoutMode().getRawName());

				enlarge.putExtra("photo", wdPhoto);
				enlarge.putExtra("jumptoeditpage", true);

				// Request 1006 sends the editor's result through onActivityResult to the fragment.
				WDArrangePageActivity.this.startActivityForResult(enlarge, 1006);
				WDArrangePageActivity.this.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
			}

			@Override
			public void onPhotoClicked(Photo photo) {
			}

			@Override
			public String getModeTitle(SelectPhotoPicker.SelectPhotoMode mode, int currentSelectedCount) {
				return null;
			}

			@Override
			public void onPickerDismissed(Activity activity) {
			}
		});
	}

	/**
	 * Does nothing unless the fragment exists and is added, so an index broadcast that arrives
	 * before the fragment attaches is dropped.
	 */
	public void refreshPageAt(int index) {
		if (fragment != null && fragment.isAdded()) {
			fragment.onPageIndexChanged(null, index);
		}
	}

}
