/*
 * Edits the text of a photo book cover page in one fragment: the spine title, the cover captions,
 * and the choice among the template's sentiments, each on its own ViewPager tab. onCreate copies
 * the cover spine and the page's candidate selection so both can be restored later, and
 * onCreateView builds the tab titles and a CaptionPagerAdapter whose pages are filled by
 * EditCaptionHelper. The helper calls back through EditCaptionListener, and those callbacks write
 * edits into the WDCaption objects and the book's WDCoverSpine, then report them through
 * DesignPhotoBookViewModel. The keyboard height, the menu state and the caption area height from
 * the view model together size the menu container and the pager. Every closing path runs its
 * warning checks in a fixed order before EditCaptionHelper.onClickDone, and the discard path puts
 * back the saved caption fields, sentiment and spine.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Size;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.RecyclerItemClickSupport;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYBaseFragment;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.TextStyle;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCoverSpine;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarCallbacks;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu.WDCaptionMenuManager;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu.WDCaptionMenuTabView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewBase;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.viewmodel.DesignPhotoBookViewModel;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Passes itself to EditCaptionHelper as the edit listener and to SoftInputPopupWindow as the
 * keyboard listener. Which tab is which is worked out by comparing the localized titles in
 * tabTitles, not by position.
 */
public class WDEditCaptionFragment extends FBYBaseFragment implements EditCaptionHelper.EditCaptionListener, KeyboardHeightListener {

    private WDPage page;
    private DeskRootView rootView;
    /**
     * Total height this editor may fill. It starts from the "caption_area_height" argument and is
     * replaced by each value of the view model's caption area height.
     */
    private int  captionAreaHeight = 0;
    /**
     * Created only when the host is WDDesignPhotoBookActivity. It reports keyboard heights to this
     * fragment from onResume until one second after onPause.
     */
    private SoftInputPopupWindow captionEditController;
    private MutableLiveData<Integer> heightLiveData;
    private WDCaptionMenuManager menuManager;
    /**
     * 0 means the caption menu shows only its tab row (tabHeight). Any other value adds the open
     * panel (tabHeight + menuHeight). Set by the layout change listener in refreshCaptionMenu.
     */
    private int menuLayoutIndex = 0;
    private FrameLayout menuContainer;
    private FrameLayout keyboardContainer;
    /**
     * Last height reported by onKeyboardHeightChanged, 0 until the first report.
     * calculateCaptionHeight adds it when asked to.
     */
    private int keyboardHeight = 0;
    private int extraTopSpace = 0;
    /**
     * Portrait defaults only. onCreate and onConfigurationChanged pick the landscape or portrait
     * pair again.
     */
    private int tabHeight = PageViewUtils.dipToPixels(WDCaptionMenuTabView.TAB_HEIGHT_PORTRAIT);
    private int menuHeight = PageViewUtils.dipToPixels(WDCaptionMenuTabView.MENU_HEIGHT_PORTRAIT);
    private SpineEditText spineEditText;
    private DesignPhotoBookViewModel viewModel;
    /**
     * For the rear cover this is a one-element list holding the dedication caption; otherwise it
     * is page.sortCaptions(). Index i here matches captionEditTexts index i, colorSpans row i and
     * currentCaptionIndex.
     */
    private ArrayList<WDCaption> captions;
    private TabLayout tabLayout;
    private ViewPager captionPager;
    /**
     * Counts how many times the delayed keyboard check in onCreateView has been re-posted. That
     * check stops re-posting once the count passes 3.
     */
    private int retryCount = 0;
    /**
     * Filled by EditCaptionHelper.addEditText, keyed by slot name. The "don't save" path copies
     * text, font, align, color and size back from these entries.
     */
    private HashMap<String, WDCaption> captionsByName = new HashMap<>();
    /**
     * Page candidate (sentiment) selection as it was in onCreate. The "don't save" path sets it
     * back.
     */
    private String originalPageName = null;
    /**
     * Filled by EditCaptionHelper.addEditText when the captions tab page is built. Index i edits
     * captions.get(i).
     */
    private List<EditText> captionEditTexts = new ArrayList<>();
    /**
     * Recreated in createCaptionsPage with one row of two spans per caption, so the 4 rows set
     * here only matter until that page exists.
     */
    private EditCaptionHelper.MyForegroundSpan[][] colorSpans = new EditCaptionHelper.MyForegroundSpan[4][2];
    /**
     * Set by showNotificationDialog after any change. When true, handleBackPressed asks about
     * unsaved changes instead of closing.
     */
    private boolean edited = false;
    /**
     * Caption whose edit text last took focus, per onCaptionFocused. Every CaptionActionListener
     * method reads and writes the caption at this index.
     */
    private int currentCaptionIndex = 0;
    /**
     * Tab position to localized title, filled in onCreateView. isCoverTab, isSpineTab and
     * isSentimentTab compare against these strings, so a position with no entry matches no tab
     * type.
     */
    private SparseArray<String> tabTitles = new SparseArray<>();
    /**
     * Live spine of the current book, edited in place by applySpineText.
     */
    private WDCoverSpine coverSpine;
    /**
     * Copy of the spine taken in onCreate. The "don't save" path puts it back on the book.
     */
    private WDCoverSpine savedSpine;
    private CaptionPagerAdapter pagerAdapter;
    /**
     * Makes the first-time slot focus in onResume and focusSlot happen once. onCaptionFocused also
     * reads it to decide when to forward focus to the view model.
     */
    private boolean slotFocusHandled = false;
    private String selectedSlotName = null;
    /**
     * Screen size by default. The "page_size" argument replaces it in onCreate. createCaptionsPage
     * passes its width and height to EditCaptionHelper.addEditText.
     */
    private Size pageSize = new Size((int) PageViewUtils.getScreenSize().width, (int) PageViewUtils.getScreenSize().height);


    /**
     * The three argument keys written here are the ones onCreate reads back. A null
     * preSelectedSlotName means no slot gets focus on first resume.
     */
    public static WDEditCaptionFragment newInstance(int captionAreaHeight, String preSelectedSlotName,Size pageSize) {
        Bundle args = new Bundle();
        args.putInt("caption_area_height", captionAreaHeight);
        args.putString("selected_slot_name", preSelectedSlotName);
        args.putSize("page_size", pageSize);
        WDEditCaptionFragment fragment = new WDEditCaptionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        // The view model, height data, keyboard popup and page are only set up when the host is
        // WDDesignPhotoBookActivity.
        if (getActivity() instanceof WDDesignPhotoBookActivity) {
            viewModel = new ViewModelProvider(getActivity()).get(DesignPhotoBookViewModel.class);
            heightLiveData = viewModel.getEditAreaHeight();
            captionEditController = new SoftInputPopupWindow(getActivity());

            page = (WDPage) viewModel.getPage().a();
            if (page != null) {
                // Remembered before any sentiment change, so "don't save" can restore it.
                originalPageName = page.getCandidateSelection();
            }
        }
        Bundle args = getArguments();
        if (args != null) {
            captionAreaHeight = args.getInt("caption_area_height");
            selectedSlotName = args.getString("selected_slot_name", null);
            pageSize = args.getSize("page_size");
        }

        if (PhotoBookManager.getInstance().getCurrentBook() != null) {
            coverSpine = PhotoBookManager.getInstance().getCurrentBook().getCoverSpine();
            // A separate copy is needed because applySpineText edits coverSpine in place.
            // Discarding hands this copy back to the book.
            this.savedSpine = new WDCoverSpine();
            this.savedSpine.copyFrom(this.coverSpine);
        }

        // Picks the menu tab row and panel heights for the current orientation. These feed
        // calculateCaptionHeight and updateMenuLayout.
        if (PageViewUtils.isScreenLandscape(getContext())) {
            tabHeight = PageViewUtils.dipToPixels(WDCaptionMenuTabView.TAB_HEIGHT_LANDSCAPE);
            menuHeight = PageViewUtils.dipToPixels(WDCaptionMenuTabView.MENU_HEIGHT_LANDSCAPE);
        } else {
            tabHeight = PageViewUtils.dipToPixels(WDCaptionMenuTabView.TAB_HEIGHT_PORTRAIT);
            menuHeight = PageViewUtils.dipToPixels(WDCaptionMenuTabView.MENU_HEIGHT_PORTRAIT);
        }
    }

    /**
     * After a rotation, picks the heights for the new orientation, dismisses the old caption menu
     * and builds a new one. It shows the new menu only when the pager is on the cover tab.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (PageViewUtils.isScreenLandscape(getContext())){
            tabHeight = PageViewUtils.dipToPixels(WDCaptionMenuTabView.TAB_HEIGHT_LANDSCAPE);
            menuHeight = PageViewUtils.dipToPixels(WDCaptionMenuTabView.MENU_HEIGHT_LANDSCAPE);
        } else {
            tabHeight = PageViewUtils.dipToPixels(WDCaptionMenuTabView.TAB_HEIGHT_PORTRAIT);
            menuHeight = PageViewUtils.dipToPixels(WDCaptionMenuTabView.MENU_HEIGHT_PORTRAIT);
        }
        // 屏幕旋转时，需要重新调整菜单尺寸
        if (menuManager != null) {
            menuManager.dismiss(false);
        }
        FragmentActivity activity = getActivity();

        // Uses the colors of the focused caption's slot. Without a page it falls back to the
        // developer default colors. slotName stays null when currentCaptionIndex is past the end
        // of captions.
        int[] curColors = null;
        if (page == null){
            curColors = DeveloperPreference.getDefaultCaptionColors();
        } else {
            String slotName = null;
            if (captions != null && captions.size() > currentCaptionIndex) {
                slotName = captions.get(currentCaptionIndex).getSlot();
            }
            curColors = page.getCaptionColors(slotName);
        }

        WDEditCaptionFragment.CaptionActionListener callback = new WDEditCaptionFragment.CaptionActionListener();
        menuManager = new WDCaptionMenuManager(activity,
                curColors,
                callback,
                true,false,false);
        // Resizes the menu container to the new tabHeight and menuHeight, then resizes the pager.
        updateMenuLayout(null);

        if (isCoverTab(captionPager.getCurrentItem())){
            menuManager.show(getActivity(), false);
        }
    }

    /**
     * Rebuilds the caption menu with the colors of the focused caption's slot and shows it.
     * onTouched calls it on the cover tab of a front page. Returns early when the fragment has no
     * activity.
     */
    public void refreshCaptionMenu() {
        if (getActivity() == null){
            return;
        }
        if (menuManager != null) {
            menuManager.dismiss(false);
        }
        FragmentActivity activity = getActivity();
        String slotName = null;
        if (captions != null && captions.size() > currentCaptionIndex) {
            slotName = captions.get(currentCaptionIndex).getSlot();
        }
        WDEditCaptionFragment.CaptionActionListener callback = new WDEditCaptionFragment.CaptionActionListener();
        menuManager = new WDCaptionMenuManager(activity,
                page.getCaptionColors(slotName),
                callback,
                true,false,false);
        // Keeps menuLayoutIndex in step with the menu, then resizes the container so the open
        // panel fits.
        menuManager.setLayoutChangedListener(new WDCaptionMenuManager.LayoutChangeListener() {
            @Override
            public void onLayoutChanged(int layoutIndex) {
                menuLayoutIndex = layoutIndex;
                updateMenuLayout(null);
            }
        });
        menuManager.showWithListener(getActivity(), false, new MenuBarCallbacks.MenuItemListener() {
            @Override
            public void onMenuItemSelected(WDMenuViewBase wdMenuViewBase, int tag, int itemKey) {

            }

            @Override
            public void onMenuItemDeselected(WDMenuViewBase menuBase, int tag, int itemKey) {

            }
        });
    }

    /**
     * 计算编辑区的高度
     */
    private int calculateCaptionHeight(boolean calKeyboardHeight, int currentIndex) {
        // Starts from the measured page height, adds the menu height unless this is the sentiment
        // tab, then adds the keyboard height when asked. Example: page 300, tabHeight 40,
        // menuHeight 200, menuLayoutIndex 1, keyboard 600 gives 300 + 240 + 600 = 1140 px.
        int adapterCaptionHeight = pagerAdapter.getPageHeight(currentIndex);
        int captionHeight = adapterCaptionHeight;
        // 是否显示封面菜单，如果显示，应该增加菜单高度
        if (menuManager != null && !isSentimentTab(currentIndex)) {
            if (menuLayoutIndex == 0)
                captionHeight += tabHeight;
            else
                captionHeight += (tabHeight + menuHeight);
        }
        if (calKeyboardHeight)
            captionHeight += keyboardHeight;
        return captionHeight;
    }

    /**
     * Posted to the pager so it runs after pending layout. It uses the given tab's position when
     * there is one, else the pager's current item.
     */
    private void updateMenuLayout(TabLayout.Tab tab) {
        captionPager.post(new Runnable() {
            @Override
            public void run() {
                int currentIndex = captionPager.getCurrentItem();
                if (tab != null) {
                    currentIndex = tab.getPosition();
                }

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) menuContainer.getLayoutParams();
                params.topMargin = 0;
                // Only the cover tab has a menu area. Example: menuLayoutIndex 0 gives tabHeight;
                // other tabs get 0, so the menu container collapses.
                if (menuManager != null && isCoverTab(currentIndex)) {
                    if (menuLayoutIndex == 0)
                        params.height = tabHeight;
                    else
                        params.height = tabHeight + menuHeight;
                } else {
                    params.height = 0;
                }
                menuContainer.setLayoutParams(params);

                // Pager height depends on the menu height just set, so it is recomputed
                // afterwards.
                updatePagerHeight(null);
            }
        });
    }

    /**
     * 判断当前页是否有可选的Sentiment
     */
    private boolean hasMultipleLayouts() {
        // A page counts as having several layouts only when its template offers more than one
        // sentiment. This decides whether a sentiment tab exists.
        if (page == null)
            return false;

        ArrayList<LayoutTemplateManager.Sentiment> sentiments = LayoutTemplateManager.getInstance().getSentiments(page.getTemplateName());
        return sentiments != null && sentiments.size() > 1;
    }

    /**
     * True when at least one caption is listed; an empty or null list gives false.
     */
    public boolean hasCaptions() {
        if (captions != null && captions.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 判断当前Tab是否表示Sentiment
     */
    private boolean isSentimentTab(int index) {
        // A position with no title returns null from tabTitles, which TextUtils.equals treats as
        // not equal. So unknown positions are never the sentiment tab.
        String sentimentTitle = AppStrings.getString(R.string.TXT_SENTIMENT);
        return TextUtils.equals(sentimentTitle, tabTitles.get(index));
    }

    private boolean isCoverTab(int index) {
        String coverTitle = AppStrings.getString(R.string.TXT_COVER);
        return TextUtils.equals(coverTitle, tabTitles.get(index));
    }

    private boolean isSpineTab(int index) {
        String coverTitle = AppStrings.getString(R.string.TXT_SPINE);
        return TextUtils.equals(coverTitle, tabTitles.get(index));
    }

    /**
     * 更新ViewPager的高度，Sentiment Tab高度相比于编辑区域的高度要大一些
     */
    private void updatePagerHeight(TabLayout.Tab tab) {
        // Sets the pager height from the page height that CaptionPagerAdapter recorded for the
        // chosen tab.
        int currentIndex = captionPager.getCurrentItem();
        if (tab != null) {
            currentIndex = tab.getPosition();
        }
        int calculatedHeight = pagerAdapter.getPageHeight(currentIndex);
        ViewGroup.LayoutParams pagerParams = captionPager.getLayoutParams();
        if (isSentimentTab(currentIndex)) {
            // List为Sentiment的内容高度，因此需要增加这个高度
            pagerParams.height = calculatedHeight;
        }
        else {
            // 下面这个高度为封面编辑区域的高度，这个区域不固定，跟编辑框高度有关，需要根据编辑框高度调节
            pagerParams.height = calculatedHeight;
            // Other tabs are stretched to fill whatever is left of captionAreaHeight. Example:
            // captionAreaHeight 1500, page 300, full height with menu and keyboard 940, tab bar
            // 100; since 1040 < 1500 the pager becomes 300 + 460 = 760.
            if (calculateCaptionHeight(true, currentIndex) + tabLayout.getHeight() < captionAreaHeight) {
                pagerParams.height = calculatedHeight + (captionAreaHeight - calculateCaptionHeight(true, currentIndex) - tabLayout.getHeight());
            }
        }
        captionPager.setLayoutParams(pagerParams);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the activity options menu, which onCreateOptionsMenu clears.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        // Registers for keyboard heights again on every resume, because onPause unregisters after
        // a delay.
        if (captionEditController != null) {
            captionEditController.setOnKeyboardListener(this);
            captionEditController.showPopup();
        }

        // On the first resume, a pre-selected slot wins. Without one, the spine tab focuses the
        // spine after 100 ms and the sentiment tab selects the page's first text slot; the cover
        // tab gets nothing here. Either way this runs only once.
        if (!slotFocusHandled && !TextUtils.isEmpty(selectedSlotName)) {
            focusSlot(selectedSlotName);
        }
        else if (!slotFocusHandled && TextUtils.isEmpty(selectedSlotName)){
            if (isSpineTab(captionPager.getCurrentItem())){
                viewModel.selectSlot("spine_slot");
                captionPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        focusSlot("spine_slot");
                    }
                }, 100);
            } else if (isSentimentTab(captionPager.getCurrentItem())) {
                viewModel.selectSlot(page.findFirstTextSlot().name);
            }
            slotFocusHandled = true;
        }
    }

    /**
     * Chooses the tab from the slot kind: "spine_slot" (any case) goes to the spine tab, a page
     * text slot goes to the sentiment tab, and a caption slot goes to the cover tab. A name
     * matching none of these changes nothing.
     */
    private void focusSlot(String slotName) {
        if ("spine_slot".equalsIgnoreCase(slotName)) {
            slotFocusHandled = true;
            // The tab position is found by looking up the spine's localized title in tabTitles.
            captionPager.setCurrentItem(tabTitles.indexOfValue(AppStrings.getString(R.string.TXT_SPINE)));
            viewModel.selectSlot("spine_slot");
            if(spineEditText != null) {
                // The 50 ms delay lets the tab switch happen before the spine field takes focus
                // and the keyboard opens.
                spineEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(spineEditText != null) {
                            spineEditText.requestFocus();
                        }
                        DisplayUtils.showSoftKeyboard(getContext(), spineEditText);
                    }
                }, 50);
            }
        } else if (page.findTextSlotByName(slotName) != null) {
            slotFocusHandled = true;
            captionPager.setCurrentItem(tabTitles.indexOfValue(AppStrings.getString(R.string.TXT_SENTIMENT)));
        } else if (page.findCaptionByName(slotName) != null){
            int captionsTabIndex = tabTitles.indexOfValue(AppStrings.getString(R.string.TXT_COVER));
            captionPager.setCurrentItem(captionsTabIndex);
            // After 50 ms, focuses each edit text whose caption has this slot name and opens the
            // keyboard for it. slotFocusHandled is set only when captions exist.
            captionPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (captions != null) {
                        for (int i = 0; i < captions.size(); i++) {
                            if (captions.get(i) != null
                                    && TextUtils.equals(captions.get(i).getSlot(), slotName)
                                    && captionEditTexts != null && captionEditTexts.size() > i) {
                                captionEditTexts.get(i).requestFocus();
                                DisplayUtils.showSoftKeyboard(getContext(), captionEditTexts.get(i));
                                viewModel.selectSlot(slotName);
                            }
                        }
                        slotFocusHandled = true;
                    }
                }
            }, 50);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard for whichever view holds focus.
        if (getActivity() != null) {
            DisplayUtils.hideSoftKeyboard(getContext(), getActivity().getCurrentFocus());
        }
        // The keyboard listener stays registered for one more second, so height reports that
        // arrive in that time still relayout this fragment.
        if (rootView != null) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (captionEditController != null) {
                        captionEditController.setOnKeyboardListener(null);
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Hides the popup that onResume showed.
        if (captionEditController != null) {
            captionEditController.hidePopup();
        }
    }

    /**
     * Space left below the tab bar. instantiateItem uses it as the default page height.
     */
    public int getPagerHeightLimit() {
        return captionAreaHeight - tabLayout.getHeight();
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    public int getMenuContainerHeight() {
        return menuContainer.getHeight();
    }

    @Override
    protected void initData() {
    }

    /**
     * Removes every item so this editor adds no actions of its own.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Runs the close checks in order: the cover title still at its default, an empty spine,
        // then the default dedication. The first that applies shows its dialog and consumes the
        // item. If none applies, it saves, passing this fragment as listener so onSaved ends
        // editing.
        if (item.getItemId() == R.string.done_legal || item.getItemId() == android.R.id.home) {
            EditCaptionHelper.CoverTitleWarning warning = EditCaptionHelper.isNeedCoverTitleUneditWarning(
                    captions, captionEditTexts, page);
            if (warning.isNeeded()) {
                EditCaptionHelper.alertToChangeDefaultTitle(getContext(), warning.getDefaultTitle(), this, this.warningCallback);
                return true;
            }

            if (EditCaptionHelper.isNeedSpineEmptyWarning(this.spineEditText)) {
                EditCaptionHelper.alertEmptySpine(getContext(), this.spineWarningAction);
                return true;
            }

            if (EditCaptionHelper.isNeedDefaultDedicationWarning(page, captions, captionEditTexts, page.getDedicationSlot())) {
                EditCaptionHelper.alertToChangeDefaultDedication(getContext(), page.getDedicationSlot().title, this.dedicationWarningAction);
                return true;
            }

            return EditCaptionHelper.onClickDone(page,captions,captionEditTexts,getContext(),0,0,edited,
                    this, true, this.spineEditText);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (DeskRootView) inflater.inflate(R.layout.fragment_edit_caption, container, false);

        // Read again from the view model, because the page may have changed since onCreate.
        page = (WDPage) viewModel.getPage().a();
        View vLine = rootView.findViewById(R.id.v_line);
        // The rear cover edits only its dedication caption, and the divider is hidden.
        if (page.isCoverRear()) {
            WDCaption rearCaption = page.getDedicationCaption();
            captions = new ArrayList<>();
            captions.add(rearCaption);
            vLine.setVisibility(View.GONE);
        }
        else {
            captions = page.sortCaptions();
        }
        // Builds the tab table and the tab to open first. Example: several layouts with captions
        // gives Spine, Cover, Sentiment, opening on Cover (1); with neither, only Spine.
        // CaptionPagerAdapter.getCount and instantiateItem must match this table.
        int pageIndex = 0;
        if (!page.isCoverRear()) {
            if (hasMultipleLayouts() && hasCaptions()) {
                tabTitles.put(0, AppStrings.getString(R.string.TXT_SPINE));
                tabTitles.put(1, AppStrings.getString(R.string.TXT_COVER));
                tabTitles.put(2, AppStrings.getString(R.string.TXT_SENTIMENT));
                pageIndex = 1;
            } else if (hasMultipleLayouts() && !hasCaptions()) {
                tabTitles.put(0, AppStrings.getString(R.string.TXT_SPINE));
                tabTitles.put(1, AppStrings.getString(R.string.TXT_SENTIMENT));
            } else if (!hasMultipleLayouts() && !hasCaptions()) {
                tabTitles.put(0, AppStrings.getString(R.string.TXT_SPINE));
            }
            else {
                tabTitles.put(0, AppStrings.getString(R.string.TXT_SPINE));
                tabTitles.put(1, AppStrings.getString(R.string.TXT_COVER));
                pageIndex = 1;
            }
        } else {
            tabTitles.put(0, AppStrings.getString(R.string.TXT_COVER));
        }

        captionPager = (ViewPager) rootView.findViewById(R.id.vp_captions);
        pagerAdapter = new CaptionPagerAdapter(viewModel, this);
        captionPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_captions);
        // Tabs are created from the adapter's getCount and getPageTitle, so they exist before the
        // loop below replaces their views.
        tabLayout.setupWithViewPager(captionPager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            View tabView = inflater.inflate(R.layout.tab_item_edit_caption , tab.view, false);
            tab.setCustomView(tabView);
            TextView title = (TextView) tabView.findViewById(R.id.tv_tab_title);
            title.setText(tabTitles.get(i));

            // Only tab 0 starts styled as selected, with its line shown and a bold title.
            if (i == 0) {
                View line = tabView.findViewById(R.id.v_line);
                if (line != null){
                    line.setVisibility(View.VISIBLE);
                    TextView tabTitle = (TextView) tab.getCustomView().findViewById(R.id.tv_tab_title);
                    tabTitle.setTypeface(null, Typeface.BOLD);
                }
            }
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The caption menu is dismissed on every tab change and shown again only on the
                // cover tab.
                if (menuManager != null) {
                    menuManager.dismiss(false);
                    if (isCoverTab(tab.getPosition())){
                        menuManager.show(getActivity(), false);
                    }
                }
                // Leaving the cover tab hides the keyboard. Spine and cover then open it again for
                // their own field.
                if (!isCoverTab(tab.getPosition())) {
                    DisplayUtils.hideSoftKeyboard(getContext(), rootView);
                }
                // Each tab tells the view model which slot is active: the spine, the page's first
                // text slot, or the first caption's slot.
                if (isSpineTab(tab.getPosition())) {
                    DisplayUtils.showSoftKeyboard(getContext(), spineEditText);
                    viewModel.selectSlot("spine_slot");
                } else if (isSentimentTab(tab.getPosition())) {
                    viewModel.selectSlot(page.findFirstTextSlot().name);
                } else if (isCoverTab(tab.getPosition()) && captionEditTexts != null && captionEditTexts.size() > 0) {
                    viewModel.selectSlot(captions.get(0).getSlot());
                    DisplayUtils.showSoftKeyboard(getContext(), captionEditTexts.get(0));
                }

                // Passes the tab because the size must follow the tab just chosen.
                updateMenuLayout(tab);

                TextView tabTitle = (TextView) tab.getCustomView().findViewById(R.id.tv_tab_title);
                View line = tab.getCustomView().findViewById(R.id.v_line);
                line.setVisibility(View.VISIBLE);
                tabTitle.setTypeface(null, Typeface.BOLD);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View line = tab.getCustomView().findViewById(R.id.v_line);
                line.setVisibility(View.GONE);
                TextView tabTitle = (TextView) tab.getCustomView().findViewById(R.id.tv_tab_title);
                tabTitle.setTypeface(null, Typeface.NORMAL);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        captionPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        captionPager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {

            }
        });

        // Keeps all pages (at most 3) alive, so the edit texts created by instantiateItem stay
        // attached while switching tabs.
        captionPager.setOffscreenPageLimit(3);
        captionPager.setCurrentItem(pageIndex);
        // 后面的编辑界面没有分类
        if (page.isCoverRear()) {
            tabLayout.setVisibility(View.GONE);
        }
        // Checks for the RESUMED state 200 ms after creation and re-posts itself up to 3 more
        // times, about 800 ms at most. It toggles the keyboard only when the first tab is cover
        // with edit texts, or spine with its field.
        final int finalPageIndex = pageIndex;
        // 等待Fragment进入RESUMED状态后再弹出键盘，最多重试3次
        captionPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    if (isCoverTab(finalPageIndex)) {
                        if (captionEditTexts != null && captionEditTexts.size() > 0)
                            DisplayUtils.toggleSoftKeyboard(getContext());
                    } else if (isSpineTab(finalPageIndex)) {
                        if (spineEditText != null) {
                            DisplayUtils.toggleSoftKeyboard(getContext());
                        }
                    }
                }
                else {
                    retryCount++;
                    if (captionPager != null && retryCount <= 3)
                        captionPager.postDelayed(this,200);
                }
            }
        },200);

        menuContainer = (FrameLayout) rootView.findViewById(R.id.container_edit_caption_menu);
        keyboardContainer = (FrameLayout) rootView.findViewById(R.id.container_keyboard);

        if (viewModel != null) {
            viewModel.getPage().a(getViewLifecycleOwner(), new Observer<WDPage>() {
                @Override
                public void onChanged(WDPage wdPage) {

                }
            });
        }

        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the root takes the height of its content.
        ViewGroup.LayoutParams rootViewParams = rootView.getLayoutParams();
        rootViewParams.height = -2;
        rootView.setLayoutParams(rootViewParams);

        // Forwards each new root height to heightLiveData 200 ms after the size change.
        rootView.setSizeChangedObserver(new DeskRootView.SizeChangedObserver() {
            @Override
            public void onSizeChanged2(int w, int h, int oldw, int oldh) {
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        heightLiveData.b(h);
                    }
                }, 200);
                Logger.d("test height", "onSizeChanged height = " + h + " time = " + System.currentTimeMillis());
            }
        });


        // This is observed with the view lifecycle as owner. Each value replaces captionAreaHeight and
        // lays out the menu and pager again.
        viewModel.getCaptionAreaHeight().a(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer captionAreaHeight) {
                WDEditCaptionFragment.this.captionAreaHeight = captionAreaHeight;
                updateMenuLayout(null);
            }
        });

        return rootView;
    }


    @Override
    public void onKeyboardHeightChanged(int newHeight, int oldHeight) {
        // Sizes the spacer under the editor to the keyboard height, then recalculates the menu and
        // pager heights, which include keyboardHeight.
        keyboardHeight = newHeight;
        ViewGroup.LayoutParams params = keyboardContainer.getLayoutParams();
        params.height = newHeight;
        keyboardContainer.setLayoutParams(params);
        Logger.d("test height", "onKeyboardHeightChanged height = " + newHeight + " time = " + System.currentTimeMillis());
        updateMenuLayout(null);
    }

    @Override
    public void showNotificationDialog() {
        // Only marks the edits as unsaved. handleBackPressed and the save paths read this flag.
        edited = true;
    }

    /**
     * Saves the edit texts into the page's captions as they are, with no warnings. The page editor
     * calls it as it closes this editor, so no listener is told (onSaved would close it again).
     */
    public void saveCaption() {
        EditCaptionHelper.onClickDone(page, captions, captionEditTexts, getContext(), 0, 0,
                edited, null, false, this.spineEditText);
    }

    /**
     * Always consumes the back press. With unsaved edits it asks what to do. Otherwise it runs the
     * same three checks as the done item before saving.
     */
    public boolean handleBackPressed() {
        if (edited) {
            showUnsavedChangesDialog();
            return true;
        }
        EditCaptionHelper.CoverTitleWarning warning = EditCaptionHelper.isNeedCoverTitleUneditWarning(
                captions, captionEditTexts, page);
        if (warning.isNeeded()) {
            EditCaptionHelper.alertToChangeDefaultTitle(getContext(), warning.getDefaultTitle(), this, this.warningCallback);
            return true;
        }

        if (EditCaptionHelper.isNeedSpineEmptyWarning(this.spineEditText)) {
            EditCaptionHelper.alertEmptySpine(getContext(), this.spineWarningAction);
            return true;
        }

        if (EditCaptionHelper.isNeedDefaultDedicationWarning(page, captions, captionEditTexts, page.getDedicationSlot())) {
            EditCaptionHelper.alertToChangeDefaultDedication(getContext(), page.getDedicationSlot().title, this.dedicationWarningAction);
            return true;
        }

        EditCaptionHelper.onClickDone(page,captions,captionEditTexts,getContext(),0,0,
                edited, this, true, this.spineEditText);
        return true;
    }

    /**
     * 隐藏封面菜单
     */
    public void hideCaptionMenu() {
        if (menuManager != null) {
            menuManager.dismiss(false);
        }
    }

    /**
     * Save runs the cover title and spine checks; if either shows a warning, this dialog is left
     * to that warning. Otherwise it saves and cancels the dialog.
     */
    private void showUnsavedChangesDialog() {
        AlertDialog hintDialog = new AlertDialog.Builder(getContext()).create();
        hintDialog.setTitle(AppStrings.getString(R.string.DLG_TITLE_UNSAVED_CHANGES));
        hintDialog.setMessage(AppStrings.getString(R.string.DLG_TXT_ALERTTOSAVE));
        hintDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppStrings.getString(R.string.BTN_SAVE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditCaptionHelper.CoverTitleWarning warning = EditCaptionHelper.isNeedCoverTitleUneditWarning(
                        captions, captionEditTexts, page);
                if (warning.isNeeded()) {
                    EditCaptionHelper.alertToChangeDefaultTitle(getContext(), warning.getDefaultTitle(), WDEditCaptionFragment.this, WDEditCaptionFragment.this.warningCallback);
                    return;
                }

                if (EditCaptionHelper.isNeedSpineEmptyWarning(WDEditCaptionFragment.this.spineEditText)) {
                    EditCaptionHelper.alertEmptySpine(getContext(), WDEditCaptionFragment.this.spineWarningAction);
                    return;
                }

                EditCaptionHelper.onClickDone(page, captions, captionEditTexts, getContext(), 0, 0,
                        edited, WDEditCaptionFragment.this, true, spineEditText);
                dialog.cancel();
            }
        });
        hintDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppStrings.getString(R.string.BTN_DONOT_SAVE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // Puts each caption back from its captionsByName entry. A caption with no entry
                // keeps its current values.
                for (int i = 0;i < page.sortCaptions().size();i++){
                    WDCaption caption = page.sortCaptions().get(i);
                    try {
                        if (caption.getStr().equalsIgnoreCase(page.getTemplate().getDefaultCaptionText(caption.getSlot(), page.getLayoutMode()))) {
                            intent.putExtra("noCaption",true);
                        }
                    } catch (NullPointerException e){
                        intent.putExtra("noCaption",true);
                    }
                    WDCaption originCaption = captionsByName.get(caption.getSlot());
                    if (originCaption != null) {
                        try {
                            caption.setStr(originCaption.getStr());
                            caption.setOriginalStr(originCaption.getOriginalStr());
                            caption.setFont(originCaption.getFont());
                            caption.setAlign(originCaption.getAlign());
                            caption.setColor(originCaption.getColor());
                            caption.setSize(originCaption.getSize());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Restores the sentiment, then the spine copy from onCreate, refreshing the book
                // before the view model is told that editing has finished.
                page.setCandidateSelection(originalPageName);
                viewModel.getSentimentChanged().b((Void) null);

                EditCaptionHelper.saveEditInfoToBook(page, 0);
                viewModel.getCaptionChanged().b((Void) null);

                PhotoBookManager.getInstance().getCurrentBook().setCoverSpine(savedSpine);
                PhotoBookManager.getInstance().getCurrentBook().refresh();

                viewModel.getSpineChanged().b((Void) null);
                viewModel.getEditFinished().b((Void) null);
            }
        });
        hintDialog.show();
    }

    // CaptionActionListener implementation
    private class CaptionActionListener implements CaptionEditor {

        @Override
        public void confirmEdit() {
            if (getActivity() != null) {
                DisplayUtils.showSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
            }
        }

        @Override
        public void applyRect(TextStyle originalStyle, TextStyle newStyle) {
            EditText currentEditText = captionEditTexts.get(currentCaptionIndex);
            WDCaption currentCaption = captions.get(currentCaptionIndex);
            EditCaptionHelper.changeTextFont(getContext(), currentEditText, newStyle, originalStyle, page, currentCaption,
                    menuManager, textStyles,0,0,WDEditCaptionFragment.this);
            showNotificationDialog();
            viewModel.getCaptionChanged().b((Void)null);

        }

        @Override
        public void setText2(String text) {
            EditText currentEditText = captionEditTexts.get(currentCaptionIndex);
            WDCaption currentCaption = captions.get(currentCaptionIndex);
            EditCaptionHelper.changeTextColor(page, currentEditText, currentCaption, text, colorSpans, currentCaptionIndex);
            showNotificationDialog();
            viewModel.getCaptionChanged().b((Void)null);
        }

        @Override
        public void applyTextAlignment(WDCaption.TextSize size) {
            EditText currentCaptionEditText = captionEditTexts.get(currentCaptionIndex);
            WDCaption currentCaption = captions.get(currentCaptionIndex);
            EditCaptionHelper.changeTextSize(currentCaptionEditText, size, page, currentCaption, textStyles,0,0);
            showNotificationDialog();
            viewModel.getCaptionChanged().b((Void)null);
        }

        @Override
        public void applyTextStyle(WDCaption.TextAlign style) {
            EditText currentEditText = captionEditTexts.get(currentCaptionIndex);
            WDCaption currentCaption = captions.get(currentCaptionIndex);
            EditCaptionHelper.changeTextAlign(
                    page,
                    currentCaption,
                    currentEditText,
                    style);
            showNotificationDialog();
            viewModel.getCaptionChanged().b((Void)null);
        }

        @Override
        public void cancelEdit() {
            DisplayUtils.hideSoftKeyboard(getContext(), getView());
        }

        @Override
        public String getText2() {
            // The getters read the page's stored values by currentCaptionIndex, so the menu shows
            // the focused caption's settings.
            return page.getCaptionColorAt(currentCaptionIndex);
        }

        @Override
        public WDCaption.TextAlign getTextStyle() {
            return page.getCaptionAlign(currentCaptionIndex);
        }

        @Override
        public TextStyle getRect() {
            return page.getCaptionFont(currentCaptionIndex);
        }

        @Override
        public WDCaption.TextSize getTextAlignment() {
            return page.getCaptionSize(currentCaptionIndex);
        }
    }

    @Override
    public void onCaptionFocused(int index) {
        // Records the focused caption for the menu callbacks. The slot reaches the view model only
        // on the cover tab, and only after any pre-selected slot has been handled or when none was
        // given.
        currentCaptionIndex = index;
        viewModel.getEditAreaHeight().b(0);
        if (captions != null && captions.size() > index && isCoverTab(captionPager.getCurrentItem()) && (slotFocusHandled || TextUtils.isEmpty(selectedSlotName))) {
            viewModel.selectSlot(captions.get(index).getSlot());
        }
    }

    @Override
    public void onTouched() {
        // The caption menu is rebuilt only on the cover tab, and never for the rear cover.
        if (captionPager != null && isCoverTab(captionPager.getCurrentItem())) {
            if (!page.isCoverRear()) {
                refreshCaptionMenu();
            }
        }
    }

    @Override
    public void onSaved(boolean saved) {
        // Ends editing whatever the saved flag is.
        if (viewModel != null) {
            viewModel.getEditFinished().b((Void) null);
        }
    }

    @Override
    public void onCaptionChanged(WDCaption caption, int index, EditCaptionHelper.CaptionTag captionTag, Editable text) {
        // Stores the edited text from the tag as both the current and the original caption text.
        try {
            caption.setStr(captionTag.prefix);
            caption.setOriginalStr(captionTag.prefix);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        viewModel.getCaptionChanged().b((Void) null);
        // 正面第一个文本框
        if (page.getPageType() == WDPage.PageType.CoverFront && !PhotoBookManager.getInstance().getCurrentBook().isCoverSpineSet() && !PhotoBookManager.getInstance().getCurrentBook().isSpineDisabled() && index == 0) {
            if (spineEditText != null) {
                // The watcher is removed around setText so it does not fire. doSpineTextChanged is
                // then called once with the watcher's own state, and the watcher is added back.
                EditCaptionHelper.SpineTextWatcher textWatcher = (EditCaptionHelper.SpineTextWatcher) spineEditText.getTextWatcher();
                if (textWatcher != null)
                    spineEditText.removeTextChangedListener(textWatcher);
                String replaceText = captionTag.prefix;
                // The spine holds one line, so newlines become spaces. Example: "Our\nTrip"
                // becomes "Our Trip".
                if (!TextUtils.isEmpty(captionTag.prefix) && captionTag.prefix.contains("\n")){
                    replaceText = replaceText.replaceAll("\n"," ");
                }
                spineEditText.setText(replaceText);
                if (textWatcher != null)
                EditCaptionHelper.doSpineTextChanged(spineEditText.getEditableText(),
                        textWatcher.getContext(), spineEditText,
                        textWatcher.getPage(), textWatcher.getCoverSpine(), textWatcher.getColorSpans(),
                        textWatcher.getSavedSpine(), textWatcher.getListener(), textWatcher.getMaxLength());
                if (textWatcher != null)
                    spineEditText.addTextChangedListener(textWatcher);
            }
            // Passes false so the copied text does not mark the spine as set by hand.
            applySpineText(coverSpine, captionTag.prefix, false);
        }
    }

    @Override
    public void onSpineChanged(WDCoverSpine coverSpine, EditCaptionHelper.CaptionTag captionTag, Editable s) {
        // Takes the spine field's whole text rather than the tag, and marks the spine as set by
        // hand.
        applySpineText(coverSpine, this.spineEditText.getText().toString(), true);
    }

    private void applySpineText(WDCoverSpine coverSpine, String text, boolean saveSpine) {
        if (PhotoBookManager.getInstance().getCurrentBook() != null) {
            // Non-breaking spaces and newlines become plain spaces. Extra spaces are then removed
            // only on the front cover.
            text = text.replace("\u00a0", " ").replace("\n", " ");

            if (page.getPageType() == WDPage.PageType.CoverFront){
                text = EditCaptionHelper.removeExtraSpaces(text);
            }
            coverSpine.setTitle(text);
            // Stores the fitted text as the spine subtitle.
            refreshSpineContent(text);
            // Only direct spine edits pass true here. Setting setCoverSpineSet stops the first
            // caption from being mirrored into the spine.
            if (saveSpine) {
                PhotoBookManager.getInstance().getCurrentBook().setCoverSpineSet(true);
            }

            // Hands the edited spine back to the book and refreshes it.
            PhotoBookManager.getInstance().getCurrentBook().setCoverSpine(coverSpine);
            PhotoBookManager.getInstance().getCurrentBook().refresh();
        } else {
            // Without a current book nothing is stored, and an analytics event is sent instead;
            // the spine change is still reported below.
            AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing",
                    "WDEditSpineTextActivity-getCurrentPhotoBook==null!",
                    ServerConfig.getInstallID(), 1L);
        }

        viewModel.getSpineChanged().b((Void) null);
    }

    @Override
    public void onEditorDone() {
        // Hides the keyboard and finishes editing, but only while attached to an activity.
        if (getActivity() != null) {
            DisplayUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
            viewModel.finishEditing();
        }
    }

    @Override
    public void onDefaultTextChanged(String slotName) {
        // Moves to the tab of the given slot and focuses it.
        focusSlot(slotName);
    }

    /**
     * Builds one page per tab and records each page's measured height, which getPageHeight reports
     * to the height calculations.
     */
    private class CaptionPagerAdapter extends PagerAdapter {

        private DesignPhotoBookViewModel viewModel;
        private WDEditCaptionFragment fragment;
        private SparseIntArray pageHeights = new SparseIntArray(3);

        private CaptionPagerAdapter(DesignPhotoBookViewModel viewModel, WDEditCaptionFragment fragment) {
            this.viewModel = viewModel;
            this.fragment = fragment;
        }

        @Override
        public int getCount() {
            // Gives the page count for each case: 1 for the rear cover, 3 with several layouts and
            // captions, 1 with neither, and 2 otherwise. This must match the tab table in
            // onCreateView.
            if (page.isCoverRear())
                return 1;

            if (hasMultipleLayouts() && hasCaptions()) {
                return 3;
            } else if (!hasMultipleLayouts() && !hasCaptions()){
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page view is its own key object, as instantiateItem returns the view.
            if (view != null)
                return view.equals(o);
            return false;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            // Pages are added with the space below the tab bar as their height. createCaptionsPage
            // changes this same object to WRAP_CONTENT, so the captions page wraps its content.
            ViewGroup.LayoutParams defaultParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fragment.getPagerHeightLimit());

            View pageView = null;
            // Chooses the page for a position with the same case order as getCount, so each
            // position gets the page its title names.
            if (page.isCoverRear()) {
                pageView = createCaptionsPage(container, inflater, defaultParams);
            } else if (hasMultipleLayouts() && hasCaptions()) {
                if (position == 0)
                    pageView = createSpinePage(inflater, container);
                else if (position == 1)
                    pageView = createCaptionsPage(container, inflater, defaultParams);
                else if (position == 2)
                    pageView = createSentimentPage(container);
            } else if (!hasMultipleLayouts() && hasCaptions()){
                if (position == 0){
                    pageView = createSpinePage(inflater, container);
                } else if (position == 1){
                    pageView = createCaptionsPage(container, inflater, defaultParams);
                }
            } else if (hasMultipleLayouts() && !hasCaptions()){
                if (position == 0){
                    pageView = createSpinePage(inflater, container);
                } else if (position == 1){
                    pageView = createSentimentPage(container);
                }
            } else {
                pageView = createSpinePage(inflater, container);
            }

            int pageHeight = 0;
            // Measuring with UNSPECIFIED on both axes gives the page's natural height. That height
            // is stored per position for getPageHeight.
            pageView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            pageHeight = pageView.getMeasuredHeight();
            pageHeights.put(position, pageHeight);
            container.addView(pageView, defaultParams);
            return pageView;
        }



        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View)object);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Positions with no title get an empty string.
            return tabTitles.get(position, "");
        }

        public int getPageHeight(int position) {
            // The sentiment page always fills the area below the tab bar. Other pages report their
            // measured height, or 0 before instantiateItem has run for them.
            if (isSentimentTab(position)) {
                return captionAreaHeight - tabLayout.getHeight();
            }
            return pageHeights.get(position, 0);
        }

        private View createSentimentPage(ViewGroup container){
            View sentimentList = LayoutInflater.from(container.getContext()).inflate(R.layout.container_sentiment, container, false);
            RecyclerView rvSentiment = (RecyclerView) sentimentList.findViewById(R.id.rv_sentiment);
            rvSentiment.setLayoutManager(new LinearLayoutManager(container.getContext(), RecyclerView.VERTICAL, false));
            SentimentAdapter adapter = new SentimentAdapter(page);
            rvSentiment.setAdapter(adapter);
            // Tapping a row stores that sentiment as the page's candidate selection, marks the
            // edits as unsaved, reports the change through the view model and redraws the list so
            // the bold row moves.
            RecyclerItemClickSupport.addTo(rvSentiment).setOnItemClickListener(new RecyclerItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView recyclerView, int position, View itemView1) {
                    showNotificationDialog();
                    ArrayList<LayoutTemplateManager.Sentiment> sentiments = LayoutTemplateManager.getInstance().getSentiments(page.getTemplateName());
                    page.setCandidateSelection(sentiments.get(position).getName());
                    viewModel.getSentimentChanged().b((Void) null);
                    adapter.notifyDataSetChanged();
                }
            });
            return sentimentList;
        }

        private View createCaptionsPage(ViewGroup container, LayoutInflater inflater, ViewGroup.LayoutParams defaultParams) {
            defaultParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            View captionList = inflater.inflate(R.layout.container_captions, container, false);
            // The helper fills captionsByName, captionEditTexts and colorSpans while it adds one
            // edit text per caption. colorSpans is sized first to one row per caption.
            captionsByName.clear();
            colorSpans = new EditCaptionHelper.MyForegroundSpan[captions.size()][2];
            EditCaptionHelper.addEditText(captionsByName,
                    captions, page, (ViewGroup)captionList, captionEditTexts,
                    (BaseActivity) getActivity(), colorSpans,
                    WDEditCaptionFragment.this, false, warningCallback, textStyles, pageSize.getWidth(),pageSize.getHeight(),true);
            return captionList;
        }

        private View createSpinePage(LayoutInflater inflater, ViewGroup container) {
            View captionList = inflater.inflate(R.layout.container_captions, container, false);

            // Each build replaces spineEditText, which focusSlot, the close checks and caption
            // mirroring all use.
            spineEditText = EditCaptionHelper.addSpineEditText(page,
                    getActivity(),
                    coverSpine,
                    (ViewGroup)captionList,
                    spanGrid, WDEditCaptionFragment.this.savedSpine,
                    this.fragment);

            return captionList;
        }
    }

    /**
     * Passed to both addEditText and the font and size changes, so those steps see the same
     * entries.
     */
    private HashMap<String, CaptionTextFitter.TextLayoutParam> textStyles = new HashMap<>();
    private ForegroundColorSpan[][] spanGrid = new ForegroundColorSpan[4][2];
    private EditCaptionHelper.TitleWarningListener warningCallback = new EditCaptionHelper.TitleWarningListener() {
        @Override
        public void onReview() {
            if (captionEditTexts != null && captionEditTexts.size() > 0) {
                EditText emptyTextView = null;
                for (int i = 0; i < captions.size(); i++) {
                    if (EditCaptionHelper.getPlaceHolderText(page, captions.get(i).getSlot()).equals((captionEditTexts.get(i).getText() + "").replace((char)160, ' ')) &&
                            !page.isDedicationCaption(captions.get(i))) {
                        emptyTextView = captionEditTexts.get(i);
                        break;
                    }
                }
                if (emptyTextView != null) {
                    emptyTextView.requestFocus();
                    emptyTextView.selectAll();
                    ((View)emptyTextView.getParent()).setBackgroundResource(R.color.button_light_color);
                }
            }

        }

        @Override
        public boolean onContinue() {
            if(EditCaptionHelper.isNeedSpineEmptyWarning(spineEditText)) {  // 需要提示用户spine未填写
                EditCaptionHelper.alertEmptySpine(getContext(), spineWarningAction);
                return true;
            } else {
                return EditCaptionHelper.onClickDone(page, captions, captionEditTexts, getContext(), 0, 0,
                        edited, WDEditCaptionFragment.this, true, spineEditText);
            }
        }
    };

    private EditCaptionHelper.DedicationListener spineWarningAction = new EditCaptionHelper.DedicationListener() {
        @Override
        public void onConfirm() {
            EditCaptionHelper.onClickDone(page, captions, captionEditTexts, getContext(), 0, 0,
                    edited, WDEditCaptionFragment.this, true, spineEditText);
        }

        @Override
        public void onCancel() {
            focusSlot("spine_slot");
        }
    };

    private EditCaptionHelper.DedicationListener dedicationWarningAction = new EditCaptionHelper.DedicationListener() {
        @Override
        public void onConfirm() {
            EditCaptionHelper.onClickDone(page, captions, captionEditTexts, getContext(), 0, 0,
                    edited, WDEditCaptionFragment.this, true, spineEditText);
        }

        @Override
        public void onCancel() {
            if (page.getDedicationSlot() != null){
                focusSlot(page.getDedicationSlot().title);
            }
        }
    };

    private void refreshSpineContent(String text) {
        // The fitter returns the text that fits the spine for this page. Any exception while
        // storing it as the subtitle is printed and ignored.
        CaptionTextFitter.FitResult result =
                EditCaptionHelper.spineRefreshCaptionContentAndFontSize(getContext(), page, text);
        try {
            coverSpine.setSubtitle(result.text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class SentimentViewHolder extends RecyclerView.ViewHolder {

        /**
         * Row label holding the sentiment's display text.
         */
        public TextView titleView;

        public SentimentViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_sentiment);
        }
    }

    /**
     * Lists the template's sentiments. The list is read once in the constructor, so a different
     * template needs a new adapter.
     */
    private static class SentimentAdapter extends RecyclerView.Adapter<SentimentViewHolder> {

        private ArrayList<LayoutTemplateManager.Sentiment> sentiments;
        private WDPage page;

        @NonNull
        @Override
        public SentimentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createSentimentHolder(parent, viewType);
        }

        public SentimentAdapter(WDPage page) {
            super();
            this.page = page;
            this.sentiments = LayoutTemplateManager.getInstance().getSentiments(page.getTemplateName());
        }

        @Override
        public void onBindViewHolder(@NonNull SentimentViewHolder holder, int position) {
            bindSentiment(holder, position);
        }

        @Override
        public int getItemCount() {
            // A template with no sentiment list gives an empty list rather than a failure.
            return sentiments == null ? 0 : sentiments.size();
        }

        public SentimentViewHolder createSentimentHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_sentiment, parent, false);
            return new SentimentViewHolder(itemView);
        }

        public void bindSentiment(SentimentViewHolder holder, int position){
            LayoutTemplateManager.Sentiment sentiment = sentiments.get(position);
            LayoutTemplate template = page.getTemplate();
            if (template != null) {
                // Shows the template's text for this sentiment in the page's layout mode, or no
                // text when the page has no template.
                String showName = template.resolveCandidateText(page.getLayoutMode(), sentiment.getName());
                holder.titleView.setText(showName);
            } else {
                holder.titleView.setText(null);
            }

            // The row whose name equals the page's candidate selection is marked selected and
            // bold. All other rows are reset, because recycled holders keep their old state.
            if (TextUtils.equals(sentiment.getName(), page.getCandidateSelection())){
                holder.titleView.setSelected(true);
                holder.titleView.setTypeface(null, Typeface.BOLD);
                holder.itemView.setSelected(true);

            } else {
                holder.titleView.setSelected(false);
                holder.itemView.setSelected(false);
                holder.titleView.setTypeface(null, Typeface.NORMAL);
            }
        }
    }
}
