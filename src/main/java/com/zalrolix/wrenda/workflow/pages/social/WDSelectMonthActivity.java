/*
 * Lets the user pick whole calendar months of Facebook or Instagram photos for a photo book,
 * showing one ViewPager page of twelve month cells per year. onCreate picks the photo source from
 * the intent, shows one page for the current year, and asks the source for albums. When the source
 * answers through onAlbumRequestError, the year range grows to cover its earliest and latest photo
 * timestamps, and refreshYears rebuilds the pages. Tapping a month toggles its timestamp in
 * selectedMonths; titles, counts and the final photo list are all rebuilt from that list by
 * collectSelectedPhotos. Next checks templates and the page limit, may load Facebook likes, then
 * openDesignBook trims and orders the photos and creates the book on a background task. The inner
 * adapter reads the activity's columns, landscape flag, yearByPosition and selection lists
 * directly.
 */
package com.zalrolix.wrenda.workflow.pages.social;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.GraphResponse;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;
import com.alnoro.wrenda.commonlibrary.view.AppToast;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrendafr.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WDSelectMonthActivity extends FBYActivity {

    private MonthPagerAdapter adapter;
    private static final String TAG = "WDSelectMonthActivity";
    private SocialPhotoSource socialSource;
    /**
     * Month cells per row: 3 in portrait and 6 in landscape, so a year page has 4 or 2 rows of
     * cells.
     */
    private int columns = 3;
    private boolean landscape = false;
    /**
     * Number of year pages. It is 1 until the source reports its timestamp range, then latest year
     * minus earliest year plus one.
     */
    private int yearCount = 1;
    private ProgressDialog progressDialog;
    private Photo selectedPhoto;
    private TextView yearText;
    private ViewGroup yearContainer;
    private ViewPager viewPager;
    private TextView selectedText;
    private PhotoSource photoSource;
    private ViewGroup titleContainer;
    /**
     * Newest and oldest photo timestamps. Both start at creation time and are replaced when the
     * source reports its range; the year of maxTimestamp is the last page.
     */
    private long maxTimestamp = System.currentTimeMillis();
    private long minTimestamp = System.currentTimeMillis();
    /**
     * Fixed at creation time and used to find the "current month", which gets special handling in
     * the grid and in fillPhotosFromMonths.
     */
    private long nowTimestamp = System.currentTimeMillis();
    /**
     * Month timestamps the user selected, in the order they were added. Every selected-photo list
     * is rebuilt from this list, so it is the single record of the selection.
     */
    private List<Long> selectedMonths = new ArrayList<>();
    /**
     * Months the user has turned off at least once. Entries are only added, never removed, so
     * fillPhotosFromMonths keeps skipping them even after they are selected again.
     */
    private List<Long> deselectedMonths = new ArrayList<>();
    /**
     * Keyed by the same month timestamps as the cells. A month with an entry shows the stored text
     * instead of a photo count and is skipped by fillPhotosFromMonths.
     */
    private Map<Long, String> printedMonthsData = new HashMap<>();
    private ProgressBar progressBar;
    /**
     * Maps pager position to calendar year. The adapter and the page listener read it, so it must
     * hold an entry for every position below yearCount.
     */
    private Map<Integer, Integer> yearByPosition = new HashMap<>();
    private ImageView leftArrow;
    private ImageView rightArrow;
    private boolean expandOnNext = false;
    /**
     * Chooses between fillPhotosFromMonths and a plain rebuild when the source's range arrives; a
     * month tap resets it to false.
     */
    private boolean fillRequested = false;

    /**
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Columns are recomputed before refreshYears because computeLayout derives rows and cell
        // sizes from them. Each page is then rebuilt with 3 or 6 columns.
        columns = (landscape = DisplayUtils.isScreenLandScape(this)) ? 6 : 3;

        refreshYears();
    }

    private void refreshYears() {
        int currentVisiblePos = viewPager.getCurrentItem();
        // Read before the map is cleared so the same year stays on screen after the rebuild, even
        // if positions shift when yearCount grows.
        int currentYear = yearByPosition.get(currentVisiblePos);
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis(maxTimestamp);
        int nowYear = nowCalendar.get(Calendar.YEAR);

        // Example: yearCount 3 and newest photo in year Y gives positions 0, 1, 2 mapped to Y-2,
        // Y-1, Y. If the visible year was Y, newPosition becomes 2.
        yearByPosition.clear();
        int newPosition = 0;
        for (int i = 0; i < yearCount; i++) {
            // Pages run from the oldest year up to the year of the newest photo.
            int year = nowYear - yearCount + 1 + i;
            yearByPosition.put(i, year);
            if (year == currentYear) {
                newPosition = i;
            }
        }

        // Layout is computed before the count and the notify, because the adapter's
        // getItemPosition returns POSITION_NONE and every page is rebuilt with the new sizes.
        adapter.computeLayout();
        adapter.setMonthCount(yearCount);
        adapter.notifyDataSetChanged();
        // Set after notifyDataSetChanged so the position is within the new page count.
        viewPager.setCurrentItem(newPosition);
        updateTitle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The landscape flag is assigned inside this expression and later decides whether
        // computeLayout subtracts the status bar height.
        columns = (landscape = DisplayUtils.isScreenLandScape(this)) ? 6 : 3;

        // The extra must name a PhotoSource constant, since valueOf throws on an unknown name.
        // socialSource is set only for Facebook or Instagram.
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("PHOTO_SOURCE"))) {
            photoSource = PhotoSource.valueOf(getIntent().getStringExtra("PHOTO_SOURCE"));
            if (PhotoSource.Facebook.equals(photoSource)) {
                socialSource = FacebookPhotos.getInstance();
            } else if (PhotoSource.Instagram.equals(photoSource)) {
                socialSource = InstagramPhotos.getInstance();
            }
        }
        setContentView(R.layout.activity_select_month);

        if(getSupportActionBar() != null){
            getSupportActionBar().b(true);
        }
        setTitle(R.string.SELECT_MONTH);


        yearContainer = (ViewGroup) findViewById(R.id.container_year);
        yearText = (TextView) findViewById(R.id.tv_year);
        titleContainer = (ViewGroup) findViewById(R.id.container_select_month_title);
        leftArrow = (ImageView) findViewById(R.id.iv_left_arrow);
        rightArrow = (ImageView) findViewById(R.id.iv_right_arrow);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                viewPager.c(View.FOCUS_LEFT);
            }
        });
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                viewPager.c(View.FOCUS_RIGHT);
            }
        });
        selectedText = (TextView) findViewById(R.id.tv_selected);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        updateTitle();
        viewPager = (MyViewPager)findViewById(R.id.rv_month);

        // Starts with a single page for the year of maxTimestamp, which is still creation time
        // here, until the source reports its real range.
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis(maxTimestamp);
        int nowYear = nowCalendar.get(Calendar.YEAR);
        yearByPosition.put(0, nowYear);

        adapter = new MonthPagerAdapter();
        adapter.setMonthCount(yearCount);
        adapter.computeLayout();
        adapter.notifyDataSetChanged();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        viewPager.a(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrollStateChanged(int state) {
            }

            // Keeps the year label and the arrow visibility in step with swipes as well as with
            // arrow taps.
            @Override public void onPageSelected(int position) {
                yearText.setText(String.format(Locale.ENGLISH, "%d", yearByPosition.get(position)));
                updateArrows();
            }

            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });

        columns = (landscape = DisplayUtils.isScreenLandScape(this)) ? 6 : 3;

        // One callback serves the album request. Its onAlbumReady clears the spinner, and its
        // onAlbumRequestError rebuilds the year pages from the source's timestamp range.
        final SocialPhotoSource.AlbumCallback albumCallback = new SocialPhotoSource.AlbumCallback() {
            @Override
            public void onAlbumReady(Album album) {
                updateTitle();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onRequestError(GraphResponse response) {

            }

            @Override
            public void onAlbumRequestError(GraphResponse response, Album album) {
                // Rebuilds the options menu so the Next item is recreated after the data arrives.
                invalidateOptionsMenu();

                long earliestTimestamp = socialSource.getEarliestTimestamp();
                long latestTimestamp = socialSource.getLatestTimestamp();

                // Example: earliest in year Y-2 and latest in year Y gives yearCount 3 with pages
                // Y-2 to Y. If latest is before earliest, one page for the current time is used.
                if (latestTimestamp >= earliestTimestamp) {
                    Calendar timeCalendar = Calendar.getInstance();
                    timeCalendar.setTimeInMillis(earliestTimestamp);
                    int earliestYear = timeCalendar.get(Calendar.YEAR);

                    timeCalendar.setTimeInMillis(latestTimestamp);
                    int latestYear = timeCalendar.get(Calendar.YEAR);

                    yearCount = latestYear - earliestYear + 1;

                    maxTimestamp = latestTimestamp;
                    minTimestamp = earliestTimestamp;
                } else {
                    yearCount = 1;
                    maxTimestamp = System.currentTimeMillis();
                    minTimestamp = System.currentTimeMillis();
                }

                Logger.d(TAG, "onGetCommonPagePhotos: " + yearCount + "  ts = " + maxTimestamp);
                refreshYears();
                updateTitle();
                // With fillRequested set, months are filled automatically and fillPhotosFromMonths
                // ends with its own refreshYears; otherwise the pages are rebuilt directly.
                if (fillRequested) {
                    fillPhotosFromMonths();
                } else {
                    refreshYears();
                }
                updateArrows();
            }

            @Override
            public void onAlbumPhotosError(GraphResponse response, Album album) {

            }
        };

        // Instagram always requests albums. The other source requests albums only when isAvailable
        // reports true, and otherwise asks for album details. All paths use the same callback.
        if (socialSource instanceof InstagramPhotos) {
            socialSource.requestAlbums(albumCallback);
        } else {
            if (socialSource.isAvailable()) {
                socialSource.requestAlbums(albumCallback);
            } else {
                socialSource.requestAlbumDetails(albumCallback);
            }
        }

        // The photo handed to this callback is kept and later passed to createBookFromPhotos along
        // with the chosen cover.
        socialSource.fetchPhotos(new SocialPhotoSource.PhotoCallback() {
            @Override
            public void onPhotoLoaded(Photo photo) {
                selectedPhoto = photo;
            }
        });
        updateArrows();

        // Loaded per source and account name; it affects cell labels and which months auto-fill
        // may take.
        printedMonthsData = AccountManager.getPrintedMonthsData(photoSource, socialSource.getName());
    }

    @Override
    protected void onBackAction() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (socialSource != null)
            socialSource.refresh();
    }


    /**
     * Uses the singular title for exactly one photo, the counted title for two or more, and the
     * plain screen title when nothing is selected.
     */
    private void updateTitle() {
        List<Photo> selected = collectSelectedPhotos();
        if (selected != null && !selected.isEmpty()) {
            if (selected.size() == 1) {
                setTitle(String.format(AppStrings.getString(R.string.TXT_SELECT_ONEPHOTO_TITLE), 1));
            } else {
                setTitle(String.format(AppStrings.getString(R.string.SELECTED_NUMBER), selected.size()));
            }
        } else {
            setTitle(R.string.SELECT_MONTH);
        }
    }

    /**
     * Auto-selects months from newest to oldest until at least 20 photos are selected, then
     * rebuilds the pages so the cells show as selected.
     */
    private void fillPhotosFromMonths() {
        List<Photo> selected = collectSelectedPhotos();

        Pair<Integer, Integer> yearAndMonth1 = DisplayUtils.getMonthAndYear(maxTimestamp);
        Pair<Integer, Integer> yearAndMonth2 = DisplayUtils.getMonthAndYear(minTimestamp);
        Pair<Integer, Integer> yearAndMonth3 = DisplayUtils.getMonthAndYear(nowTimestamp);

        // Walks from the year of the newest photo down to the year of the oldest, and within each
        // year from month 12 down to 1.
        for (int year = yearAndMonth1.first; year >= yearAndMonth2.first; year--) {
            for (int month = 12; month >= 1; month--) {
                // Checked once per month, before adding, so the total can pass 20. For example, 18
                // photos plus a 5-photo month gives 23.
                if (selected.size() < 20) {
                    Date date1 = DisplayUtils.calculateDateByYearAndMonth(year, month);

                    // Skips the current month, months already chosen, months the user turned off,
                    // and months with printed data. The current-month test compares month-1 with
                    // the pair's second value, which is treated as zero-based.
                    if (year == yearAndMonth3.first && month - 1 == yearAndMonth3.second
                            || selectedMonths.contains(date1.getTime())
                            || deselectedMonths.contains(date1.getTime())
                            || printedMonthsData.keySet().contains(date1.getTime())) {
                        continue;
                    } else {
                        // Only months that have photos are added. Empty months are left unselected
                        // and the walk goes on.
                        List<Photo> photos = socialSource.getPhotosForMonth(date1.getTime());
                        if (photos.size() > 0) {
                            selectedMonths.add(date1.getTime());
                            selected.addAll(photos);
                        }
                    }
                }
            }
        }
        refreshYears();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id doubles as the menu item id, which onOptionsItemSelected matches
        // to spot Next.
        MenuItem item = menu.add(0, R.string.TXT_NEXT, 0, R.string.TXT_NEXT);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's Up button closes the screen without creating a book.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.string.TXT_NEXT) {
            Logger.d(TAG, "onOptionsItemSelected: ");
            List<Photo> selected = collectSelectedPhotos();
            PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
            // Over the page limit, the user is warned but can still go on; openDesignBook then
            // keeps only the most liked photos up to the limit.
            if (selected.size() > DeveloperPreference.pageMaxNumWithCover(photoBook.isSquare())) {
                new AlertDialog.Builder(WDSelectMonthActivity.this)
                        .setTitle(R.string.PHOTO_NUMBER_OVER_LIMIT_TITLE)
                        .setMessage(R.string.SELECT_MOST_LIKES_PHOTO)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                goNext();
                            }
                        }).setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create().show();
            } else {
                goNext();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The message depends on network availability; the retry button runs goNext again, which shows
     * this dialog again if templates are still missing.
     */
    private void showPriceError() {
        try {
            String msg = DisplayUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())? AppStrings.getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR): AppStrings.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
            AlertDialog.Builder builder = new AlertDialog.Builder(WDSelectMonthActivity.this);
            builder.setTitle(R.string.strGetPriceErrorTitle).setMessage(msg).
                    setNegativeButton(R.string.strGetPriceErrorLater, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).setPositiveButton(R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    goNext();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh list on each call by asking the source for each selected month in selection
     * order. The result is empty, not null, when nothing is selected, and callers may sort or trim
     * it freely.
     */
    private List<Photo> collectSelectedPhotos() {
        List<Photo> selected = new ArrayList<Photo>();
        if (!selectedMonths.isEmpty()) {
            for (long timestamp : selectedMonths) {
                selected.addAll(socialSource.getPhotosForMonth(timestamp));
            }
        }
        return selected;
    }

    /**
     * Requires layout templates for the book's shape and a non-empty selection before it shows the
     * progress dialog. That dialog is dismissed only by the background task that openDesignBook
     * starts.
     */
    private void goNext() {
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
        boolean isSquareBook = photoBook != null && photoBook.isSquare();
        // The first argument depends on whether the current book is square; a null book is treated
        // as not square.
        ArrayList<LayoutTemplate> templates = LayoutTemplateManager.getInstance().getTemplatesInRange(isSquareBook ? 1 : 0, -1);
        // A missing or empty template list is reported as a price error rather than a selection
        // problem.
        if (templates == null || templates.size() <= 0) {
            showPriceError();
        } else {
            final List<Photo> selected = collectSelectedPhotos();
            // With no month selected, only a toast is shown and no progress dialog appears.
            if (selected.size() <= 0) {
                AppToast.makeText(this, R.string.SELECT_MONTH_TO_CONTINUE, 0).show();
            } else {
                progressDialog = ProgressDialog.show(this, null, AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));

                // For Facebook, likes are loaded before the book is opened, because openDesignBook
                // ranks photos by likesCount. In this callback, openDesignBook is reached only
                // through onRequestError.
                if (socialSource instanceof FacebookPhotos) {
                    ((FacebookPhotos) socialSource).loadPhotoLikes(selected, new SocialPhotoSource.AlbumCallback() {
                        @Override
                        public void onAlbumReady(Album album) {

                        }

                        @Override
                        public void onRequestError(GraphResponse response) {
                            Logger.d(TAG, "onGetLikesComplete: response" + response.getRawResponse());
                            openDesignBook(selected);
                        }

                        @Override
                        public void onAlbumRequestError(GraphResponse response, Album album) {

                        }

                        @Override
                        public void onAlbumPhotosError(GraphResponse response, Album album) {
                            Logger.d(TAG, "onGetPageLikes: response" + response.getRawResponse());
                        }
                    });
                } else {
                    openDesignBook(selected);
                }
                Logger.d(TAG, "goNext: socialPhotos size " + selected.size());
            }
        }

    }

    /**
     * Trims to the page limit, builds a title from the photos' date range, builds a JSON record of
     * the chosen months, then creates the book and opens the design screen off the main thread.
     */
    private void openDesignBook(List<Photo> selected) {
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
        // Sorting by likes before subList keeps the most liked photos. The subList is a view of
        // the caller's list, and the background task sorts it in place.
        if (selected.size() > DeveloperPreference.pageMaxNumWithCover(photoBook.isSquare())) {
            Collections.sort(selected, new WDSelectMonthActivity.LikesCountComparator());
            selected = selected.subList(0, DeveloperPreference.pageMaxNumWithCover(photoBook.isSquare()));
        }
        // Despite the names, tempMax starts at maxTimestamp and drops to the earliest photo
        // timestamp, while tempMin starts at 0 and rises to the latest. So fromTimestamp is the
        // oldest photo's time and toTimestamp the newest.
        long tempMax = maxTimestamp, tempMin = 0;
        for (Photo p : selected) {
            if (p.timestamp > tempMin) {
                tempMin = p.timestamp;
            }
            if (p.timestamp < tempMax) {
                tempMax = p.timestamp;
            }
        }
        final long fromTimestamp = tempMax;
        final long toTimestamp = tempMin;
        Pair<Integer, Integer> fromYearAndMonth = DisplayUtils.getMonthAndYear(fromTimestamp);
        Pair<Integer, Integer> toYearAndMonth = DisplayUtils.getMonthAndYear(toTimestamp);
        SimpleDateFormat fullDate = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
        SimpleDateFormat shortMonth = new SimpleDateFormat("MMMM", Locale.ENGLISH);
        String fromMonthString = fullDate.format(new Date(fromTimestamp));
        String toMonthString = fullDate.format(new Date(toTimestamp));

        final String title;
        // When both ends fall in the same month, the title is that one month and year in the "MMMM
        // yyyy" pattern.
        if (fromYearAndMonth.first.equals(toYearAndMonth.first) && fromYearAndMonth.second.equals(toYearAndMonth.second)) {
            title = fullDate.format(new Date(toTimestamp));
        } else if (fromYearAndMonth.first.equals(toYearAndMonth.first)) {
            fromMonthString = shortMonth.format(new Date(fromTimestamp));
            title = String.format("%s - %s", fromMonthString, toMonthString);
        } else {
            title = String.format("%s - %s", fromMonthString, toMonthString);
        }
        // The payload is shaped as {source label in lower case: {"user_id": source name, "months":
        // ["yyyy-MM", ...]}}. The months come from selectedMonths, so trimmed photos do not remove
        // their month.
        JSONObject source = new JSONObject();
        try {
            JSONObject sourceDetail = new JSONObject();
            sourceDetail.put("user_id", socialSource.getName());

            JSONArray months = new JSONArray();
            SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM", Locale.ENGLISH);
            for (Long timestamp : selectedMonths) {
                months.put(monthFormat.format(new Date(timestamp)));
            }

            sourceDetail.put("months", months);
            source.put(photoSource.getLabel().toLowerCase(), sourceDetail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject payload = source;
        final List<Photo> bookPhotos = selected;

        TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected Void doInBackground(Void... params) {
                // The most liked photo becomes the cover.
                Collections.sort(bookPhotos, new WDSelectMonthActivity.LikesCountComparator());
                // Collections.sort is stable, so among equally liked photos the cover is the one
                // that came first in the list. The list is not empty because goNext refuses an
                // empty selection.
                Photo cover = bookPhotos.get(0);
                // After the cover is picked, the pages are put in time order: oldest first for
                // Instagram and newest first for the other source.
                if (socialSource instanceof InstagramPhotos) {
                    Collections.sort(bookPhotos, new WDSelectMonthActivity.AscendingTimestampComparator());
                } else {
                    Collections.sort(bookPhotos, new WDSelectMonthActivity.DescendingTimestampComparator());
                }

                // The book is built on the background thread; the design screen is started and
                // this screen finished right after it returns.
                PhotoBookManager.getInstance().createBookFromPhotos(title, bookPhotos, payload, selectedPhoto, cover);

                Intent intent = new Intent(WDSelectMonthActivity.this, WDDesignPhotoBookActivity.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);

                finish();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The progress dialog shown in goNext is closed here, after the book has been
                // created.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }, new Void[]{});
    }

    /**
     * INVISIBLE rather than GONE keeps the arrows' space in the layout. The left arrow hides on
     * the first page and the right arrow hides on the last page or when there is no adapter yet.
     */
    private void updateArrows() {
        leftArrow.setEnabled(viewPager.getCurrentItem() > 0);
        leftArrow.setVisibility(viewPager.getCurrentItem() > 0 ? View.VISIBLE : View.INVISIBLE);
        if (adapter != null && viewPager.getCurrentItem() < adapter.getCount() - 1) {
            rightArrow.setEnabled(true);
            rightArrow.setVisibility(View.VISIBLE);
        } else {
            rightArrow.setEnabled(false);
            rightArrow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Moves one month between selected and unselected. The third parameter is not read.
     */
    private void toggleMonthSelection(TextView monthView, Date date, TextView printedDateView) {
        // Only a switch from selected to unselected is recorded, so auto-fill will not pick that
        // month again.
        if (monthView.isSelected() && !deselectedMonths.contains(date.getTime())) {
            deselectedMonths.add(date.getTime());
        }
        monthView.setSelected(!monthView.isSelected());
        if (monthView.isSelected()) {
            if (!selectedMonths.contains(date.getTime()))
                selectedMonths.add(date.getTime());
        } else {
            // Long.valueOf makes this call remove(Object) and not remove(int index), which would
            // treat the timestamp as a list position.
            if (selectedMonths.contains(date.getTime()))
                selectedMonths.remove(Long.valueOf(date.getTime()));
        }
        updateTitle();
    }

    /**
     * Pages of month cells, one page per year.
     */
    public class MonthPagerAdapter extends PagerAdapter {
        /**
         * Set to the page ViewPager marks as current and returned by getPrimaryView.
         */
        private View primaryView;
        private int maxCellSize = 0;
        private int cellSize = 0;
        private int rows = 0;
        /**
         * Starts at 20dp but is replaced by computeLayout. The same value indents the page
         * container and is added again to each cell's left margin.
         */
        private int sideMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);
        private int smallMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15);
        private int gap = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10);
        private int bottomPadding = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);
        private int pageWidth = 0;

        public void computeLayout() {
            DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(WDSelectMonthActivity.this);

            // Twelve months per page, so 3 columns gives 4 rows and 6 columns gives 2 rows.
            rows = 12 / columns;

            // Measured with UNSPECIFIED specs to get each header's natural height before the real
            // layout pass, because cell size depends on the space left below them.
            yearContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            selectedText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            titleContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // The status bar height is subtracted only in portrait.
            int statusBarHeight = !landscape? DisplayUtils.getStatusHeight(WDSelectMonthActivity.this) : 0;
            // Vertical room per row: screen height minus action bar, headers, margins, an extra
            // 10dp, bottom padding and status bar, divided by rows.
            int tempSize = (metrics.heightPixels - getActionBarHeight() - yearContainer.getMeasuredHeight() - titleContainer.getMeasuredHeight()
                    - smallMargin - gap - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10) - bottomPadding - statusBarHeight) / rows;
            // The cell is the smaller of the width share, (width - 40dp) / columns, and the height
            // share. Example: 1080px wide at 3px per dp and 3 columns gives (1080 - 120) / 3 = 320
            // when height allows.
            this.maxCellSize = this.cellSize = Math.min((metrics.widthPixels - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20) * 2) / columns, tempSize);

            // On screens from 7 inches up, the visible circle is capped at 100, 120, 130 or 140dp
            // by size band, while maxCellSize keeps the full cell. Smaller screens get no cap.
            double diagonalInches = PurpleRainApp.getLastInstance().getRealDiagonalInches();
            boolean is7 = diagonalInches >= 7 && diagonalInches < 8;
            boolean is8 = diagonalInches >= 8 && diagonalInches < 9;
            boolean is9 = diagonalInches >= 9 && diagonalInches < 10;
            boolean isLargerThan9 = diagonalInches >= 10;
            if (is7) {
                this.cellSize = Math.min(maxCellSize, DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 100));
            } else if (is8) {
                this.cellSize = Math.min(maxCellSize, DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 120));
            } else if (is9) {
                this.cellSize = Math.min(maxCellSize, DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 130));
            } else if (isLargerThan9) {
                this.cellSize = Math.min(maxCellSize, DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 140));
            }

            // Shrink the outer cell until the side margin covers the cell padding.
            int sizeDiff;
            int margin;
            // The cellSize terms cancel, so margin = (width - columns × maxCellSize) / 2. Because
            // maxCellSize is post-decremented in the test, it ends one pixel below the size the
            // final margin used. Example: width 1080, 3 columns, both sizes 320 gives margin 60,
            // loop exits, maxCellSize 319.
            do {
                sizeDiff = maxCellSize - cellSize;
                margin = ((metrics.widthPixels - cellSize * columns) - (columns * sizeDiff)) / 2;
            } while ((((maxCellSize-- - cellSize) / 2) + margin) < sizeDiff);
            this.sideMargin = margin;

            pageWidth = metrics.widthPixels;
        }

        private int monthCount = 0;

        @Override public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * This value is the number of year pages, not months; refreshYears passes yearCount.
         */
        public void setMonthCount(int monthCount) {
            this.monthCount = monthCount;
        }

        @Override
        public int getCount() {
            return monthCount;
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Builds one year page: a FrameLayout with rows × columns month cells placed by
            // explicit margins, each labelled, coloured and given a click action by its photo
            // count and where its month falls relative to the current month.
            final int displayYear = yearByPosition.get(position);
            FrameLayout monthContainer = new FrameLayout(container.getContext());
            // The page container is the full screen width and centred, with sideMargin on both
            // sides.
            FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(pageWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearParams.leftMargin = sideMargin;
            linearParams.rightMargin = sideMargin;
            linearParams.gravity = Gravity.CENTER_HORIZONTAL;
            monthContainer.setLayoutParams(linearParams);
            // Cells are placed by absolute margins, not a grid: left = sideMargin + col ×
            // maxCellSize, top = row × maxCellSize.
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    final FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(container.getContext()).inflate(R.layout.list_item_select_month, monthContainer, false);
                    FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(maxCellSize, maxCellSize);
                    frameLayoutParams.leftMargin = sideMargin + col * maxCellSize;
                    frameLayoutParams.topMargin = row * maxCellSize;
                    frameLayout.setLayoutParams(frameLayoutParams);
                    final TextView monthText = (TextView) frameLayout.findViewById(R.id.tv_month);
                    final TextView printedDateText = (TextView) frameLayout.findViewById(R.id.tv_printed_date);
                    // Months are numbered 1 to 12 across rows. Example: 3 columns, row 1, col 2
                    // gives index 6.
                    int index = col + row * columns + 1;
                    final Date date = DisplayUtils.calculateDateByYearAndMonth(displayYear, index);
                    // The pair's first value is taken as the year and its second is compared with
                    // index - 1 below, so it is treated as a zero-based month.
                    final Pair<Integer, Integer> yearAndMonth = DisplayUtils.getMonthAndYear(nowTimestamp);
                    // A month is past if its year is earlier, or if in the current year its
                    // zero-based month is below the current one. The current month itself is not
                    // past.
                    final boolean isPastMonth = (displayYear == yearAndMonth.first && index - 1 < yearAndMonth.second) || (displayYear < yearAndMonth.first);
                    // Developer option that lets the current month be shown and selected like a
                    // past month.
                    final boolean showCurrentMonth = com.zalrolix.wrenda.tools.AppPreferences.instance().getBoolean("SocialCurrentMonthOption", false);

                    if( date != null) {
                        List<Photo> socialPhotos = socialSource.getPhotosForMonth(date.getTime());
                        // Printed text replaces the photo count, and the clearing rule below is
                        // skipped for those months.
                        if (printedMonthsData.keySet().contains(date.getTime())) {
                            printedDateText.setText(printedMonthsData.get(date.getTime()));
                        } else {
                            // Zero and two or more photos use the plural string; exactly one uses
                            // the singular.
                            if (socialPhotos.size() != 1) {
                                printedDateText.setText(String.format(AppStrings.getString(R.string.TXT_COUNT_PHOTOS), socialPhotos.size()));
                            } else {
                                printedDateText.setText(String.format(AppStrings.getString(R.string.TXT_COUNT_PHOTO), socialPhotos.size()));
                            }

                            // The count is cleared for every future month, and for the current
                            // month unless the option is on, so those cells show no count.
                            if(!isPastMonth && (!showCurrentMonth || displayYear != yearAndMonth.first || index - 1 != yearAndMonth.second))
                                printedDateText.setText("");
                        }

                        printedDateText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        Math.min(maxCellSize - printedDateText.getMeasuredHeight(), cellSize);

                        // A month is selectable only when it has photos and is not the current
                        // month, unless the option allows the current month.
                        if (socialPhotos != null && !socialPhotos.isEmpty() && (displayYear != yearAndMonth.first || index - 1 != yearAndMonth.second || showCurrentMonth)) {
                            monthText.setTag(socialPhotos.size());
                            monthText.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    fillRequested = false;
                                    if (!monthText.isSelected()) {
                                        selectedMonths.contains(date.getTime());
                                    }
                                    toggleMonthSelection(monthText, date, null);
                                }
                            });
                            monthText.setTextColor(getResources().getColorStateList(R.color.select_month_text_color));
                            monthText.setBackgroundResource(R.drawable.circle_bg_green);
                        } else {
                            monthText.setTextColor(getResources().getColorStateList(R.color.select_month_text_color_disabled));
                            monthText.setBackgroundResource(R.drawable.circle_bg_green_disabled);
                            // Past empty months get a grey style over the disabled style, so they
                            // look different from future months.
                            if(isPastMonth) {
                                monthText.setTextColor(WDSelectMonthActivity.this.getResources().getColor(R.color.select_month_circle_bg_normal_gray));
                                monthText.setBackgroundResource(R.drawable.circle_bg_past);
                            }
                            monthText.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    Logger.d(TAG, "onClick: ");
                                    // A tap on an unselectable cell explains why: the current
                                    // month gets its own alert, and every other such month gets
                                    // the no-photos alert.
                                    if (displayYear == yearAndMonth.first && index - 1 == yearAndMonth.second) {
                                        new AlertDialog.Builder(WDSelectMonthActivity.this)
                                                .setTitle(R.string.CURRENT_MONTH)
                                                .setMessage(R.string.CURRENT_MONTH_ALERT_MSG)
                                                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                }).create().show();
                                    } else {
                                        new AlertDialog.Builder(WDSelectMonthActivity.this)
                                                .setTitle(R.string.NO_PHOTO)
                                                .setMessage(R.string.NO_PHOTO_THIS_MONTH)
                                                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                }).create().show();
                                    }
                                }
                            });
                        }

                        // Selection is restored from selectedMonths each time a page is built, so
                        // rebuilt pages keep what the user chose.
                        monthText.setSelected(selectedMonths.contains(date.getTime()));
                        monthText.setText(new SimpleDateFormat("MMM", Locale.ENGLISH).format(date));
                    }

                    printedDateText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    // The circle leaves room for the label. Example: maxCellSize 319, label height
                    // 45 and cellSize 320 gives a 274px circle.
                    int cellContentSize = Math.min(maxCellSize - printedDateText.getMeasuredHeight(), cellSize);

                    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(cellContentSize, cellContentSize);
                    linearLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    monthText.setLayoutParams(linearLayoutParams);

                    monthContainer.addView(frameLayout);
                }
            }

            // Pages are added at index 0 of the container; ViewPager positions them by its own
            // layout.
            container.addView(monthContainer, 0);
            return monthContainer;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            primaryView = (View) object;
        }

        public View getPrimaryView() {
            return primaryView;
        }

        /**
         * POSITION_NONE makes ViewPager destroy and rebuild every page on notifyDataSetChanged,
         * which is how new years, sizes and selection states reach pages already on screen.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }
    }

    /**
     * Orders photos by likesCount, highest first, by subtracting the first photo's count from the
     * second's.
     */
    private static class LikesCountComparator implements Comparator {

        @Override
        public int compare(Object o, Object o2) {
            return compareLikes((Photo)o, (Photo)o2);
        }

        public int compareLikes(Photo p1, Photo p2) {
            return p2.likesCount - p1.likesCount;
        }
    }
    
    private static class AscendingTimestampComparator implements Comparator {

        @Override
        public int compare(Object o, Object o2) {
            return compareTimestamps((Photo)o, (Photo)o2);
        }

        /**
         * Returns the sign of the long difference instead of casting it to int, since a timestamp
         * gap can exceed the int range and flip the order.
         */
        public int compareTimestamps(Photo p1, Photo p2) {
            long diff = p1.timestamp - p2.timestamp;
            if (diff < 0) {
                return -1;
            } else if (diff > 0) {
                return 1;
            }
            return 0; // same timestamp
        }
    }

    private static class DescendingTimestampComparator implements Comparator {

        @Override
        public int compare(Object o, Object o2) {
            return compareTimestamps((Photo)o, (Photo)o2);
        }

        /**
         * Same as the ascending comparator with the operands swapped, so newer timestamps come
         * first.
         */
        public int compareTimestamps(Photo p1, Photo p2) {
            long diff = p2.timestamp - p1.timestamp;
            if (diff < 0) {
                return -1;
            } else if (diff > 0) {
                return 1;
            }
            return 0; // same timestamp
        }
    }
}
