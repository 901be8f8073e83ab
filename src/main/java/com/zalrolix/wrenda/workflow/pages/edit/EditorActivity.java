/*
 * Hosts the editing screen for one photobook page. onCreate reads the page, slot name and picker
 * hints from the launching intent, shows a page-view fragment for that page and opens the
 * edit-photo menu. Menu callbacks send rotate, flip, filter and replace actions to the page
 * fragment and mark the edit as unsaved through setSaveEnabled; that flag later decides whether
 * leaving asks for confirmation. A replacement goes out to WDReplacePhotoActivity and comes back
 * through onActivityResult, which selects the returned slot before handing the photo to the page
 * fragment. Saving calls the static saveListener with the fragment's page and position, then
 * returns that page as the activity result.
 */
package com.zalrolix.wrenda.workflow.pages.edit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.wrenda.commonlibrary.tools.FileHashUtil;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;
import com.zalrolix.imageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageSource;
import com.zalrolix.imageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseAlbumSelector;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxController;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookAlbumSource;
import com.zalrolix.wrenda.AppContext;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.fplib.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDEditPhotoMenuView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageMenuStack;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDCommonPageViewFragment;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDReplacePhotoActivity;
import com.zalrolix.wrendafr.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The menu view (created with this as its listener in showMenu) and the page fragment (given this
 * through setGestureListener in onCreate) both call back into this activity through these two
 * interfaces.
 */
public class EditorActivity extends FBYActivity implements
        WDEditPhotoMenuView.EditPhotoListener, ImageTouchView.ImageChangeListener {
	private static final String TAG = EditorActivity.class.getSimpleName();
    /**
     * The caller installs this callback in saveListener to receive the edited page together with
     * the page-view position it came from.
     */
    public interface OnPageSaveListener {
        void onPageSave(WDPage page, int pageviewPosition);
    }

    /**
     * Static, so it is shared by every EditorActivity instance and outlives each one. It is read
     * only in notifyPageSaved and may stay null; saving then just sets the activity result.
     */
    public static OnPageSaveListener saveListener = null;

    private WDCommonPageViewFragment pageFragment;
    private SelectPhotoMainFragment selectPhotoFragment;

    private WDPage page;
    private ActionBar actionBar;

	/**
	 * True once an edit action has changed the image and the change has not been saved.
	 * confirmUnsavedChanges checks it to decide whether leaving needs a prompt, and setSaveEnabled
	 * keeps the save image's alpha in step with it.
	 */
	private boolean saveEnabled = false;
	
	private float density;

	/**
	 * The last album and source used for picking. They are filled from the intent, from a replace
	 * result or from BaseAlbumSelector, and are passed on as extras when the replace screen is
	 * started.
	 */
	private PhotoSource latestSource;
	private Album latestAlbum;
	private String slotName;
	
	private Handler handler;

	private ProgressDialog progressDialog;

	private TextView titleView;

	private Button saveButton = null;

	private WDEditPhotoMenuView menuView = null;

    private boolean changeLayout = false;
    /**
     * Holds the last bitmap delivered by an ImageLoader callback. refreshImage applies it instead
     * of reloading, the menu's save item needs it to be non-null, and onPhotoSelected clears it so
     * the next refresh loads the new photo.
     */
    private Bitmap bitmap = null;
    /**
     * The book item behind the page's main photo, looked up by photo id. refreshImage reads the
     * URI and the source of the image to load from it.
     */
    private CartItem sourceItem;
    private WDPhoto photo;
    /**
     * Page-view position taken from the intent and passed unchanged to saveListener. It stays -1
     * when the intent does not carry one.
     */
    private int pagePosition = -1;
    private ImageView saveImage = null;
    /**
     * Screen size in pixels, used as the target size for every ImageLoader request in this
     * activity.
     */
    private ImageSize screenSize;
    private AlertDialog dialog;

    /** Downloads a Google Drive image into the local "gdrive" cache and loads it from there. */
    private class DriveDownloadTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... arg0) {
			// Runs on a background thread and returns a local file path, or null once every
			// attempt has failed.
			return downloadFile(arg0);
		
		}

		@Override
		protected void onPostExecute(String result) {
			loadDownloadedImage(result);

		}
		
		/**
		 * A null result means nothing was downloaded, so nothing is loaded. A path is turned into
		 * its file form through ImageSource and loaded with the full options (localOnly false).
		 */
		protected void loadDownloadedImage(String result) {
			
	        if (result != null) {
	            loadImage(ImageSource.ImagePathType.FILE.a(result),
	                    ImageLoader.getInstance(), false);
	        }

			super.onPostExecute(result);
		}
		/**
		 * Returns an existing cache entry at the hashed path at once. Otherwise the file is
		 * fetched into a temp file in the same folder and then renamed to that path.
		 */
		protected String downloadFile(String... arg0) {
			String path = arg0[0];
			if (path != null) {

		        String gdCacheFolderPath = String.format("%s/%s",
		                StorageUtils.getCacheDirectory(getApplicationContext()).getAbsolutePath(), "gdrive");

	            int trial = 0;
	            // This is the same path getCachePath builds, so a file saved here is found later
	            // by loadGoogleDriveImage without a new download.
	            String mappedPath = getCachePath(path);
	            File src = new File(mappedPath);
	            if (src.exists()) return mappedPath;

	            String cacheDir = gdCacheFolderPath;
	            new File(cacheDir).mkdirs();

	            // up to three download attempts
	            while(true) {
	                // trial is checked before it is incremented, so attempts run with trial 0, 1
	                // and 2 and the fourth pass returns null. An IOException or a failed pull just
	                // moves on to the next attempt.
	                if(trial++ >= 3) return null;

	                try{
	                    // Each attempt downloads into a new, uniquely named temp file in the
	                    // gdrive cache folder.
	                    File imageFile = File.createTempFile("source", ".jpg", new File(cacheDir));

		                if (HttpHelper.pull(path, imageFile.getAbsolutePath())) {
	                        // If the rename to the hashed path fails, the temp file's own path is
	                        // returned. The image still loads this time, but later lookups by
	                        // hashed path will not find it.
	                        if (imageFile.renameTo(src))
                                return mappedPath;
	                        return imageFile.getAbsolutePath();
	                    }
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }

	        return null;
		}
	}
	/**
	 * loadGoogleDriveImage cancels any previous task before it starts a new one.
	 */
	private DriveDownloadTask downloadTask = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_editor_activity);

	    int actionBarID = R.id.editor_actionbar;
	    setupToolbar(actionBarID);
	    actionBar =  getSupportActionBar();
	    // The save image, save button and title are looked up and wired only when a support action
	    // bar is present.
	    if (actionBar != null) {
	    	actionBar.b(true);
	    	actionBar.a(false);
	    	actionBar.d(0);
	    	actionBar.d(false);
	    	actionBar.setDisplayOptions(0, 8);
	        setupViews();
	        
	        saveImage = (ImageView)findViewById(R.id.editor_save_image);
	        
	        saveButton = (Button)findViewById(R.id.editor_save_button);
	        
			// Editing starts with nothing to save, so the save image begins dimmed to 0.5 alpha.
			setSaveEnabled(false);
            if(null != saveButton)
	        {
		        saveButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						saveAndFinish();
					}
				});

	        }
	        titleView = (TextView)findViewById(R.id.editor_bar_title);
	        // The bar title is hidden, but a tap on it still acts as a back press.
	        titleView.setVisibility(View.GONE);
	        titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
	    }


		progressDialog = new ProgressDialog(this);
		handler = new Handler();

		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// getExtras is used without a null check, so the launching intent must carry extras,
		// including slotname.
		slotName = bundle.getString("slotname");

		try{
			// If unparcelling fails, the exception is only printed and page stays null.
			page = intent.getParcelableExtra("page");
		}catch(Exception e){
			e.printStackTrace();
		}

        if (page != null) {
            // The unparcelled page is attached to the current book, and later lookups through
            // getBook, such as in onPhotoSelected, go through it.
            page.setBook(PhotoBookManager.getInstance().getCurrentBook());
            // An optional layout mode string is both stored on the page and applied to it. A
            // missing or empty value leaves the page's layout as it was unparcelled.
            if (bundle.containsKey("layotmode")) {
                String layoutModeStr = bundle.getString("layotmode");
                if (layoutModeStr != null && !layoutModeStr.isEmpty()) {
                    WDPage.LayoutMode mode = WDPage.LayoutMode.fromString(layoutModeStr);
                    page.setLayoutMode(mode);
                    page.applyLayoutMode(mode);
                }
            }
        }

        photo = page.getMainPhoto();
        if (photo != null) {

            // A failed lookup is only printed and leaves sourceItem null; refreshImage then logs
            // and returns.
            try {
                if (photo.getPhotoId() != null) {
                    sourceItem = PhotoBookManager.getInstance().getCurrentBook().findByItemId(photo.getPhotoId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// density is the display's scale factor, for example 2.0 on a 320 dpi screen.
		density = 1.0f * dm.density;
        screenSize = new ImageSize(dm.widthPixels, dm.heightPixels);

		pageFragment = new WDCommonPageViewFragment();
		if (pageFragment != null) {
			pageFragment.setPage(page);
		}
		
		selectPhotoFragment = new SelectPhotoMainFragment();
		// The picker fragment is created and configured here but not added; onCreate shows only
		// the page fragment.
		selectPhotoFragment.setReplaceMode(true);
		
		if(intent !=null){

			
			// The caller's last album, source and page position are read only when their keys are
			// present.
			if (intent.getExtras().containsKey("latestAlbum")) {
				latestAlbum = (Album) intent.getExtras().get("latestAlbum");
			}
			
			if (intent.getExtras().containsKey("latestSource")) {
				latestSource = (PhotoSource) intent.getExtras().get("latestSource");
			}
            if (intent.getExtras().containsKey("pageviewPosition")) {
                pagePosition = intent.getExtras().getInt("pageviewPosition");
            }
            
            pageFragment.setInteractive(true);
			// singlemode and halfscreenmode default to false when they are absent.
			selectPhotoFragment.setSingleMode(bundle.getBoolean("singlemode", false));
			pageFragment.setActionBarLayout(bundle.getBoolean("halfscreenmode", false));
        	pageFragment.setSlotName(slotName);
        	pageFragment.setGestureListener(this);
			selectPhotoFragment.setTips(intent.getStringExtra("tips"));
        	// Registers the page fragment as the picker's static updater. onBackPressed and
        	// saveAndFinish clear it again before the activity finishes.
        	SelectPhotoMainFragment.setInternalSelectPhotoUpdater(pageFragment);
            if (bundle.containsKey("changelayout") )
            {
                changeLayout = bundle.getBoolean("changelayout");
            }
		}

		// Only the page preview is added at start, with the edit menu shown over it.
		showFragment(R.id.frame_replace_photo_preview, pageFragment);
		showMenu(true);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// In landscape the window goes full screen. For example, width 1920 and height 1080 gives
		// full screen, while 1080 by 1920 does not.
		if(metrics.widthPixels > metrics.heightPixels){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	     }

	}

	@Override
	protected void onDestroy() {
		// Drops the fragment's reference to this activity, which was set in onCreate.
		super.onDestroy();
		
		if(pageFragment != null){
			pageFragment.setGestureListener(null);
		}	
	}
	
	@Override
	protected void releaseResources(){
		// Besides clearing the gesture listener, this resets the shared DropboxController.
		if (pageFragment != null) {
			pageFragment.setGestureListener(null);
		}	
		
		DropboxController.sharedController().reset();	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Menu item ids are compared with string resource ids, so the items must be created with
		// those ids. Save here needs a loaded bitmap and does not finish the activity.
		if (item.getItemId() == R.string.strSave) {// Save
			if (bitmap != null) {
				notifyPageSaved();
				setSaveEnabled(false);
			}
            
		} else if (item.getItemId() == R.string.strDelete){ //delete
            // Delete removes the photo from its page, refreshes the book and returns RESULT_OK
            // without a page extra.
            photo.getPage().removePhoto(photo);
            PhotoBookManager.getInstance().getCurrentBook().refresh();
            setResult(RESULT_OK);
            finish();
		}else if (item.getItemId() == R.string.TXT_MENU_REPLACEPHOTO){ //replace
        	    // The picker is shown with inline callbacks. Only checkSelectState,
        	    // getDefaultSelectState, getSelectedPaths and onPhotoSelected return or do
        	    // anything; the rest are empty.
        	    SelectPhotoPicker.show(EditorActivity.this, true,  
        	    		null, null, new SelectPhotoPicker.SelectPhotoListener() {
        	    
	        	            @Override public void onSourceChanged(Activity activity, PhotoSource source) {}
	        	            @Override public void onPickerDismissed(Activity activity) {} 
	        	         	@Override public boolean hasSelectedPhotos() { return false; }
	        	         	@Override public void onPhotoClicked(Photo item) {}
	        	        	@Override public void onFragmentAttached(Fragment fragment) {}
	        	        	@Override public void onPickerClosed() {}
	        	        	@Override public void onPickerFinished(Context context){}
	        	        	@Override public String getModeTitle(SelectPhotoPicker.SelectPhotoMode type, int value) { return null; }
	        	        	@Override public SelectPhotoPicker.SelectState checkSelectState(Photo photo) {
                                SelectPhotoPicker.SelectState state;
	        	                // Cover pages get COVER_CAN_SELECT whatever their size. Other
	        	                // photos over 52428800 bytes (50 MiB) are refused with a dialog;
	        	                // for example, size "60000000" gives CANNOT_SELECT_DIALOG. An
	        	                // empty size passes, and a non-empty size must parse as a long.
	        	                if (page.getPageType() == WDPage.PageType.CoverFront ||
	        	                        page.getPageType() == WDPage.PageType.CoverRear) {
                                    state = SelectPhotoPicker.SelectState.COVER_CAN_SELECT;
	        	                } else if (!TextUtils.isEmpty(photo.size) &&
                                    Long.valueOf(photo.size) > 52428800L) {
                                    state = SelectPhotoPicker.SelectState.CANNOT_SELECT_DIALOG;
                                    String message;
                                    message = AppStrings.getString(R.string.TXT_FILE_TOO_LARGE_INFO);
                                    state.setTexts(AppStrings.getString(R.string.TXT_FILE_TOO_LARGE_TITLE),
                                            message);
                                } else {
                                    state = SelectPhotoPicker.SelectState.CAN_SELECT;
                                }

                                return state;
                            }

	        	            @Override public SelectPhotoPicker.SelectState getDefaultSelectState() { return SelectPhotoPicker.SelectState.CAN_SELECT; }
        	                @Override public ArrayList<String> getSelectedPaths() { 
                                // Collects the distinct, non-empty URIs of every photo item in the
                                // current book, in book order; duplicates are kept once.
                                ArrayList<String> paths = new ArrayList<String>();
                                List<CartItem> items = PhotoBookManager.getInstance().getCurrentBook().copyPhotoItems();
                                for (int i = 0; i < items.size(); i++) {
                                    CartItem item = items.get(i);
                                    item.getPhotoSource();
                                    String path = item.getUri();
                                    if (!TextUtils.isEmpty(path) && paths.contains(path) == false) {
                                        paths.add(path);
                                    }
                                }
                                return paths;
                            }
        	                
        	                @Override public void 
        	                onPhotoSelected(String selectedAlbumName, Photo selectedPhoto, Album intoAlbum, WDFaceResult facialData) {
                                // The chosen photo becomes a new book item and its face result is
                                // stored. The slot's edit info is then rebuilt from the new item's
                                // id and pixel size. Clearing bitmap makes refreshImage load the
                                // new image rather than reuse the old one.
                                photo.setChanged(true);

                                CartItem newCartItem = photo.getPage().getBook().addPhotoItem(photo, selectedAlbumName, selectedPhoto);
       	                   		FaceDetectionManager.getInstance().storeResult(facialData, selectedPhoto);
       	                   		photo.getPage().initEditInfoForced(photo.getSlot(), photo, new PhotoEditHelperBase.ImageSource(newCartItem.getItemId(), selectedPhoto.width, selectedPhoto.height), true);
       	                   		bitmap = null;
       	                   		try{
       	                   		    // sourceItem must follow the new photo id, because
       	                   		    // refreshImage takes the URI and source from it.
       	                   		    sourceItem = photo.getPage().getBook().findByItemId(photo.getPhotoId());
       	                   		}catch(Exception e){
       	                   		    e.printStackTrace();
       	                   		}

                               refreshImage();
        	                }
        	         });     
		} else if (item.getItemId() == R.string.done_legal){ //done
            // Done only notifies the listener; unlike the save button, it neither sets a result
            // nor finishes.
            notifyPageSaved();
		} else {
            // Any other item goes to the app-wide menu handler.
            AppContext.CommangMenuOperation(this,this, 0, item);
		}

		// Returns true for every item, so each one counts as handled here.
		return true;
	}

	@Override
	public void onBackPressed() {
		// While the picker is visible, the editor leaves select mode only when
		// canLeaveCurrentSource returns true.
		if (selectPhotoFragment.isVisible()) {
			if (selectPhotoFragment.canLeaveCurrentSource()) {
				setSelectMode(false);
			}
		} else {
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
			// confirmUnsavedChanges returns false when there is nothing to save, and the activity
			// then finishes at once with RESULT_CANCELED. When it returns true, the dialog's
			// strDonotSave button runs the same finish through the handler.
			if (!confirmUnsavedChanges(new Runnable() {
				@Override
				public void run() {
					setResult(RESULT_CANCELED);
					finish();
				}
			})) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	@Override
	public void onDone() {
		// When the image view reports done on a non-empty current photo, saving is enabled.
		if (pageFragment != null && pageFragment.getCurrentPhoto() != null && !pageFragment.getCurrentPhoto().isEmpty()) {
			setSaveEnabled(true);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Canceled results return before the null check, so a cancel without data is not logged.
        if(resultCode == Activity.RESULT_CANCELED) {
        	return;
        }
        
        if (data == null) {
            Logger.e(TAG, "onActivityResult: data == null");
            return;
        }    
        
        // 1005 is the request code startReplacePhoto uses.
        if (requestCode == 1005) {
            Photo photo = (Photo)data.getSerializableExtra("photo");
            String albumName = data.getStringExtra("albumName");          
            Album intoAlbum = null;
            // A returned album also replaces the remembered album and its source.
            if(data.getExtras().containsKey("latestAlbum")) {
            	intoAlbum = (Album) data.getSerializableExtra("latestAlbum");
            	latestAlbum = intoAlbum;
            	latestSource = latestAlbum.from;
            }

            PhotoSlot slot = (PhotoSlot)data.getSerializableExtra("photoslot");
            // The slot the returned slot names (its title in the layout) is selected before the
            // replaced photo is applied, so the photo goes into it.
            if (pageFragment != null && slot != null) {
                String layoutName = slot.title;
                if (!TextUtils.isEmpty(layoutName)) {
                    pageFragment.selectSlot(layoutName);
                }
            }
            
            if (pageFragment != null) {
            	 // The photo, album name, target album and face data go to the page fragment,
            	 // which gets the slot selected just above.
            	 WDFaceResult faceData = data.getParcelableExtra("faceResult");
            	 
            	 pageFragment.onPhotoSelectedWithFace(null, albumName, photo, intoAlbum, faceData);
            }
        }else if (requestCode == 1009){
            // Results for 1009 are forwarded to the page fragment unchanged.
            if (pageFragment != null) {
                pageFragment.onActivityResult(requestCode, resultCode, data);
            }
		}

        // This check runs after the one above, so every result is also offered here. Codes 101 and
        // 3 go to the picker fragment. Any other code goes to the Facebook album source's callback
        // manager, and any exception there, such as a missing adapter, is logged and ignored.
        if(requestCode == 101 || requestCode == 3){
        	selectPhotoFragment.onActivityResult(requestCode, resultCode, data);
        } else {
			try{
				((FacebookAlbumSource)(selectPhotoFragment.getAdapters().get(PhotoSource.Facebook))).callbackManager.onActivityResult(requestCode, resultCode, data);
			}catch(Exception e){
			    PhotobookLogger.error(e.toString());
            }
		}
	}

	public void showMenu(boolean show) {
		// The menu view is created on the first call and reused after that.
		if (menuView == null) {
			menuView = WDEditPhotoMenuView.createInstance(this, this);
		}

        if (show) {
            PageMenuStack.MenuInfo menuInfo = new PageMenuStack.MenuInfo();
            menuInfo.setMenuType(1);
            menuInfo.setMenuView(menuView);
            menuView.show(this, true);
        } else {
            menuView.hide(true);
        }

	}

	@Override
	public void showNotificationDialog() {
		// Rotates the selected image right through the page fragment and marks the edit as
		// unsaved.
		pageFragment.rotateRight();
		setSaveEnabled(true);

    }

	@Override
	public void onReplace() {
		startReplacePhoto();
	}

	@Override
	public void onFlipHorizontal() {
		// Like the other edit callbacks, this changes the image through the page fragment and then
		// enables saving, so a later back press asks before discarding.
		pageFragment.flipImage();
		setSaveEnabled(true);
	}

	@Override
	public void onFlipVertical() {
		pageFragment.flipVertical();
		setSaveEnabled(true);
	}

	@Override
	public void onFilter() {
		pageFragment.applyFilter();
		setSaveEnabled(true);
	}
	
	/**
	 * Refreshes the remembered album from BaseAlbumSelector. The source is taken before the id
	 * check, so an album whose id is null still sets latestSource but leaves latestAlbum null.
	 */
	private void loadLatestAlbum() {
 		latestAlbum = BaseAlbumSelector.getLatestAlbum();
		if(latestAlbum != null) {
			latestSource = latestAlbum.from;
			if(latestAlbum.id == null) {
				latestAlbum = null;
			}
		}
	}

	private void startReplacePhoto() {
		loadLatestAlbum();
		// Starts the replace screen with request code 1005, sliding it in from the top. The page,
		// the raw name of its layout mode, the selected photo's name and the remembered album and
		// source go along as extras.
		Intent i = new Intent(EditorActivity.this, WDReplacePhotoActivity.class);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("singlemode", true);
		i.putExtra("halfscreenmode", true);
		i.putExtra("selectedphotoname", getSelectedPhotoName());
		i.putExtra("page", pageFragment.getPage());
		i.putExtra("layoutmode", pageFragment.getPage().getLayoutMode().getRawName());
		i.putExtra("latestAlbum", latestAlbum);
		i.putExtra("latestSource", latestSource);
		startActivityForResult(i, 1005);
		overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
	}

	private ImageTouchView getCurrentImageView() {
		return pageFragment.getSelectedImageView();
	}

	private String getSelectedPhotoName() {
		ImageTouchView imageView = getCurrentImageView() ;
		if (imageView != null) {
			// The selected image view's tag is used as the photo name, so the tag must be a String
			// or null. With no selected view, null is returned.
			return (String) imageView.getTag();
		}

		return null;
	}

	private void setSelectMode(boolean savePhoto) {
		// true shows the picker fragment and hides the save button and edit menu. false hides the
		// picker and restores the crop and orientation title, the save button and the menu.
		if (savePhoto) {
			showFragment(R.id.frame_replace_photo_select, selectPhotoFragment);
			
			setCenterTitle(R.id.editor_bar_center_title, R.string.TXT_MENU_REPLACEPHOTO);
			saveButton.setVisibility(View.GONE);
			if(selectPhotoFragment != null){
				selectPhotoFragment.setActive(true);
			}
			
            showMenu(false);
            if(actionBar != null){
	            actionBar.b(true);
	            actionBar.a(false);
            }
			
		} else {
			if(selectPhotoFragment != null) {
				hideFragment(R.id.frame_replace_photo_select,  selectPhotoFragment);
			}
			
			setCenterTitle(R.id.editor_bar_center_title, R.string.TITLE_CORP_ORIENTATION);
			saveButton.setVisibility(View.VISIBLE);
			showMenu(true);
            if(actionBar != null){
                actionBar.b(false);
                actionBar.a(false);
            }
		}
	}

	private void hideFragment(int containerId, Fragment fragment) 
	{
		// The fragment is hidden only if it is already added. A commit that the fragment manager
		// refuses with IllegalStateException is printed instead of propagating.
		FragmentTransaction transaction = getSupportFragmentManager().a();
		if (fragment.isAdded()) {
			transaction.b(fragment);
		}

		try {
			transaction.b();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private void showFragment(int containerId, Fragment fragment) {
		// A null fragment is ignored. An added fragment is shown again, and any other fragment is
		// added into containerId.
		if(fragment == null)
		{
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().a();
		if (fragment.isAdded()) {
			transaction.c(fragment);
		} else {
			transaction.b(containerId, fragment);
		}
		
		try {
			transaction.b();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

    private void loadImage(String imagePath ,ImageLoader loader, boolean localOnly) {
        // The two option sets differ only in the builder's c flag. localOnly selects options2,
        // which refreshImage requests for local photos.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .a(true)
                .c(true)
                .d(true)
                .a(ImageScaleType.IN_SAMPLE_INT)
                .a(Bitmap.Config.ARGB_8888)
                .a(new SimpleBitmapDisplayer())
                .a();

        DisplayImageOptions options2 = new DisplayImageOptions.Builder()
                .a(true)
                .c(false)
                .d(true)
                .a(ImageScaleType.IN_SAMPLE_INT)
                .a(Bitmap.Config.ARGB_8888)
                .a(new SimpleBitmapDisplayer())
                .a();

        Uri.parse(imagePath);
        loader.a(imagePath, screenSize,
                localOnly == true ? options2 : options,
                new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            // Only completion matters here: the loaded bitmap is kept for refreshImage and the
            // menu's save item.
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                bitmap = loadedImage;
            }
        });
    }

	/** The toolbar opens on the crop and orientation editor's title. */
	private void setupViews() {
		setCenterTitle(R.id.editor_bar_center_title, R.string.TITLE_CORP_ORIENTATION);
	}

	/** Shows the text in the action bar's centre title view. */
	private void setCenterTitle(int viewId, int textId) {
		View titleView = findViewById(viewId);
		if (titleView instanceof TextView) {
			((TextView) titleView).setText(AppStrings.getString(textId));
		}
	}

	private void setSaveEnabled(boolean enabled) {
		// Enabled shows the save image at full alpha and disabled at 0.5. The flag itself is set
		// even when the image view is missing.
		try {
			saveEnabled = enabled;
			if (saveEnabled) {
				if (saveImage != null) {
					saveImage.setAlpha(1.0f);
				}
			} else {
				if (saveImage != null) {
					saveImage.setAlpha(0.5f);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private String getCachePath(String url) {
        final String gdFolder = "gdrive";
        // Builds cache dir/gdrive/name.jpg, where the name is FileHashUtil.getStringHash of the
        // URL. DriveDownloadTask writes to the same path.
        String cacheDirPath = String.format("%s/%s",
                StorageUtils.getCacheDirectory(getApplicationContext()).getAbsolutePath(), gdFolder);
        String cacheFilePath = new StringBuilder()
                .append(cacheDirPath)
                .append(File.separator)
                .append(FileHashUtil.getStringHash(url))
                .append(".jpg")
                .toString();

        return cacheFilePath;
    }

    private void loadGoogleDriveImage() {
        String mappedPath = getCachePath(sourceItem.getUri());
        // A cached file is loaded straight from disk.
        if (new File(mappedPath).exists()) {
            loadImage(ImageSource.ImagePathType.FILE.a(mappedPath),
                    ImageLoader.getInstance(),
                    false);
            return;
        }

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .a(true)
                .a(ImageScaleType.EXACTLY)
                .a(Bitmap.Config.ARGB_8888)
                .d(true)
                .a(new SimpleBitmapDisplayer())
                .a();

        // Otherwise the image is first loaded from its URI for display. When that completes, a
        // DriveDownloadTask fetches the same URI into the cache path, cancelling any earlier task,
        // so a later call takes the cached branch.
        ImageLoader.getInstance().a(sourceItem.getUri(), screenSize , options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                bitmap = loadedImage;

                if (downloadTask != null) {
                    downloadTask.cancel(true);
                }

                downloadTask = new DriveDownloadTask();
                TaskExecutor.execute(downloadTask, new String[]{sourceItem.getUri()});
            }
        });
    }

	private void notifyPageSaved() {
		// Reads the page from the fragment at call time, together with pagePosition. Nothing
		// happens when no listener is set.
		if (saveListener != null) {
			saveListener.onPageSave(pageFragment.getPage(), pagePosition);
		}
	}

    private boolean confirmUnsavedChanges(final Runnable action) {
        // Returns whether a prompt was shown. With unsaved changes, strSave saves and finishes,
        // while strDonotSave posts action to the handler. Without changes it returns false and the
        // caller finishes on its own.
        if (saveEnabled) {

        	 AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
	    		 builder.setMessage(R.string.strSaveEdit)
	    				.setNegativeButton(R.string.strDonotSave, new DialogInterface.OnClickListener() {

	    					@Override
	    					public void onClick(DialogInterface dialog, int which) {
	    						if (handler != null) {
									handler.post(action);
								}
	    					}
	    				})
	    				.setPositiveButton(R.string.strSave, new DialogInterface.OnClickListener() {
	    					@Override
	    					public void onClick(DialogInterface dialog, int which) {
	    						saveAndFinish();
	    					}
	    				});

	    			dialog = builder.create();
	    			dialog.show();
            return true;
        } else {
            return false;
        }
    }

    private void saveAndFinish() {
       // The listener is notified first. The result intent then carries the fragment's page and
       // its template id, and the picker updater is cleared before the activity finishes.
       notifyPageSaved();
       setSaveEnabled(false);

       Intent intent = new Intent();
       page = pageFragment.getPage();
       intent.putExtra("page", page);
       intent.putExtra("templateID", page.getTemplate().getTemplateId());

       setResult(RESULT_OK, intent);
        
       SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);

       finish();
    }

    @Override
    protected void onResume() {
    	super.onResume();
		// Reports a screen view named Editor each time the activity resumes.
		AnalyticsTracker.sendTaplyticsView(this, "Editor");
    }

    private void refreshImage() {
        invalidateOptionsMenu();
        // The edit menu is shown only while the picker fragment is hidden.
        showMenu(!selectPhotoFragment.isVisible());

        // A kept bitmap is reused. Otherwise the image is loaded by source: Google Drive through
        // the cache path, local photos with options2 and others with the default options. Without
        // sourceItem the method logs and stops.
        if (bitmap != null) {
            applyBitmap(bitmap, null);
        } else {
            ImageLoader loader = ImageLoader.getInstance();
            if(sourceItem == null){
                Logger.e(EditorActivity.class.getSimpleName(),"refresh--->item is null!");
                return;
            }
            if(sourceItem.getPhotoSource() == PhotoSource.GoogleDrive){
                loadGoogleDriveImage();
            } else {
                loadImage(sourceItem.getUri(), loader, sourceItem.getPhotoSource() == PhotoSource.Local);
            }
        }
    }

    private void applyBitmap(final Bitmap bm, final PhotoEditHelperBase.ImageMeta meta) {
    }

}
