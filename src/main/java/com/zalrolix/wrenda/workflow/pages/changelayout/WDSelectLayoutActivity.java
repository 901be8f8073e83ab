/*
 * Base screen for choosing a layout template for one book page from a grid. onCreate runs three
 * steps in order: readIntentExtras loads the page and option flags, prepareLayoutData (empty here)
 * prepares the data, and setupGrid measures the screen and sizes the GridView. Column width and
 * side padding depend on orientation and are recomputed on each configuration change, while the
 * screen's long and short sides are measured once. saveTemplatePage and applyLayoutToPage write a
 * chosen page and its colors back into the current book held by PhotoBookManager.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.appcompat.app.ActionBar;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;

public class WDSelectLayoutActivity extends FBYActivity {
    //basic UI
    protected GridView gridView;
    protected TemplateCategoryView categoryView;
    protected Context context;

    //Data
    protected WDPage page;
    /**
     * Template list behind the grid; the adapter's count comes from this list, not from the
     * ArrayAdapter's own items.
     */
    protected ArrayList<LayoutTemplate> layoutItems;
    protected LayoutAdapterBase adapter;
    protected WDPhoto photo;

    // Variables
    protected boolean isLandscape4 = false;
    /**
     * Measured once in setupGrid; they do not depend on orientation, so they stay valid after
     * rotation, which only flips isLandscape4.
     */
    protected int screenLongSide = 0;
    protected int screenShortSide = 0;
    protected int pageIndex = -1;
    protected boolean jumpToEditPage = false;
    protected boolean fromChangeLayout = false;
    protected boolean needRestoreBackup = false;
    protected boolean isCoverMergeMode = false;
    protected boolean isJumpFromFoilAlert = false;
    protected boolean isOnlyShowFoilCover = false;
    protected ChangeLayoutManager.UpdateScope coverListMode = ChangeLayoutManager.UpdateScope.All;
    // Tag start of a grid cell built for this page; the template's versioned id follows it.
    protected String tagPrefix = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The steps below still run when readIntentExtras has called finish(), because finish()
        // does not end onCreate; page can then be null.
        setContentView(R.layout.activity_select_cover);
        // setup template category view
        categoryView = (TemplateCategoryView) findViewById(R.id.templateCategoryView);
        // Read intent extras, like photoIndex, page, etc.
        readIntentExtras();
        // Prepare the layout data
        prepareLayoutData();
        // Set the adapter and prepare the gridView
        setupGrid();

    }

    /**
     * Read all extras passed from previous activity
     */
    protected void readIntentExtras(){
        Intent intent = getIntent();

        // Page index
        pageIndex = intent.getIntExtra("page_index", -1);
        // Finishes without a page index or without a current book, returning before anything else
        // is read, so every flag keeps its default.
        if (pageIndex == -1) {
            finish();
            Logger.e("WDSelectLayoutActivity","onCreate: page index = -1");
            return;
        } else if (PhotoBookManager.getInstance().getCurrentBook() == null) {
            finish();
            return;
        }

        // Check if 'from change layout'
        fromChangeLayout = intent.getBooleanExtra("FROM_CHANGE_LAYOUT", false);
        needRestoreBackup = intent.getBooleanExtra("NEED_RESTORE_BACKUP", false);

        // Set page
        page = PhotoBookManager.getInstance().getCurrentBook().getPageAt(pageIndex);
        photo = intent.getParcelableExtra("photo");

        // Each flag is read only when its key is present, so an absent key leaves the field's
        // default in place.
        if (intent.getExtras() != null) {
            // Jump to edit page
            if(intent.getExtras().containsKey("jumptoeditpage")) {
                jumpToEditPage = intent.getBooleanExtra("jumptoeditpage", false);
            }
            // If is cover merge mode
            if(intent.getExtras().containsKey("iscovermergemode")) {
                isCoverMergeMode = intent.getBooleanExtra("iscovermergemode", false);
            }
            // If opened from the foil alert
            if(intent.getExtras().containsKey("isJumpFromFoilAlert")) {
                isJumpFromFoilAlert = intent.getBooleanExtra("isJumpFromFoilAlert", false);
            }
            // If this is in foil only mode
            if(intent.getExtras().containsKey("isOnlyShowFoilCover")) {
                isOnlyShowFoilCover = intent.getBooleanExtra("isOnlyShowFoilCover", false);
            }
            if(intent.getExtras().containsKey("coverTemplateListMode")) {
                coverListMode = (ChangeLayoutManager.UpdateScope) intent.getSerializableExtra("coverTemplateListMode");
            }
        }

        // Fail if no page
        if(page == null) {
            // A missing page also finishes the screen, yet tagPrefix is still set below; for
            // example page index 3 gives "3_".
            finish();
        }
        tagPrefix = pageIndex + "_";
    }

    /**
     * setup gridView, setAdapter and populate view
     */
    protected void setupGrid() {
        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.b(true);
            ab.a(true);
        }
        setupTitle();

        // check screen orientation and screen sides
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();

        display.getMetrics(metrics);
        // Orientation here comes from the measured sides; later changes come from
        // onConfigurationChanged.
        if (metrics.widthPixels <= metrics.heightPixels) {
            isLandscape4 = false;
        } else {
            isLandscape4 = true;
        }

        if (metrics.widthPixels > metrics.heightPixels) {
            screenLongSide = metrics.widthPixels;
            screenShortSide = metrics.heightPixels;
        } else {
            screenLongSide = metrics.heightPixels;
            screenShortSide = metrics.widthPixels;
        }

        this.gridView = (GridView) findViewById(R.id.grid);

        // Uses whatever the adapter field holds after prepareLayoutData has run; refreshLayout
        // sizes the columns before populateView runs.
        this.gridView.setAdapter(adapter);
        this.refreshLayout();

        this.populateView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        // The help item is added only for the cover subclass.
        if(this instanceof WDSelectCoverActivity){
            super.addHelpMenuItem(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }else if(item.getItemId() == 10001){
            if(this instanceof WDSelectCoverActivity){
                super.showLiveChatHelpSheet();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // "Landscape"
            Logger.d("WDSelectLayoutActivity", "onConfigurationChanged--->Landscape!");
            isLandscape4 = true;
        }else{
            // "Portrait"
            Logger.d("WDSelectLayoutActivity", "onConfigurationChanged--->portrait!");
            isLandscape4 = false;
        }

        // Only the orientation flag changes on rotation, so refreshLayout just recomputes columns
        // and padding from the sides measured in setupGrid.
        this.refreshLayout();
    }

    /**
     * refresh layout by reset gridview's column layout
     */
    protected void refreshLayout() {
        // Column width is set before padding; both come from computeColumnWidth, and setupPadding
        // also sets the column count.
        this.applyColumnWidth();
        this.setupPadding();
    }

    /**
     * The title of the screen; subclasses name what they pick.
     */
    protected void setupTitle() {
        setTitle(R.string.TXT_SELECT_LAYOUT);
    }

    /**
     * Splits the width the columns leave free into equal side paddings: one column in portrait,
     * two in landscape. For example, a 1080px wide portrait screen with a 751px column gives 164px
     * on each side.
     */
    protected void setupPadding() {
        if (this.gridView == null) {
            return;
        }
        int columns = isLandscape4 ? 2 : 1;
        int screenWidth = isLandscape4 ? screenLongSide : screenShortSide;
        // Math.max keeps the padding at 0 when the columns are wider than the screen. Landscape
        // example: a 1334px long side gives 525px columns, two take 1050px, leaving 142px per
        // side.
        int side = Math.max(0, (screenWidth - columns * (int) computeColumnWidth()) / 2);
        this.gridView.setNumColumns(columns);
        this.gridView.setPadding(side, 0, side, 0);
    }

    /**
     * reset gridview's column width
     */
    protected void applyColumnWidth() {
        if (this.gridView != null) {
            this.gridView.setColumnWidth((int) computeColumnWidth());
        }
    }

    /**
     * Computes the grid column width from the screen size and orientation.
     *
     * @return the column width in pixels
     */
    protected float computeColumnWidth() {
        // Landscape scales the long side by 525/1334, portrait the short side by 348/500; a 1920px
        // long side gives about 755.6px and a 1080px short side about 751.7px, which the int casts
        // at the call sites truncate.
        return isLandscape4 ? (float) ((double) screenLongSide * 525 / 1334.0) :
                (float) ((double) screenShortSide * 348 / 500.0);
    }

    protected float computeItemWidth() {
        // The column width times the current page ratio; a current book must exist, since its
        // dimension version is read first.
        return computeColumnWidth() * (dimensionRatio(PhotoBookManager.getInstance().getCurrentBook().getDimensionVersion()));
    }

    protected float dimensionRatio(String dimensionVersion) {
        return DimensionHelper.getInstance().getCurrentPageRatio();
    }

    protected void saveTemplatePage(WDPage currentPage) {
        // The page is tied to the current book and its photos attached before it replaces the page
        // at pageIndex and becomes the cover page, and only then is the book saved to storage.
        currentPage.setBook(PhotoBookManager.getInstance().getCurrentBook());
        currentPage.attachPhotos();

        PhotoBookManager.getInstance().getCurrentBook().setPageAt(currentPage, pageIndex);
        PhotoBookManager.getInstance().getCurrentBook().setCoverPage(currentPage);

        PhotoBookManager.getInstance().getCurrentBook().saveToStorage();
    }

    protected void applyLayoutToPage(WDPage currentPage, LayoutTemplate template){
        PhotoBook currentBook = PhotoBookManager.getInstance().getCurrentBook();
        // Only a single-cover page on this screen changes book colors, and only when a current
        // book exists.
        if (currentBook == null || !page.isSingleCover()) {
            return;
        }

        // A template's default background is applied unless the cover color was set manually; if
        // the new template has none but the page's current template has one, the cover color is
        // reset, again unless set manually.
        if (template.getDefaultBackground() != null && currentPage != null && !currentPage.getBook().isCoverColorManuallySet()) {
            currentBook.setPngColor(template.getDefaultBackground());
        }
        if (template.getDefaultBackground() == null && page.getTemplate() != null && page.getTemplate().getDefaultBackground() != null) {
            if (!currentBook.isCoverColorManuallySet()) {
                currentBook.resetCoverColor();
            }
        }

        // With a non-empty background color blacklist, the book background switches to the page's
        // next menu option when that differs from its current color option.
        if (currentPage != null && template.getBgColorBlacklist() != null && template.getBgColorBlacklist().size() > 0) {
            MenuItem2 o = currentPage.getNextMenuOption();
            MenuItem2 curColorOption = currentPage.getColorOption();
            if (curColorOption != null && o != null && !curColorOption.equals(o)) {
                currentBook.setBackgroundColor(o);
            }
        }
    }

    /**
     * The custom Adapter to handle show layout thumbnails in the gridView
     */
    public class LayoutAdapterBase extends ArrayAdapter<FrameLayout> {
        public LayoutAdapterBase(Context context) {
            super(context, R.layout.wd_pageview_grid_item);
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return layoutItems == null ? 0 : layoutItems.size();
        }
    }

    //////////////////////////////////////
    // Methods need to be implemented
    //////////////////////////////////////
    protected void prepareLayoutData(){
    }

    /**
     * Called at the end of setupGrid, after the grid is sized; empty here.
     */
    protected void populateView(){
    }

    @Override
    protected void clearDropboxSelection() {
    }
}
