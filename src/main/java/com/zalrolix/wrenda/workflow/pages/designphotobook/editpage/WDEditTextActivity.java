/*
 * Lets the user edit the caption texts and their styles on one photo book page or cover, then
 * writes the result back to the current book. onCreate resolves the page from the intent or the
 * current book and keeps only captions in normal or comments slots. It then builds one EditText
 * per caption through EditCaptionHelper and opens the caption menu. The style callbacks act on the
 * caption at selectedIndex, which onCaptionFocused keeps current; editTexts and captions are read
 * by the same index. A global layout listener measures the soft keyboard and posts handler
 * messages that resize contentLayout, using layoutState reported by the menu. Leaving goes through
 * onClickDone/onSaved or confirmAndExit, which saves via saveEditInfoToBook and returns
 * page_index, sometimes with noCaption, as the activity result.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.TextStyle;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCoverSpine;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu.WDCaptionMenuManager;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu.WDCaptionMenuTabView;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectCoverActivity;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class WDEditTextActivity extends FBYActivity implements EditCaptionHelper.CaptionChangeListener, CaptionEditor {
  private final static String TAG = "WDEditTextActivity";

  private LinearLayout contentLayout;
  private LinearLayout rootLayout;
  /**
   * One EditText per entry of captions; every caller reads editTexts.get(i) together with
   * captions.get(i), so both lists must keep the same order and length.
   */
  private ArrayList<EditText> editTexts = null;
  private ArrayList<WDCaption> captions = null;
  private WDCaptionMenuManager captionMenuManager = null;
  private WDPage page = null;
  /**
   * -1 means the intent gave no index; onCreate then sets RESULT_CANCELED and stops setting up.
   */
  private int pageIndex = -1;
  /**
   * textRow and textColumn are never reassigned in this class, so every helper call receives 0 for
   * both.
   */
  private int textRow = 0;
  private int textColumn = 0;
  /**
   * Index into captions and editTexts for the caption every style callback and getter works on;
   * onCaptionFocused updates it.
   */
  private int selectedIndex = 0;
  /**
   * Written only through setHasChanges; decides whether confirmAndExit asks before leaving and is
   * also passed on to onClickDone.
   */
  private boolean hasChanges = false;
  /**
   * Name of the calling screen from the "from" extra; onBackPressed compares it with the
   * cover-selection and change-layout tags to skip saving.
   */
  private String fromSource = null;
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
  /**
   * Keyed by caption slot name, cleared and refilled by addEditTexts; the "don't save" branch
   * copies font, size, color and alignment from these entries back onto the page captions.
   */
  private HashMap<String, WDCaption> captionsByKey = new HashMap<String, WDCaption>();
  /**
   * Keyboard height from the last layout pass that changed it; the handler subtracts it to get the
   * space above the keyboard.
   */
  private int lastKeyboardHeight;
  /**
   * Root height minus status area and menu tab height, in pixels, as measured by the layout
   * listener.
   */
  private int visibleHeight;
  private boolean pendingCaptionUpdate = false;
  private EditCaptionHelper.MyForegroundSpan[][] spans = new EditCaptionHelper.MyForegroundSpan[4][2];
  private Configuration configuration;
  /**
   * Menu panel state from onLayoutChanged; 0 is treated as panel closed, anything else as panel
   * open, and it picks which resize message the layout listener posts.
   */
  private int layoutState;
  /**
   * When true, showCaptionMenu does nothing and the layout listener leaves out the tab height.
   */
  private boolean menuSuppressed = false;
  private Handler handler;
  /**
   * Passed to the cover-title warning dialog: onContinue saves anyway, onReview takes the user
   * back to the first untouched caption.
   */
  private EditCaptionHelper.TitleWarningListener doneCallback = new EditCaptionHelper.TitleWarningListener() {

    @Override
    public boolean onContinue() {
      return EditCaptionHelper.onClickDone(page, captions, editTexts, WDEditTextActivity.this, textRow, textColumn, hasChanges, WDEditTextActivity.this,
          false, null);
    }

    @Override
    public void onReview() {
      if (editTexts == null || editTexts.size() <= 0) {
        return;
      }

      EditText firstEmpty = null;
      for (int i = 0; i < captions.size(); i++) {
        // Replaces non-breaking spaces (char 160) with plain spaces before comparing with the
        // slot's placeholder, so a caption that only shows the placeholder matches it.
        if (EditCaptionHelper.getPlaceHolderText(page, captions.get(i).getSlot()).equals(editTexts.get(i).getText().toString().replace(Character.toString((char) 160), " "))) {
          // A caption the user has edited locally is skipped even if its text equals the
          // placeholder.
          if (!captions.get(i).isLocalEdited()) {
            firstEmpty = editTexts.get(i);
            break;
          }
        }
      }

      if (firstEmpty != null) {
        firstEmpty.requestFocus();
        firstEmpty.selectAll();
        // highlight the border
        ((View) firstEmpty.getParent()).setBackgroundResource(R.color.button_light_color);
      }
    }
  };
  /**
   * Layout values per caption key, filled once per kept caption in onCreate and passed to every
   * helper that fits text; cleared in onDestroy.
   */
  private HashMap<String, CaptionTextFitter.TextLayoutParam> multiLineValues = new HashMap<String, CaptionTextFitter.TextLayoutParam>();
  TimerTask refreshTask;
  Timer refreshTimer;

  /**
   * Message codes for handler; each one sets contentLayout to a different height derived from
   * visibleHeight.
   */
  private final static int ACTION_EDITTEXT_LAYOUT_KEYBOARD_CLOSE = 0;
  private final static int ACTION_EDITTEXT_LAYOUT_MODE_NORMAL = 1;
  private final static int ACTION_EDITTEXT_LAYOUT_ADJUST_HEIGHT = 2;
  private final static int ACTION_EDITTEXT_LAYOUT_BACK_FROM_COLOR_SELECT = 3;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.wd_activity_editpage);

    IntentFilter filter = new IntentFilter("android.intent.action.INPUT_METHOD_CHANGED");
    // remove the flag FLAG_FULLSCREEN
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Kept so the listener and handler can choose landscape or portrait tab and menu heights;
    // onConfigurationChanged replaces it.
    configuration = getResources().getConfiguration();

    setActionBarIcon(R.drawable.ic_action_tick, true);
    rootLayout = (LinearLayout) findViewById(R.id.root_layout);
    contentLayout = (LinearLayout) findViewById(R.id.content_layout);

    Intent intent = getIntent();
    try {
      page = intent.getParcelableExtra("page");
      pageIndex = intent.getIntExtra("page_index", -1);
      // Without an index nothing can be saved back, so the activity returns cancelled and skips
      // the rest of onCreate, including the listener and handler setup.
      if (pageIndex == -1) {
        setResult(Activity.RESULT_CANCELED);
        return;
      }
      if (page == null) {
        // No parcelled page: use the live page at pageIndex from the current book.
        page = PhotoBookManager.getInstance().getCurrentBook().getPageAt(pageIndex);
      }
      // A page read from the intent has no book set; give it the current book and point each photo
      // back at this page so later calls can reach them.
      if (page.getBook() == null) {
        page.setBook(PhotoBookManager.getInstance().getCurrentBook());
        // The double cast only changes the list's generic type so the loop can read WDPhoto
        // elements.
        for (WDPhoto photo : (ArrayList<WDPhoto>) (ArrayList) page.getPhotos()) {
          photo.setPage(page);
        }
      }

      fromSource = intent.getStringExtra("from");// used by onBackPressed

      // go over captions and remove captions that
      // belong to social media
      captions = new ArrayList<WDCaption>();
      for (WDCaption caption : page.getCaptions()) {
        TextSlot slot = page.getCaptionSlot(caption.getSlot());
        // Slots of any other social kind are left out and get no EditText; a caption with no slot
        // found is kept.
        if (slot == null || slot.socialKind == TextSlot.SocialKind.Normal || slot.socialKind == TextSlot.SocialKind.Comments) {
          captions.add(caption);
        }
      }

      for (int i = 0; i < captions.size(); i++) {
        WDCaption caption = captions.get(i);
        // Precomputes multiLineValues for each kept caption before the EditTexts are built, since
        // addEditText reads them.
        EditCaptionHelper.refreshMultiLineValues(page, caption, multiLineValues, textRow, textColumn);
      }
    } catch (Exception ex) {
      Logger.e(TAG, "There is a exception happened on getting page parameters.");
      ex.printStackTrace();
    }

    layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

      @Override
      public void onGlobalLayout() {

        Rect r = new Rect();
        contentLayout.getWindowVisibleDisplayFrame(r);

        // Space below the visible frame. Example: root 1920, r.top 60, r.bottom 1100 gives 1920 -
        // 1040 - 60 = 820 px of keyboard.
        int keyboardHeight = contentLayout.getRootView().getHeight() - (r.bottom - r.top) - r.top;
        int switchHeight = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) ? WDCaptionMenuTabView.TAB_HEIGHT_LANDSCAPE : WDCaptionMenuTabView.TAB_HEIGHT;
        if (menuSuppressed) {
          switchHeight = 0;
        }
        // Adding keyboardHeight back cancels r.bottom, so this is root height minus r.top minus
        // the tab: with the numbers above and a 144 px tab, 1100 - 144 - 60 + 820 = 1716.
        int visibleHeight = r.bottom - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), switchHeight) - r.top + keyboardHeight;
        // Reacts only when a nonzero keyboard height changes or the visible height changes, so
        // relayouts caused by setContentHeight do not repost on every pass.
        if ((keyboardHeight > 0 && lastKeyboardHeight != keyboardHeight) || (WDEditTextActivity.this.visibleHeight != visibleHeight)) {
          lastKeyboardHeight = keyboardHeight;
          WDEditTextActivity.this.visibleHeight = visibleHeight;

          if (layoutState == 0) {
            // keyboard open
            handler.sendEmptyMessageDelayed(ACTION_EDITTEXT_LAYOUT_KEYBOARD_CLOSE, 100);
          } else {
            // both keyboard and color Panel open
            handler.sendEmptyMessageDelayed(ACTION_EDITTEXT_LAYOUT_ADJUST_HEIGHT, 100);
          }
        }

        // Posted on every pass while the panel is closed and no keyboard shows, resetting the
        // content to the full visible height.
        if (layoutState == 0 && keyboardHeight == 0) {
          // keyboard close with color panel close
          handler.sendEmptyMessage(ACTION_EDITTEXT_LAYOUT_MODE_NORMAL);
        }
      }

    };
    contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

    // Created after the listener is registered; the listener only runs on layout passes that
    // follow onCreate, by which time handler is set.
    handler = new Handler() {

      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case ACTION_EDITTEXT_LAYOUT_KEYBOARD_CLOSE:
            // Content height is the space above the keyboard: with the numbers above, 1716 - 820 =
            // 896 px.
            setContentHeight(visibleHeight - lastKeyboardHeight);
            break;
          case ACTION_EDITTEXT_LAYOUT_MODE_NORMAL:
            setContentHeight(visibleHeight);
            break;
          case ACTION_EDITTEXT_LAYOUT_ADJUST_HEIGHT: {
            int screenHeight = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) ? WDCaptionMenuTabView.MENU_HEIGHT_LANDSCAPE : WDCaptionMenuTabView.MENU_HEIGHT;
            // Panel open: the content loses the menu height, converted from dp to pixels for the
            // current orientation.
            setContentHeight(visibleHeight - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), screenHeight));
          }
            break;
          case ACTION_EDITTEXT_LAYOUT_BACK_FROM_COLOR_SELECT:
            setContentHeight(visibleHeight);
            break;
          default:
            break;
        }
      }

    };

    // setupCaptionViews may already save and finish for a cover without captions; the title and
    // menu are still set up after it.
    setupCaptionViews();
    updateTitle();
    showCaptionMenu();
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Cancelling both the task and the timer and nulling them drops any pending refresh once the
    // activity is gone.
    if (multiLineValues != null) {
      multiLineValues.clear();
    }

    if (refreshTask != null) {
      refreshTask.cancel();
      refreshTask = null;
    }

    if (refreshTimer != null) {
      refreshTimer.cancel();
      refreshTimer = null;
    }
  }

  private void updateTitle() {
    if (page == null) {
      return;
    }

    setTitle(page.getPageType() == WDPage.PageType.CoverFront ? R.string.TXT_CAPTION_COVER_ADD : R.string.TXT_CAPTION_EDIT);
  }

  private void setupCaptionViews() {
    // Created lazily so the helper always gets a list to fill, even if page is null and nothing
    // else happens.
    if (editTexts == null) {
      editTexts = new ArrayList<EditText>();
    }
    if (page == null) {
      return;
    }

    // Only ordinary pages and front or rear covers get editors; any other page type leaves the
    // screen empty.
    if (page.getPageType() == WDPage.PageType.Page) {
      addEditTexts();
    } else if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
      // cover page
      if (page.getCaptions() == null || page.getCaptions().size() == 0) {
        // no Caption, just save
        Intent data = new Intent();
        data.putExtra("page_index", pageIndex);

        EditCaptionHelper.saveEditInfoToBook(page, pageIndex);

        setResult(Activity.RESULT_OK, data);
        finish();
      } else {
        addEditTexts();
      }
    }

  }

  private void addEditTexts() {

    // Cleared first so slots from an earlier build do not linger; the helper fills it with the
    // captions it lays out.
    captionsByKey.clear();

    // Builds the EditTexts into rootLayout, appending to editTexts in caption order and wiring
    // this activity as listener and editor.
    EditCaptionHelper.addEditText(captionsByKey, captions, page, rootLayout, editTexts, this, spans, this, menuSuppressed, doneCallback, multiLineValues,
        textRow, textColumn, false);

    // Runs after the editors so the hint text appears below them.
    addCoverDescription();

  }

  private void addCoverDescription() {
    // Only the front cover gets the italic hint; a second hint is added when it has two or more
    // captions.
    if (page.getPageType() == WDPage.PageType.CoverFront) {
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.topMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15.0F);

      TextView edditTip = new TextView(this);
      SpannableString str = new SpannableString(getResources().getString(R.string.edit_caption_description_title));
      str.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, str.length(), 33);
      edditTip.setText(str);

      edditTip.setGravity(Gravity.CENTER);
      edditTip.setTextSize(12f);
      rootLayout.addView(edditTip, layoutParams);
      if (captions.size() >= 2) {
        // re-arrange the up and down textview
        {
          edditTip = new TextView(this);
          str = new SpannableString(getResources().getString(R.string.edit_caption_description_content_new));
          str.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, str.length(), 33);
          edditTip.setText(str);

          edditTip.setGravity(Gravity.CENTER);
          edditTip.setTextSize(12f);
          // The same layoutParams object is reused, so both hints get the 15 dp top margin.
          rootLayout.addView(edditTip, layoutParams);
        }

      }
    }
  }

  /**
   * resize the text backgrounds to the new screen width
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    Rect r = new Rect();
    contentLayout.getWindowVisibleDisplayFrame(r);
    // With the panel open the content height must be recomputed for the new orientation once the
    // layout settles.
    if (layoutState != 0) {
      handler.sendEmptyMessageDelayed(ACTION_EDITTEXT_LAYOUT_ADJUST_HEIGHT, 100);
    }

    configuration = newConfig;

    // resize the view background
    if (editTexts != null && !editTexts.isEmpty()) {
      for (EditText editText : editTexts) {
        if (editText.getBackground() != null && editText.getBackground() instanceof BitmapDrawable) {
          BitmapDrawable nbd = (BitmapDrawable) editText.getBackground();

          if (nbd != null && nbd.getBitmap() != null) {
            Bitmap bitmap = nbd.getBitmap();

            // Scales each bitmap background to the new screen width minus 43 dp. Example: width
            // 1080 at density 3 gives 1080 - 9 - 120 = 951; a 600 x 200 bitmap becomes 951 x 317.
            float ratio =
                (float) (DisplayUtils.getScreenWidth(this)
                    - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 3.0F)
                    - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 40.0F)) / bitmap.getWidth();
            int width = (int) (bitmap.getWidth() * ratio);
            int height = (int) (bitmap.getHeight() * ratio);

            nbd =
                new BitmapDrawable(this.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, false)) {
                  // Zero minimum sizes keep the scaled bitmap from forcing the EditText to grow to
                  // the bitmap's size.
                  @Override
                  public int getMinimumHeight() {
                    return 0;
                  }

                  @Override
                  public int getMinimumWidth() {
                    return 0;
                  }
                };

            nbd.setTileModeXY(Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
            editText.setBackground(nbd);
          }
        }
      }
    }

    // after orientation change, reset the full screen flag
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Done and the home arrow share one path: warn about an unchanged default cover title first,
    // otherwise save through onClickDone and return its result.
    if (item.getItemId() == R.string.done_legal || item.getItemId() == android.R.id.home) {
      EditCaptionHelper.CoverTitleWarning warning = EditCaptionHelper.isNeedCoverTitleUneditWarning(captions, editTexts, page);
      if (warning.isNeeded()) {
        // Warn user about the default title, give user a chance to change the default title.
        EditCaptionHelper.alertToChangeDefaultTitle(this, warning.getDefaultTitle(), this, doneCallback);
        // Returning here leaves saving to doneCallback once the user answers the warning.
        return true;
      }
      return EditCaptionHelper
          .onClickDone(page, captions, editTexts, this, textRow, textColumn, hasChanges, this, false, null);
    } else {
      // Any other item asks about unsaved changes, then still falls through to the superclass.
      confirmAndExit();
    }

    return super.onOptionsItemSelected(item);
  }

  public void showCaptionMenu() {
    if (menuSuppressed) {
      return;
    }

    // The previous menu is hidden before a new manager replaces it, so only one menu is on screen.
    if (captionMenuManager != null) {
      captionMenuManager.hideMenu(false);
    }

    // check if social button is enabled
    boolean enableSocialButton = false;
    if (captions != null && captions.size() > selectedIndex) {
      TextSlot slot = page.getCaptionSlot(captions.get(selectedIndex).getSlot());
      if (slot != null) {
        // user has some comments
        if (!TextUtils.isEmpty(slot.commentText)) {
          enableSocialButton = true;
        }
      }
    }

    if (page != null) {
      String captionName = null;
      if (captions != null && captions.size() > selectedIndex) {
        captionName = captions.get(selectedIndex).getSlot();
      }
      // captionName stays null when selectedIndex is out of range; page.getCaptionColors receives
      // null then.
      int[] rgb = page.getCaptionColors(captionName);
      boolean isCover = page.getPageType() == WDPage.PageType.CoverFront;
      Logger.d(TAG, "showCaptionMenu--->isCover = " + isCover);
      captionMenuManager = new WDCaptionMenuManager(this, rgb, this, isCover, false, enableSocialButton);
    }

    if (captionMenuManager != null) {
      captionMenuManager.setLayoutChangedListener(new WDCaptionMenuManager.LayoutChangeListener() {

        @Override
        public void onLayoutChanged(int newState) {
          layoutState = newState;
          // Closing the panel waits 300 ms when a keyboard was seen and 800 ms otherwise before
          // resizing; opening it resizes after 100 ms.
          if (newState == 0) {
            if (lastKeyboardHeight != 0) {
              handler.sendEmptyMessageDelayed(ACTION_EDITTEXT_LAYOUT_KEYBOARD_CLOSE, 300);
            } else {
              handler.sendEmptyMessageDelayed(ACTION_EDITTEXT_LAYOUT_KEYBOARD_CLOSE, 800);
            }
          } else {
            handler.sendEmptyMessageDelayed(ACTION_EDITTEXT_LAYOUT_ADJUST_HEIGHT, 100);
          }
        }
      });

      captionMenuManager.showMenu(this, true, null);
    }
  }

  @Override
  public void onBackPressed() {
    if (page != null) {
      if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
        // A cover reached from the cover-selection or change-layout screen is left without saving
        // or setting a result.
        if (fromSource != null && (fromSource.equals(WDSelectCoverActivity.TAG) || fromSource.equals(WDChangeLayoutActivity.TAG))) {
          finish();
          return;
        }
      }

      // A normal page reached from the change-layout screen is also left directly; this tag match
      // ignores case.
      if (page.getPageType() == WDPage.PageType.Page && fromSource != null && fromSource.equalsIgnoreCase(WDChangeLayoutActivity.TAG)) {
        finish();
        return;
      }
    }

    confirmAndExit();
  }

  private void confirmAndExit() {
    // Only pending changes trigger the Save / Don't save dialog; otherwise the page is saved and
    // the activity returns right away.
    if (hasChanges) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      AlertDialog dialog = builder.create();
      dialog.setTitle(AppStrings.getString(R.string.DLG_TITLE_UNSAVED_CHANGES));
      dialog.setMessage(AppStrings.getString(R.string.DLG_TXT_ALERTTOSAVE));

      dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppStrings.getString(R.string.BTN_SAVE), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          EditCaptionHelper.CoverTitleWarning warning = EditCaptionHelper.isNeedCoverTitleUneditWarning(captions, editTexts, page);
          // Save runs the same cover-title check as the Done button; if the warning shows, this
          // dialog stays up and doneCallback finishes the job.
          if (warning.isNeeded()) {
            // Warn user about the default title, give user a chance to change the default title.
            EditCaptionHelper.alertToChangeDefaultTitle(WDEditTextActivity.this, warning.getDefaultTitle(), WDEditTextActivity.this, doneCallback);
            return;
          }

          EditCaptionHelper
              .onClickDone(page, captions, editTexts, WDEditTextActivity.this, textRow, textColumn, hasChanges, WDEditTextActivity.this, false, null);
          dialog.cancel();
        }
      });
      dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppStrings.getString(R.string.BTN_DONOT_SAVE), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent data = new Intent();

          // set the capiton data to origin
          for (int i = 0; i < page.getCaptions().size(); i++) {
            WDCaption caption = page.getCaptions().get(i);
            try {
              // A caption whose text still equals its template placeholder, ignoring case, marks
              // the result noCaption; a null anywhere in that lookup marks it too.
              if (caption.getStr().equalsIgnoreCase(page.getTemplate().getPlaceholderText(caption.getSlot(), page.getLayoutMode()))) {
                data.putExtra("noCaption", true);
              }
            } catch (NullPointerException ex) {
              data.putExtra("noCaption", true);
            }

            // Restores font, size, color and alignment from captionsByKey; the caption text itself
            // is not touched here.
            WDCaption savedCaption = captionsByKey.get(caption.getSlot());
            if (savedCaption != null) {
              try {
                caption.setFont(savedCaption.getFont());
                caption.setSize(savedCaption.getSize());
                caption.setColor(savedCaption.getColor());
                caption.setAlign(savedCaption.getAlign());
              } catch (JSONException ex) {
                ex.printStackTrace();
              }
            }
          }

          data.putExtra("page_index", pageIndex);
          // Even "don't save" writes the page to the book and returns RESULT_OK with page_index.
          EditCaptionHelper.saveEditInfoToBook(page, pageIndex);
          setResult(Activity.RESULT_OK, data);
          finish();
          dialog.cancel();
        }
      });

      dialog.show();
    } else {
      Intent data = new Intent();
      if (page.getPageType() == WDPage.PageType.Page) {
        // Computed before placeholders are cleared below, because it reads the first caption's
        // text, which the loop may reset to "".
        boolean noCaptionForSocialForm = isDefaultCaption(page);

        // For multi-line pages, captions the user never edited that still hold the exact
        // placeholder are emptied before saving.
        if (EditCaptionHelper.isMultiLine(page, captions)) {
          List<WDCaption> cpts = page.getCaptions();
          if (cpts != null && !cpts.isEmpty()) {
            for (WDCaption caption : cpts) {
              try {
                if (!caption.isLocalEdited()) {
                  String placeHolderText = page.getTemplate().getPlaceholderText(caption.getSlot(), page.getLayoutMode());
                  if (placeHolderText.equals(caption.getStr())) {
                    try {
                      caption.setStr("");
                    } catch (JSONException e) {
                      e.printStackTrace();
                    }
                  }
                }
              } catch (NullPointerException ex) {
                ex.printStackTrace();
              }
            }
          }
        }

        // The noCaption extra is only set for ordinary pages; covers return just page_index.
        if (noCaptionForSocialForm) {
          data.putExtra("noCaption", true);
        }
      }

      data.putExtra("page_index", pageIndex);
      EditCaptionHelper.saveEditInfoToBook(page, pageIndex);
      setResult(Activity.RESULT_OK, data);
      finish();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Hides the soft keyboard whenever the activity leaves the foreground.
    cancelEdit();
  }

  @Override
  protected void releaseViews() {
    // Drops the lists and handler and detaches layoutListener so later layout passes no longer
    // post to the nulled handler; callbacks that index captions or editTexts would fail after
    // this.
    captions = null;
    editTexts = null;
    handler = null;
    contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
  }

  @Override
  protected void onResume() {
    super.onResume();
    AnalyticsTracker.sendTaplyticsView(this, "DesignBook-EditText");

    // Toggles the soft keyboard on every resume, so it opens again after onPause hid it.
    DisplayUtils.toggleSoftKeyboard(WDEditTextActivity.this);
  }

  @Override
  public void confirmEdit() {
    DisplayUtils.showSoftKeyboard(this, getCurrentFocus());
  }

  @Override
  public void applyRect(TextStyle oldRect, TextStyle newRect) {
    // This callback and the three below require selectedIndex to be valid for both editTexts and
    // captions.
    EditText editText = editTexts.get(selectedIndex);
    WDCaption caption = captions.get(selectedIndex);

    // Passes old and new values and the shared multiLineValues so the helper can refit the text.
    EditCaptionHelper.changeTextFont(this, editText, newRect, oldRect, page, caption, captionMenuManager, multiLineValues, textRow, textColumn, this);
  }

  @Override
  public void setText2(String text2) {
    EditText editText = editTexts.get(selectedIndex);
    WDCaption caption = captions.get(selectedIndex);
    // spans and selectedIndex go with the color change so the helper can update that caption's
    // span entries.
    EditCaptionHelper.changeTextColor(page, editText, caption, text2, spans, selectedIndex);
    setHasChanges(true);
  }

  @Override
  public void applyTextAlignment(WDCaption.TextSize newValue) {
    EditText editText = editTexts.get(selectedIndex);
    WDCaption caption = captions.get(selectedIndex);
    EditCaptionHelper.changeTextSize(editText, newValue, page, caption, multiLineValues, textRow, textColumn);
    setHasChanges(true);
  }

  @Override
  public void applyTextStyle(WDCaption.TextAlign newValue) {
    EditCaptionHelper.changeTextAlign(page, captions.get(selectedIndex), editTexts.get(selectedIndex), newValue);
    setHasChanges(true);
  }

  @Override
  public void cancelEdit() {
    DisplayUtils.hideSoftKeyboard(this, getCurrentFocus());
  }

  @Override
  public String getText2() {
    // The getters ask the page by selectedIndex, the position in the filtered captions list.
    return page.getCaptionColorAt(selectedIndex);
  }

  @Override
  public WDCaption.TextAlign getTextStyle() {
    return page.getCaptionAlign(selectedIndex);
  }

  @Override
  public TextStyle getRect() {
    return page.getCaptionFont(selectedIndex);
  }

  @Override
  public WDCaption.TextSize getTextAlignment() {
    return page.getCaptionSize(selectedIndex);
  }

  @Override
  public void onFontChanged() {
    setHasChanges(true);
  }

  @Override
  public void onCaptionFocused(int index) {
    this.selectedIndex = index;
  }

  @Override
  public void onTouched() {
    showCaptionMenu();
  }

  /** Whether the comments slot (social template), or else the first caption, still holds the default caption text. */
  static boolean isDefaultCaption(WDPage page) {
    boolean noCaptionForSocialForm = false;
    if (page.hasSocialTemplate()) {
      TextSlot commentsSlot = page.getSocialSlot(TextSlot.SocialKind.Comments);
      String defaultCaptionText = commentsSlot.text;
      String title = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION);
      noCaptionForSocialForm = defaultCaptionText.equalsIgnoreCase(title);
    } else if (page.getCaptions().size() > 0 && page.supportsCaption()) {
      String defaultCaptionText = page.getCaptions().get(0).getStr();
      String title = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION);
      noCaptionForSocialForm = defaultCaptionText.equalsIgnoreCase(title);
    }
    return noCaptionForSocialForm;
  }

  @Override
  public void onSaved(boolean noCaptionForSocialForm) {
    // noCaption comes from the helper that ran the save; page_index lets the caller find the page.
    Intent data = new Intent();
    data.putExtra("page_index", pageIndex);
    data.putExtra("noCaption", noCaptionForSocialForm);

    EditCaptionHelper.saveEditInfoToBook(page, pageIndex);
    setResult(Activity.RESULT_OK, data);
    finish();
  }

  @Override
  public void onEditorDone() {
  }

  @Override
  public void onCaptionChanged(WDCaption caption, int color, EditCaptionHelper.CaptionTag tag, Editable text) {

  }

  public void setHasChanges(boolean hasChanges) {
    // The style callbacks and onFontChanged set this to true; nothing in this class sets it back
    // to false.
    this.hasChanges = hasChanges;
  }

  /**
   * Change the height of the content layout
   */
  private void setContentHeight(int height) {
    // Reassigning the params triggers a new layout pass and so another call to the global layout
    // listener, whose change check stops it from looping.
    ViewGroup.LayoutParams layout = contentLayout.getLayoutParams();
    layout.height = height;
    contentLayout.setLayoutParams(layout);
  }

  @Override
  public void onSpineChanged(WDCoverSpine spine, EditCaptionHelper.CaptionTag tag, Editable text) {}

  @Override
  public void onDefaultTextChanged(String newValue) {
  }


}
