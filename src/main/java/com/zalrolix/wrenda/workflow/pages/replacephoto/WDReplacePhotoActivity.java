/*
 * Sets up the page view on top and the single-photo picker below, linking them through the
 * picker's static updater. onCreate finds the page in the "page" extra or at "page_index" in the
 * current book, and cancels when neither is there. onStart restores the picker's album and source,
 * and onDone marks a change. Done, or back after a change, builds the result from the page
 * fragment's selected slot and the picker's position. onDestroy clears the updater.
 */
package com.zalrolix.wrenda.workflow.pages.replacephoto;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrendafr.R;

/**
 * Replaces the photo of one slot. The page shows at the top with the slot selected; the photo
 * picker below puts the picked photo into that slot and ends the screen with RESULT_OK and the
 * pick (see ReplacePageFragment), which the caller puts into its page. Done answers RESULT_OK with
 * the slot ("slot_name", "photoslot"), the photo now in it ("wdphoto"), and the album and source
 * the picker ended on, so the next replace opens there again; back answers RESULT_CANCELED.
 */
public class WDReplacePhotoActivity extends FBYActivity implements ImageTouchView.ImageChangeListener {

    /**
     * Tag used for the log line written when no page is found.
     */
    private static final String TAG = "WDReplacePhotoActivity";
    /**
     * These tags are only attached when the fragments are added; nothing here looks the fragments
     * up by them.
     */
    private static final String PAGE_FRAGMENT_TAG = "replace_page";
    private static final String PICKER_FRAGMENT_TAG = "replace_picker";

    private WDCommonPageViewFragment pageFragment;
    private SelectPhotoMainFragment selectPhotoFragment;
    private WDPage page;
    /**
     * -1 means no index was passed; it is sent back unchanged in "page_index".
     */
    private int pageIndex = -1;
    private String slotName;
    /**
     * Only the value 3 has an effect here: it selects page mode 1 instead of 2.
     */
    private int replaceMode = 0;
    private Album latestAlbum;
    private PhotoSource latestSource;
    /**
     * Set once the page reports a change and never reset, so from then on back answers like Done.
     */
    private boolean photoChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replace_photo);

        Intent intent = getIntent();
        // Extras are read only when present; without them every field keeps its default.
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            pageIndex = extras.getInt("page_index", -1);
            slotName = extras.getString("selectedphotoname");
            replaceMode = extras.getInt("replacemode", 0);
            // Plain casts; a missing key gives null, which onStart handles.
            latestAlbum = (Album) extras.get("latestAlbum");
            latestSource = (PhotoSource) extras.get("latestSource");
            Object pageExtra = extras.get("page");
            // A "page" extra of the right type wins over "page_index".
            if (pageExtra instanceof WDPage) {
                page = (WDPage) pageExtra;
            }
        }
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        // The index is used only when there is a current book and the index is zero or more.
        if (page == null && book != null && pageIndex >= 0) {
            page = book.getPageAt(pageIndex);
        }
        // Without a page the screen cancels before any fragment exists; onStart still runs, which
        // is why it checks selectPhotoFragment for null.
        if (page == null) {
            Logger.e(TAG, "no page to replace a photo in");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setTitle(AppStrings.getString(R.string.TXT_MENU_REPLACEPHOTO));

        pageFragment = new ReplacePageFragment();
        pageFragment.setPage(page);
        pageFragment.setGestureListener(this);
        // The slot is selected in the loaded callback because the page's slots are only there once
        // the page has loaded.
        pageFragment.setPageMode(replaceMode == 3 ? 1 : 2, new WDCommonPageViewFragment.LoadedCallback() {
            @Override
            public void onLoaded() {
                // An empty slot name leaves the page with no slot selected.
                if (!TextUtils.isEmpty(slotName)) {
                    pageFragment.selectSlot(slotName);
                }
                // The page is made while its frame is laid out, too late for that pass (it was
                // left at zero size): it is laid out once the pass is over.
                View top = pageFragment.getView();
                top.post(top::requestLayout);
            }
        });

        selectPhotoFragment = new SelectPhotoMainFragment();
        // The picker takes one photo at a time, in book-editing mode, and offers the recent
        // photos.
        selectPhotoFragment.setSingleMode(true);
        selectPhotoFragment.setPhotoBookEditing(true);
        selectPhotoFragment.setShowRecent(true);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.replace_page_top, pageFragment, PAGE_FRAGMENT_TAG)
                .add(R.id.replace_select_photo_bottom, selectPhotoFragment, PICKER_FRAGMENT_TAG)
                .commit();
        // Photos picked below go to the page above.
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(pageFragment);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (selectPhotoFragment != null) {
            // Either value being set restores both, even if the other is null; with neither set,
            // the picker opens on local photos with no album.
            if (latestAlbum != null || latestSource != null) {
                // Runs on every start, so coming back to the screen resets the picker to the
                // source from the intent, not to where the user left it.
                selectPhotoFragment.setCurrentSource(latestSource, latestAlbum);
            } else {
                selectPhotoFragment.setCurrentSource(PhotoSource.Local, null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The updater is static, so it is cleared here to stop it pointing at this screen's page
        // fragment after the screen is gone.
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
    }

    /** The photo in the page changed. */
    @Override
    public void onDone() {
        photoChanged = true;
        // Rebuilds the options menu after the change.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id doubles as the item id, and onOptionsItemSelected matches on that
        // same id.
        MenuItem done = menu.add(Menu.NONE, R.string.TXT_DONE, 0, AppStrings.getString(R.string.TXT_DONE));
        done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.TXT_DONE) {
            finishWithResult();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves exactly like back, including answering RESULT_OK after a
            // change.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Once the photo has changed, back gives the same answer as Done, with no slide-out
        // transition of its own beyond the one finishWithResult sets.
        if (photoChanged) {
            finishWithResult();
            return;
        }
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down);
    }

    /**
     * The page at the top. A photo picked below goes into its selected slot, and the pick goes into
     * this screen's intent: the picker ends a pick by answering with that intent, so the caller
     * gets the picked photo ("photo", "albumName", "faceResult", "latestAlbum") and its slot
     * ("photoslot", "slot_name").
     */
    public static class ReplacePageFragment extends WDCommonPageViewFragment {
        @Override
        public void onPhotoSelectedWithFace(View view, String imagePath, Photo photo, Album album, WDFaceResult faceResult) {
            // The slot is read before the super call, so the answer names the slot that was
            // selected when the photo was picked.
            PhotoSlot slot = getSelectedPhotoSlot();
            super.onPhotoSelectedWithFace(view, imagePath, photo, album, faceResult);
            // The extras go into the activity's own starting intent; nothing is sent from here.
            Intent answer = requireActivity().getIntent();
            answer.putExtra("photo", photo);
            // Here "albumName" carries the image path, while finishWithResult puts the album's
            // name under the same key.
            answer.putExtra("albumName", imagePath);
            answer.putExtra("faceResult", faceResult);
            answer.putExtra("latestAlbum", album);
            // Without a selected slot, only the photo, path, face result and album are added.
            if (slot != null) {
                answer.putExtra("photoslot", slot);
                answer.putExtra("slot_name", slot.title);
            }
        }
    }

    /** Answers the slot and the photo now in it, and where the picker stands. */
    private void finishWithResult() {
        Intent data = new Intent();
        // Falls back to the slot name given at start when the page has no selected slot.
        PhotoSlot selectedSlot = pageFragment != null ? pageFragment.getSelectedPhotoSlot() : null;
        String resultSlot = selectedSlot != null ? selectedSlot.title : slotName;
        data.putExtra("slot_name", resultSlot);
        if (selectedSlot != null) {
            data.putExtra("photoslot", selectedSlot);
        }
        // The fragment's current page is preferred, since it holds the replaced photo; otherwise
        // the page loaded in onCreate is used.
        WDPage resultPage = pageFragment != null && pageFragment.getPage() != null ? pageFragment.getPage() : page;
        // With no page or slot name, "wdphoto" is simply left out of the answer.
        WDPhoto photo = resultPage != null && resultSlot != null ? resultPage.findPhotoBySlot(resultSlot) : null;
        if (photo != null) {
            data.putExtra("wdphoto", photo);
        }
        data.putExtra("page_index", pageIndex);
        // The picker's position is returned so the caller can pass it back as "latestAlbum" and
        // "latestSource" next time.
        if (selectPhotoFragment != null) {
            Album album = selectPhotoFragment.getCurrentAlbum();
            PhotoSource source = selectPhotoFragment.getCurrentSource();
            if (album != null) {
                data.putExtra("latestAlbum", album);
                data.putExtra("albumName", album.name);
            }
            if (source != null) {
                data.putExtra("latestSource", source);
            }
        }
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down);
    }
}
