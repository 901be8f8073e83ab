/*
 * Runs a two-pane screen: a template pager in the top container and a photo picker in the bottom
 * one, with the split between them expressed as LinearLayout weights that sum to 100. onCreate
 * reads the page and options from the intent, works out the allowed range of the top pane's share
 * and adds both fragments. onPageSelected, onScaleChanged and onRotationChanged, called back
 * through LayoutCallback, then resize the panes by clamping or animating that share between
 * minTopPercent and maxTopPercent. Results of activities started from here are either returned
 * straight to the caller or routed to the photo picker or its Facebook source.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dropbox.core.android.Auth;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxController;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxPhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookAlbumSource;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrendafr.R;

/**
 * This is the main UI with a fragment for displaying templates
 * and a fragment for selecting photos
 *
 */
public class WDChangeLayoutActivity extends FBYActivity implements LayoutCallback {
	public static final String TAG = WDChangeLayoutActivity.class.getSimpleName();

	private WDPage page;
	private boolean isChangingLayout;
	protected boolean jumpToEditPage = false;
	protected ChangeLayoutManager.UpdateScope coverListMode = ChangeLayoutManager.UpdateScope.All;
	protected String title = null;
	/**
	 * Static and shared by every instance: true from onStart until onStop.
	 */
	public static boolean isShowing = false;

	private WDTemplatePagerFragment templatePagerFragment;
	private SelectPhotoMainFragment selectPhotoFragment;

	private FrameLayout topContainer;
	private FrameLayout bottomContainer;

	private DisplayMetrics screenMetrics = null;
	/**
	 * Set from the measured screen in onCreate and from the new orientation in
	 * onConfigurationChanged; it selects the landscape branches of the size computation.
	 */
	private boolean isLandscape3 = false;
	/**
	 * Height reported by the pager when the selected page has a title, otherwise 0; when non-zero
	 * it is added into the minimum top height.
	 */
	private int titleHeight = 0;
	private float screenWidth = 0;
	private int navHeight = 0;
	/**
	 * Bounds for the top pane's share, as a percentage of totalHeight; the bottom pane always gets
	 * the rest of 100.
	 */
	private float minTopPercent;
	private float maxTopPercent;
	private float totalHeight;
	/**
	 * Last share set by dragging, kept unclamped; it is clamped only when an animation starts from
	 * it.
	 */
	private float currentTopPercent;
	private Album latestAlbum;
	private PhotoSource latestSource;
	/**
	 * The screen width is divided by one of these and then by 1.3333334 to get the top pane's
	 * maximum (width divisor) and minimum (height divisor) heights.
	 */
	private final static float portraitWidthDivisor = 1.0f;
	private final static float portraitHeightDivisor = 2.2f;
	private final static float landscapeWidthDivisor = 5.2f;
	private final static float landscapeHeightDivisor = 5.2f;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// "Landscape"
			Logger.d(TAG, "onConfigurationChanged--->Landscape!");
			isLandscape3 = true;
		}else{
			// "Portrait"
			Logger.d(TAG, "onConfigurationChanged--->portrait!");
			isLandscape3 = false;
		}
		// The bounds must be recomputed before onRotationChanged, which reads them; a velocity of
		// -1 makes the panes settle on the minimum.
		calMaxAndMinTopPercent();
		onRotationChanged(-1);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changelyout);

		topContainer = (FrameLayout) findViewById(R.id.templates_view_top);
		bottomContainer = (FrameLayout) findViewById(R.id.selectphot_view_bottom);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.b(true);
			actionBar.a(true);
		}

		// check screen orientation and init total height
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();

		display.getMetrics(metrics);
		int height;
		int width = metrics.widthPixels;
		// totalHeight starts as the width in landscape and the height in portrait;
		// calMaxAndMinTopPercent replaces it with the height minus status and navigation bars
		// whenever it runs.
		if (metrics.widthPixels > metrics.heightPixels) {
			isLandscape3 = true;
			height = metrics.heightPixels;
			totalHeight = width;
		}else{
			height = metrics.heightPixels;
			isLandscape3 = false;
			totalHeight = height;
		}

		// Both bounds can be passed in; if either is missing (-1) both are computed. The template
		// fragment does not exist yet, so this call cannot hand it the metrics; onPageSelected
		// does that later.
		maxTopPercent = getIntent().getIntExtra("EXTRA_PERCENT_TOP", -1);
		minTopPercent = getIntent().getIntExtra("EXTRA_MINIMUM_HEIGHT_TOP", -1);

		if(maxTopPercent == -1 || minTopPercent == -1){
			calMaxAndMinTopPercent();
		}

		// Read from parent activity to get the selected page index
		Intent intent = getIntent();
		// Any exception while reading extras is printed and swallowed, so fields read after the
		// failing step keep their defaults and page may stay null.
		try{
			int pageIndex = intent.getIntExtra("page_index", -1);
			// Without a page index the activity finishes and returns before any fragment is
			// created.
			if (pageIndex == -1) {
				finish();
				return;
			}else{
				PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
				page = book.getPageAt(pageIndex);
			}

			latestAlbum =  (Album) intent.getExtras().get("latestAlbum");
			latestSource = (PhotoSource) intent.getExtras().get("latestSource");

			if (intent.getExtras().containsKey("changlayout")) {
				isChangingLayout = intent.getExtras().getBoolean("changlayout");
			}

			page.isEnlargeMode();
			if(intent.getExtras().containsKey("jumptoeditpage")) {
				jumpToEditPage = intent.getBooleanExtra("jumptoeditpage", false);
			}
			if(intent.getExtras().containsKey("coverTemplateListMode")) {
				coverListMode = (ChangeLayoutManager.UpdateScope) intent.getSerializableExtra("coverTemplateListMode");
			}
			title = intent.getStringExtra("title");
		}catch(Exception e){
			e.printStackTrace();
		}
		// Instantiate the fragments
		selectPhotoFragment = new SelectPhotoMainFragment();
		selectPhotoFragment.setShowRecent(true);

		// The pager gets the changing-layout flag as an argument and this activity as its
		// LayoutCallback, which is how page, scale and rotation events come back here.
		templatePagerFragment = new WDTemplatePagerFragment();
		Bundle args = new Bundle();
		args.putBoolean("changlayout",isChangingLayout);
		templatePagerFragment.setArguments(args);
		templatePagerFragment.setLayoutListener(this);
		if(page != null){
			templatePagerFragment.setLayoutMode(page.getLayoutMode());
		}
		selectPhotoFragment.setForceFinish(true);

		// Add the template and photo fragments
		displayMobileLayout();

		// The panes open at the minimum top share.
		updateWeights(minTopPercent);

		selectPhotoFragment.setSingleMode(false);
		selectPhotoFragment.setPhotoBookEditing(true);

		updateTitle(isLandscape3);

	}

	/**
	 * Shows the mobile UI (with a {@link WDTemplatePagerFragment} and a {@link SelectPhotoMainFragment})
	 */
	private void displayMobileLayout() {

		FragmentManager fm = getSupportFragmentManager();
		// Start adding, replacing and hiding fragments in a transaction

		FragmentTransaction transaction =
				fm.a();

		// Each fragment takes one of two branches depending on whether it is already added, and is
		// placed in the top or bottom container by id.
		if (templatePagerFragment.isAdded()) {
			transaction.c(templatePagerFragment);
		} else {
			transaction.b(R.id.templates_view_top, templatePagerFragment);
		}

		if (selectPhotoFragment.isAdded()) {
			transaction.c(selectPhotoFragment);
		} else {
			transaction.b(R.id.selectphot_view_bottom, selectPhotoFragment);

		}
		try{
			transaction.c();
		}catch(IllegalStateException e){
			e.printStackTrace();
		}
		// The updater is static on SelectPhotoMainFragment, so it is set here and again in
		// onResume, and cleared with null in onBackPressed and onDestroy.
		SelectPhotoMainFragment.setInternalSelectPhotoUpdater(templatePagerFragment);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		try{
			super.onStart();
			AmplitudeTracker.pageChangeLayoutScreenDisplayed();
			isShowing = true;
			// Reopens the picker at the source and album the caller passed; with neither it falls
			// back to the local source with no album. Exceptions are printed and swallowed.
			if(selectPhotoFragment != null && (latestAlbum != null || latestSource != null)){
				selectPhotoFragment.setCurrentSource(latestSource,latestAlbum);
			}else{
				selectPhotoFragment.setCurrentSource(PhotoSource.Local, null);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		isShowing = false;
		AmplitudeTracker.pageChangeLayoutScreenHidden();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.sendTaplyticsView(this, "ChangeLayout");
		if (templatePagerFragment != null) {
			// The latest source and album are handed to the pager on every resume, not only the
			// first.
			templatePagerFragment.setSourceAndAlbum(latestSource, latestAlbum);
			SelectPhotoMainFragment.setInternalSelectPhotoUpdater(templatePagerFragment);
		}

		syncDropboxLogin();
		updateTitle(isLandscape3);
	}

	private void syncDropboxLogin() {
		// Acts only while not signed in: a non-empty token from Dropbox's Auth leads to saving the
		// selected albums and marking the source logged in; failures go to PhotobookLogger instead
		// of being thrown.
		if (!DropboxPhotoSource.getSignStatus()) {
			DropboxPhotoSource dropboxSource = (DropboxPhotoSource) selectPhotoFragment.fragmentsBySource.get(PhotoSource.Dropbox);
			if ((!TextUtils.isEmpty(Auth.getOAuth2Token()) || DropboxPhotoSource.getSignStatus()) ) {
				try {
					dropboxSource.saveSelectedAlbums();
					DropboxPhotoSource.setLoggedIn(true);
				}catch(Exception e) {
					PhotobookLogger.sendExceptionToGA(e);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
	}

	@Override
	protected void clearDropboxSelection() {
		if(selectPhotoFragment != null)
			DropboxController.sharedController().clearSelection();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled, including ids other than home.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// The press is handled only when the picker is visible and allows leaving its current
		// source; otherwise nothing happens here.
		if ( selectPhotoFragment.isVisible()) {
			if (selectPhotoFragment.canLeaveCurrentSource()) {
				// let the activity handle the back press itself.
				SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
				super.onBackPressed();

				// Amplitude Tracker
				AmplitudeTracker.pageChangeLayoutScreenBackButtonTapped();
			}
		}
	}

	public void saveSelectPhotoState() {
		if(selectPhotoFragment != null) {
			selectPhotoFragment.saveState();
		}
	}

	@Override
	public void onPageSelected(int scrollablePortionHeight, boolean hasTitle) {
		// Update the height, the title view's height may change
		titleHeight = hasTitle ? scrollablePortionHeight : 0;
		// The minimum height depends on titleHeight, so the bounds are recomputed before resizing;
		// on small screens the top pane then opens to the maximum, otherwise to the minimum.
		calMaxAndMinTopPercent();

		if(this.templatePagerFragment != null){
			this.templatePagerFragment.updateLayoutSizes();
			this.templatePagerFragment.notifyAdapterChanged();
		}
		if (this.templatePagerFragment != null && this.templatePagerFragment.isSmallScreen()) {
			updateWeights(maxTopPercent);
		}else{
			updateWeights(minTopPercent);
		}
		Logger.d(TAG, "onLayoutSizeChanged: titleHeight " + titleHeight + " topPercent = " + minTopPercent);
	}

	@Override
	public void onScaleChanged(float topPercent) {
		// The callback delivers a pixel height: toPercent converts it, updateWeights clamps it,
		// and the unclamped value is kept as the start of the next animation.
		currentTopPercent = toPercent(topPercent);
		updateWeights(currentTopPercent);
		requestLayout();
	}

	public void requestLayout(){
		ViewGroup container = (ViewGroup) findViewById(R.id.activity_split_pane);
		container.requestLayout();
	}

	@Override
	public void onRotationChanged(final float velocity) {
		requestLayout();
		// A positive velocity expands toward the maximum; anything else, including the -1 from
		// onConfigurationChanged, settles on the minimum. The animation starts from the last
		// dragged share clamped into range.
		final float finalTarget = velocity > 0 ? maxTopPercent : minTopPercent;
		ValueAnimator animator = ValueAnimator.ofFloat(clampTopPercent(currentTopPercent), finalTarget).setDuration(600);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				// Each frame sets the top weight to the animated share and the bottom weight to
				// the rest of 100, like updateWeights but without clamping.
				float topPercent = (Float) valueAnimator.getAnimatedValue();
				topContainer.setLayoutParams
						(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, topPercent));
				bottomContainer.setLayoutParams
						(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 100 - topPercent));
				if(templatePagerFragment != null) {
					templatePagerFragment.setTopPercent(topPercent);
				}
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				if(templatePagerFragment != null) {
					// The declare view is hidden on small screens, in pad mode or while expanding,
					// and shown only when collapsing on other screens.
					if((templatePagerFragment.isSmallScreen() || templatePagerFragment.isPadMode())) {
						templatePagerFragment.setDeclareVisible(false);
					}
					else if (velocity > 0) {
						templatePagerFragment.setDeclareVisible(false);
					}
					else {
						templatePagerFragment.setDeclareVisible(true);
					}
				}

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// In landscape the maximum equals the minimum, so this scroll also runs after
				// every settle there.
				if (finalTarget == maxTopPercent && templatePagerFragment != null) {
					templatePagerFragment.scrollToFirstVisible();
				}

				requestLayout();
			}

			@Override
			public void onAnimationCancel(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}
		});
		animator.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// 1003 returns the picker's current album (if any) and source with the result; 101 and 3
		// go to the picker whatever the result; 1006 and 1007 pass the result back, 1007 adding
		// the jump flag when set. Every other case, including these codes without RESULT_OK,
		// reaches the Facebook source's callback manager.
		if(requestCode == 1003 && resultCode == RESULT_OK ){
			Album album = selectPhotoFragment.getCurrentAlbum();
			PhotoSource source = selectPhotoFragment.getCurrentSource();

			if(album != null)
				intent.putExtra("latestAlbum", album);

			intent.putExtra("latestSource", source);

			setResult(RESULT_OK, intent);
			finish();

		}
		else if(requestCode == 101 ||requestCode==3) {
			this.selectPhotoFragment.onActivityResult(requestCode, resultCode, intent);
		}
		else if(requestCode == 1006 && resultCode == RESULT_OK){

			// pass the result straight back to the caller.
			setResult(RESULT_OK, intent);
			finish();
		}
		else if(requestCode == 1007 && resultCode == RESULT_OK){

			// pass the result straight back to the caller.
			if(this.jumpToEditPage){
				intent.putExtra("jumptoeditpage" ,true );
			}
			setResult(RESULT_OK, intent);
			finish();
		}else{
			// With RESULT_OK the Facebook call is made unguarded; in every other case exceptions
			// from it are only logged.
			if(requestCode!=1003 && resultCode == RESULT_OK){
				FacebookAlbumSource fbAlbumSource =  (FacebookAlbumSource) selectPhotoFragment.getAdapters().get(PhotoSource.Facebook);
				fbAlbumSource.callbackManager.onActivityResult(requestCode, resultCode, intent);
			}else{
				try{
					FacebookAlbumSource fbAlbumSource =  (FacebookAlbumSource) selectPhotoFragment.getAdapters().get(PhotoSource.Facebook);
					fbAlbumSource.callbackManager.onActivityResult(requestCode, resultCode, intent);
				}catch(Exception e) {
					String log = e.toString();
					PhotobookLogger.error(log);
				}
			}

		}
	}


	public void updateTitle(boolean isLandscape) {
		// Preference order: the title extra, then the change-layout text, then the select-photo
		// text.
		if (!TextUtils.isEmpty(title)) {
			setTitle(title);
		} else if (isChangingLayout) {
			setTitle(AppStrings.getString(R.string.TXT_MENU_CHANGELAYOUT));
		} else {
			setTitle(AppStrings.getString(R.string.TXT_SELECT_PHOTO));
		}
	}

	public void calMaxAndMinTopPercent() {

		screenMetrics = DisplayUtils.getDisplayMetrics(this);

		Logger.d(TAG, "calMaxAndMinTopPercent: screenWidth " + screenMetrics.widthPixels + " screen height " + screenMetrics.heightPixels);
		float statusHeight = 0;

		// navHeight is refreshed only when a navigation bar is present; otherwise its last value,
		// 0 at first, is still subtracted. The status bar is subtracted only in portrait.
		if (getNavigationBar() != null) {
			navHeight = getNavigationBarHeight();
		}

		if (!isLandscape3) {
			statusHeight = DisplayUtils.getStatusHeight(this);
		}

		totalHeight = screenMetrics.heightPixels -  statusHeight - navHeight;
		screenWidth = screenMetrics.widthPixels ;

		float topPaddingBottom = PurpleRainApp.getLastInstance().getResources().getDimensionPixelSize(R.dimen.change_layout_declare_top_bottom_margin);
		float bottomPadding = PurpleRainApp.getLastInstance().getResources().getDimensionPixelSize(R.dimen.change_layout_declare_top_bottom_margin);

		float topPartIndicatorHeight = isLandscape3 ? 0 :PurpleRainApp.getLastInstance().getResources().getDimensionPixelSize(R.dimen.change_layout_indicator_height);
		float bottomPartIndicatorHeight = topPartIndicatorHeight;

		float topMaxHeight;
		float topMinHeight;

		if (isLandscape3) {
			// Portrait example: a 1080px wide screen gives a maximum of 1080 / 1.0 / 1.3333334 ≈
			// 810 and a minimum of 1080 / 2.2 / 1.3333334 ≈ 368, before paddings and indicators
			// are added.
			topMaxHeight = screenWidth / landscapeWidthDivisor / 1.3333334f;
			topMinHeight = screenWidth / landscapeHeightDivisor  / 1.3333334f;
		} else {
			topMaxHeight = screenWidth / portraitWidthDivisor / 1.3333334f;
			topMinHeight = screenWidth / portraitHeightDivisor  / 1.3333334f;
		}
		topMaxHeight = topMaxHeight + bottomPadding + topPartIndicatorHeight;
		// With a title, the title height and an extra margin are added to the minimum; indicator
		// heights are 0 in landscape.
		topMinHeight = titleHeight != 0 ? titleHeight + topPaddingBottom + bottomPadding + topMinHeight + bottomPartIndicatorHeight : topMinHeight + bottomPadding + bottomPartIndicatorHeight ;

		// For example, a top maximum of 810px in a totalHeight of 2000px gives 40.5.
		maxTopPercent = (topMaxHeight/totalHeight) * 100;
		minTopPercent = (topMinHeight/totalHeight) * 100;

		if(isLandscape3) {
			// Landscape has no expanded state: both bounds equal the minimum.
			maxTopPercent = minTopPercent;
		}

		// The pager receives the metrics only once it exists; the call made from onCreate comes
		// before it is created.
		if(this.templatePagerFragment != null){
			this.templatePagerFragment.setScreenMetrics(screenMetrics, screenWidth, totalHeight, maxTopPercent, minTopPercent);
		}
		Logger.d(TAG, " totalHeight" + totalHeight);
	}

	private float clampTopPercent(float topPercent){
		float clamped = topPercent;
		// The minimum is checked first and the maximum last, so if the minimum ever exceeds the
		// maximum the result is the maximum.
		if (topPercent < minTopPercent) {
			clamped = minTopPercent;
		}
		if (topPercent > maxTopPercent) {
			clamped = maxTopPercent;
		}
		return clamped;
	}
	private void updateWeights(float topPercent) {
		float computed = clampTopPercent(topPercent);
		Logger.d(TAG, "setWeights: max " + maxTopPercent + " min " + minTopPercent + " cur " +
				topPercent + " computed " + computed);

		Logger.d(TAG, "setWeights: totalHeight" +totalHeight +" topHeight " + totalHeight * computed +
				" bottomHeight " + (1.0f - topPercent) * computed);
		// Heights are 0 and the weights sum to 100, so the parent LinearLayout splits its height
		// by these percentages; a share of 30 gives the top pane 30% and the bottom 70%.
		topContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, computed));
		bottomContainer.setLayoutParams
				(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 100 - computed));
		if (templatePagerFragment != null) {
			templatePagerFragment.setTopPercent(computed);
		}
	}

	private float toPercent(float height) {
		// Equal to 100 * height / totalHeight: a height of 500 in a totalHeight of 2000 gives 100
		// - 100 * 1500 / 2000 = 25.
		return 100 - 100 * (totalHeight - height) / totalHeight;
	}
}
