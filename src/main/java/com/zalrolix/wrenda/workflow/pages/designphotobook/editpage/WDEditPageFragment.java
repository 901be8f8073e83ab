/*
 * Runs the single-page editor of a photo book. It sizes the visible page from the root view's
 * measured size and shows that page in one of three sliding background containers, so the
 * neighbouring pages can animate in on a swipe. Page taps, menu actions and activity results
 * become edits to the current book held by PhotoBookManager. Layout always goes through
 * refreshLayout, which recomputes the sizes, rebinds the three containers and their page views,
 * then repositions the caption area; a swipe rotates the containers' Integer tags and rebinds
 * after a 350 ms slide. actionType records the current mode (0 normal, 2 delete, 4 layout edit, 5
 * cover color, 6 background color, 1 caption) for the title, options menu and navigation. A
 * duplicate of the page, taken on entry and after each save, lets cancel and reset write the
 * earlier state back into the book.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Size;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.AlbumManager;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageLoader;
import com.zalrolix.imageloader.core.ImageLoadingListenerAdapter;
import com.zalrolix.imageloader.core.ImageSource;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.DedicationSlot;
import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.WrendaUtils;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem3;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu.WDLayoutMenuTabView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorAndPatternMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCommonMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDEditMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDEditPhotoMenuView;
import com.zalrolix.wrenda.workflow.pages.changelayout.ChangeLayoutManager;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectCoverActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectShapeActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.themefilter.LinkedThemesHelper;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageActionListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrenda.workflow.pages.designphotobook.UndoRedoManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDPageBaseFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.PhotoBookArrangeAdapter;
import com.zalrolix.wrenda.workflow.pages.designphotobook.viewmodel.DesignPhotoBookViewModel;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDReplacePhotoActivity;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the layout tab, color and pattern menu, photo edit menu and image change listener
 * interfaces, so those menus and the selected image report their actions through the callbacks
 * below, such as onCrop, onColorSelected and onLayoutChanged.
 */
public class WDEditPageFragment extends WDPageBaseFragment implements WDLayoutMenuTabView.LayoutChangedListener, WDBackgroundColorAndPatternMenuView.OnColorSelectedListener, WDEditPhotoMenuView.EditPhotoListener, ImageTouchView.ImageChangeListener {

    public static final String TAG = "WDEditPageFragment";

    /**
     * What the editor opens on: the page, and optionally the photo or text slot (slotTag) to
     * start editing, the spine, or a preview only.
     */
    public static class EditInfo {
        public int pageIndex = 0;
        public String slotTag = null;
        public WDPhoto photo = null;
        public WDPhoto selectedItem = null;
        public boolean isSpine = false;
        public boolean preview = false;
    }

    /** The editor's opening state as a page view gives it. */
    public static class PageViewState extends EditInfo {
    }
    /**
     * Gap in pixels between the bottom of the page frame and the top of the caption container in
     * portrait. updateCaptionMargin uses it, and so does the caption height computed in
     * setSpineOrTextSlot.
     */
    static final int captionMargin = PageViewUtils.dipToPixels(15);
    /**
     * Fraction of the content height kept as the margin on each side of the page in portrait. For
     * example, a content height of 1800 px gives 1800 × 0.0456621 ≈ 82 px per side, applied before
     * the extra 30 dp inset in updateLayoutValues.
     */
    public static float sideRatio = 0.0456621f;

    /**
     * Refreshed from isLandscape() on every root size change. It picks between the side arrows
     * with the portrait direction text and the landscape previous and next buttons in
     * updateNavigation and swipePage.
     */
    private boolean landscape = false;
    private PageViewFactory pageViewFactory;
    /**
     * True between setDeleteMode(true) and setDeleteMode(false). While it is set, the gesture
     * detector ignores flings, a confirmed single tap leaves delete mode, and updateMenu turns off
     * all seven edit entries.
     */
    private boolean deleteMode = false;
    /**
     * Set by setCoverColorMode. While it is true, the next and previous buttons stay hidden,
     * onStart and handleBack report the cover screen, and a touch-down on the content leaves the
     * mode.
     */
    private boolean coverColorMode = false;
    /**
     * Current editor mode. It picks the title in updateTitle, the action bar icon state, the
     * options menu content and what updateNavigation shows.
     */
    private int actionType = 0;
    /**
     * Page view inside the container whose tag is 1, which is the visible slot. It is set to null
     * before each rebuild so that bindPages creates it again, which is why nearly every method
     * checks it for null first.
     */
    private WDPageView pageView;
    /**
     * Second view of the front cover, placed in a spine container and kept in sync with pageView
     * through setSyncPageView. It exists only while a front-cover page is bound, and touches on it
     * open the spine text.
     */
    private WDPageView fakePageView;
    private DeskRootView rootView;
    private EditPageScrollView scrollView;
    private DeskRootView contentRoot;
    private ImageView nextButton;
    private ImageView previousButton;
    private ImageView leftArrow;
    private ImageView rightArrow;
    /**
     * Duplicate of the page taken by setOriginalPageData. resetPhotoEdit writes it back into the
     * book, and resetCoverColor and restoreCoverColor act only when it is non-null.
     */
    private WDPage originalPage;
    private MenuItem2 selectedColorItem;
    /**
     * Duplicate of the page taken when delete mode is entered. restorePageOnCancel puts it back at
     * the bound page's index and saves the book.
     */
    private WDPage deletePageBackup;
    /**
     * Default background of the page's template, read when cover color mode is entered.
     * resetCoverColor and restoreCoverColor pass it back to onColorSelected.
     */
    private MenuItem2 themeColorItem;
    private Activity hostActivity;
    /** The host when it is a BaseActivity: it owns the action bar, its icon and its height. */
    private BaseActivity actionBarHelper;
    /**
     * Read from the display only while it is still 0 or less. It is part of the threshold that
     * decides whether a portrait fling started below the page.
     */
    private int statusBarHeight = 0;
    private DesignPhotoBookViewModel viewModel;
    private ImageView animationView;
    private boolean coverScreen = false;
    private boolean layoutEditMode = false;
    private RelativeLayout imageContainer;
    private LinearLayout directionText;
    private FrameLayout captionContainer;
    private LinearLayout deleteLayout;
    private FrameLayout editMenuContainer;
    private FrameLayout centerContainer;

    private FrameLayout bgLeftContainer;
    private FrameLayout bgCenterContainer;
    private FrameLayout bgRightContainer;
    private FrameLayout bgCenterFrame = null;

    private FrameLayout pageLeftContainer;
    private FrameLayout pageRightContainer;
    private FrameLayout spineLeftContainer;
    private FrameLayout spineCenterContainer;
    private FrameLayout spineRightContainer;

    private WDPageView leftPageView;
    private WDPageView rightPageView;
    private View.OnTouchListener touchListener;
    /**
     * Page the editor opened on. saveAndRefresh reports edits to this page as -1 and edits to any
     * other page by that page's index.
     */
    private int initPageIndex = -1;
    /**
     * Index of the page to bind. swipePage sets it to the target before the slide starts, so the
     * bindPages call in onAnimationEnd builds the new page; onPageIndexChanged also sets it.
     */
    private int currentPageIndex = -1;
    private GestureDetector gestureDetector;
    /**
     * Pixel sizes below are computed by updateLayoutValues from the root view. They stay 0 or keep
     * their old values until the root has a non-zero size, and every positioning method reads
     * them.
     */
    private float rootWidth;
    private float rootHeight;
    private float lastRootWidth;
    private float contentHeight;
    /**
     * Measured height of the delete bar in portrait, captured by the global layout listener. While
     * it is 0, updateLayoutValues does not place the portrait delete bar.
     */
    private float deleteViewHeight;
    /**
     * 80 dp while the delete bar is shown and 0 otherwise. In landscape it is subtracted from the
     * content height, so showing the bar shrinks the page.
     */
    private float deleteButtonHeight;
    private float pageWidth;
    private float pageHeight;
    /**
     * Gap above the page inside the content area: 5.7 % of the content height in landscape and 5.4
     * % in portrait.
     */
    private float marginTop;
    /**
     * marginTop minus the scaled frame offset of the arranged page. Background images and the
     * caption margin start from this value rather than from marginTop.
     */
    private float pageTopMargin;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Page index for which originalPage was last captured. When the bound page has a different
     * index, updatePageListeners takes a fresh snapshot.
     */
    private int lastPageIndex = -1;
    /**
     * Kept so that refreshLayout can reapply the current zoom after every relayout.
     */
    private boolean zoomed = false;

    /**
     * When true, createPageView builds a new view even for the visible container instead of
     * resizing the one it already holds. bindPages clears it after one pass, so it affects only a
     * single rebuild.
     */
    private boolean pageChangedFromTemplate = false;

    // offset of each background container, in root widths, by its tag
    private int[] bgContainerIndexes = new int[]{-1, 0, 1};
    private ImageView bgLeftView;
    private ImageView bgRightView;
    private ImageView bgCenterView;
    /**
     * Zoom transform applied to centerContainer. zoomPageView resets all four values before
     * computing new ones.
     */
    float pivotX = 0;

    float pivotY = 0;
    float scale = 1f;
    float translationY = 0;

    /**
     * Multipliers on pageHeight that give the height of the page including its frame. A is used to
     * place the portrait direction text; B is used for the caption container, the caption height
     * and the delete bar.
     */
    private final float spineScaleA = 1.0299625f;
    private final float spineScaleB = 1.0425f;

    private WDEditCaptionFragment captionFragment;

    /**
     * Set from the arguments or from a layout result. The next bindPages opens the slot named in
     * autoShowSlotName, then clears this flag so the editor opens only once.
     */
    private boolean autoShowEditCaption = false;
    private String autoShowSlotName = null;
    /**
     * True from the start of opening the in-place caption editor until its UI-thread runnable
     * runs. isCaptionEditing therefore reports editing before the fragment is attached, and a
     * second tap cannot open another editor.
     */
    private boolean captionOpening = false;
    /**
     * Limits the cover thumbnail upload to one per fragment instance. It is set as soon as the
     * delayed upload is scheduled.
     */
    private boolean coverThumbnailSent = false;
    /**
     * Main-thread handler. releaseHandlers removes all of its pending callbacks.
     */
    private Handler handler = new Handler();

    /**
     * Set on a spine container when it shows the front cover. A tap opens the spine text slot
     * unless a caption is already being edited.
     */
    private View.OnClickListener spineClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View paramView) {
            Logger.d(TAG, "onSpineClicked!");
            if (!isCaptionEditing()) {
                setSpineOrTextSlot("spine_slot");
            }
        }
    };

    /**
     * Reads the auto-caption flags as early as possible. onCreate reads auto_show_edit_caption
     * again from the same arguments, so both reads give the same value.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getArguments() != null) {

            autoShowEditCaption = getArguments().getBoolean("auto_show_edit_caption");
            autoShowSlotName = getArguments().getString("auto_show_slot_name", null);
        }
    }

    /**
     * Stores the bound page index, so that after recreation onCreate reopens on the page the user
     * swiped to rather than the one in the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pageView != null) {
            outState.putInt("page_index", pageView.getPageIndex());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setHasOptionsMenu(true);

        // The view model and all of its listeners are set up only under WDDesignPhotoBookActivity;
        // under any other host viewModel stays null.
        if (getActivity() instanceof WDDesignPhotoBookActivity) {

            // The provider is scoped to the activity, so other fragments of the same activity that
            // ask for DesignPhotoBookViewModel get this same instance.
            viewModel = new ViewModelProvider(getActivity()).get(DesignPhotoBookViewModel.class);
            viewModel.init(getActivity());
            viewModel.getKeyboardHeight().a(getActivity(), new Observer<Integer>() {

                @Override
                public void onChanged(Integer integer) {
                    //refresh layout params for edit text
                    if (captionContainer != null && captionFragment != null && getActivity() != null) {
                        // On each keyboard height change, scrolls the focused text field into view
                        // above the caption menu and the keyboard, then lifts the edit menu
                        // container by the keyboard height.
                        View focusedView = getActivity().getCurrentFocus();
                        if (focusedView instanceof EditText) {
                            // For the spine field, the spine description view is measured instead
                            // when the root holds it, so the scroll is computed from that view's
                            // position.
                            if (focusedView instanceof SpineEditText) {
                                View tvDesc = focusedView.getRootView().findViewById(R.id.tv_spine_desc);
                                if (tvDesc != null)
                                    focusedView = tvDesc;
                            }
                            Rect focusedBoundRect = new Rect(); //rect for focused view
                            try {
                                // offsetDescendantRectToMyCoords throws when the view is not
                                // inside contentRoot. In that case the rect keeps top 0 and the
                                // scroll is computed as if the field were at the top.
                                contentRoot.offsetDescendantRectToMyCoords(focusedView, focusedBoundRect); //get position of focused rect
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            int offsetY = 0;
                            if (focusedView instanceof EditText) {
                                // Adds the field's internal scroll, so a multi-line field that has
                                // scrolled its text is measured further down.
                                offsetY += focusedView.getScrollY();
                            }
                            if (scrollView != null) { //get offset to scrollView
                                // The scroll puts the bottom of the field just above the menu and
                                // the keyboard. For example, top 900 + height 100 + scroll 0 +
                                // menu 150 + keyboard 700 − root 1600 gives a scroll of 250 px. A
                                // negative result scrolls to the top.
                                int offset = focusedBoundRect.top + focusedView.getHeight() + offsetY + captionFragment.getMenuContainerHeight() + captionFragment.getKeyboardHeight() - rootView.getHeight();
                                scrollView.scrollTo(0, offset);
                            }
                        }
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) editMenuContainer.getLayoutParams();
                        layoutParams.bottomMargin = captionFragment.getKeyboardHeight();
                        editMenuContainer.setLayoutParams(layoutParams);

                        // The caption container's top depends on the page size, not on the
                        // keyboard, so it is recomputed after the menu margin changes.
                        updateCaptionMargin();
                    }
                }
            });
            viewModel.getCaptionsChanged().a(getActivity(), new Observer<Void>() {

                @Override
                public void onChanged(Void aVoid) {
                    // Redraws each caption slot and the dedication slot, then the template images,
                    // without a full page refresh.
                    if (pageView != null && pageView.getWDPage() != null) {
                        List<WDCaption> captions = pageView.getWDPage().sortCaptions();
                        for (WDCaption cap : captions) {
                            pageView.refreshSlotPartially(cap.getSlot());
                        }
                        if (pageView.getWDPage().getDedicationCaption() != null) {
                            pageView.refreshSlotPartially("dedication");
                        }
                        pageView.refreshTemplateImages();
                    }
                }
            });

            viewModel.getSpineChanged().a(getActivity(), new Observer<Void>() {

                @Override
                public void onChanged(Void aVoid) {
                    // The spine view shows the spine text, so only that view is refreshed.
                    if (fakePageView != null)
                        fakePageView.refresh();
                }
            });

            viewModel.getTemplateImagesChanged().a(getActivity(), new Observer<Void>() {

                @Override
                public void onChanged(Void aVoid) {
                    if (pageView != null)
                        pageView.refreshTemplateImages();
                }
            });

            viewModel.getCaptionEditorClosed().a(getActivity(), new Observer<Void>() {
                @Override
                public void onChanged(Void aVoid) {
                    // Runs the same close path as the back button, which saves the caption and
                    // restores the page views.
                    closeCaptionEditor();
                }
            });

            viewModel.getScrollToTop().a(getActivity(), new Observer<Void>() {
                @Override
                public void onChanged(Void aVoid) {
                    if (scrollView != null)
                        scrollView.scrollTo(0, 0);
                }
            });

            viewModel.getFocusedSlotName().a(getActivity(), new Observer<String>() {
                @Override
                public void onChanged(String s) {
                    // Keeps the focus border on the slot the caption fragment is editing.
                    setSpineAndTextFocusBorder(s);
                }
            });

        }


        // Page choice, in order of priority: saved state, then the arguments' page_index, then 0.
        // A missing or negative value in either is skipped. For example, arguments 5 with saved
        // state 7 give 7.
        Bundle arguments = getArguments();
        int pageIndex = 0;
        if (arguments != null && arguments.getInt("page_index", -1) > -1) {
            pageIndex = arguments.getInt("page_index");
        }
        if (savedInstanceState != null && savedInstanceState.getInt("page_index", -1) > -1) {
            pageIndex = savedInstanceState.getInt("page_index");
        }
        // Both indexes start at the same page. Only currentPageIndex moves with swipes.
        currentPageIndex = pageIndex;
        initPageIndex = pageIndex;

        if (arguments != null) {
            album = (Album) arguments.getSerializable("latest_album");
            photoSource = (PhotoSource) arguments.getSerializable("latest_source");
            autoShowEditCaption = arguments.getBoolean("auto_show_edit_caption");
        }

        // Publishes the opening page to the view model before any page view exists.
        if (viewModel != null && PhotoBookManager.getInstance().getCurrentBook() != null) {
            viewModel.getCurrentPage().b(PhotoBookManager.getInstance().getCurrentBook().getPageAt(initPageIndex));
        }

        // A theme chosen before the editor opened is applied once: the activity takes the theme,
        // the color goes to the page, and then the pending theme is cleared and the book's cover
        // color is reset.
        if (LinkedThemesHelper.INSTANCE.getCurrentTheme() != null) {

            if (getActivity() instanceof WDDesignPhotoBookActivity) {
                ((WDDesignPhotoBookActivity) getActivity()).applyTheme(LinkedThemesHelper.INSTANCE.getCurrentTheme());
            }
            onColorSelected(LinkedThemesHelper.INSTANCE.getCurrentTheme());
            LinkedThemesHelper.INSTANCE.setCurrentTheme((MenuItem2) null);
            PhotoBookManager.getInstance().getCurrentBook().resetCoverColor();
        }

    }

    /**
     * Turns the tick icon on for any mode other than 0 and off for mode 0, then rebuilds the
     * options menu and the title for the new mode.
     */
    public void setActionType(int type) {
        this.actionType = type;
        if (actionBarHelper != null) {
            if (actionType != 0) {
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).setActionBarIcon(R.drawable.ic_action_tick, true);
                }
            } else {
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).setActionBarIcon(R.drawable.ic_action_tick, false);
                }
            }
        }
        refreshOptionsMenu();
        updateTitle(type);
    }

    public int getActionType() {
        return this.actionType;
    }

    /**
     * Modes 1, 4, 5 and 6 get fixed titles, and mode 1 picks between the cover and the edit
     * caption text by page type. Every other mode shows the factory's title for currentPageIndex,
     * creating the factory if none is held.
     */
    public void updateTitle(int type) {
        // Set title
        if (null == hostActivity) {
            Logger.e(TAG, "setTitleByActionType--->m_context==null!");
            return;
        }
        if (type == 1) {
            hostActivity.setTitle(AppStrings.getString((pageView.getPageType()) == WDPage.PageType.CoverFront ? R.string.TXT_CAPTION_COVER_ADD : R.string.TXT_CAPTION_EDIT));
        } else if (type == 4) {
            hostActivity.setTitle(AppStrings.getString(R.string.TITLE_CORP_ORIENTATION));
        } else if (type == 5) {
            hostActivity.setTitle(R.string.TXT_COVER_COLOR);
        } else if (type == 6) {
            hostActivity.setTitle(R.string.TXT_BACKGROUND_COLOR);
        } else {
            if (pageViewFactory == null) {
                pageViewFactory = PageViewFactory.instance();
            }
            hostActivity.setTitle(pageViewFactory.getPageTitle(currentPageIndex));
        }
    }

    /**
     * Forwards the flag only while the host activity field is set.
     */
    private void setActivityMenuEnabled(boolean enable) {
        if (null != photoBookActivity) {
            photoBookActivity.setMenuEnabled(enable);
        }
    }

    private void setActivityDeleteEnabled(boolean enable) {
        if (null != photoBookActivity) {
            photoBookActivity.setDeleteEnabled(enable);
        }
    }

    /**
     * Rotates the selected image right, re-renders the masked photos and enables the menu so that
     * the change can be confirmed. It does nothing when no image is selected.
     */
    @Override
    public void showNotificationDialog() {

        if (getSelectedImageTouchView() != null) {
            getSelectedImageTouchView().rotateRight();

            pageView.updateMaskedPhotos();

            setActivityMenuEnabled(true);
        }
    }

    @Override
    public void onReplace() {
        // With no bound page there is no selected slot to replace, so the replace screen is not
        // opened.
        if (pageView == null) {
            Logger.e(TAG, "onReplacePhoto: m_pageview == null");
            return;
        }

        // Records the latest album and source, so the replace screen opens on the album the user
        // last picked from.
        this.commitPhotoEdit();

        // Applies the page's current layout through ChangeLayoutManager before the replace screen
        // reads it.
        ChangeLayoutManager.instance().applyLayout(pageView.getWDPage(), pageView.getPageIndex());
        Intent intent = new Intent(getActivity(), WDReplacePhotoActivity.class);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("singlemode", true);
        intent.putExtra("halfscreenmode", true);
        intent.putExtra("selectedphotoname", getSelectedSlotName());
        intent.putExtra("page_index", pageView.getPageIndex());
        intent.putExtra("layoutmode", pageView.getWDPage().getLayoutMode().getRawName());
        intent.putExtra("latestAlbum", album);
        intent.putExtra("latestSource", photoSource);
        // Request 1005. onActivityResult handles a RESULT_OK for it by enabling the menu and
        // calling handlePhotoReplaced.
        getActivity().startActivityForResult(intent, 1005);
        getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);

    }

    @Override
    public void onFlipHorizontal() {

        // Flips the selected image, re-renders the masked photos and enables confirm. It does
        // nothing when no image is selected.
        if (getSelectedImageTouchView() != null) {
            getSelectedImageTouchView().flipHorizontal();

            pageView.updateMaskedPhotos();

            setActivityMenuEnabled(true);
        }
    }

    @Override
    public void onFlipVertical() {

        if (getSelectedImageTouchView() != null) {
            getSelectedImageTouchView().flipVertical();

            pageView.updateMaskedPhotos();

            setActivityMenuEnabled(true);
        }
    }


    @Override
    public void onFilter() {

        // Switches the selected image to or from grayscale, then re-renders the masked photos and
        // enables confirm, as the flips do.
        if (getSelectedImageTouchView() != null) {
            getSelectedImageTouchView().toggleGrayscale();

            pageView.updateMaskedPhotos();

            setActivityMenuEnabled(true);
        }
    }

    /**
     * The page view's current gesture image view is treated as the selected photo. The result is
     * null when no page is bound.
     */
    private ImageTouchView getSelectedImageTouchView() {
        return pageView != null ? pageView.getM_gesture_imageView() : null;
    }

    private String getSelectedSlotName() {
        ImageTouchView imageTouchView = getSelectedImageTouchView();

        // Slot names are stored as the image views' tags, so the tag is the selected slot's name.
        return imageTouchView != null ? (String) imageTouchView.getTag() : null;
    }

    @Override
    public void onDone() {
        // Confirm is enabled only once the page reports no pending work.
        if (pageView != null && !pageView.isPending()) {
            setActivityMenuEnabled(true);
        }
    }


    @Override
    protected void releaseHandlers() {

        // Drops all posted runnables and the delete-bar layout listener, so neither runs against a
        // view that is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (deleteLayout != null && layoutListener != null) {
            deleteLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        hostActivity = getActivity();
        actionBarHelper = hostActivity instanceof BaseActivity ? (BaseActivity) hostActivity : null;

        // Page views from an earlier view hierarchy cannot be reused. Clearing them makes
        // bindPages create new ones inside the newly inflated containers.
        pageView = null;
        fakePageView = null;
        pageViewFactory = PageViewFactory.instance();
        if (hostActivity != null) {
            hostActivity.setTitle(pageViewFactory.getPageTitle(currentPageIndex));
        }

        rootView = (DeskRootView) inflater.inflate(R.layout.wd_editpage_fragment, container, false);
        scrollView = (EditPageScrollView) rootView.findViewById(R.id.scroll_view);
        contentRoot = (DeskRootView) rootView.findViewById(R.id.content);

        editMenuContainer = (FrameLayout) rootView.findViewById(R.id.container_edit_page_menu);

        // Every size change of the root runs the whole relayout through DeskSizeChangeListener.
        // That is how the first layout with real sizes happens.
        rootView.setSizeChangedObserver(new DeskSizeChangeListener());

        directionText = (LinearLayout) rootView.findViewById(R.id.direction_txt);
        leftArrow = (ImageView) rootView.findViewById(R.id.left_arrow);
        rightArrow = (ImageView) rootView.findViewById(R.id.right_arrow);

        // The arrows and the landscape buttons share swipePage. The left-hand control passes true,
        // which goes to the previous page.
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipePage(true);
            }
        });
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipePage(false);
            }
        });
        previousButton = (ImageView) rootView.findViewById(R.id.imageview_previous);
        nextButton = (ImageView) rootView.findViewById(R.id.imageview_next);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipePage(true);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipePage(false);
            }
        });
        imageContainer = (RelativeLayout) rootView.findViewById(R.id.imageview_container);

        captionContainer = (FrameLayout) rootView.findViewById(R.id.container_edit_caption);

        landscape = !isLandscape();

        bgCenterFrame = (FrameLayout) rootView.findViewById(R.id.bg_center_container);
        centerContainer = (FrameLayout) rootView.findViewById(R.id.pageview_center_container);


        animationView = (ImageView) rootView.findViewById(R.id.animationview);
        animationView.setVisibility(View.GONE);
        // onDown claims the gesture only outside delete mode. In delete mode flings are also
        // refused, and a confirmed single tap leaves the mode.
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return !deleteMode;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (deleteMode) {
                    return false;
                }
                // In landscape any fling can change the page. In portrait only flings that start
                // below the page's bottom edge do, for example page 900 + action bar 168 + margin
                // 98 + status bar 72 = 1238, so a fling from raw y 1300 swipes. Drags on the page
                // itself are left to the photo gestures.
                if (isLandscape()) {
                    handleFling(e1, e2, velocityX);
                } else {
                    int distance = 0;
                    if (actionBarHelper != null) {
                        distance = actionBarHelper.getActionBarHeight();
                    }
                    if (e1 != null && e1.getRawY() > pageHeight + distance + marginTop + statusBarHeight) {
                        handleFling(e1, e2, velocityX);
                    }
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!deleteMode) {
                    return false;
                }
                // The activity leaves its delete state first, then the fragment restores its page
                // flags and menus.
                photoBookActivity.exitDeleteMode();
                setDeleteMode(false);
                return true;
            }
        });

        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                Logger.d("test touch rootView onTouch", " onTouch = " + event);
                return gestureDetector.onTouchEvent(event);
            }
        };

        contentRoot.setOnTouchListener(touchListener);


        deleteLayout = (LinearLayout) rootView.findViewById(R.id.editpage_delete);

        // Created once per fragment and added again with each new view. It does nothing outside
        // delete mode, and on its first delete-mode pass it removes itself.
        if (layoutListener == null) {

            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if (!deleteMode) {
                        return;
                    }

                    deleteLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // An inner page can be deleted only while the book has more inner pages than
                    // the configured minimum.
                    boolean canDeletePage = PhotoBookManager.getInstance().getCurrentBook().getInnerPageCount() > DeveloperPreference.pageMinNum();
                    boolean supportDelete = true;

                    deleteButtonHeight = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 80);

                    deleteLayout.setVisibility(View.VISIBLE);

                    // Covers show the delete bar only when the page is not active and all of its
                    // photos are added. Otherwise the bar is hidden, and the minimum-page rule
                    // decides whether the measurement continues.
                    if ((pageView != null) && (pageView.getPageType() == WDPage.PageType.CoverFront || pageView.getPageType() == WDPage.PageType.CoverRear)) {
                        if (pageView.isPageActive() || !pageView.isAllPhotosAdded()) {
                            deleteButtonHeight = 0;
                            deleteLayout.setVisibility(View.GONE);
                            supportDelete = canDeletePage;
                        }
                    } else {
                        // An inner page at the minimum page count hides the bar, since removing it
                        // is not allowed.
                        if ((pageView != null) && (pageView.getPageType() == WDPage.PageType.Page) && !canDeletePage) {
                            deleteButtonHeight = 0;
                            deleteLayout.setVisibility(View.GONE);
                        }
                        supportDelete = canDeletePage;
                    }

                    if (!supportDelete) {
                        return;
                    }


                    // In portrait the bar's measured height feeds updateLayoutValues, so a new
                    // height reruns refreshLayout once. Equal heights stop any repeat.
                    boolean bIsLandscape = isLandscape();
                    if (null != deleteLayout) {
                        int height = deleteLayout.getHeight();
                        if (!bIsLandscape && height > 0 && deleteViewHeight != (float) height) {
                            deleteViewHeight = (float) height;
                            Logger.d(TAG, "getViewTreeObserver--->vertical height of page = (" + deleteViewHeight + ")");
                            refreshLayout();
                        }
                    }
                }
            };
        }

        deleteLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        onViewPrepared(rootView);

        // Fallback lookups for the first layout. refreshPages finds these containers again on
        // every refresh.
        if (bgLeftContainer == null) { //left swipe page container
            bgLeftContainer = (FrameLayout) rootView.findViewById(R.id.bg_left_container);
        }
        if (bgCenterContainer == null) { //middle page container
            bgCenterContainer = bgCenterFrame;
        }
        if (bgRightContainer == null) { //right swipe page container
            bgRightContainer = (FrameLayout) rootView.findViewById(R.id.bg_right_container);
        }
        pageLeftContainer = (FrameLayout) rootView.findViewById(R.id.pageview_left_container);
        centerContainer = (FrameLayout) rootView.findViewById(R.id.pageview_center_container);
        pageRightContainer = (FrameLayout) rootView.findViewById(R.id.pageview_right_container);
        spineLeftContainer = (FrameLayout) rootView.findViewById(R.id.spineview_left_container);
        spineCenterContainer = (FrameLayout) rootView.findViewById(R.id.spineview_center_container);
        spineRightContainer = (FrameLayout) rootView.findViewById(R.id.spineview_right_container);

        // At this point the root may not have a width yet. The anchors are placed again on each
        // size change and configuration change.
        positionAnchorViews(rootView);
        return rootView;

    }

    /**
     * Places the three popup anchors above the menu bar: the logo anchor centered on the second
     * quarter of the width, the profile anchor on the third quarter, and the center anchor in the
     * middle. Each is a 196 dp wide block moved left by 10 dp. For example, at width 1080 and
     * density 3: quarter 270, (270 − 588) × 0.5 + 270 = 111, minus 30 gives a logo left margin of
     * 81.
     */
    private void positionAnchorViews(View rootView) {
        if (rootView == null) {
            return;
        }

        View logoAnchorView = rootView.findViewById(R.id.logo_anchor_view);
        View profileAnchorView = rootView.findViewById(R.id.profile_anchor_view);
        View logoCenterView = rootView.findViewById(R.id.logo_anchor_center_view);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) logoAnchorView.getLayoutParams();

        float rootWidth = rootView.getWidth();
        double quarterWidth = 0.25 * rootWidth;
        int hLeftPosition = (int) ((quarterWidth - DisplayUtils.dipToPixels(getActivity(), 196)) * 0.5 + quarterWidth);
        int space = DisplayUtils.dipToPixels(getActivity(), 4);
        int x = DisplayUtils.dipToPixels(getActivity(), 10);
        layoutParams.leftMargin = hLeftPosition - x;

        // All three anchors share this bottom margin: 48 dp plus the common menu height plus 4 dp,
        // so the popups open just above the menu.
        layoutParams.bottomMargin = DisplayUtils.dipToPixels(getActivity(), 48)
                + DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuHeightDp) + space;
        logoAnchorView.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams profileParams = (FrameLayout.LayoutParams) profileAnchorView.getLayoutParams();
        profileParams.leftMargin = (int) (rootWidth * 0.5 + ((quarterWidth - DisplayUtils.dipToPixels(getActivity(), 196)) * 0.5)) - x;
        profileParams.bottomMargin = layoutParams.bottomMargin;
        profileAnchorView.setLayoutParams(profileParams);


        FrameLayout.LayoutParams profileParams1 = (FrameLayout.LayoutParams) logoCenterView.getLayoutParams();
        profileParams1.leftMargin = (int) ((rootWidth - DisplayUtils.dipToPixels(getActivity(), 196)) * 0.5) - x;
        profileParams1.bottomMargin = layoutParams.bottomMargin;
        logoCenterView.setLayoutParams(profileParams1);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Matches a context-menu registration of the root view.
        unregisterForContextMenu(rootView);
    }

    /**
     * A fling changes the page only if it drifts no more than 250 px vertically, covers more than
     * 120 px horizontally and moves faster than 200 px/s. Moving leftwards goes to the next page
     * and rightwards to the previous one. Exceptions, such as those from a null start event, are
     * caught and logged.
     */
    private void handleFling(MotionEvent e1, MotionEvent e2, float velocityX) {
        Logger.i(TAG, "onFling has been called!");
        final int SWIPE_MIN_DISTANCE = 120;
        final int SWIPE_THRESHOLD_VELOCITY = 200;
        try {
            if (Math.abs(e1.getY() - e2.getY()) > 250)
                return;
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                // Right to left
                Logger.i(TAG, "Right to Left");

                swipePage(false);
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // Left to right
                Logger.i(TAG, "Left to Right");

                swipePage(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // Reports the cover or page screen to the analytics tracker, depending on the mode when
        // the fragment becomes visible.
        if (coverColorMode) {
            AmplitudeTracker.editCoverScreenDisplayed();
        } else {
            AmplitudeTracker.editPageScreenDisplayed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Reports the screen being hidden, picked by coverScreen.
        if (coverScreen) {
            AmplitudeTracker.editCoverScreenHidden();
        } else {
            AmplitudeTracker.editPageScreenHidden();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Clears the home screen's refresh flag while the editor is shown, then rebuilds the
        // options menu for the current mode.
        HomeFragment.shouldRefresh = false;
        refreshOptionsMenu();
    }

    /**
     * Resets the host's menu bar. It is called when the view is created and whenever an edit mode
     * or delete mode ends.
     */
    private void onViewPrepared(View view) {
        photoBookActivity.resetMenuBar();
    }

    /**
     * Result codes handled here: 1002 page selection, 1003 change layout, 1005 replace photo, 1006
     * cover or shape selection, 1007 text editor, 1009 crop and easy edit. Cancels of 1003 or 1009
     * restore the view from the stored page, and navigation is updated after every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        //make sure the cancel actions
        if ((resultCode == Activity.RESULT_CANCELED) && ((requestCode == 1009) || (requestCode == 1003)) && pageView != null) {


            // A cancelled layout or crop screen may have changed the view's copy, so the page
            // stored in the book is put back into the view.
            WDPage wdPage = PhotoBookManager.getInstance().getCurrentBook().getPageAt(currentPageIndex);
            if (wdPage != null) {
                pageView.replacePage(wdPage);
            }
            pageView.refresh();
            refreshLayout();

        }

        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {

            if (null != pageView) {
                pageView.notifyPageSelected();
            }
        }

        if (requestCode == 1005 && resultCode == Activity.RESULT_OK) {

            setActivityMenuEnabled(true);

            handlePhotoReplaced(intent);
        }

        // Layout, shape and text results all pass through handleLayoutResult. Then a theme left
        // pending by those screens is applied once and cleared, as in onCreate.
        if (resultCode == Activity.RESULT_OK && (requestCode == 1003 || requestCode == 1006 || requestCode == 1007)) {
            handleLayoutResult(intent, requestCode);

            setActivityMenuEnabled(true);
            if (LinkedThemesHelper.INSTANCE.getCurrentTheme() != null) {

                if (getActivity() instanceof WDDesignPhotoBookActivity) {
                    ((WDDesignPhotoBookActivity) getActivity()).applyTheme(LinkedThemesHelper.INSTANCE.getCurrentTheme());
                }
                onColorSelected(LinkedThemesHelper.INSTANCE.getCurrentTheme());
                LinkedThemesHelper.INSTANCE.setCurrentTheme((MenuItem2) null);
                PhotoBookManager.getInstance().getCurrentBook().resetCoverColor();
            }
        } else {
            if (resultCode == Activity.RESULT_OK && requestCode == 1009) {
                handleCropResult(intent);
                setActivityMenuEnabled(true);
            }
        }
        updateNavigation();
    }

    /**
     * For a front cover whose template overlaps, or whose main photo slot was replaced, it waits
     * until the new image has loaded and then recomputes the caption and raster colors from it. If
     * the replace screen changed the template instead, the page views are dropped and rebuilt.
     */
    private void handlePhotoReplaced(Intent intent) {
        if (intent == null) {
            return;
        }
        String selectedSlotName = intent.getStringExtra("slot_name");

        commitPhotoEdit();
        if (pageView != null) {
            final WDPage page = PhotoBookManager.getInstance().getCurrentBook().getPageAt(currentPageIndex);
            WDPhoto wdPhoto = page.findPhotoBySlot(selectedSlotName);

            if (intent.getBooleanExtra("noCaption", false)) {
                page.clearCaptions();
            }

            LayoutTemplate template = page.getTemplate();

            if (page.getPageType() == WDPage.PageType.CoverFront && template != null && (template.isOverlap() || page.isMainPhotoSlot(selectedSlotName))) {
                // re-read the main color of the cover photo once it is loaded
                boolean isFile = ImageSource.ImagePathType.ofUri(wdPhoto.findSlot().getUri()) == ImageSource.ImagePathType.FILE;
                ImageLoader.getInstance().loadImage(wdPhoto.findSlot().getUri(), PurpleRainApp.getThumbnailDisplayOptions(isFile),
                        new ImageLoadingListenerAdapter() {
                            @Override
                            public void onLoadingFailed(String uri, View view, FailReason failReason) {
                                super.onLoadingFailed(uri, view, failReason);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // The colors are computed only after loading completes, because
                                // they are read from the new cover photo.
                                WDPageView.getProperCaptionColorForCover(pageView, page);
                                WDPageView.getProperRasterColorForCoverPage(pageView, page);
                                pageView.refresh();

                            }

                            @Override
                            public void onLoadingStarted(String uri, View view) {

                            }
                        });
            } else if (intent.getBooleanExtra("has_changed_template", false)) {
                //template changed, just replace old page
                pageView = null;
                fakePageView = null;
                pageChangedFromTemplate = true;
                refreshLayout();
                pageView.notifyPageSelected();
            }

        }
    }

    /**
     * Records the most recent album and its source for the next photo picker. An album with no id
     * is dropped, but its source is kept.
     */
    private void commitPhotoEdit() {
        album = AlbumManager.getLatestAlbum();
        if (album != null) {
            photoSource = album.from;
            if (album.id == null) {
                album = null;
            }
        }
    }

    /**
     * Applies a result from the layout, shape or text screens. The stored page replaces the view's
     * page, captions are cleared or have their line breaks recomputed, and any template id passed
     * back is applied. Finally the slot named in the result becomes the selected image.
     */
    private void handleLayoutResult(Intent data, int requestCode) {
        if (data != null) {

            commitPhotoEdit();
            if (pageView != null) {

                WDPage page_old = PhotoBookManager.getInstance().getCurrentBook().getPageAt(currentPageIndex);
                boolean noCaption = data.getBooleanExtra("noCaption", false);
                if (noCaption) {
                    page_old.clearCaptions();
                }


                // replacePage returns the page now shown, with its template. Any overlap redraw
                // and caption handling below work on that page, not on page_old.
                WDPage newPage = pageView.replacePage(page_old); // set new template
                // Saved before the rebuild, because refreshLayout creates a new view whose focus
                // border would otherwise start at its default.
                boolean isDrawFocusBorder = pageView.isDrawFocusBorder();
                LayoutTemplate layoutTemplate = newPage.getTemplate();
                if (layoutTemplate != null && layoutTemplate.isOverlap()) {
                    pageView.invalidate();
                }
                // Layout (1003) and shape (1006) results rebuild the page views. The text editor
                // (1007) rebuilds only for social templates; otherwise it only recomputes line
                // breaks for flagged captions, which avoids a full rebuild.
                if (requestCode != 1007) {
                    refreshLayout();
                    if (data.getBooleanExtra("auto_show_edit_caption", false)) {
                        autoShowEditCaption = true;
                    }
                    if (pageView != null) {
                        pageView.setIsDrawFocusBorder(isDrawFocusBorder);
                    }
                } else if (newPage.hasSocialTemplate()) {
                    refreshLayout();

                    final WDCaption caption = newPage.findCaptionByType(TextSlot.SocialKind.Comments);
                    if (caption != null) {

                        // A caption needs its page to compute line breaks, so a detached caption
                        // is linked to the new page first.
                        if (caption.getPage() == null) {
                            caption.setPage(newPage);
                        }
                        caption.computeLinebreaks(true, null, false);
                    }

                } else {
                    List<WDCaption> captions = newPage.sortCaptions();
                    for (final WDCaption caption : captions) {
                        if (newPage.isSlotFlagged(caption.getSlot())) {
                            if (caption.getPage() == null) {
                                caption.setPage(newPage);
                            }
                            caption.computeLinebreaks(true, null, true);
                        }
                    }
                }

                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String templateID = bundle.getString("templateID", null);
                    if (templateID != null && !templateID.isEmpty()) {
                        LayoutTemplate newTemplate = LayoutTemplateManager.getInstance().getTemplate(templateID);

                        // When the view now shows a rear cover but the stored page was an inner
                        // page, the book's page template replaces the one passed back, and an
                        // analytics event records the case. A failure while building the event is
                        // only logged.
                        if (pageView.getPageType() == WDPage.PageType.CoverRear && page_old.getPageType() == WDPage.PageType.Page) {
                            try {
                                newTemplate = LayoutTemplateManager.getInstance().getPageTemplate(PhotoBookManager.getInstance().getCurrentBook().isSquare());

                                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Rear Cover Losing", "newPage type is not CoverRear!", "template=" + page_old.getTemplate().getTemplateId() + "." + page_old.getTemplate().getVersionedId() + ", book=" + PhotoBookManager.getInstance().getCurrentBook().getBookId() + ", " + ServerConfig.getInstallID(), 1L);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        onLayoutChanged(newTemplate);
                    }
                }
            }
        }

        // The slot named in the result becomes the gesture image view, so later rotate, flip and
        // crop actions act on the photo the user was editing.
        if (pageView != null) {
            String slotName = data.getStringExtra("selectedPhotoSlotName");
            ImageTouchView editingImage = (ImageTouchView) pageView.getImageViewByPhotoSlotName(slotName);
            pageView.setM_gesture_imageView(editingImage);
            pageView.notifyPageSelected();
            pageView.refresh();
        }
    }

    /**
     * A crop that also replaced the photo goes through handlePhotoReplaced. Otherwise the stored
     * page replaces the view's. The returned edit metadata is then attached to the slot's photo
     * and the photo is marked as edited, but only when both the metadata and the slot name are
     * present.
     */
    private void handleCropResult(Intent intent) {
        if (null == intent)
            return;

        final Bundle bundle = intent.getExtras();

        if (null == bundle)
            return;

        if (null != pageView) {

            //replace photo with template
            if (bundle.getBoolean("has_replacephoto")) {
                this.handlePhotoReplaced(intent);
            } else {
                WDPage page_old = PhotoBookManager.getInstance().getCurrentBook().getPageAt(currentPageIndex);
                pageView.replacePage(page_old);
            }

            PhotoEditHelperBase.ImageMeta imageMeta = (PhotoEditHelperBase.ImageMeta) bundle.getParcelable("photoeditinfo");
            String slotName = bundle.getString("slot_name");
            if (imageMeta != null && !TextUtils.isEmpty(slotName)) {
                WDPhoto photo = pageView.getWDPage().findPhotoBySlot(slotName);
                if (photo != null) {
                    photo.setImageEdited(true);
                    photo.setImageMeta(imageMeta);
                }
            }
            pageView.refresh();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Modes 0 to 6 get only the help item. Any other mode gets an empty menu.
        if (getActionType() == 1 || getActionType() == 2 || getActionType() == 3 || getActionType() == 4 || getActionType() == 5 || getActionType() == 6 || getActionType() == 0) {
            menu.clear();

            super.addHelpMenuItem(menu);
        } else {
            menu.clear();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the caption editor is attached, item handling is left to the base class.
        if ((captionFragment != null && captionFragment.isAdded())) {
            return super.onOptionsItemSelected(item);
        }

        // Mode 1 finishes the edit page without saving here. Item 10001 opens the help sheet.
        if (getActionType() == 1) {
            // ActionBar done button
            if ((item.getItemId() == R.string.orderconfirm_done) || (item.getItemId() == android.R.id.home)) {

                photoBookActivity.finishEditPage();
                this.onViewPrepared(null);


                return true;
            } else if (item.getItemId() == 10001) {

                super.showHelpSheet("WDEditPageFragment");

            }
        } else if (getActionType() == 2 || getActionType() == 3 || getActionType() == 4 || getActionType() == 5 || getActionType() == 6 || getActionType() == 0) {

            // ActionBar done button
            if ((item.getItemId() == R.string.orderconfirm_done) || (item.getItemId() == android.R.id.home)) {

                // Modes 0 and 2 to 6 save the book before finishing. Analytics records "Fill" for
                // any layout mode other than the two default ones and "Fit" for those.
                // onViewPrepared runs only outside mode 0.
                if (getActionType() == 0) {
                    AmplitudeTracker.editPageScreenDoneButtonTapped();
                }

                if (PhotoBookManager.getInstance().getCurrentBook() != null) {
                    PhotoBookManager.getInstance().getCurrentBook().saveToStorage();
                }

                if (pageView != null && pageView.getWDPage() != null) {
                    if (pageView.getWDPage().getLayoutMode() != WDPage.LayoutMode.ModeDefault && pageView.getWDPage().getLayoutMode() != WDPage.LayoutMode.ModeDefaultCP) {
                        AmplitudeTracker.editPageScreenCustomizationConfirmed("Fill");
                    } else {
                        AmplitudeTracker.editPageScreenCustomizationConfirmed("Fit");
                    }
                }

                photoBookActivity.setMenuEnabled(false);
                photoBookActivity.finishEditPage();
                if (getActionType() != 0) {
                    this.onViewPrepared(null);
                }
                return true;
            } else if (item.getItemId() == 10001) {
                super.showHelpSheet("WDEditPageFragment");
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Anchor positions depend on the root width, so they are recomputed, then the edit menu
        // flags are refreshed.
        positionAnchorViews(getView());

        updateMenu();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Group 2 items come from onCreateContextMenu, and the item id is the MenuAction ordinal.
        // The logo actions set grid visibility and the profile actions set snapping. Anything else
        // returns false, so the system keeps looking for a handler.
        if (item.getGroupId() == 2) {

            if (pageView == null) {
                return super.onContextItemSelected(item);

            } else if (WrendaUtils.MenuAction.MENU_REAR_LOGO_SHOW.ordinal() == item.getItemId()) {

                Logger.d(TAG, "onContextItemSelected--->==========MENU_REAR_LOGO_SHOW");
                pageView.setGridVisible(true);
                return true;
            } else if (WrendaUtils.MenuAction.MENU_REAR_LOGO_HIDE.ordinal() == item.getItemId()) {
                Logger.d(TAG, "onContextItemSelected--->========MENU_REAR_LOGO_HIDE");
                pageView.setGridVisible(false);
                return true;
            } else if (WrendaUtils.MenuAction.MENU_REAR_PROFILE_SHOW.ordinal() == item.getItemId()) {
                Logger.d(TAG, "onContextItemSelected--->=========MENU_REAR_PROFILE_SHOW");
                pageView.setSnapEnabled(true);
                return true;
            } else if (WrendaUtils.MenuAction.MENU_REAR_PROFILE_HIDE.ordinal() == item.getItemId()) {
                Logger.d(TAG, "onContextItemSelected--->=============MENU_REAR_PROFILE_HIDE");
                pageView.setSnapEnabled(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Only the rear cover gets a context menu. Its single item is taken from the MenuAction stored
     * in the view's tag, which onLogo and onProfile set on the root view.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (pageView == null) {
            Logger.e(TAG, "onClickLogo--->m_pageview==null!");
            return;
        }
        final WDPage page = pageView.getWDPage();
        if (page == null) {
            Logger.e(TAG, "onClickLogo--->page==null!");
            return;
        }

        if (page.getPageType() != WDPage.PageType.CoverRear)
            return;

        final WrendaUtils.MenuAction menuAction = (WrendaUtils.MenuAction) v.getTag();

        if (menuAction == null) {
            return;
        }

        // This title is the default when the tag holds some other action.
        String title = AppStrings.getString(R.string.TXT_MENU_SHOWLOGO);

        if (WrendaUtils.MenuAction.MENU_REAR_LOGO_SHOW == menuAction) {
            title = AppStrings.getString(R.string.TXT_MENU_SHOWLOGO);
        } else if (WrendaUtils.MenuAction.MENU_REAR_LOGO_HIDE == menuAction) {
            title = AppStrings.getString(R.string.TXT_MENU_HIDELOGO);
        } else if (WrendaUtils.MenuAction.MENU_REAR_PROFILE_SHOW == menuAction) {
            title = AppStrings.getString(R.string.EDIT_PAGE_MENU_TEXT_ADDPROFILEPHOTO);
        } else if (WrendaUtils.MenuAction.MENU_REAR_PROFILE_HIDE == menuAction) {
            title = AppStrings.getString(R.string.EDIT_PAGE_MENU_TEXT_REMOVEPROFILEPHOTO);
        }
        menu.add(2, menuAction.ordinal(), 0, title);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    /**
     * The order matters: sizes first, then the page views built from them, then the caption
     * positions that read the new page height, then zoom, which needs the new pageView, and
     * finally the activity menu for the bound page.
     */
    public void refreshLayout() {
        updateLayoutValues();
        refreshPages();
        updateCaptionMargin();
        updateCaptionOffset();
        zoomPageView(zoomed);
        if (pageView != null && photoBookActivity != null) {
            photoBookActivity.refreshMenu(pageView.getWDPage()); // refresh menu position
        }
    }

    /**
     * Publishes how much height is left below the caption container's top: the whole root height
     * in landscape, where the top margin is 0, or the root height minus the top margin in
     * portrait, for example 2000 − 1300 = 700.
     */
    private void updateCaptionOffset() {
        int bgHeight = bgLeftContainer.getLayoutParams().height;
        ViewGroup captionGroup = (ViewGroup) rootView.findViewById(R.id.container_edit_caption);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) captionGroup.getLayoutParams();
        if (isLandscape()) {
            viewModel.getCaptionOffset().b(Integer.valueOf((int) rootHeight));
        } else {
            viewModel.getCaptionOffset().b(Integer.valueOf((int) (rootHeight - layoutParams.topMargin)));
        }
        captionGroup.setLayoutParams(layoutParams);
    }

    /**
     * In portrait the caption container starts under the page frame: pageTopMargin + background
     * container height + pageHeight × 1.0425 + captionMargin. For example, 80 + 10 + 800 × 1.0425
     * (834) + 45 = 969. In landscape it starts at the top.
     */
    private void updateCaptionMargin() {

        ViewGroup.LayoutParams layoutParams = bgLeftContainer.getLayoutParams();
        int topMargin = (int) (pageTopMargin + layoutParams.height);
        ViewGroup captionGroup = (ViewGroup) rootView.findViewById(R.id.container_edit_caption);
        ViewGroup.MarginLayoutParams layoutParam = (ViewGroup.MarginLayoutParams) captionGroup.getLayoutParams();
        if (isLandscape()) {
            layoutParam.topMargin = 0;
        } else {
            layoutParam.topMargin = (int) (topMargin + (pageHeight * spineScaleB) + captionMargin);
        }
        captionGroup.setLayoutParams(layoutParam);
    }

    /**
     * Derives the content height, page size and top margins from the root size, the menu height
     * and the delete bar, then places the delete bar. Landscape fits the page to the height and
     * portrait to the width. It returns early, keeping the old values, while there is no activity,
     * root, size or book.
     */
    private void updateLayoutValues() {
        // The fallback menu height is the edit menu's button height, replaced by the activity's
        // actual menu height when available.
        int menuHeight = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDEditMenuView.buttonHeightDp);
        if (photoBookActivity != null) {
            menuHeight = photoBookActivity.getMenuHeight();
        }
        if (hostActivity == null)
            return;

        if (rootView == null) {
            Logger.e(TAG, "updateLayoutValues: root view is null");
            return;
        }

        // Before the first layout the root has no size. Computing from 0 would give zero or
        // negative page sizes, so the old values are kept.
        if (rootView.getWidth() <= 0 || rootView.getHeight() <= 0) {
            return;
        }

        rootWidth = (float) rootView.getWidth();
        rootHeight = (float) rootView.getHeight();
        lastRootWidth = rootWidth;

        // Cleared before recomputing, so a path that returns early below leaves zeros rather than
        // a mix of old and new values.
        contentHeight = 0;
        pageWidth = 0;
        pageHeight = 0;
        marginTop = 0;

        if (statusBarHeight <= 0) {
            statusBarHeight = DisplayUtils.getStatusHeight(getActivity());
        }
        PurpleRainApp.setHeightStatusBar(statusBarHeight);

        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
        int currentPageIndex = getCurrentPageIndex();

        if (photoBook == null)
            return;

        // The delete bar can take space when the book is above the minimum page count, when the
        // front cover is bound, or at page index 0.
        boolean showDeletePage = (photoBook.getPageCountWithCover() > DeveloperPreference.pageMinNum()) ||
                (pageView != null && pageView.getPageType() == WDPage.PageType.CoverFront) ||
                (currentPageIndex == 0);

        float ratio = getPageRatio(photoBook.getDimensionVersion());
        // Landscape, for example root height 1200, bar 150, no delete bar: contentHeight 1050,
        // marginTop ≈ 59.9, pageHeight = 1050 − 119.9 ≈ 930.1, and pageWidth = pageHeight / ratio.
        if (rootWidth > rootHeight) {
            //landscape
            int b_height;
            // When the activity's style type is not 1, the bar height is the edit menu button
            // height instead of the measured menu height.
            if (getActivity() instanceof WDDesignPhotoBookActivity && ((WDDesignPhotoBookActivity) getActivity()).getStyle().getType() != 1) {
                b_height = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDEditMenuView.buttonHeightDp);
            } else {
                b_height = menuHeight;
            }

            float nheight_remove_page = showDeletePage ? deleteButtonHeight : 0;
            contentHeight = rootHeight - b_height - nheight_remove_page;
            marginTop = contentHeight * 0.057077624f;
            pageHeight = contentHeight - 2 * marginTop;
            pageWidth = pageHeight / ratio;

            // Passes the new page width to DimensionHelper. createBackgroundView uses the same
            // helper to pick drawables for this width.
            DimensionHelper.getInstance().applyArrangeScale(photoBook.isSquare(), (int) pageWidth, null);

            if (photoBook.isSquare()) {
                pageTopMargin = marginTop - (PhotoBookArrangeAdapter.SPINE_LEFT_OFFSET * ((pageWidth - 1) / PhotoBookArrangeAdapter.INNER_WIDTH_SPINE));
            } else {
                pageTopMargin = marginTop - (PhotoBookArrangeAdapter.SQ_COVER_H * (pageWidth / PhotoBookArrangeAdapter.WIDE_INNER_W));
            }

            if (showDeletePage) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) deleteLayout.getLayoutParams();
                Logger.d(TAG, "updateLayoutValues--->height of content_height = (" + contentHeight + ")");
                Logger.d(TAG, "updateLayoutValues--->height of page_height = (" + pageHeight + ")");
                Logger.d(TAG, "updateLayoutValues--->height of margin_top = (" + marginTop + ")");
                Logger.d(TAG, "updateLayoutValues--->top margin = (" + (int) contentHeight + ")");

                // In landscape the delete bar sits 3 px below the content area, centered
                // horizontally.
                layoutParams.setMargins(0, (int) (contentHeight + 3), 0, 0);
                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                deleteLayout.setLayoutParams(layoutParams);

            }

        } else {
            // Portrait, for example root 1080 × 2000 with menu 200: content 1800, pageWidth = 1080
            // − 1800 × 0.0456621 × 2 ≈ 915.6, minus 30 dp (90 px at density 3) ≈ 825.6. Square
            // books then take 93 % (≈ 767.8), and 3:4 tablets lose 150 dp more. pageHeight =
            // pageWidth × ratio.
            float menuHeightF = menuHeight;
            contentHeight = rootHeight - menuHeightF;
            pageWidth = rootWidth - contentHeight * sideRatio * 2;

            pageWidth = pageWidth - PageViewUtils.dipToPixels(30);

            if (photoBook.isSquare()) {
                pageWidth *= 0.93f;
                if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
                    pageWidth -= (float) DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 150F);
                }
            }

            pageHeight = pageWidth * ratio;
            marginTop = contentHeight * 0.054421768f;

            DimensionHelper.getInstance().applyArrangeScale(photoBook.isSquare(), (int) pageWidth, null);

            float scaleTimes = pageWidth / PhotoBookArrangeAdapter.WIDE_INNER_W;
            if (photoBook.isSquare()) {
                pageTopMargin = marginTop - (PhotoBookArrangeAdapter.SPINE_LEFT_OFFSET * ((pageWidth - 1) / PhotoBookArrangeAdapter.INNER_WIDTH_SPINE));
            } else {
                pageTopMargin = marginTop - (PhotoBookArrangeAdapter.TIP_X_OFFSET * ((pageWidth - 1) / PhotoBookArrangeAdapter.INNER_WIDTH));
            }

            float nheight_remove_page;
            if (!showDeletePage) {
                nheight_remove_page = 0;
            } else {
                nheight_remove_page = deleteViewHeight;
            }
            // The portrait delete bar is placed only after its height has been measured. It is
            // centered in the space between the page frame and the menu, for example (2000 − 1000
            // − 200 − 120) / 2 = 340, giving a top margin of 1000 + 340.
            if (showDeletePage && deleteViewHeight > 0) {

                float top;
                // At index 0 the frame height uses the wide cover height and the cover offset.
                // Other pages use the page height × 1.0425 plus pageTopMargin.
                if (currentPageIndex == 0) {
                    int h1 = (int) (PhotoBookArrangeAdapter.WIDE_COVER_H * scaleTimes);
                    int h2 = DisplayUtils.mathRound2Int(marginTop - (PhotoBookArrangeAdapter.SQ_COVER_H * scaleTimes));
                    top = h1 + h2;
                } else {
                    int h1 = (int) (pageHeight * spineScaleB);
                    int h2 = DisplayUtils.mathRound2Int(pageTopMargin);
                    top = h1 + h2;
                }


                double center_add = (rootHeight - top - menuHeightF - nheight_remove_page) / 2.0;


                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) deleteLayout.getLayoutParams();
                Logger.d(TAG, "updateLayoutValues--->top margin of delete page = (" + (int) top + ")");
                Logger.d(TAG, "updateLayoutValues--->center_add of delete page = (" + (int) center_add + ")");
                Logger.d(TAG, "updateLayoutValues--->nheight_remove_page = (" + (int) nheight_remove_page + ")");
                layoutParams.setMargins(0, (int) (top + (nheight_remove_page == 0 ? 0 : center_add)), 0, 0);

                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                deleteLayout.setLayoutParams(layoutParams);


            }

        }
    }

    // blank page background behind the page view
    private ImageView createBackgroundView(ImageView imageView, FrameLayout containerLayout, int index) {

        // Returns the passed image view, or a new one, showing the page background that matches
        // the page type and the book shape. It is sized around the page: inner pages add small
        // gaps on each side, the front cover also covers the spine, and index 0 pages that are not
        // front covers use cover or add-page insets. The caller keeps the returned view for the
        // next bind.
        if (getContext() == null) {
            Logger.e(TAG, "context is null");
            return null;
        }
        if (imageView == null) {
            imageView = new ImageView(getContext());
        }
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        if (book == null) {
            // With no book the view is returned as it is, without a drawable or a position.
            return imageView;
        }
        WDPage page = book.getPageAt(index);
        boolean isCoverFrontPage = isCoverFrontPage(page);

        // The scale is set before the drawable lookups below, which choose a resource for this
        // page width.
        DimensionHelper.getInstance().applyArrangeScale(book.isSquare(), (int) pageWidth, book.getDimensionVersion());
        float ratio = getPageRatio(PhotoBookManager.getInstance().getCurrentBook().getDimensionVersion());

        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        if (page != null && page.getPageType() == WDPage.PageType.CoverFront) {
            // The front cover uses a background that includes the spine; the square and wide
            // variants are fixed resources.
            if (isCoverFrontPage) {
                if (book.isSquare()) {
                    imageView.setImageResource(R.drawable.page_cover_front_bg_withspine_square);
                } else {
                    imageView.setImageResource(R.drawable.page_cover_front_bg_withspine);
                }
            } else {
                imageView.setImageResource(DimensionHelper.getInstance().getDrawableId(getContext(), "page_cover_front_bg", (int) pageWidth, book.isSquare()));
            }
        } else if (page != null && page.getPageType() == WDPage.PageType.CoverRear) {
            imageView.setImageResource(DimensionHelper.getInstance().getDrawableId(getContext(), "page_cover_rear_bg", (int) pageWidth, book.isSquare()));
        } else {
            imageView.setImageResource(DimensionHelper.getInstance().getDrawableId(getContext(), "page_edit_bg", (int) pageWidth, book.isSquare()));
        }

        FrameLayout.LayoutParams imageParam = new FrameLayout.LayoutParams(DisplayUtils.mathRound2Int(pageWidth), FrameLayout.LayoutParams.WRAP_CONTENT);
        imageParam.gravity = Gravity.TOP | Gravity.LEFT;

        // A non-zero index that is not a cover, or an index with no page at all, gets the
        // inner-page frame: the page size plus fixed gaps, centered on the root width.
        if (index != 0 && (page == null || (page.getPageType() != WDPage.PageType.CoverFront && page.getPageType() != WDPage.PageType.CoverRear))) {
            imageParam.width = (int) (pageWidth + PhotoBookArrangeAdapter.TINY_GAP + PhotoBookArrangeAdapter.TINY_GAP3);
            imageParam.height = (int) (pageWidth * ratio + PhotoBookArrangeAdapter.TINY_GAP2 + PhotoBookArrangeAdapter.TINY_GAP4);
            imageParam.topMargin = DisplayUtils.mathRound2Int(marginTop - PhotoBookArrangeAdapter.TINY_GAP2);
            imageParam.leftMargin = (int) ((rootWidth - pageWidth) / 2 - PhotoBookArrangeAdapter.TINY_GAP);
        } else {
            // The front cover's frame starts left of the page by the scaled spine width, so the
            // spine strip and the page share one background.
            if (isCoverFrontPage) {
                if (book.isSquare()) {
                    float spineScale = (pageWidth - 1) / PhotoBookArrangeAdapter.INNER_WIDTH_SPINE;

                    imageParam.width = (int) (PhotoBookArrangeAdapter.SPINE_WIDE_OFFSET * spineScale);
                    imageParam.height = (int) (PhotoBookArrangeAdapter.PAGE_FULL_HEIGHT_SPINE * spineScale) - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1);
                    // 3:4 tablets take 3 dp more off the height.
                    if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
                        imageParam.height -= DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 3);
                    }
                    imageParam.topMargin = (int) pageTopMargin;
                    imageParam.leftMargin = (int) ((rootWidth - (pageWidth + PhotoBookArrangeAdapter.CELL_RIGHT_MARGIN * spineScale + PhotoBookArrangeAdapter.TIP_TEXT_OFFSET * spineScale)) / 2 - (PhotoBookArrangeAdapter.SPINE_WIDE_OFFSET * spineScale));
                } else {
                    float scaleTimes = (float) DisplayUtils.mathRound2Int(pageWidth - 2) / PhotoBookArrangeAdapter.INNER_WIDTH;

                    imageParam.width = (int) (PhotoBookArrangeAdapter.COVER_FULL_WIDTH * scaleTimes);
                    imageParam.height = (int) (PhotoBookArrangeAdapter.PAGE_FULL_HEIGHT * scaleTimes - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1));
                    imageParam.topMargin = (int) pageTopMargin;
                    imageParam.leftMargin = DisplayUtils.mathRound2Int((rootWidth - (pageWidth + PhotoBookArrangeAdapter.CELL_LEFT_MARGIN * scaleTimes + PhotoBookArrangeAdapter.TIP_MARGIN * scaleTimes)) / 2 - (PhotoBookArrangeAdapter.SPINE_NARROW_OFFSET * scaleTimes));
                }
            } else if (page.isCoverFront()) {
                imageParam.width = (int) (pageWidth + PhotoBookArrangeAdapter.SQ_COVER_W + PhotoBookArrangeAdapter.SQ_COVER_GAP);
                imageParam.height = (int) (pageWidth * ratio + PhotoBookArrangeAdapter.SQ_COVER_H + PhotoBookArrangeAdapter.SQ_COVER_GAP2);
                imageParam.topMargin = DisplayUtils.mathRound2Int(marginTop - PhotoBookArrangeAdapter.SQ_COVER_H);
                imageParam.leftMargin = (int) ((rootWidth - pageWidth) / 2 - PhotoBookArrangeAdapter.SQ_COVER_W);
            } else {
                imageParam.width = (int) (pageWidth + PhotoBookArrangeAdapter.ADD_W + PhotoBookArrangeAdapter.ADD_GAP);
                imageParam.height = (int) (pageWidth * ratio + PhotoBookArrangeAdapter.ADD_H + PhotoBookArrangeAdapter.ADD_GAP2);
                imageParam.topMargin = DisplayUtils.mathRound2Int(marginTop - PhotoBookArrangeAdapter.ADD_H);
                imageParam.leftMargin = (int) ((rootWidth - pageWidth) / 2 - PhotoBookArrangeAdapter.ADD_W);
            }
        }

        // The view is added on first use; later binds only update its layout in the same
        // container. updateViewLayout throws IllegalArgumentException when the view has a
        // different parent, and that exception is logged while the old layout is kept.
        if (imageView.getParent() == null) {
            containerLayout.addView(imageView, imageParam);
        } else {
            try {
                containerLayout.updateViewLayout(imageView, imageParam);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        Logger.d(TAG, "updateBackgroundView: rootview_width = " + rootWidth + "  page_width = " + pageWidth + "  leftMargin = " + imageParam.leftMargin + " layoutParam.width = " + imageParam.width);
        return imageView;

    }


    /**
     * Returns currentPageIndex, which swipes and onPageIndexChanged keep up to date.
     */
    public int getCurrentPageIndex() {
        if (pageView != null) {
            pageView.getPageIndex();
        }
        return currentPageIndex;
    }


    /**
     * Finds the containers again from the current root, rebinds them in place, publishes the bound
     * page, and then, after the current message finishes, updates navigation.
     */
    private void refreshPages() {

        int pageIndex = getCurrentPageIndex();

        if (currentPageIndex != pageIndex) {
            pageView = null;
            fakePageView = null;
            pageIndex = currentPageIndex;
        }

        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.all_page_container);
        bgLeftContainer = (FrameLayout) frameLayout.findViewById(R.id.bg_left_container);
        bgCenterContainer = (FrameLayout) frameLayout.findViewById(R.id.bg_center_container);
        bgRightContainer = (FrameLayout) frameLayout.findViewById(R.id.bg_right_container);

        pageLeftContainer = (FrameLayout) rootView.findViewById(R.id.pageview_left_container);
        centerContainer = (FrameLayout) rootView.findViewById(R.id.pageview_center_container);
        pageRightContainer = (FrameLayout) rootView.findViewById(R.id.pageview_right_container);

        spineLeftContainer = (FrameLayout) rootView.findViewById(R.id.spineview_left_container);
        spineCenterContainer = (FrameLayout) rootView.findViewById(R.id.spineview_center_container);
        spineRightContainer = (FrameLayout) rootView.findViewById(R.id.spineview_right_container);

        // isInit keeps each container at the slot its tag already holds, so refreshing after a
        // swipe does not undo the rotation.
        bindPages(pageIndex, true, false);


        if (pageView != null) {
            viewModel.getCurrentPage().b(pageView.getWDPage());
        }

        // For a page with a locked template shown in the center container, the three containers
        // are also given their offsets again after the bind.
        centerContainer.postDelayed(new Runnable() {

            private int retryCount = 0;

            @Override
            public void run() {
                updateNavigation();
                if (pageView != null
                        && (pageView.getPageType() == WDPage.PageType.CoverFront || pageView.getPageType() == WDPage.PageType.Page) &&
                        pageView.getWDPage().getTemplate().isLocked() &&
                        ((Integer) bgCenterContainer.getTag()) == 1) {

                    updateBgContainerLocation(bgLeftContainer, (int) (rootWidth * -1));
                    updateBgContainerLocation(bgCenterContainer, 0);
                    updateBgContainerLocation(bgRightContainer, (int) rootWidth);

                }

            }
        }, 0);
    }


    /**
     * On init, each container is placed by its tag, or given tags 0, 1 and 2 if it has none; after
     * a swipe the tags rotate instead. Each page, spine and background container is then sized for
     * its page: the tag-1 container shows currentPageIndex and the others show the swipe
     * neighbours. The view built in the tag-1 container becomes pageView.
     */
    private void bindPages(int currentPageIndex, boolean isInit, boolean isLeft) {


        if (isInit) {
            initBgContainer(bgLeftContainer, 0);
            initBgContainer(bgCenterContainer, 1);
            initBgContainer(bgRightContainer, 2);
        } else {
            updateBgContainer(bgLeftContainer, isLeft);
            updateBgContainer(bgCenterContainer, isLeft);
            updateBgContainer(bgRightContainer, isLeft);
        }

        // set page and spine container size
        setPageContainerParams(pageLeftContainer, getBgOffsetIndex(currentPageIndex, bgLeftContainer));
        setPageContainerParams(centerContainer, getBgOffsetIndex(currentPageIndex, bgCenterContainer));
        setPageContainerParams(pageRightContainer, getBgOffsetIndex(currentPageIndex, bgRightContainer));

        setSpineContainerParams(spineLeftContainer, getBgOffsetIndex(currentPageIndex, bgLeftContainer));
        setSpineContainerParams(spineCenterContainer, getBgOffsetIndex(currentPageIndex, bgCenterContainer));
        setSpineContainerParams(spineRightContainer, getBgOffsetIndex(currentPageIndex, bgRightContainer));

        bgLeftView = createBackgroundView(bgLeftView, bgLeftContainer, getBgOffsetIndex(currentPageIndex, bgLeftContainer));
        bgRightView = createBackgroundView(bgRightView, bgRightContainer, getBgOffsetIndex(currentPageIndex, bgRightContainer));
        bgCenterView = createBackgroundView(bgCenterView, bgCenterContainer, getBgOffsetIndex(currentPageIndex, bgCenterContainer));

        // Only the container tagged 1 assigns pageView. The other two builds return views that are
        // not kept in a field.
        if (((Integer) bgLeftContainer.getTag()) == 1) {
            pageView = createPageView(leftPageView, pageLeftContainer, spineLeftContainer, getBgOffsetIndex(currentPageIndex, bgLeftContainer), bgLeftView, bgLeftContainer, isInit);
            createPageView(pageView, centerContainer, spineCenterContainer, getBgOffsetIndex(currentPageIndex, bgCenterContainer), bgCenterView, bgCenterContainer, isInit);
            createPageView(rightPageView, pageRightContainer, spineRightContainer, getBgOffsetIndex(currentPageIndex, bgRightContainer), bgRightView, bgRightContainer, isInit);
        } else if (((Integer) bgCenterContainer.getTag()) == 1) {
            createPageView(leftPageView, pageLeftContainer, spineLeftContainer, getBgOffsetIndex(currentPageIndex, bgLeftContainer), bgLeftView, bgLeftContainer, isInit);
            pageView = createPageView(pageView, centerContainer, spineCenterContainer, getBgOffsetIndex(currentPageIndex, bgCenterContainer), bgCenterView, bgCenterContainer, isInit);
            createPageView(rightPageView, pageRightContainer, spineRightContainer, getBgOffsetIndex(currentPageIndex, bgRightContainer), bgRightView, bgRightContainer, isInit);
        } else if (((Integer) bgRightContainer.getTag()) == 1) {
            createPageView(leftPageView, pageLeftContainer, spineLeftContainer, getBgOffsetIndex(currentPageIndex, bgLeftContainer), bgLeftView, bgLeftContainer, isInit);
            createPageView(pageView, centerContainer, spineCenterContainer, getBgOffsetIndex(currentPageIndex, bgCenterContainer), bgCenterView, bgCenterContainer, isInit);
            pageView = createPageView(rightPageView, pageRightContainer, spineRightContainer, getBgOffsetIndex(currentPageIndex, bgRightContainer), bgRightView, bgRightContainer, isInit);
        }

        // A fresh page view starts with layout editing enabled and editable flags.
        if (isInit) {
            if (pageView != null) {
                pageView.enableLayoutEdit();
                applyPageFlags(true);
            }
        }
        if (pageChangedFromTemplate) {
            pageChangedFromTemplate = false;
        }
        // Listeners are attached after pageView is known, and the original-page snapshot is
        // refreshed if the page changed.
        updatePageListeners();

        if (!layoutEditMode) {
            applyPageFlags(true);
        }
        updateMenu();

        // Opens the requested slot once and then clears the flag, so later rebinds do not reopen
        // it.
        if (autoShowEditCaption) {
            setSpineOrTextSlot(autoShowSlotName);
            autoShowEditCaption = false;
        }
    }

    /**
     * Takes a new snapshot of the page when none exists or the bound page index changed. Outside
     * the cover screen it enables gestures on the page and on the spine view, then attaches the
     * page listener and, for a front cover, the spine listener.
     */
    private void updatePageListeners() {
        if (pageView == null) {
            Logger.e(TAG, "updatePageViewDataAndListener: m_pageview == null");
            return;
        }

        if (originalPage == null) {
            setOriginalPageData();
        } else if (pageView.getPageIndex() != lastPageIndex) {
            setOriginalPageData();
        }

        if (!coverScreen) {
            pageView.addGestureListener(true);
            if (isCoverFrontPage(originalPage)) {
                if (fakePageView != null)
                    fakePageView.addGestureListener(true);
            }
        }

        // Page View listeners
        pageView.setPhotoBookListener(new PhotoBookPageListener());

        // spine listener
        if (isCoverFrontPage(originalPage)) {
            if (fakePageView != null)
                fakePageView.setPhotoBookListener(new SpineListener());
        }
    }

    /**
     * Null tags make the next initBgContainer assign 0, 1 and 2 again, returning the containers to
     * left, center and right. Clearing the views makes the next bind create new ones.
     */
    public void clearPageViews() {
        bgLeftContainer.setTag(null);
        bgCenterContainer.setTag(null);
        bgRightContainer.setTag(null);
        pageView = null;
        fakePageView = null;
        bgLeftView = null;
        bgCenterView = null;
        bgRightView = null;
    }


    /**
     * Rotates a container tag by one slot, wrapping within 0 to 2. isLeft moves a tag up: 0→1,
     * 1→2, 2→0. Otherwise it moves down: 0→2, 1→0, 2→1. The while loop lifts the negative value so
     * the modulo stays in range.
     */
    private int getBgOffsetIndex(int currentIndex, boolean isLeft) {
        if (isLeft) {
            int a = currentIndex + 1;
            while (a < 0) {
                a += 3;
            }
            return a % 3;
        } else {
            int a = currentIndex - 1;
            while (a < 0) {
                a += 3;
            }
            return a % 3;
        }
    }

    /**
     * Maps a container to the page it should show. The offset-0 container shows currentIndex; the
     * −1 container the previous page and the +1 container the next one, or −1 when there is none,
     * which createPageView treats as no page.
     */
    private int getBgOffsetIndex(int currentIndex, FrameLayout layout) {
        if (bgContainerIndexes[((Integer) layout.getTag())] == 0) {
            return currentIndex;
        } else {
            return getSwipeTargetIndex(bgContainerIndexes[((Integer) layout.getTag())] == -1, currentIndex);
        }
    }


    /**
     * Gives the page reached by one swipe, or −1 past either end. Index 0 moves to 2 and index 2
     * back to 0, so index 1 is skipped in both directions. For example, with width 24 and add-page
     * index 22 (even), index 21 goes forward to 23 and 23 goes back to 21; with an odd add-page
     * index those steps are 3.
     */
    private int getSwipeTargetIndex(boolean isLeft, int index) {
        if (isLeft) {
            if (index <= 0) {
                Logger.e(TAG, "swipePreviousPage--->index<=0");
                return -1;
            } else if (index == pageViewFactory.getPhotoBookWidth() - 1) //last page
            {
                if (PhotoBookManager.getInstance().getCurrentBook().getAddPageIndex() % 2 == 1) //one page new
                {
                    return index - 3;
                }
                return index - 2;
            } else if (index == 2) {

                return index - 2;
            } else {
                return index - 1;
            }
        } else {
            if (index >= pageViewFactory.getPhotoBookWidth() - 1) {
                Logger.e(TAG, "swipeNextPage--->index>maxcount");
                return -1;
            } else if (index == PhotoBookManager.getInstance().getCurrentBook().getAddPageIndex() - 1) {
                if (PhotoBookManager.getInstance().getCurrentBook().getAddPageIndex() % 2 == 1) //one page new
                {
                    return index + 3;
                }
                return index + 2;
            } else if (index == 0) {
                return index + 2;
            } else {
                return index + 1;
            }
        }
    }


    /**
     * Shown only for the front cover. It centers a block of the page width plus the scaled spine
     * strip, with the spine at the block's left edge. For example, root 1080, page 800 and strip
     * 60 give a spine left margin of 110, and setPageContainerParams puts the page at 170. Other
     * pages hide the spine container.
     */
    private void setSpineContainerParams(FrameLayout contentContainer, int pageIndex) {

        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        WDPage page = book != null ? book.getPageAt(pageIndex) : null;
        if (isCoverFrontPage(page)) {
            contentContainer.setVisibility(View.VISIBLE);
            contentContainer.setOnClickListener(spineClickListener);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            if (book.isSquare()) {
                float spineScale = pageWidth / PhotoBookArrangeAdapter.INNER_WIDTH_SPINE;

                layoutParams.leftMargin = (int) ((rootWidth - (pageWidth + PhotoBookArrangeAdapter.CELL_RIGHT_MARGIN * spineScale + PhotoBookArrangeAdapter.TIP_TEXT_OFFSET * spineScale)) / 2);
                layoutParams.topMargin = DisplayUtils.mathRound2Int(marginTop);
            } else {
                float spineScale = pageWidth / PhotoBookArrangeAdapter.INNER_WIDTH;

                layoutParams.leftMargin = (int) ((rootWidth - (pageWidth + PhotoBookArrangeAdapter.CELL_LEFT_MARGIN * spineScale + PhotoBookArrangeAdapter.TIP_MARGIN * spineScale)) / 2);
                layoutParams.topMargin = DisplayUtils.mathRound2Int(marginTop);
            }

            contentContainer.setLayoutParams(layoutParams);

        } else {
            contentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Inner pages are centered, (root − page) / 2. The front cover is moved right by the spine
     * strip, so that its page follows the spine inside the same centered block. Nothing is applied
     * when there is no book.
     */
    private void setPageContainerParams(FrameLayout contentContainer, int pageIndex) {


        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        if (null == book)
            return;

        WDPage page = book.getPageAt(pageIndex);
        if (isCoverFrontPage(page)) {
            if (book.isSquare()) {
                float spineScale = pageWidth / PhotoBookArrangeAdapter.INNER_WIDTH_SPINE;

                layoutParams.leftMargin = (int) ((rootWidth - (pageWidth + PhotoBookArrangeAdapter.CELL_RIGHT_MARGIN * spineScale + PhotoBookArrangeAdapter.TIP_TEXT_OFFSET * spineScale)) / 2 + PhotoBookArrangeAdapter.CELL_RIGHT_MARGIN * spineScale + PhotoBookArrangeAdapter.TIP_TEXT_OFFSET * spineScale);
            } else {
                float scaleTimes = pageWidth / PhotoBookArrangeAdapter.INNER_WIDTH;

                layoutParams.leftMargin = (int) ((rootWidth - (pageWidth + PhotoBookArrangeAdapter.CELL_LEFT_MARGIN * scaleTimes + PhotoBookArrangeAdapter.TIP_MARGIN * scaleTimes)) / 2 + PhotoBookArrangeAdapter.CELL_LEFT_MARGIN * scaleTimes + PhotoBookArrangeAdapter.TIP_MARGIN * scaleTimes);
            }
        } else {
            layoutParams.leftMargin = (int) ((rootWidth - pageWidth) / 2);
        }

        layoutParams.topMargin = DisplayUtils.mathRound2Int(marginTop);

        contentContainer.setLayoutParams(layoutParams);

    }


    /**
     * update navigation
     */
    private void updateNavigation() {

        int menuHeight = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuHeightDp);
        if (photoBookActivity != null) {
            menuHeight = photoBookActivity.getMenuHeight();
        }
        if (landscape) {
            int arrowsize = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 50);


            int bmpWidth = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30);

            float scaleTimes3 = ((float) PhotoBookArrangeAdapter.COVER_SMALL_WIDTH - PhotoBookArrangeAdapter.SPINE_NARROW_OFFSET) / PhotoBookArrangeAdapter.INNER_WIDTH;
            // The row width is both arrows, the page and a scaled cover margin on each side, so
            // the arrows sit just outside the book.
            int bookWidth = (int) (arrowsize * 2f + pageWidth + (int) (scaleTimes3 * pageWidth) * 2f);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bookWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            // Centers the 30 dp arrow images on the page's vertical middle.
            int top = (int) (marginTop + (pageHeight / 2) - bmpWidth / 2f);

            layoutParams.setMargins((int) ((rootWidth - bookWidth) / 2), top, 0, 0);
            imageContainer.setLayoutParams(layoutParams);
            directionText.setVisibility(View.GONE);
            imageContainer.setVisibility(View.VISIBLE);
        } else {

            final int menuBarHeight = menuHeight;
            // Posted so that imageContainer has been measured. Its measured height is part of the
            // free-space calculation below.
            imageContainer.post(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

                    // The text goes halfway down the space left under the page frame, minus half
                    // of 20 dp, measured from the frame's bottom. In mode 4, while the page is
                    // active, it moves up by 20 dp more.
                    int upMarging = (int) (rootHeight - imageContainer.getMeasuredHeight() - menuBarHeight - marginTop - (int) (pageHeight * spineScaleA));
                    int top = upMarging / 2 - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20) / 2 + (int) ((int) (pageHeight * spineScaleA) + marginTop);

                    if (actionType == 4 && pageView != null && pageView.isPageActive()) {
                        top = top - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);
                    }
                    updateDirectionText();
                    layoutParams.setMargins(0, top, 0, 0);
                    directionText.setLayoutParams(layoutParams);
                    imageContainer.setVisibility(View.GONE);
                }
            });

        }

        updateGetStartedLayout();

        updateDirectionText();

        TextView tvSwipeTxt = (TextView) rootView.findViewById(R.id.swipe_txt);
        TextView tvEasyEditTxt1 = (TextView) rootView.findViewById(R.id.easy_edit_txt1);
        TextView tvEasyEditTxt2 = (TextView) rootView.findViewById(R.id.easy_edit_txt2);

        // update imageContainer
        if (actionType == 1 || actionType == 2) {
            if (imageContainer != null && directionText != null) {
                imageContainer.setVisibility(View.GONE);
                directionText.setVisibility(View.GONE);
            }
        } else if (actionType == 4) {
            if (imageContainer != null && directionText != null) {
                imageContainer.setVisibility(View.GONE);
                directionText.setVisibility(landscape ? View.GONE : View.VISIBLE);

                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.GONE);

                tvSwipeTxt.setVisibility(View.GONE);
                if (pageView != null && pageView.isPageActive()) {
                    tvEasyEditTxt1.setVisibility(View.VISIBLE);
                    tvEasyEditTxt2.setVisibility(View.VISIBLE);
                } else if (pageView != null && !pageView.isPageActive()) {
                    tvEasyEditTxt1.setVisibility(View.GONE);
                    tvEasyEditTxt2.setVisibility(View.VISIBLE);
                }
            }
        } else {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);

            tvSwipeTxt.setVisibility(View.VISIBLE);
            tvEasyEditTxt1.setVisibility(View.GONE);
            tvEasyEditTxt2.setVisibility(View.GONE);
        }
        imageContainer.bringToFront();
        imageContainer.requestLayout();
        imageContainer.invalidate();

        if (coverColorMode) {
            nextButton.setVisibility(View.GONE);
            previousButton.setVisibility(View.GONE);
        } else {
            // The first page hides the back arrow. Pages beyond width − 4 count as last and hide
            // the forward arrow. swipePage uses the same thresholds, so arrows set there agree
            // with arrows set here.
            if (currentPageIndex <= 0) {
                leftArrow.setVisibility(View.INVISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
                if (landscape) {
                    nextButton.setVisibility(View.VISIBLE);
                    previousButton.setVisibility(View.GONE);
                }
            } else if (currentPageIndex > pageViewFactory.getPhotoBookWidth() - 4) {
                //last page
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.INVISIBLE);
                if (landscape) {
                    nextButton.setVisibility(View.GONE);
                    previousButton.setVisibility(View.VISIBLE);
                }
            } else {
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
                if (landscape) {
                    nextButton.setVisibility(View.VISIBLE);
                    previousButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // Layout edit mode hides all navigation after the checks above, so it overrides them.
        if (layoutEditMode) {
            imageContainer.setVisibility(View.GONE);
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
        }
    }

    /**
     * In landscape the arrow row is shown unless a caption is being edited; portrait uses the
     * direction text instead.
     */
    public void updateGetStartedLayout() {
        if (imageContainer != null) {
            if (landscape) {
                imageContainer.setVisibility(!isCaptionEditing() ? View.VISIBLE : View.GONE);
            } else {
                imageContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The direction text appears only in portrait and outside delete mode.
     */
    public void updateDirectionText() {
        if (directionText != null) {
            if (landscape) {
                directionText.setVisibility(View.GONE);
            } else {
                if (isDeleteMode()) {
                    directionText.setVisibility(View.GONE);
                } else {
                    directionText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Hides both kinds of navigation while an editor or a mode covers the page.
     */
    private void hideEditControls() {
        if (directionText != null) {
            directionText.setVisibility(View.GONE);
        }
        if (imageContainer != null) {
            imageContainer.setVisibility(View.GONE);
        }
    }


    // caption and blank-fill flags only apply when editable
    private void applyPageFlags(boolean editable) {
        if (pageView != null) {
            boolean isCaptionEditable = (pageView.getPageType() == WDPage.PageType.Page || pageView.getPageType() == WDPage.PageType.CoverFront || pageView.getPageType() == WDPage.PageType.CoverRear) && editable;
            boolean isPageMaskVisible = (pageView.getPageType() == WDPage.PageType.Page) && editable;

            pageView.setBorderVisible(true);
            pageView.setTouchEnabled(true);
            pageView.setMaskVisible(true);

            pageView.setCaptionEnabled(isCaptionEditable);
            pageView.setBlankFilled(isPageMaskVisible);


        }
    }


    /**
     * Builds the seven edit-menu flags, indexed by the WDEditMenuView slot constants, from the
     * page type, its photos and its template, and passes them to the activity. Every entry starts
     * enabled and is turned off by the rules below.
     */
    private void updateMenu() {
        if (pageView == null || pageView.getWDPage() == null) {
            Logger.e(TAG, "updateMenu--->m_pageview==null || m_pageview.getWDPage()==null");
            return;
        }

        LayoutTemplate template = pageView.getWDPage().getTemplate();

        boolean[] editEnabled = new boolean[]{true, true, true, true, true, true, true};
        WDPage.PageType pageType = pageView.getPageType();
        // On the front cover, delete needs photos and an unlocked template, background needs a
        // page that is not solid-only and a template that allows it, crop needs photos and an
        // unlocked template, and layout is always off.
        if (pageType == WDPage.PageType.CoverFront) {
            if (!pageView.getWDPage().hasPhotos() || template == null || template.isLocked()) {
                editEnabled[WDEditMenuView.deleteSlotIndex] = false;
            }
            if (pageView.getWDPage().isSolidOnly() || (template != null && template.isBgMenuDisabled())) {
                editEnabled[WDEditMenuView.backgroundSlotIndex] = false;
            }
            if (!pageView.getWDPage().hasPhotos() || (template != null && template.isLocked())) {
                editEnabled[WDEditMenuView.cropSlotIndex] = false;
            }


            editEnabled[WDEditMenuView.layoutSlotIndex] = false;
        } else if (pageView.getPageType() == WDPage.PageType.CoverRear) {
            if (!pageView.getWDPage().hasPhotos() || template == null || template.isLocked()) {
                editEnabled[WDEditMenuView.deleteSlotIndex] = false;
            }
            if (pageView.getWDPage().isSolidOnly() || (template != null && template.isBgMenuDisabled())) {
                editEnabled[WDEditMenuView.backgroundSlotIndex] = false;
            }
            if (!pageView.getWDPage().hasPhotos() || (template != null && template.isLocked())) {
                editEnabled[WDEditMenuView.cropSlotIndex] = false;
            }

            // The rear cover also allows changing shape unless its template is hidden, and it
            // keeps the default entry on.
            editEnabled[WDEditMenuView.changeShapeSlotIndex] = template != null ? !template.isHidden() : true;
            editEnabled[WDEditMenuView.layoutSlotIndex] = false;
            editEnabled[WDEditMenuView.defaultButtonIndex] = true;
        } else {
            if (pageView.getWDPage().hasPhotos()) {

                // With photos, background is on for pages with no template, or whose template
                // neither disables the background menu nor fixes the background color.
                if (template == null || !template.isBgMenuDisabled() && !template.hasFixedBgColor()) {
                    editEnabled[WDEditMenuView.backgroundSlotIndex] = true;
                } else {
                    editEnabled[WDEditMenuView.backgroundSlotIndex] = false;
                }

                if (template == null || template.hasCaptionSlots()) {
                    editEnabled[WDEditMenuView.captionSlotIndex] = true;
                } else {
                    editEnabled[WDEditMenuView.captionSlotIndex] = false;
                }

                if (template != null && template.isLocked()) {


                    editEnabled[WDEditMenuView.deleteSlotIndex] = false;
                    editEnabled[WDEditMenuView.cropSlotIndex] = false;
                }

                PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
                // In a social book that has no social data yet, captions are off for templates
                // with a social mode.
                if (book != null && book.isSocialBook() && !book.hasSocialData()) {
                    if (template.hasSocialMode()) {
                        editEnabled[WDEditMenuView.captionSlotIndex] = false;
                    }
                }

                // Layout is offered only for single-photo templates.
                editEnabled[WDEditMenuView.layoutSlotIndex] = template != null && template.getPhotoCount() == 1 ? true : false;
            } else {
                editEnabled[WDEditMenuView.cropSlotIndex] = false;
                editEnabled[WDEditMenuView.backgroundSlotIndex] = false;
                editEnabled[WDEditMenuView.captionSlotIndex] = false;

                // An empty inner page cannot be deleted at the minimum page count or in a holiday
                // gifting book.
                if (PhotoBookManager.getInstance().getCurrentBook().getInnerPageCount() == DeveloperPreference.pageMinNum()) {
                    editEnabled[WDEditMenuView.deleteSlotIndex] = false;
                }
                PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
                if (book != null && book.isHolidayGifting()) {
                    editEnabled[WDEditMenuView.deleteSlotIndex] = false;
                }

                editEnabled[WDEditMenuView.layoutSlotIndex] = false;
                editEnabled[WDEditMenuView.enlargeSlotIndex] = false;
            }
        }

        // Delete mode overrides everything above and turns off all seven entries.
        if (deleteMode) {
            editEnabled = new boolean[]{false, false, false, false, false, false, false};
        }

        if (photoBookActivity != null) {
            photoBookActivity.setEditMenuEnabled(pageView.getWDPage(), editEnabled);
        }

    }

    /**
     * Moves to the neighbouring page: it finds the target, updates the title and arrows, drops the
     * current views, slides all three containers by one root width over 350 ms, then rebinds with
     * rotated tags. A pending page or the absence of a target leaves everything unchanged.
     */
    private void swipePage(final boolean isLeft) {
        if (pageView == null) {
            Logger.e(TAG, "swipePage: pageview == null");
            return;
        }


        if (pageView.isPending()) {
            return;
        }

        int pageIndex = pageView.getPageIndex();
        currentPageIndex = pageIndex;
        currentPageIndex = getSwipeTargetIndex(isLeft, pageIndex);
        // At either end the target is −1, so the index is restored and nothing moves.
        if (currentPageIndex < 0) {
            currentPageIndex = pageIndex;
            return;
        }
        hostActivity.setTitle(pageViewFactory.getPageTitle(currentPageIndex));

        // The arrow states here match updateNavigation: index 0 has no back arrow and indexes
        // beyond width − 4 have no forward arrow.
        if (currentPageIndex <= 0) {
            if (!landscape) {
                leftArrow.setVisibility(View.INVISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
            } else {
                previousButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
            }
        } else if (currentPageIndex <= pageViewFactory.getPhotoBookWidth() - 4) {
            if (!landscape) {
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
            } else {
                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (!landscape) {
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.INVISIBLE);
            } else {
                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
            }
        }


        // Clearing the views makes bindPages in onAnimationEnd build the pages for the new index
        // rather than reuse the old ones.
        pageView = null;
        fakePageView = null;
        leftPageView = null;
        rightPageView = null;


        // isLeft slides everything right by one root width, which brings the previous page in from
        // the left. Otherwise everything slides left.
        ValueAnimator animator = isLeft ? ValueAnimator.ofInt(0, (int) rootWidth) : ValueAnimator.ofInt(0, -(int) rootWidth);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animation.getAnimatedValue();
                updateBgContainerLocation(bgLeftContainer, (Integer) animation.getAnimatedValue());
                updateBgContainerLocation(bgCenterContainer, (Integer) animation.getAnimatedValue());
                updateBgContainerLocation(bgRightContainer, (Integer) animation.getAnimatedValue());

            }
        });
        animator.setDuration(350);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Logger.d(TAG, "onAnimationStart: alphaTag = " + bgLeftContainer.getTag() + "  betaTag = " + bgCenterContainer.getTag() + " gammaTag = " + bgRightContainer.getTag());
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Logger.d(TAG, "onAnimationEnd: alphaTag = " + bgLeftContainer.getTag() + "  betaTag = " + bgCenterContainer.getTag() + " gammaTag = " + bgRightContainer.getTag());
                // bindPages with isInit false rotates the tags, so the container that slid into
                // the middle becomes tag 1 and its page becomes pageView.
                bindPages(currentPageIndex, false, isLeft);
                if (pageView != null) {
                    pageView.enableLayoutEdit();
                    applyPageFlags(true);
                }

                // update menu
                if (null != photoBookActivity) {
                    photoBookActivity.onPageSwiped(currentPageIndex);
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    public static class SlotInfo {
        public Rect bounds;
        public int index;
        public boolean changed = false;
        public String tag = null;
    }

    /**
     * Places the container at −width, 0 or +width according to its existing Integer tag, or
     * according to index when it has none, and sets the tag to index only in that case. A
     * container that already has a tag keeps its rotated slot.
     */
    private void initBgContainer(FrameLayout bgContainer, int index) {
        int[] translationValues = {-(int) rootWidth, 0, (int) rootWidth};
        FrameLayout.LayoutParams layoutParams;
        layoutParams = (FrameLayout.LayoutParams) bgContainer.getLayoutParams();
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.leftMargin = translationValues[((bgContainer.getTag() == null || !(bgContainer.getTag() instanceof Integer)) ? index : ((Integer) bgContainer.getTag()))];
        bgContainer.setLayoutParams(layoutParams);
        if (bgContainer.getTag() == null || !(bgContainer.getTag() instanceof Integer)) {
            bgContainer.setTag(index);
        }
    }

    /**
     * Rotates the container's tag by one slot and moves it there. For example, on a left swipe
     * with width 1080, tag 0 (left) becomes 1 (center) with margin 0, and tag 2 becomes 0 with
     * margin −1080.
     */
    private void updateBgContainer(FrameLayout bgContainer, boolean isLeft) {
        int[] translationValues = {-(int) rootWidth, 0, (int) rootWidth};
        FrameLayout.LayoutParams layoutParams;
        int updatedIndex = getBgOffsetIndex((int) (Integer) bgContainer.getTag(), isLeft);
        Logger.d(TAG, "setBgContainerParam: bgContainer.getTag() == " + bgContainer.getTag() + " updated Index == " + updatedIndex);
        layoutParams = (FrameLayout.LayoutParams) bgContainer.getLayoutParams();
        layoutParams.leftMargin = translationValues[updatedIndex];
        bgContainer.setLayoutParams(layoutParams);
        bgContainer.setTag(updatedIndex);
    }

    /**
     * Moves the container by the same translation from its own slot. For example, with width 1080,
     * the container whose tag maps to offset +1 gets margin 540 at translation −540. Failures,
     * such as a missing tag, are logged and reported instead of stopping the animation.
     */
    private void updateBgContainerLocation(final FrameLayout bgContainer, int translationX) {
        FrameLayout.LayoutParams layoutParams;
        try {
            layoutParams = (FrameLayout.LayoutParams) bgContainer.getLayoutParams();
            layoutParams.leftMargin = (int) (bgContainerIndexes[((Integer) bgContainer.getTag())] * rootWidth + translationX);
            Logger.d(TAG, "updateBgContainerLocation: bgContainer updated location " + bgContainer.getTag() + "  == " + layoutParams.leftMargin);
            bgContainer.setLayoutParams(layoutParams);

        } catch (Exception e) {
            e.printStackTrace();
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Builds or updates the page view for pageIndex inside pageContainer and returns it, or null
     * for index −1 or a failed build. The visible container reuses its existing child, resized,
     * unless pageChangedFromTemplate is set. For a front cover it also rebuilds the spine view
     * inside spineContainer and links the two views.
     */
    private WDPageView createPageView(WDPageView wdPageView, FrameLayout pageContainer, FrameLayout spineContainer,
                                      final int pageIndex, ImageView bgView, FrameLayout bgContainer, final boolean isRefreshPage) {
        if (pageIndex == -1) {
            return null;
        }
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        WDPage curPage = book != null ? book.getPageAt(pageIndex) : null;
        if (isCoverFrontPage(curPage)) {
            WDPageView.ViewFlags viewFlag = new WDPageView.ViewFlags();
            viewFlag.setHidden(true);
            viewFlag.setSelected(true);
            viewFlag.setHighlighted(true);

            // The new spine view keeps the touch block of the spine view it replaces.
            boolean wasTapDisabled = fakePageView == null ? false : fakePageView.isForbidAllTouch();
            fakePageView = (WDPageView) PageViewFactory.instance().getViewByIndex(hostActivity, curPage, (int) pageWidth, (int) pageHeight, null, viewFlag);
            if (fakePageView != null)
                fakePageView.setForbidAllTouch(wasTapDisabled);
            // While a caption is being edited, the focus border is restored on the new views.
            if (isCaptionEditing()) {
                setSpineAndTextFocusBorder((String) viewModel.getFocusedSlotName().a());
            }

            // Add into spine container
            if (spineContainer.getChildCount() > 0) {
                spineContainer.removeAllViews();
            }
            if (fakePageView != null)
                spineContainer.addView(fakePageView);

        }

        boolean blocked = (curPage != null && (curPage.getPageType() == WDPage.PageType.CoverFront || curPage.getPageType() == WDPage.PageType.CoverRear));
        WDPageView pageView;
        // Only the container tagged 1 reuses its view. Side containers, and the center after a
        // template change, always get a new one.
        if (((Integer) bgContainer.getTag()) == 1 && pageContainer.getChildAt(0) != null && !pageChangedFromTemplate) {  //update current page view

            pageView = (WDPageView) pageContainer.getChildAt(0);
            pageView.setSizeAndListener((int) pageWidth, (int) pageHeight, new WDPageView.PageViewListener() {
                @Override
                public void onPageAttached(WDPageView attachedView) {
                    // Every bind attaches this listener, but cacheCoverThumbnail acts only on the
                    // first refresh of page 0.
                    cacheCoverThumbnail(pageIndex, isRefreshPage, attachedView);
                    Logger.d(TAG, "onImageLoadingComplete: view = " + attachedView + " index = " + pageIndex);
                }

                @Override
                public void onBitmapReady(Bitmap bmp, WDPageView view, PhotoSlot slot) {

                }

                @Override
                public void onSlotSelected(WDPageView view, PhotoSlot targetSlot) {
                }

                @Override
                public void onSlotDeselected(WDPageView view, PhotoSlot targetSlot) {
                }
            });

            FrameLayout.LayoutParams imageParam = new FrameLayout.LayoutParams((int) pageWidth, (int) pageHeight);
            imageParam.gravity = Gravity.TOP | Gravity.LEFT;
            imageParam.topMargin = 0;
            pageContainer.updateViewLayout(pageView, imageParam);
            pageView.bringToFront();
            // Covers are marked interactive here, because blocked is true only for the two cover
            // types.
            pageView.setInteractive(blocked);
        } else {  // init current page or create a new one


            pageView = (WDPageView) PageViewFactory.instance().getViewByIndex(hostActivity, pageIndex, (int) pageWidth, (int) pageHeight,
                    new WDPageView.PageViewListener() {
                        @Override
                        public void onPageAttached(WDPageView attachedView) {
                            cacheCoverThumbnail(pageIndex, isRefreshPage, attachedView);
                            Logger.d(TAG, "onImageLoadingComplete: view = " + attachedView + " index = " + pageIndex);
                        }

                        @Override
                        public void onBitmapReady(Bitmap bmp, WDPageView view, PhotoSlot targetSlot) {

                        }

                        @Override
                        public void onSlotSelected(WDPageView view, PhotoSlot targetSlot) {
                        }

                        @Override
                        public void onSlotDeselected(WDPageView view, PhotoSlot targetSlot) {
                        }
                    }, false, true, blocked);

            if (pageView == null) {
                Logger.e(TAG, "updatePageView--->pageView==null");
                return pageView;
            }

            // The container holds one page view at a time; older views are removed before the new
            // one is added.
            if (pageContainer.getChildCount() > 0)
                pageContainer.removeAllViews();


            FrameLayout.LayoutParams imageParam = new FrameLayout.LayoutParams((int) pageWidth, (int) pageHeight);
            imageParam.gravity = Gravity.TOP | Gravity.LEFT;


            pageView.hideCoverBorder();
            pageContainer.addView(pageView, imageParam);


            pageView.bringToFront();
        }

        // Each view receives the other, so the page and the spine view of the front cover are
        // linked in both directions.
        if (isCoverFrontPage(curPage) && pageView != null) {
            if (fakePageView != null) {
                fakePageView.setSyncPageView(pageView);
                pageView.setSyncPageView(fakePageView);
            }
        }

        // The page is raised above the background, except that at index 0 the background is raised
        // again so the cover frame is drawn over the page view.
        bgContainer.bringChildToFront(pageContainer);

        if (pageIndex == 0) { //cover page view
            bgContainer.bringChildToFront(bgView);
        }

        return pageView;
    }

    /**
     * On the first refresh of page 0, reads the view's cached bitmap 500 ms later. It uploads the
     * bitmap as the cover thumbnail unless the book's temporary cover is already uploaded, and a
     * holiday gifting book also stores it locally. The sent flag is set at scheduling time, so
     * later binds do not schedule it again.
     */
    private void cacheCoverThumbnail(final int pageIndex, final boolean isRefreshPage, final WDPageView pageView) {
        if (pageIndex == 0 && isRefreshPage && !coverThumbnailSent) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
                    if (book != null && pageView != null) {
                        Bitmap thumbnail = pageView.getCachedBmpOfView();
                        if (!book.isTempCoverUploaded()) {
                            HttpHelper.uploadCoverThumbnail(thumbnail, book);
                        }
                        if (book.isHolidayGifting()) {
                            book.saveCoverThumbnail(thumbnail, book.getBookId());
                        }
                    }
                }
            }, 500);
            coverThumbnailSent = true;
        }
    }

    /**
     * Zoom scales the center container so that the default caption field fills the display width,
     * for example a display of 1080 over a field of 540 gives 2×. It pivots on the container's
     * middle and the field's center, then shifts up by 160 dp in landscape (less half the field)
     * or by 80 dp in portrait. Unzooming applies scale 1, pivot 0 and no translation.
     */
    public void zoomPageView(boolean isZoom) {
        zoomed = isZoom;
        pivotX = 0;
        pivotY = 0;
        scale = 1f;
        translationY = 0;
        if (isZoom) {
            final TextView editView = pageView.getDefaultOneCaptionEditView();
            if (editView == null) {
                Logger.e(TAG, "zoomPageView--->editView==null");
                return;
            }

            if (getActivity() == null) {
                Logger.e(TAG, "zoomPageView:  activity == null");
                return;
            }

            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

            final float width = wm.getDefaultDisplay().getWidth();

            // The field's size is known only after layout, so the transform is applied from a
            // one-shot layout listener. A width of 0 leaves the reset values in place.
            editView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    editView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    float edit_width = editView.getWidth();
                    float edit_height = editView.getHeight();

                    if (Float.compare(edit_width, 0) == 0) {
                        Logger.e(TAG, "zoomPageView--->edit_width==0");
                    } else {
                        scale = width / edit_width;
                        pivotX = centerContainer.getWidth() / 2;
                        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) editView.getLayoutParams();
                        pivotY = p.topMargin + (edit_height / 2);
                        if (landscape) {
                            int direction_bottom = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 160);
                            translationY = (direction_bottom * -1) + (edit_height / 2);
                        } else {
                            int direction_bottom = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 80);
                            translationY = (direction_bottom * -1);
                        }
                    }

                    centerContainer.setPivotX(pivotX);
                    centerContainer.setPivotY(pivotY);
                    centerContainer.setScaleX(scale);
                    centerContainer.setScaleY(scale);
                    centerContainer.setTranslationY(translationY);
                }
            });

        } else {
            centerContainer.setPivotX(0);
            centerContainer.setPivotY(pivotY);
            centerContainer.setScaleX(scale);
            centerContainer.setScaleY(scale);
            centerContainer.setTranslationY(translationY);
        }
    }

    @Override
    public void onLayoutChanged(LayoutTemplate template) {
        // Announces the edit before the view applies the template, then tells the page's book that
        // it changed.
        if (pageView != null) {

            PhotoBookManager.getInstance().broadcastBookEdited();
            pageView.applyPageChange(template);

            if (pageView.getWDPage() != null) {
                pageView.getWDPage().notifyBookChanged();
            }
        }
    }

    public void resetTouchListener() {
        // Restores the swipe gesture handling that layout edit and cover color modes replace.
        contentRoot.setOnTouchListener(touchListener);
    }

    @Override
    public void onPagesChanged(ArrayList<WDPage> pages) {

    }


    /**
     * Posts the relayout and the reload of the last page, so that they run after the size change
     * has been handled and read the new root size.
     */
    private class DeskSizeChangeListener implements DeskRootView.SizeChangedObserver {

        @Override
        public void onSizeChanged2(int w, int h, int oldw, int oldh) {
            if (ignoreSizeChange) {
                return;
            }
            positionAnchorViews(rootView);

            // Orientation is read again here, so a rotation also switches the navigation style.
            landscape = isLandscape();
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    refreshLayout();
                }
            });


            //make sure last page will re-load bitmap
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    // The last page is refreshed after the relayout, so it reloads its bitmap at
                    // the new size.
                    if ((pageView != null) && (pageView.getPageIndex() == (pageViewFactory.getPhotoBookWidth() - 1))) {
                        pageView.refresh();
                    }
                }
            });
        }
    }


    /** A tap on a page whose template is locked: its layout can't be changed, which the user is told. */
    private void onLockedTemplateClicked(WDPage page) {
        // Tells the user that the layout of a page with a locked template cannot be changed.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.design_template_locked, Toast.LENGTH_SHORT).show();
        }
    }

    /** A card book's rear cover is not edited: taps on it are ignored. */
    private boolean isCoverRearBlocked() {
        // Taps on the rear cover of a holiday gifting book are ignored.
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        return book != null && book.isHolidayGifting();
    }

    /**
     * Handles actions from the bound page view. Touches on empty or unselected slots either pick a
     * photo or open the layout menu, clicks open the easy editor or enlarge the photo, text slot
     * taps open the caption editor, and index changes relayout the editor.
     */
    private class PhotoBookPageListener implements PageActionListener {


        @Override
        public void setMenuEnabled(boolean enabled) {
            setActivityMenuEnabled(enabled);
        }

        @Override
        public void onPageSelected(WDPageView pageView) {
            if (null != photoBookActivity) {
                photoBookActivity.refreshMenu(pageView.getWDPage());
            }
        }

        @Override
        public void onPageAdded(WDPageView pageView) {
        }


        @Override
        public void onPageDeleted(WDPageView pageView) {

        }


        @Override
        public void onPageDoubleTapped(WDPageView pageView, View imageView) {
            setActivityDeleteEnabled(true);
        }


        /**
         * Acts only for unlocked templates, on a page that is inactive and interactive or active
         * with the touched slot empty, and only while the view is not editable. On a cover, an
         * active empty slot in fill-blank mode without a drag picks a photo; otherwise an empty
         * page, a drag or fill-blank mode opens the layout menu. On an inner page in fill-blank
         * mode, a filled slot picks a photo and an empty one opens the layout menu.
         */
        @Override
        public void onPageViewTouched(WDPageView pageView, View view, boolean isTouched, boolean fillBlankMode) {

            ImageTouchView imageView = (ImageTouchView) view;
            String slotName = imageView != null ? (String) imageView.getTag() : null;

            if (pageView.getWDPage().getTemplate() != null && !pageView.getWDPage().getTemplate().isLocked()) {
                if ((!pageView.isPageActive() && pageView.isInteractive()) || (pageView.isPageActive() && pageView.getWDPage().findPhotoBySlot(slotName) == null)) {
                    if (!pageView.isEditable() && WDEditPageFragment.this.pageView != null) {
                        if (WDEditPageFragment.this.pageView.getPageType() == WDPage.PageType.CoverFront) {
                            if (pageView.isPageActive() && pageView.getWDPage().findPhotoBySlot(slotName) == null && !isTouched && fillBlankMode) {

                                pageView.pickPhoto(view);
                            } else if (pageView.getWDPage().getTemplate().isLocked()) {
                                onLockedTemplateClicked(pageView.getWDPage());
                            } else if (!pageView.getWDPage().hasPhotos() || isTouched || fillBlankMode) {
                                setLayoutMenu(false);
                            }
                        } else if (WDEditPageFragment.this.pageView.getPageType() == WDPage.PageType.CoverRear) {

                            // Rear covers of holiday gifting books skip all of this.
                            if (!isCoverRearBlocked()) {

                                if (pageView.isPageActive() && pageView.getWDPage().findPhotoBySlot(slotName) == null && !isTouched && fillBlankMode) {

                                    pageView.pickPhoto(view);
                                } else if (pageView.getWDPage().getTemplate().isLocked()) {
                                    onLockedTemplateClicked(pageView.getWDPage());
                                } else if (!pageView.getWDPage().hasPhotos() || isTouched || fillBlankMode) {
                                    setLayoutMenu(false);
                                }
                            }
                        } else if (WDEditPageFragment.this.pageView.getPageType() == WDPage.PageType.Page && fillBlankMode) {

                            if (WDEditPageFragment.this.pageView.isPhotoAdded(slotName)) {
                                pageView.pickPhoto(view);
                            } else {
                                setLayoutMenu(false);
                            }
                        }
                    }
                } else {
                    int currentActionType = actionType;
                }
            }

        }

        @Override
        public void onPageDragged(WDPageView pageView, View imageView) {
            // Dragging a slot starts the photo picker for that slot.
            ImageTouchView imageTouchView = (ImageTouchView) imageView;
            if (imageTouchView != null)
                pageView.pickPhoto(imageTouchView);
        }

        @Override
        public void onPageViewClicked(WDPageView pageView, View imageView) {

            // In layout edit mode a click on a filled slot opens the easy editor for that slot as
            // request 1009, passing its size, the page size, the photo and the slot rectangle.
            // Otherwise the photo is enlarged or shrunk, except on an active front cover and on
            // pages in mask mode.
            if (actionType == 4) {
                if (imageView == null) {
                    Logger.e(TAG, "onPageDoubleClicked--->imageView==null!");
                    return;
                }
                ImageTouchView imageTouchView = (ImageTouchView) imageView;
                String slotName = imageTouchView != null ? (String) imageTouchView.getTag() : null;
                if (WDEditPageFragment.this.pageView == null) {
                    WDEditPageFragment.this.pageView = pageView;
                }
                boolean isSelectedPhotoSlotAdded = WDEditPageFragment.this.pageView.isPhotoAdded(slotName);
                if (isSelectedPhotoSlotAdded == false) {
                    Logger.e(TAG, "onPageDoubleClicked--->isSelectedPhotoSlotAdded==false!");
                    return;
                }
                Intent intent = new Intent(getActivity(), WDEditEasierActivity.class);
                intent.putExtra("page_index", WDEditPageFragment.this.pageView.getPageIndex());
                intent.putExtra("slot_name", slotName);
                intent.putExtra("imageview_width", imageTouchView.getWidth());
                intent.putExtra("imageview_height", imageTouchView.getHeight());
                intent.putExtra("pageview_width", WDEditPageFragment.this.pageView.getPageWidth());
                intent.putExtra("pageview_height", WDEditPageFragment.this.pageView.getPageHeight());
                intent.putExtra("photo", pageView.getWDPage().findPhotoBySlot(slotName));
                intent.putExtra("bleeding", WDEditPageFragment.this.pageView.getSlotRect(slotName));
                getActivity().startActivityForResult(intent, 1009);
                getActivity().overridePendingTransition(R.anim.no_animation, R.anim.no_animation);
            } else {

                if ((pageView.getPageType() == WDPage.PageType.CoverFront) && (pageView.isPageActive())) {
                    Logger.e(TAG, "onPageDoubleClicked--->return by multislot cover!");
                    return;
                }
                if (WDEditPageFragment.this.pageView != null && WDEditPageFragment.this.pageView.getWDPage() != null && WDEditPageFragment.this.pageView.getWDPage().isMaskMode()) {
                    Logger.e(TAG, "onPageDoubleClicked: page is mask mode, need not shrink or enlarge");
                    return;
                }

                pageView.enlargeOrShrink();
                setMenuEnabled(true);
            }
        }

        @Override
        public boolean onMenuItemClicked(WDPageView pageView, View view, TextSlot targetSlot) {

            // On the front cover both views enter editing before the editor opens.
            if (WDEditPageFragment.this.pageView != null && WDEditPageFragment.this.pageView.getWDPage().isCoverFront()) {
                WDEditPageFragment.this.pageView.setEditing(true);
            }
            if (fakePageView != null && WDEditPageFragment.this.pageView.getWDPage().isCoverFront()) {
                fakePageView.setEditing(true);
            }
            // A page view that arrives before any is bound becomes the fragment's page view.
            if (WDEditPageFragment.this.pageView == null) {
                WDEditPageFragment.this.pageView = pageView;
            }


            if (getActivity() == null) {
                return true;
            }

            setSpineOrTextSlot(targetSlot.title);
            return true;
        }

        @Override
        public boolean onMenuItemLongClicked(WDPageView pageView, View view, GraphicSlot slot) {
            if (!isCaptionEditing()) {
                setSpineOrTextSlot(slot.name);
            }
            return true;
        }

        /**
         * Relayouts for the new index and refreshes the thumbnails. In delete mode it leaves the
         * edit page after saving when the new page is a cover, or an empty inner page at the
         * minimum page count, since neither can be deleted.
         */
        @Override
        public void onPageIndexChanged(int newPageIndex) {
            currentPageIndex = newPageIndex;
            refreshLayout();
            if (null != photoBookActivity) {
                photoBookActivity.refreshThumbnails();
            }

            if (isDeleteMode()) {
                //update the delete button layout,when the page number is too small
                int pageCount = PhotoBookManager.getInstance().getCurrentBook().getInnerPageCount();
                if (((pageView != null) && (pageView.getPageType() == WDPage.PageType.CoverFront || pageView.getPageType() == WDPage.PageType.CoverRear))
                        || (pageCount <= DeveloperPreference.pageMinNum() && pageView != null && !pageView.getWDPage().hasPhotos())) {

                    PhotoBookManager.getInstance().getCurrentBook().saveToStorage();
                    photoBookActivity.finishEditPage();
                    onViewPrepared(null);
                }
            }
        }

    }

    /**
     * Listener for the front cover's spine view. Only a touch does anything, opening the spine
     * text; the other callbacks are no-ops.
     */
    private class SpineListener implements PageActionListener {

        @Override
        public void onPageViewTouched(WDPageView pageView, View view, boolean isTouched, boolean fillBlankMode) {
            Logger.d(TAG, "WDSpineListener--->onPageClicked--->onSpineClicked!");
            if (!isCaptionEditing()) {
                setSpineOrTextSlot("spine_slot");
            }
        }

        @Override
        public void onPageIndexChanged(int newPageIndex) {

        }

        @Override
        public void onPageSelected(WDPageView pageView) {

        }

        @Override
        public void onPageViewClicked(WDPageView pageView, View imageView) {

        }

        @Override
        public void setMenuEnabled(boolean enabled) {

        }

        @Override
        public boolean onMenuItemClicked(WDPageView pageView, View view, TextSlot slot) {
            return false;
        }

        @Override
        public boolean onMenuItemLongClicked(WDPageView pageView, View view, GraphicSlot slot) {
            return false;
        }

        @Override
        public void onPageAdded(WDPageView pageView) {
        }

        @Override
        public void onPageDragged(WDPageView pageView, View imageView) {

        }

        @Override
        public void onPageDeleted(WDPageView pageView) {

        }

        @Override
        public void onPageDoubleTapped(WDPageView pageView, View imageView) {

        }
    }

    /**
     * Opens the easy editor for the selected slot as request 1009. It needs a selected slot, its
     * image view and its photo; otherwise it only logs.
     */
    @Override
    public void onCrop() {
        if (pageView == null) {
            Logger.e(TAG, "onClickCrop--->m_pageview==null!");
            return;
        }

        PhotoSlot photoSlot = pageView.getSelectedPhotoSlot();
        ImageTouchView imageView = pageView.getM_gesture_imageView();
        if (photoSlot == null) {
            Logger.e(TAG, "onClickCrop: selected image view == null");
            return;
        }
        WDPhoto wdPhoto = pageView.getWDPage().findPhotoBySlot(photoSlot.title);
        if (null != imageView && photoSlot != null && wdPhoto != null) {
            Intent intent = new Intent(getActivity(), WDEditEasierActivity.class);
            intent.putExtra("page_index", currentPageIndex);
            intent.putExtra("slot_name", photoSlot.title);
            intent.putExtra("imageview_width", imageView.getWidth());
            intent.putExtra("imageview_height", imageView.getHeight());
            intent.putExtra("pageview_width", pageView.getPageWidth());
            intent.putExtra("pageview_height", pageView.getPageHeight());
            intent.putExtra("photo", wdPhoto);
            intent.putExtra("bleeding", pageView.getSlotRect(photoSlot.title));
            getActivity().startActivityForResult(intent, 1009);
            getActivity().overridePendingTransition(R.anim.no_animation, R.anim.no_animation);
            return;
        }
        Logger.e(TAG, "onClickCrop: selected image view == null");
    }

    @Override
    public void onCoverColor() {
        // Enters cover color mode and clears the navigation from the screen.
        setCoverColorMode(true);
        hideEditControls();
    }

    @Override
    public void onEnlargeShrink() {
        if (pageView == null) {
            Logger.e(TAG, "onClickEnlargeShrink: m_pageview == null");
            return;
        }

        // Enables confirm, toggles the size, and after the next layout enables layout editing and
        // the editable flags again on the page view, which by then may be a different one.
        setActivityMenuEnabled(true);
        pageView.enlargeOrShrink();
        pageView.post(new Runnable() {
            @Override
            public void run() {
                if (pageView != null) {
                    pageView.enableLayoutEdit();
                    applyPageFlags(true);
                }
            }
        });
        photoBookActivity.refreshMenu(pageView.getWDPage());
    }

    @Override
    public void onMenuAction(MenuItem3 menu) {

        // Acts only when a back cover setting exists and a page is bound. It marks the rear cover
        // badge as seen once, applies the setting to the page, and if the dedication is not shown
        // yet, creates a dedication caption with the setting's text and alignment when none exists
        // and opens it for editing.
        if ((DeveloperPreference.getBackCoverPreference() != null) && (pageView != null)) {

            if (!AppPreferences.instance().getBoolean(WrendaUtils.getKeyRearCoverBadgeClicked(), false)) {
                AppPreferences.instance().putBoolean(WrendaUtils.getKeyRearCoverBadgeClicked(), true);
            }
            WDPage curPage = pageView.getWDPage();
            if (curPage != null) {
                curPage.setBackCoverConfig(DeveloperPreference.getBackCoverPreference());
                boolean hasDP = curPage.isShowDedication();
                if (!hasDP) {
                    if (curPage.getDedicationCaption() == null) {
                        WDCaption newCap = new WDCaption(curPage, curPage.getDedicationSlot());
                        try {
                            newCap.setSlot("dedication");
                            newCap.setStr(DedicationSlot.getDedicationSlot(DeveloperPreference.getBackCoverPreference()).text);
                            newCap.setAlign(curPage.getDedicationSlot().align);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        curPage.setDedicationCaption(newCap);
                    }
                    setSpineOrTextSlot("dedication");
                }
                // Rotation is locked when the dedication was not shown before this call.
                pageView.setRotationLocked(!hasDP);
            }
        }
    }

    @Override
    public void onCaption() {
        // A null slot name opens the text editor without focusing any slot.
        setSpineOrTextSlot((String) null);
    }

    /**
     * Opens text editing for slotName. Inner pages, and rear covers for slots other than the
     * dedication, use WDEditTextActivity as request 1007, posted to run after the current message.
     * The front cover and the rear-cover dedication use an in-place WDEditCaptionFragment under
     * the page, unless one is already open.
     */
    public void setSpineOrTextSlot(final String slotName) {

        if (PhotoBookManager.getInstance().getCurrentBook() != null) {
            if (pageView != null && pageView.getWDPage() != null) {

                WDPage curPage = pageView.getWDPage();

                if (!curPage.isCoverFront() && (!curPage.isCoverRear() || !TextUtils.equals(slotName, "dedication"))) {
                    // inner pages are edited in a separate text editor
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                Logger.e(TAG, "run: getActivity() == null");
                                return;
                            }
                            if ((pageView != null) && (pageView.getWDPage() != null)) {
                                // A rear cover with no captions has nothing to edit, so the text
                                // activity is not opened.
                                if (pageView.getWDPage().isCoverRear() && ((pageView.getWDPage().sortCaptions() == null) || (pageView.getWDPage().sortCaptions().isEmpty()))) {
                                    Logger.e(TAG, "no caption");
                                    return;
                                }

                                Intent intent = new Intent(getActivity(), WDEditTextActivity.class);
                                // Inner pages set up all of their captions before the editor reads
                                // them.
                                if (pageView.getWDPage().getPageType() == WDPage.PageType.Page) {
                                    pageView.getWDPage().initAllCaptions();
                                }
                                intent.putExtra("page_index", pageView.getPageIndex());
                                intent.putExtra("page_width", pageView.getPageWidth());
                                intent.putExtra("page_Height", pageView.getPageHeight());
                                intent.putExtra("socialcaption_comments_maxline", pageView.getSocialCaptionCommentsMaxLineCount());
                                intent.putExtra("socialcaption_comments_fontsize", pageView.getSocialCaptionCommentsFontSize());

                                // Sends the cached editor size, which replaces the page_width put
                                // above.
                                putTextEditorSize(intent);

                                getActivity().startActivityForResult(intent, 1007);
                                getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);

                                hideEditControls();
                                return;
                            }
                            Logger.e(TAG, "page is null");
                        }
                    });
                } else if (!isCaptionEditing()) {
                    // Marked before any asynchronous step, so that a second tap while opening sees
                    // editing in progress.
                    captionOpening = true;
                    setCaptionEditing(true);
                    pageView.setIsEditingCaption(true);
                    setSpineAndTextFocusBorder(slotName);
                    if (getActivity() != null && viewModel != null) {
                        // The caption fragment gets the space under the page frame: content height
                        // plus two button heights minus the frame bottom, which is pageTopMargin +
                        // background height + pageHeight × 1.0425 + captionMargin.
                        int toolBarHeight = (int) (pageTopMargin + bgLeftContainer.getLayoutParams().height);
                        int captionHeight = (int) (contentHeight + DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDEditMenuView.buttonHeightDp * 2) - (toolBarHeight + (pageHeight * spineScaleB) + captionMargin));

                        if (pageView != null && pageView.getWDPage() != null) {
                            viewModel.getCurrentPage().b(pageView.getWDPage());
                        }

                        captionFragment = WDEditCaptionFragment.newInstance(captionHeight, slotName, new Size(pageView.getPageWidth(), pageView.getPageHeight()));
                        try {
                            getChildFragmentManager().a().b(R.id.container_edit_caption, captionFragment).a((String) null).b();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The activity's edit menu is hidden while the in-place editor shows its
                        // own menu container.
                        photoBookActivity.showEditMenu(false, (WDPage) null);

                        if (editMenuContainer != null) {
                            editMenuContainer.setVisibility(View.VISIBLE);
                        }

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideEditControls();
                                rootView.requestLayout();
                                rootView.invalidate();
                                //to make the text field be visible when adding text
                                if (scrollView != null) {

                                    // Lets the scroll view scroll, so a new text field can be
                                    // brought above the keyboard.
                                    scrollView.setShouldScroll(true);
                                }
                                // captionOpening is cleared only here, after the editor has been
                                // set up, and both views then switch to editing.
                                if (handler != null) {
                                    captionOpening = false;
                                    if (pageView != null) {
                                        pageView.setEditing(true);
                                    }
                                    if (fakePageView != null) {
                                        fakePageView.setEditing(true);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }


    private boolean isCoverFrontPage(WDPage curPage) {
        // True only for a non-null page whose type is CoverFront.
        return curPage != null && curPage.getPageType() == WDPage.PageType.CoverFront;
    }

    @Override
    public void onBookChanged() {
        // An empty inner page opens the layout menu with changeLayout false; any other page opens
        // it with true.
        if (pageView != null && pageView.getWDPage() != null && pageView.getWDPage().isPage() && !pageView.getWDPage().hasPhotos()) {
            setLayoutMenu(false);
        } else {
            setLayoutMenu(true);
        }
    }

    /**
     * Inner pages open WDChangeLayoutActivity as request 1003. A cover with photos and an unlocked
     * template opens WDSelectCoverActivity as request 1006. Any other cover shows the activity's
     * cover layout menu. Errors are logged and the editor stays as it was.
     */
    private void setLayoutMenu(boolean changeLayout) {
        if (pageView == null) {
            Logger.e(TAG, "_onClickLayout: m_pageview == null");
            return;
        }

        try {

            if (pageView.getPageType() != WDPage.PageType.CoverFront && pageView.getPageType() != WDPage.PageType.CoverRear) {
                this.commitPhotoEdit();

                ChangeLayoutManager.instance().applyLayout(pageView.getWDPage(), pageView.getPageIndex());
                Intent intent = new Intent(getActivity(), WDChangeLayoutActivity.class);
                intent.putExtra("halfscreenmode", true);
                intent.putExtra("singlemode", false);
                intent.putExtra("page_index", pageView.getPageIndex());
                intent.putExtra("latestAlbum", album);
                intent.putExtra("latestSource", photoSource);
                intent.putExtra("changlayout", changeLayout);
                getActivity().startActivityForResult(intent, 1003);
                getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
            } else if (pageView.getWDPage().hasPhotos() && !pageView.getWDPage().getTemplate().isLocked()) { //change shape
                Intent intent = new Intent(getActivity(), WDSelectCoverActivity.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("page_index", pageView.getPageIndex());
                intent.putExtra("FROM_CHANGE_LAYOUT", true);
                getActivity().startActivityForResult(intent, 1006);
                getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
            } else if (photoBookActivity != null) {
                photoBookActivity.showCoverLayoutMenu(pageView.getWDPage());
            }
            hideEditControls();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDelete() {
        if (null == pageView) {
            Logger.e(TAG, "onClickDelete--->m_pageview==null!");
            return;
        }

        // Entering delete mode also hides navigation, which updateDirectionText keeps hidden until
        // the mode ends.
        setDeleteMode(true);
        hideEditControls();
    }


    @Override
    public void onLogo() {
        if (null == pageView) {
            Logger.e(TAG, "onClickLogo--->m_pageview==null!");
            return;
        }

        final WDPage curPage = pageView.getWDPage();
        if (curPage == null) {
            Logger.e(TAG, "onClickLogo--->page==null!");
            return;
        }

        // The menu offers the opposite of the current state: hide when the logo is shown and show
        // when it is not.
        WrendaUtils.MenuAction menuAction = curPage.isShowLogo() ? WrendaUtils.MenuAction.MENU_REAR_LOGO_HIDE : WrendaUtils.MenuAction.MENU_REAR_LOGO_SHOW;

        // Stored on the root view for onCreateContextMenu, which reads the action from the view's
        // tag.
        rootView.setTag(menuAction);

        final View anchor;
        // Social books anchor the popup at the logo anchor; other books at the center anchor.
        if (PhotoBookManager.getInstance().getCurrentBook().isSocialBook()) {
            anchor = this.getView().findViewById(R.id.logo_anchor_view);
        } else {
            anchor = this.getView().findViewById(R.id.logo_anchor_center_view);
        }
        if (anchor != null) {
            PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);

            popupMenu.setGravity(Gravity.TOP | Gravity.START);


            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Applies the back cover setting first, then sets grid visibility to the
                    // opposite of the page's logo state as read after that setting.
                    curPage.setBackCoverConfig(DeveloperPreference.getBackCoverPreference());
                    pageView.setGridVisible(!curPage.isShowLogo());
                    return false;
                }
            });

            String title = (WrendaUtils.MenuAction.MENU_REAR_LOGO_SHOW == menuAction) ? AppStrings.getString(R.string.TXT_MENU_SHOWLOGO) :
                    ((WrendaUtils.MenuAction.MENU_REAR_LOGO_HIDE == menuAction) ? AppStrings.getString(R.string.TXT_MENU_HIDELOGO)
                            : ((WrendaUtils.MenuAction.MENU_REAR_PROFILE_SHOW == menuAction) ? AppStrings.getString(R.string.EDIT_PAGE_MENU_TEXT_ADDPROFILEPHOTO) : (
                            (WrendaUtils.MenuAction.MENU_REAR_PROFILE_HIDE ==
                                    menuAction) ? AppStrings.getString(R.string.EDIT_PAGE_MENU_TEXT_REMOVEPROFILEPHOTO)
                                    : "")));

            popupMenu.getMenu().add(title);

            popupMenu.show();
        }
    }

    @Override
    public void onProfile() {
        if (null == pageView) {
            Logger.e(TAG, "onClickProfile--->m_pageview==null!");
            return;
        }

        final WDPage curPage = pageView.getWDPage();
        if (curPage == null) {
            Logger.e(TAG, "onClickProfile--->page==null!");
            return;
        }

        // The menu offers the opposite of the current profile state.
        WrendaUtils.MenuAction menuAction = curPage.isShowProfile() ? WrendaUtils.MenuAction.MENU_REAR_PROFILE_HIDE : WrendaUtils.MenuAction.MENU_REAR_PROFILE_SHOW;

        rootView.setTag(menuAction);
        final View anchor = this.getView().findViewById(R.id.profile_anchor_view);
        if (anchor != null) {

            PopupMenu popupMenu = new PopupMenu(getActivity(), anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Snapping is set to the opposite of the page's current profile state.
                    pageView.setSnapEnabled(!curPage.isShowProfile());

                    return false;
                }
            });

            String title = (WrendaUtils.MenuAction.MENU_REAR_LOGO_SHOW == menuAction) ? AppStrings.getString(R.string.TXT_MENU_SHOWLOGO) :
                    ((WrendaUtils.MenuAction.MENU_REAR_LOGO_HIDE == menuAction) ? AppStrings.getString(R.string.TXT_MENU_HIDELOGO)
                            : ((WrendaUtils.MenuAction.MENU_REAR_PROFILE_SHOW == menuAction) ? AppStrings.getString(R.string.EDIT_PAGE_MENU_TEXT_ADDPROFILEPHOTO) : (
                            (WrendaUtils.MenuAction.MENU_REAR_PROFILE_HIDE ==
                                    menuAction) ? AppStrings.getString(R.string.EDIT_PAGE_MENU_TEXT_REMOVEPROFILEPHOTO)
                                    : "")));

            popupMenu.getMenu().add(title);

            popupMenu.show();
        }
    }

    @Override
    public void onChangeShape() {
        if (pageView == null) {
            return;
        }
        // Opens the shape screen as request 1006, whose result goes through handleLayoutResult.
        // The page index is looked up from the book rather than the view.
        Intent intent = new Intent(hostActivity, WDSelectShapeActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("page_index", PhotoBookManager.getInstance().getCurrentBook().getPageIndex(pageView.getWDPage()));
        intent.putExtra("jumptoeditpage", true);
        intent.putExtra("FROM_CHANGE_LAYOUT", true);
        hostActivity.startActivityForResult(intent, 1006);
        hostActivity.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
    }

    /**
     * Entering the mode snapshots an active front cover, records the template's default
     * background, switches to mode 6 for inner pages or 5 for covers, shows the color menu, and
     * makes a touch-down on the content leave the mode. Leaving restores mode 0, the edit menu and
     * the swipe handler. Both directions then set the page flags and the border to the opposite of
     * the mode.
     */
    public void setCoverColorMode(boolean isCoverColorMode) {
        coverColorMode = isCoverColorMode;
        PhotoBook curBook = PhotoBookManager.getInstance().getCurrentBook();
        //enter
        if (isCoverColorMode) {
            if (pageView != null && pageView.getPageType() == WDPage.PageType.CoverFront && pageView.isPageActive()) {
                setOriginalPageData();
            }
            if (pageView != null) {

                themeColorItem = pageView.getWDPage().getTemplate().getDefaultBackground();
            }
            if (themeColorItem != null) {
                Logger.i("ThemePatternColor", "WDEditPageFragment enterCoverColorMode : " + themeColorItem.getName());
            }

            if (pageView != null && pageView.getPageType() == WDPage.PageType.Page) {
                setActionType(6);
            } else {
                setActionType(5);
            }

            if (photoBookActivity != null) {
                photoBookActivity.showColorMenu(true, pageView == null ? originalPage : pageView.getWDPage(), curBook != null && curBook.isSquare());
            }

            contentRoot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
                    if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        setCoverColorMode(false);
                    }
                    // Returning false lets the touch continue to the views below after the mode
                    // has been left.
                    return false;
                }
            });

        } else {
            setActionType(0);

            if (photoBookActivity != null) {

                photoBookActivity.showColorMenu(false, pageView == null ? originalPage : pageView.getWDPage(), curBook != null && curBook.isSquare());

                if (pageView != null)
                    photoBookActivity.showEditMenu(true, pageView.getWDPage());
                // Confirm starts disabled after leaving the mode until a new change is made.
                photoBookActivity.setMenuEnabled(false);
            }

            if (contentRoot != null) {
                contentRoot.setOnTouchListener(touchListener);
            }

            if (pageView != null) {
                pageView.invalidate();
            }
        }

        applyPageFlags(!isCoverColorMode);
        if (pageView != null) {

            pageView.setBorderVisible(!isCoverColorMode);
        }

    }

    /**
     * Leaves cover color mode first, and then does nothing more in delete mode. Entering sets mode
     * 4, shows the layout menu, removes the content touch handler so swipes don't compete with
     * photo gestures, and turns all page editing on. Leaving restores mode 0, the edit menu and
     * the swipe handler, and turns captions and blank filling off.
     */
    public void setLayoutEditMode(boolean isLayoutEditMode) {
        if (coverColorMode) {
            setCoverColorMode(false);
        }
        if (deleteMode) {
            return;
        }
        layoutEditMode = isLayoutEditMode;
        if (isLayoutEditMode) {
            if (pageView != null && pageView.getPageType() == WDPage.PageType.CoverFront && pageView.isPageActive()) {
                setOriginalPageData();
            }
            setActionType(4);
            if (photoBookActivity != null) {
                photoBookActivity.setLayoutMenuVisible(true);
            }
            contentRoot.setOnTouchListener(null);
            if (pageView != null) {
                pageView.enableLayoutEdit();
                pageView.setBorderVisible(true);
                pageView.setTouchEnabled(true);
                pageView.setMaskVisible(true);
                pageView.setCaptionEnabled(true);
                pageView.setBlankFilled(true);
            }
            // The selected image reports changes to this fragment in both directions.
            if (getSelectedImageTouchView() != null) {
                getSelectedImageTouchView().setImageChangeListener(this);
            }
        } else {
            setActionType(0);
            if (photoBookActivity != null) {
                photoBookActivity.setLayoutMenuVisible(false);
                if (pageView != null) {
                    photoBookActivity.showEditMenu(true, pageView.getWDPage());
                }
            }
            contentRoot.setOnTouchListener(touchListener);
            if (pageView != null) {
                pageView.disableLayoutEdit();
                pageView.setBorderVisible(true);
                pageView.setTouchEnabled(true);
                pageView.setMaskVisible(true);
                pageView.setCaptionEnabled(false);
                pageView.setBlankFilled(false);
                pageView.invalidate();
            }
            if (getSelectedImageTouchView() != null) {
                getSelectedImageTouchView().setImageChangeListener(this);
            }
        }
        updateNavigation();
    }


    /**
     * Applies a color or background item to the bound page. On inner pages a background item opens
     * the background menu instead of being applied. Inner pages store the color on the page, mark
     * the background as set by the user and recolor the captions; covers store it as the book's
     * cover color. The affected slots are then redrawn.
     */
    @Override
    public void onColorSelected(MenuItem2 item) {

        // Without the activity or a book the item is ignored, which also covers the call from
        // onCreate before the view exists.
        if (photoBookActivity == null || PhotoBookManager.getInstance().getCurrentBook() == null) {
            return;
        }


        Logger.i("ThemePatternColor", "WDEditPageFragment onBackgroundColorSelected : " + item.getName());
        WDPage currentPage = null;
        if (pageView != null) {
            currentPage = pageView.getWDPage();
        }
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        //process when color item is not a color, is a background
        if (currentPage != null && currentPage.getPageType() == WDPage.PageType.Page && item instanceof MenuBackground) {
            photoBookActivity.showBackgroundMenu(true, currentPage, book.isSquare(), (MenuBackground) item);
            return;
        }

        photoBookActivity.setMenuEnabled(true);
        PhotoBookManager.getInstance().broadcastBookEdited();
        selectedColorItem = item;
        if (book != null) {
            if ((pageView != null) && (pageView.getWDPage() != null)) {
                if (currentPage.getPageType() != WDPage.PageType.CoverFront && currentPage.getPageType() != WDPage.PageType.CoverRear) {
                    if (currentPage.getPageType() == WDPage.PageType.Page) {
                        currentPage.setColorOption(item);
                        currentPage.setBgManuallySet(true);
                        currentPage.refreshCaptionColors();
                    }
                } else {
                    PhotoBookManager.getInstance().getCurrentBook().setCoverColorManuallySet(true);
                    PhotoBookManager.getInstance().getCurrentBook().setCoverColor(item);
                }

                List<WDCaption> captions = currentPage.sortCaptions();
                for (WDCaption cap : captions) {
                    pageView.refreshSlotPartially(cap.getSlot());
                }

                // Rear cover photo slots are redrawn too, since the cover color also shows around
                // them.
                if (currentPage.getPageType() == WDPage.PageType.CoverRear && (currentPage.getPhotoSlotList() != null) && !currentPage.getPhotoSlotList().isEmpty()) {
                    for (PhotoSlot slot : currentPage.getPhotoSlotList()) {
                        pageView.refreshSlotPartially(slot.title);
                    }
                }

                pageView.refreshCaptionColors();
            }

            // A single cover also gives the color to the spine view's page and refreshes that
            // view.
            if (currentPage != null && currentPage.isSingleCover()) {
                if (fakePageView != null) {
                    if (fakePageView.getWDPage() != null) {
                        fakePageView.getWDPage().setColorOption(item);
                    }
                    fakePageView.refresh();
                }
            }
        }
    }

    /**
     * Reapplies the background recorded on entering color mode, when a snapshot exists, then
     * resets the page to the snapshot and disables confirm.
     */
    public void resetCoverColor() {
        if (originalPage != null) {
            Logger.i("ThemePatternColor", "resetCoverColor enterCoverColorMode : " + themeColorItem.getName());
            onColorSelected(themeColorItem);
        }
        resetPhotoEdit();
        setActivityMenuEnabled(false);
    }

    /**
     * Reapplies the recorded background without resetting the page.
     */
    public void restoreCoverColor() {
        if (originalPage != null) {
            onColorSelected(themeColorItem);
        }

        setActivityMenuEnabled(false);
    }

    public WDPage.PageType getCurrentPageType() {

        WDPage currentPage = pageView.getWDPage();

        // A view with no page reports the inner page type.
        return (currentPage != null) ? currentPage.getPageType() : WDPage.PageType.Page;
    }

    public void refreshPageView() {
        if (pageView != null) {
            pageView.refresh();
            // The refreshed page becomes the new baseline for a later reset.
            setOriginalPageData();
        }
    }

    /**
     * Puts the page saved on entering delete mode back at the bound index, saves the book and
     * rebuilds the views, then disables the delete action.
     */
    public void restorePageOnCancel() {
        if (pageView != null) {
            PhotoBookManager.getInstance().getCurrentBook().setPageAt(deletePageBackup, pageView.getPageIndex());
            PhotoBookManager.getInstance().getCurrentBook().updatePage(deletePageBackup);
            PhotoBookManager.getInstance().getCurrentBook().saveToStorage();
            pageView.replacePage(deletePageBackup);
            pageView = null;
            fakePageView = null;
            refreshLayout();
        }
        setActivityDeleteEnabled(false);
    }

    public void refreshCurrentPage() {
        if (pageView != null) {
            pageView.refresh();
        }
    }

    /**
     * Writes the snapshot back into the book and saves it, then rebuilds the views.
     * pageChangedFromTemplate makes the visible container build a new view instead of resizing the
     * old one. Without a snapshot it only logs.
     */
    public void resetPhotoEdit() {
        if (originalPage == null) {
            Logger.e(TAG, "resetPhotoEdit--->m_page_original==null!");
            return;
        }

        Logger.d(TAG, "resetPhotoEdit--->save!");

        if (pageView != null) {
            PhotoBookManager.getInstance().getCurrentBook().setPageAt(originalPage, pageView.getPageIndex());
            PhotoBookManager.getInstance().getCurrentBook().updatePage(originalPage);
            PhotoBookManager.getInstance().getCurrentBook().saveToStorage();
            pageView.replacePage(originalPage);
            pageChangedFromTemplate = true;
            pageView = null;
            fakePageView = null;
            refreshLayout();

            Logger.d(TAG, "resetPhotoEdit--->save!");
        }
    }

    /**
     * Re-renders the masked photos, commits the slot data into the page, refreshes, and makes the
     * result the new baseline.
     */
    public void commitPhotoEditView() {
        if (pageView != null) {
            pageView.updateMaskedPhotos();
            pageView.commitSlotData();
            pageView.refresh();
            setOriginalPageData();
        }
    }

    /**
     * Records an undo step unless the change was a cover image drag, takes a new baseline, and
     * tells the activity which page was edited, using −1 for the page the editor opened on. It
     * returns false when there is no activity or bound page.
     */
    public boolean saveAndRefresh(boolean isDragCoverImage) {
        if (photoBookActivity != null && pageView != null) {

            if (!isDragCoverImage) {
                UndoRedoManager.INSTANCE.recordPageChange(getCurrentPageIndex());
            }
            setOriginalPageData();
            if (pageView.getPageIndex() == initPageIndex) {
                photoBookActivity.markPageEdited(-1);
            } else {
                photoBookActivity.markPageEdited(pageView.getPageIndex());
            }
            return true;
        }
        return false;
    }

    /**
     * Entering takes a backup of the page, sets mode 2, and shows the delete bar when the book is
     * above the minimum page count or the page is a cover; covers hide it again while active or
     * not fully filled. Tapping it removes an inner page or the selected cover photo. Leaving
     * restores mode 0, captions and menus. Both directions relayout.
     */
    public void setDeleteMode(boolean isDeleteMode) {
        if (pageView == null) {
            Logger.e(TAG, "enterDeleteMode: m_pageview == null");
            return;
        }

        deleteMode = isDeleteMode;
        if (photoBookActivity != null) {
            photoBookActivity.setPageMenuEnabled(pageView.getWDPage(), !isDeleteMode);
        }

        if (isDeleteMode) {
            prepareOriginalDataForDelete();
            setActionType(2);
            PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
            if ((deleteLayout != null) && ((book.getInnerPageCount() > DeveloperPreference.pageMinNum()) || (pageView.getPageType() == WDPage.PageType.CoverFront) || (pageView.getPageType() == WDPage.PageType.CoverRear))) {
                deleteButtonHeight = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 80);
                deleteLayout.setVisibility(View.VISIBLE);
                // Covers label the bar as removing an image; inner pages label it as removing the
                // page.
                if ((pageView != null) && (pageView.getPageType() == WDPage.PageType.CoverFront || pageView.getPageType() == WDPage.PageType.CoverRear)) {
                    TextView editpage_delete_title = (TextView) deleteLayout.findViewById(R.id.editpage_delete_title);
                    if (editpage_delete_title != null) editpage_delete_title.setText(R.string.TXT_REMOVE_IMAGE);
                    if (pageView.isPageActive() || !pageView.isAllPhotosAdded()) {
                        deleteButtonHeight = 0;
                        deleteLayout.setVisibility(View.GONE);
                    }
                } else if ((pageView != null) && (pageView.getPageType() == WDPage.PageType.Page)) {
                    TextView editpage_delete_title = (TextView) deleteLayout.findViewById(R.id.editpage_delete_title);
                    if (editpage_delete_title != null) editpage_delete_title.setText(R.string.TXT_PAGE_REMOVE);

                    // In a holiday gifting book the label and icon are hidden but still take their
                    // space.
                    if (book.isHolidayGifting()) {
                        if (editpage_delete_title != null) editpage_delete_title.setVisibility(View.INVISIBLE);
                        ImageView editpage_delete_imageview = (ImageView) deleteLayout.findViewById(R.id.editpage_delete_imageview);
                        if (editpage_delete_imageview != null)
                            editpage_delete_imageview.setVisibility(View.INVISIBLE);
                    }
                }

                deleteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        // An inner page is removed from the book, delete mode ends, the book is
                        // saved and announced, and the edit page closes with the page list
                        // refreshed. On covers only the selected photo is removed.
                        if (((pageView != null)) && (pageView.getPageType() == WDPage.PageType.Page)) {
                            deleteButtonHeight = 0;
                            deleteLayout.setVisibility(View.GONE);
                            PhotoBookManager.getInstance().getCurrentBook().removePage(pageView.getWDPage());
                            deleteMode = false;
                            setDeleteMode(false);
                            try {
                                photoBookActivity.refreshThumbnails();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            PhotoBookManager.getInstance().getCurrentBook().saveToStorage();
                            PhotoBookManager.getInstance().broadcastBookEdited();
                            photoBookActivity.finishEditPage();
                            photoBookActivity.refreshPageList(false);
                        } else if ((pageView != null) && (pageView.getPageType() == WDPage.PageType.CoverFront || pageView.getPageType() == WDPage.PageType.CoverRear)) {
                            PhotoSlot selectedPhotoSlot = pageView.getCurrentPhotoSlot();
                            pageView.removeImageAndRefresh(selectedPhotoSlot, null);
                        }
                    }
                });
            }


            // While deleting, captions are hidden and locked.
            if (pageView != null) {
                pageView.setDeletePageMode(true);
                pageView.setCaptionsVisible(false);
                pageView.setCaptionEditable(false);
            }

            this.refreshLayout();

            //update_menu
            if (pageView != null) {
                // Social books keep the two rear cover entries enabled; every other page gets all
                // seven turned off.
                if (book.isSocialBook() && pageView.getPageType() == WDPage.PageType.CoverRear) {
                    photoBookActivity.setEditMenuEnabled(pageView.getWDPage(), new boolean[]{true, true});
                } else {
                    photoBookActivity.setEditMenuItemsEnabled(pageView.getWDPage(), false, false, false, false, false, false, false);
                }
            }

        } else {
            setActionType(0);

            deleteButtonHeight = 0;

            if (pageView != null) {
                pageView.setDeletePageMode(false);
                pageView.setCaptionsVisible(true);
                pageView.setCaptionEditable(true);
            }

            updateDirectionText();
            deleteLayout.setVisibility(View.GONE);

            this.refreshLayout();
            updateMenu();

            onViewPrepared(null);
        }
    }

    /**
     * Reports the back press for analytics, then lets an attached caption editor consume it,
     * closing the editor if it does not. It returns true when the back press was consumed and
     * false to let the host handle it.
     */
    public boolean handleBack() {

        if (coverColorMode) {
            AmplitudeTracker.editCoverScreenBackButtonTapped();
        } else {
            AmplitudeTracker.editPageScreenCancelButtonTapped();
        }

        if (getActivity() != null) {
            if (captionFragment != null && captionFragment.isAdded()) {
                if (captionFragment.handleBackPressed()) {
                    return true;
                }
                closeCaptionEditor();
                return true;
            }
        }

        return false;
    }


    /**
     * Saves the caption, detaches the editor and hides its menu. On a rear cover an empty
     * dedication is removed and hidden. The views then get the stored page back, the front cover
     * from the book's first page and other pages from the view model, leave editing mode, and get
     * their listeners again. Finally the keyboard is hidden and the edit menu and navigation
     * return.
     */
    public void closeCaptionEditor() {

        if (getActivity() != null) {
            if (pageView != null) {
                pageView.setIsEditingCaption(false);
            }
            if (captionFragment != null) {
                captionFragment.saveCaption();
            }
            getChildFragmentManager().d();
            if (editMenuContainer != null) {
                editMenuContainer.setVisibility(View.GONE);
            }

            if (pageView.getWDPage().isCoverRear()) {
                WDPage temPage = (WDPage) viewModel.getCurrentPage().a();
                if (temPage != null) {
                    WDCaption cap = temPage.getDedicationCaption();
                    if (cap != null && TextUtils.isEmpty(cap.getStr())) {
                        temPage.setDedicationCaption((WDCaption) null);
                        temPage.setShowDedication(false);
                        temPage.notifyBookChanged();
                    }
                }
            }
            if (pageView.getWDPage().isCoverFront()) {
                pageView.replacePage(PhotoBookManager.getInstance().getCurrentBook().getFirstPage());
            } else {
                pageView.replacePage((WDPage) viewModel.getCurrentPage().a());
            }

            setCaptionEditing(false);
            if (pageView != null) {
                pageView.setEditing(false);
                pageView.setPhotoBookListener(new PhotoBookPageListener());
            }

            if (isCoverFrontPage(originalPage)) {
                if (fakePageView != null) {
                    fakePageView.setEditing(false);
                    fakePageView.setPhotoBookListener(new SpineListener());
                    fakePageView.refresh();
                }
            }
            if (pageView != null)
                pageView.refresh();

            DisplayUtils.hideSoftKeyboard(getContext(), getActivity().getCurrentFocus());

            photoBookActivity.showEditMenu(true, pageView.getWDPage());
            PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateNavigation();
                    if (scrollView != null) {
                        scrollView.setShouldScroll(false);
                    }
                }
            });

        }
    }


    /**
     * Duplicates the bound page as the reset baseline and records its index, which
     * updatePageListeners compares against.
     */
    private void setOriginalPageData() {
        if (pageView == null) {
            Logger.e(TAG, "prepareOriginalDataForReset: m_pageview == null");
            return;
        }

        originalPage = pageView.getWDPage().duplicatePage();
        lastPageIndex = pageView.getPageIndex();

    }


    /**
     * Only the delete backup is taken here; the reset baseline is left as it is.
     */
    private void prepareOriginalDataForDelete() {
        if (pageView == null) {
            Logger.e(TAG, "prepareOriginalDataForRestWhenDeleting: pageview == null");
            return;
        }

        deletePageBackup = pageView.getWDPage().duplicatePage();

    }

    /**
     * The first call stores the bound view's measured size in preferences. Every later call sends
     * the stored size, so the text editor keeps using the size measured first, even after the page
     * size changes.
     */
    private void putTextEditorSize(Intent intent) { //将文本编辑view尺寸数据缓存到preferences中,用于在下次编辑文本时可直接调用使用
        if (AppPreferences.instance().getInt("pageview_width_for_texteditor", 0) <= 0) {
            intent.putExtra("page_width", pageView.getWidth());
            AppPreferences.instance().putInt("pageview_width_for_texteditor", pageView.getWidth());
        } else {
            intent.putExtra("page_width", AppPreferences.instance().getInt("pageview_width_for_texteditor", 0));
        }

        if (AppPreferences.instance().getInt("pageview_height_for_texteditor", 0) <= 0) {
            intent.putExtra("page_height", pageView.getHeight());
            AppPreferences.instance().putInt("pageview_height_for_texteditor", pageView.getHeight());
        } else {
            intent.putExtra("page_height", AppPreferences.instance().getInt("pageview_height_for_texteditor", 0));
        }

    }

    private float getPageRatio(String dimensionVersion) {
        // The ratio comes from DimensionHelper's current state, which applyArrangeScale updates
        // with the page width.
        return DimensionHelper.getInstance().getCurrentPageRatio();
    }

    private boolean isCaptionEditing() {
        // True while the caption fragment is attached, and also during the short opening phase
        // before it is.
        return (captionFragment != null && captionFragment.isAdded()) || captionOpening;
    }

    /**
     * Only leaving editing clears the focus borders, on both front cover views or on the rear
     * cover. Entering does nothing here, because setSpineAndTextFocusBorder sets the borders.
     */
    private void setCaptionEditing(boolean editing) {
        if (pageView == null) {
            Logger.e(TAG, "enterSpineAndTextEditMode---> m_pageview == null!");
            return;
        }

        if (pageView.getWDPage().isCoverFront() && isCoverFrontPage(pageView.getWDPage())) {
            if (!editing) {
                if (fakePageView == null) {
                    Logger.e(TAG, "enterSpineAndTextEditMode--->mFakePageView == null || m_pageview == null!");
                    return;
                }
                fakePageView.refreshTextFocusBorder((String) null);
                pageView.refreshTextFocusBorder((String) null);
            }
        } else if (pageView.getWDPage().isCoverRear()) {
            pageView.refreshTextFocusBorder((String) null);
        }

    }

    /**
     * On the front cover, a spine slot borders the spine view and clears the page, and any other
     * slot borders the page and clears the spine view, provided the page has a caption or text
     * slot by that name. On the rear cover only the dedication gets a border. An empty name does
     * nothing.
     */
    private void setSpineAndTextFocusBorder(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            Logger.e(TAG, "setSpineAndTextFocusBorder--->slotName is Empty");
            return;
        }
        if (pageView == null) {
            Logger.e(TAG, "setSpineAndTextFocusBorder---> m_pageview == null!");
            return;
        }

        if (pageView.getWDPage().isCoverFront() && isCoverFrontPage(pageView.getWDPage())) {
            if (fakePageView == null) {
                Logger.e(TAG, "setSpineAndTextFocusBorder--->mFakePageView == null");
                return;
            }


            if (slotName.equalsIgnoreCase("spine_slot")) {
                fakePageView.refreshTextFocusBorder(slotName);

                pageView.refreshTextFocusBorder((String) null);
            } else {
                if (pageView.getCaptionSlotBySlotName(slotName) == null) {
                    Logger.e(TAG, "setSpineAndTextFocusBorder--->captionSlot == null!");
                    GraphicSlot sentimentSlot = pageView.getWDPage().findTextSlotByName(slotName);
                    Logger.e(TAG, "setSpineAndTextFocusBorder--->sentimentSlot == null!");
                    if (sentimentSlot == null) {
                        return;
                    }
                }

                fakePageView.refreshTextFocusBorder((String) null);
                pageView.refreshTextFocusBorder(slotName);
            }
        } else if (pageView.getWDPage().isCoverRear() && TextUtils.equals("dedication", slotName)) {
            pageView.refreshTextFocusBorder(slotName);
        }
    }

    /**
     * Prefers the bound view's size and falls back to the book's page size information. It returns
     * null when neither is available.
     */
    public SizeF getPageSize(PhotoBook book) {
        if (pageView != null)
            return new SizeF(pageView.getPageWidth(), pageView.getPageHeight());
        else if (book != null) {
            return book.getPageSizeInfo();
        }

        return null;
    }

}
