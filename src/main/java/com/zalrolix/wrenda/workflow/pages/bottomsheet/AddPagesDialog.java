/*
 * Bottom sheet that lets the user choose how many pages to add and where to put them: at the
 * start, at the end, or after a chosen page. It then opens the photo picker in add-pages mode. The
 * picker callback adds each chosen photo to the current book at once and tracks the session's item
 * ids in selectedPages and addedPages. On cancel or deselection it removes those pages from the
 * book or keeps them. When the picker finishes or is dismissed, PageAddListener.onPagesChosen
 * receives the insert mode, the page index, the quantity and the id lists. The arguments from
 * newInstance are read in onCreate, which runs before the base class builds the views.
 */
package com.zalrolix.wrenda.workflow.pages.bottomsheet;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalrolix.fplib.PhotoPickerContract.PhotoPickerActionCallback;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker.SelectPhotoMode;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker.SelectState;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PageAdder;
import com.zalrolix.wrenda.mode.PageAdder.PageInsertPosition;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.utilities.networking.SocialUploadController;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.List;

public class AddPagesDialog extends BaseBottomSheetDialog {

    /**
     * Receives the final choice. selectedPhotos holds the item ids picked in this session and
     * addedPhotos the ids recorded on deselection; depending on how the picker ended, these may be
     * empty or null.
     */
    public interface PageAddListener {
        void onPagesChosen(PageInsertPosition mode, int pageIndex, int pages, ArrayList<String> selectedPhotos, ArrayList<String> addedPhotos);
    }

    /**
     * Reset to false each time a picker session opens, and set by onPickerDismissed after its
     * first notification.
     */
    private boolean callbackSent = false;//use this to make sure call back just called once

    /**
     * Current insert position; starts from the arguments and is then changed by the radio group.
     */
    private PageInsertPosition mode;
    /**
     * Upper bound of the quantity picker, whose lower bound is 1.
     */
    private int maxQuantity;
    /**
     * Number of pages to add; checkSelectable also uses it as the cap on photos picked in one
     * session.
     */
    private int quantity;

    /**
     * Upper bound of the index picker, whose lower bound is 1.
     */
    private int maxPageIndex;
    /**
     * Page after which AFTER inserts; reported to the listener whatever the mode.
     */
    private int pageIndex;
    private QuantityPicker indexPicker;
    private QuantityPicker quantityPicker;
    private Guideline startGuideline;
    private Guideline endGuideline;
    private RadioButton beginRadio;
    private RadioButton endRadio;
    private RadioButton afterRadio;
    private RadioGroup modeGroup;
    private String title;
    private AddPagesDialog.PageAddListener listener;

    /**
     * Packs every setting into the fragment arguments so they come back when the system recreates
     * the fragment. The mode is stored by ordinal, so the enum's order must stay stable.
     */
    public static AddPagesDialog newInstance(String title, PageInsertPosition mode, int maxQuantity, int quantity, int maxIndex, int index) {
        Bundle args = new Bundle();
        args.putInt("key_max_quantity", maxQuantity);
        args.putInt("key_quantity", quantity);
        args.putInt("key_max_page_index", maxIndex);
        args.putInt("key_page_index", index);
        args.putInt("key_mode", mode.ordinal());
        args.putString("key_title", title);
        AddPagesDialog fragment = new AddPagesDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be set before the picker is shown, because the picker callbacks call the listener.
     */
    public void setPageAddListener(AddPagesDialog.PageAddListener l) {
        this.listener = l;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their default values.
        if (getArguments() == null) {
            return;
        }

        this.maxQuantity = getArguments().getInt("key_max_quantity");
        // Missing keys fall back to quantity 1, page index 1 and the enum constant at ordinal 1;
        // the two maximums fall back to 0.
        this.quantity = getArguments().getInt("key_quantity", 1);
        this.maxPageIndex = getArguments().getInt("key_max_page_index");
        this.pageIndex = getArguments().getInt("key_page_index", 1);
        this.mode = PageAdder.PageInsertPosition.values()[getArguments().getInt("key_mode", 1)];
        this.title = getArguments().getString("key_title", "");
    }

    /**
     * Resizes both pickers and moves the guidelines when the orientation changes. Landscape fixes
     * each picker at 50 x 85 dp and narrows the content to the 20% to 80% band; portrait lets the
     * pickers wrap their content across 5% to 95%. It relies on the views bound in
     * createContentView.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ConstraintLayout.LayoutParams pickerParam = (ConstraintLayout.LayoutParams) quantityPicker.getLayoutParams();
        ConstraintLayout.LayoutParams pickerParam2 = (ConstraintLayout.LayoutParams) indexPicker.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pickerParam.width = PageViewUtils.dipToPixels(50);
            pickerParam.height = PageViewUtils.dipToPixels(85);
            pickerParam2.width = PageViewUtils.dipToPixels(50);
            pickerParam2.height = PageViewUtils.dipToPixels(85);
            startGuideline.setGuidelinePercent(0.2f);
            endGuideline.setGuidelinePercent(0.8f);
        } else {
            pickerParam.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            pickerParam.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            pickerParam2.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            pickerParam2.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            startGuideline.setGuidelinePercent(0.05f);
            endGuideline.setGuidelinePercent(0.95f);
        }
        // Reassigning the params makes the pickers lay out again with the new sizes.
        quantityPicker.setLayoutParams(pickerParam);
        indexPicker.setLayoutParams(pickerParam2);
    }

    /**
     * Called from the base class's onCreateView. The view is inflated without a parent, and the
     * base class adds it to its container.
     */
    @Override
    protected View createContentView() {

        View mcontentView= LayoutInflater.from(getContext()).inflate(R.layout.layout_add_pages, null, false);

        // The pickers are set up before bindViews, because bindViews changes the index picker's
        // visibility.
        onNextClicked(mcontentView);
        onCancelClicked(mcontentView);

        bindViews(mcontentView);

        return mcontentView;
    }

    /**
     * The Next button opens the photo picker and then closes this sheet. The picker callback keeps
     * using this fragment's fields and listener after the dismissal.
     */
    @Override
    protected void onNext() {
        showPhotoPicker(getActivity(), null);
        dismiss();
    }

    @Override
    protected String getTitle() {
        return title;
    }

    private void bindViews(View view) {
        startGuideline = view.findViewById(R.id.Guideline_2_vertical);
        endGuideline = view.findViewById(R.id.Guideline_3_vertical);
        modeGroup = view.findViewById(R.id.group_btn);
        beginRadio = view.findViewById(R.id.bt_a);
        endRadio = view.findViewById(R.id.bt_b);
        afterRadio = view.findViewById(R.id.bt_c);
        // The group is cleared first and the listener registered only after the initial check, so
        // the starting mode is shown without running the change listener.
        modeGroup.clearCheck();
        // Only AFTER needs a page to insert after, so only AFTER shows the index picker.
        switch (this.mode) {
            case BEGIN:
                beginRadio.setChecked(true);
                indexPicker.setVisibility(View.GONE);
                break;
            case END:
                endRadio.setChecked(true);
                indexPicker.setVisibility(View.GONE);
                break;
            case AFTER:
                afterRadio.setChecked(true);
                indexPicker.setVisibility(View.VISIBLE);
                break;
        }
        // User changes write the new mode back to the field that onPagesChosen later reports.
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.bt_a:
                        beginRadio.setChecked(true);
                        indexPicker.setVisibility(View.GONE);
                        mode = PageInsertPosition.BEGIN;
                        break;
                    case R.id.bt_b:
                        endRadio.setChecked(true);
                        indexPicker.setVisibility(View.GONE);
                        mode = PageInsertPosition.END;
                        break;
                    case R.id.bt_c:
                        afterRadio.setChecked(true);
                        indexPicker.setVisibility(View.VISIBLE);
                        mode = PageInsertPosition.AFTER;
                        break;
                }
            }
        });
    }

    /**
     * Sets up the quantity picker over the range 1 to maxQuantity and keeps quantity in step with
     * it.
     */
    private void onNextClicked(View view) {


        quantityPicker = view.findViewById(R.id.picker_quantity);
        quantityPicker.setMaxValue(maxQuantity);
        quantityPicker.setMinValue(1);

        // Only a positive stored quantity is pushed into the picker; otherwise the picker keeps
        // whatever value the range setup left it with.
        if (this.quantity > 0) {
            quantityPicker.setValue(this.quantity);
        }
        quantityPicker.setFormatter(value -> String.valueOf(value));
        quantityPicker.setOnValueChangedListener(this::onQuantityChanged);
    }

    /**
     * Only user changes reach this listener, so quantity holds the argument value until the picker
     * is moved.
     */
    private void onQuantityChanged(NumberPicker numberPicker, int oldValue, int newValue) {
        quantity = newValue;
    }

    /**
     * Sets up the index picker over pages 1 to maxPageIndex, with the same rules as the quantity
     * picker.
     */
    private void onCancelClicked(View view) {

        indexPicker = view.findViewById(R.id.picker_index);

        indexPicker.setMaxValue(maxPageIndex);
        indexPicker.setMinValue(1);

        if (this.pageIndex > 0) {
            indexPicker.setValue(this.pageIndex);
        }
        indexPicker.setFormatter(value -> String.valueOf(value));
        indexPicker.setOnValueChangedListener(this::onIndexChanged);
    }

    private void onIndexChanged(NumberPicker numberPicker, int oldValue, int newValue) {
        pageIndex = newValue;
    }

    /**
     * Item ids of the photos added to the book during the current picker session.
     */
    ArrayList<String> selectedPages = new ArrayList<String>();
    /**
     * Item ids that onPhotoDeselected recorded for pages still found in the book.
     */
    ArrayList<String> addedPages = new ArrayList<String>();
    /**
     * Item ids of the photo items the book had when a picker session opened; onSelectionCancelled
     * leaves these in the book.
     */
    ArrayList<String> existingPageNames = new ArrayList<String>();

    /**
     * Starts a picker session. It clears the session lists and the callback flag, records the
     * book's existing item ids, then opens the picker in add-pages mode with a callback that edits
     * the current book as photos are picked.
     */
    private void showPhotoPicker(FragmentActivity activity, PhotoSource source) {
        callbackSent = false;
        selectedPages.clear();
        addedPages.clear();
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        if (PhotoBookManager.getInstance().getCurrentBook() != null) {
            List<CartItem> photoItems = PhotoBookManager.getInstance().getCurrentBook().collectPhotoItems();
            for (CartItem item : photoItems) {
                if (null != item) {
                    existingPageNames.add(item.getItemId());
                }
            }
        }
        SelectPhotoPicker.show(activity, SelectPhotoMode.MODE_SELECTPHOTO_ADDPAGES, true, source, null, true, new PhotoPickerActionCallback() {

            @Override
            public void onSourceSelected(Activity activity, PhotoSource source) {
            }

            // Refuses more picks once the session count reaches quantity; with quantity 3, the
            // fourth pick shows the maximum message formatted with 3. Otherwise, a photo whose
            // size string exceeds 52,428,800 (50 x 1024 x 1024) is refused with the too-large
            // texts. An empty size skips this check.
            @Override
            public SelectState checkSelectable(Photo photos) {
                if (null != PhotoBookManager.getInstance().getCurrentBook() && quantity == selectedPages.size()) {
                    SelectState selectState = SelectPhotoPicker.SelectState.CANNOT_SELECT_DIALOG;
                    String msg = String.format(AppStrings.getString(R.string.MAXIMUN_PAGE_MSG), quantity);
                    selectState.setTexts(null, msg);
                    return selectState;
                } else if (!TextUtils.isEmpty(photos.size) && Long.valueOf(photos.size) > 50L * 1024L * 1024L) {
                    // files larger than 50 MB cannot be picked
                    SelectState selectState = SelectPhotoPicker.SelectState.CANNOT_SELECT_DIALOG;
                    String title = AppStrings.getString(R.string.TXT_FILE_TOO_LARGE_TITLE);
                    String msg = AppStrings.getString(R.string.TXT_FILE_TOO_LARGE_INFO);
                    selectState.setTexts(title, msg);
                    return selectState;
                } else {
                    return SelectState.CAN_SELECT;
                }
            }

            @Override
            public SelectState getDefaultSelectState() {
                return SelectState.CAN_SELECT;
            }

            @Override
            public String getMaximumMessage(SelectPhotoMode mode, int maximum) {
                return null;
            }

            @Override
            public void onFragmentAttached(Fragment fragment) {
            }

            @Override
            public boolean isCustomHandled() {
                return false;
            }

            // Notifies the listener with empty lists the first time the picker is dismissed in a
            // session; later dismissals send nothing.
            @Override
            public void onPickerDismissed() {
                if (!callbackSent)
                    listener.onPagesChosen(mode, pageIndex, quantity, new ArrayList<String>(), new ArrayList<String>());
                callbackSent = true;
            }

            // Adds the photo to the book right away and remembers its item id. A null item, or one
            // with an empty id, is not tracked.
            @Override
            public void onPhotoSelected(String itemId, Photo photo, Album album, WDFaceResult face) {
                CartItem item = PhotoBookManager.getInstance().getCurrentBook().addPhotoItem(itemId, photo);
                if (item != null && !TextUtils.isEmpty(item.itemId)) {
                    selectedPages.add(item.itemId);
                }
            }

            // Undoes a pick. The id is dropped from the session list, pages still found in the
            // book are recorded in addedPages, and the rest are removed from the book. The item's
            // upload is then cancelled through the controller that matches the book type.
            @Override
            public void onPhotoDeselected(Photo photo) {
                CartItem item = PhotoBookManager.getInstance().getCurrentBook().findByItemId(photo.id);
                if (item != null) {
                    selectedPages.remove(item.itemId);
                    if (isPageInBook(item.itemId))
                        addedPages.add(item.itemId);
                    else
                        PhotoBookManager.getInstance().getCurrentBook().removePhotoItem(item);
                    if (PhotoBookManager.getInstance().getCurrentBook().isSocialPhotoBook()) {
                        SocialUploadController.sharedController().cancelUpload(item);
                    } else {
                        UploadController.sharedController().cancelUpload(item);
                    }
                }
            }

            // Returns the distinct, non-empty photo ids of every photo item in the book, in book
            // order, as the picker's selected set.
            @Override
            public ArrayList<String> getSelectedPhotoIds() {
                ArrayList<String> ids = new ArrayList<>();
                List<CartItem> photoItems = PhotoBookManager.getInstance().getCurrentBook().collectPhotoItems();
                for (int i = 0; i < photoItems.size(); i++) {
                    CartItem item = photoItems.get(i);

                    String identifier = item.getPhotoId();

                    if (!TextUtils.isEmpty(identifier) && !ids.contains(identifier)) {
                        ids.add(identifier);
                    }
                }
                return ids;
            }

            // On cancel, removes from the book every page picked in this session that was not
            // there when the session opened, cancels its upload, and empties the session list.
            @Override
            public void onSelectionCancelled() {
                if (selectedPages == null || selectedPages.isEmpty())
                    return;
                PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
                for (String name : selectedPages) {
                    if (!existingPageNames.contains(name)) {
                        CartItem item = photoBook.findByItemId(name);
                        PhotoBookManager.getInstance().getCurrentBook().removeByFileId(name);
                        UploadController.sharedController().cancelUpload(item);
                    }
                }
                selectedPages.clear();
            }

            @Override
            public void onPickerOpened(Activity activity) {

            }

            // Resets the Dropbox controller, then ends with or without a selection depending on
            // whether any page was picked.
            @Override
            public void onSelectionDone(Context context) {
                com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxController.sharedController().reset();
                if (selectedPages.isEmpty())
                    finishWithoutSelection();
                else
                    finishWithSelection();

            }
        });
    }

    /**
     * True when the current book has a photo item whose id matches ignoring case; an empty id or
     * no current book gives false.
     */
    private boolean isPageInBook(String itemId) {
        if (TextUtils.isEmpty(itemId))
            return false;
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        if (book != null) {
            ArrayList<CartItem> photoPages = (ArrayList<CartItem>) book.collectPhotoItems();
            for (CartItem photoPage : photoPages) {
                if (photoPage.itemId.equalsIgnoreCase(itemId))
                    return true;
            }
        }
        return false;
    }

    /**
     * Hands the listener copies of both lists and clears the originals, so later session edits
     * cannot change what the listener received. The sheet is dismissed even when nothing is
     * reported.
     */
    private void finishWithSelection() {
        if (listener != null && selectedPages != null && selectedPages.size() > 0) {
            ArrayList<String> newPages = new ArrayList<>();
            for (int i = 0; i < selectedPages.size(); i++) {
                newPages.add(selectedPages.get(i));
            }
            selectedPages.clear();

            ArrayList<String> addedP = new ArrayList<>();
            for (int i = 0; i < addedPages.size(); i++) {
                addedP.add(addedPages.get(i));
            }
            addedPages.clear();
            listener.onPagesChosen(mode, pageIndex, quantity, newPages, addedP);

        }
        dismiss();
    }

    /**
     * With nothing selected, the listener is told only if some deselected pages were recorded, and
     * then with null lists rather than empty ones.
     */
    private void finishWithoutSelection() {
        if (listener != null && addedPages != null && addedPages.size() > 0) {
            addedPages.clear();
            listener.onPagesChosen(mode, pageIndex, quantity, null, null);
        }
        dismiss();
    }

}
