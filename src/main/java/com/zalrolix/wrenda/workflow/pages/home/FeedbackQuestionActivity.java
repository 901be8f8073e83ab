/*
 * Collects a support request (name, email, description and up to five image attachments) and sends
 * it to the server together with a gzipped JSON dump of the user's saved photobooks. onCreate
 * reads the intent extras and builds the form. Tapping the camera icon runs a permission check,
 * then openImagePicker, and onActivityResult adds the chosen image to attachedPaths and to a
 * removable row in attachContainer. The send menu item runs submitFeedback, which validates the
 * form, builds the file map from createBookFile and attachedPaths, and calls createFeedback, whose
 * callbacks close progressDialog and show the outcome. attachedPaths, cameraDirectory,
 * cameraImagePath and progressDialog are the state shared across these steps.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.AppContext;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.LogoutController;
import com.zalrolix.wrenda.tools.PermissionManager;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.SelfServiceDialogs;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.account.ErrorDialogFragment;
import com.zalrolix.wrendafr.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;

public class FeedbackQuestionActivity
  extends FBYActivity
  implements ErrorDialogFragment.ErrorDialogListener
{
  private static final String TAG = FeedbackQuestionActivity.class.getSimpleName();
  /**
   * Folder where the camera is told to save new shots; resolved once, the first time
   * openImagePicker runs, and also passed to the media scanner in saveToGallery.
   */
  private String cameraDirectory;
  /**
   * Target file handed to the camera in openImagePicker; onActivityResult prefers this file
   * whenever it exists on disk.
   */
  private String cameraImagePath;
  /**
   * Created lazily by submitFeedback and set back to null by dismissProgress, so each submit after
   * a dismissal builds a fresh dialog.
   */
  private ProgressDialog progressDialog = null;
  private LinearLayout attachContainer;
  private String title = "";
  private String priority = "";
  private String subject = "";
  /**
   * Compared against a string resource id in showNotificationDialog to switch the form into the
   * late-order variant; defaults to 0 when the extra is absent.
   */
  private int index = 0;
  private String type = "";
  private String tag = "";
  private TextView tipView;
  /**
   * Absolute file paths of the accepted attachments, in the order added; a list index becomes part
   * of the upload key in submitFeedback.
   */
  private List<String> attachedPaths = new ArrayList();
  /**
   * Storage pair used to decide whether the gallery can be offered; granting it alone is enough
   * for onRequestPermissionsResult to reopen the picker.
   */
  public static final String[] STORAGE_PERMISSIONS = { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" };
  public static final String[] CAMERA_PERMISSIONS = { "android.permission.CAMERA" };
  /**
   * Storage plus camera; only when all three are held does the picker also offer a camera capture.
   */
  public static final String[] ALL_PERMISSIONS = { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA" };
  
  @Override
  protected void onCustomAction() {}
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // All layout and listener setup happens here, after the base activity's onCreate.
    showNotificationDialog();
  }
  
  private void showNotificationDialog()
  {
    // Each getString replaces its empty-string default with null when the key is missing, because
    // Bundle.getString returns null for absent keys.
    Bundle args = getIntent().getExtras();
    if (args != null)
    {
      this.title = args.getString("title");
      this.priority = args.getString("priority");
      this.subject = args.getString("subject");
      this.type = args.getString("type");
      this.index = args.getInt("index");
      // Only the tag is guarded, so without a "tag" extra it keeps its empty-string default.
      if (args.containsKey("tag")) {
        this.tag = args.getString("tag");
      }
    }
    setContentView(R.layout.activity_feedbackquestion);
    this.tipView = ((TextView)findViewById(R.id.camera_image_tip));
    // Landscape gets a 250dp bottom margin under the tip and portrait gets none;
    // onConfigurationChanged repeats this rule after rotation.
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.tipView.getLayoutParams();
    if (isLandscape()) {
      params.bottomMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 250.0F);
    } else {
      params.bottomMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 0.0F);
    }
    this.tipView.setLayoutParams(params);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.b(true);
      // The title is applied only when an action bar exists.
      setTitle(this.title);
    }
    ImageView cameraView = (ImageView)findViewById(R.id.contactUsCamera);
    cameraView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        FeedbackQuestionActivity.this.hideKeyboard();
        // Four cases: all granted opens the picker; camera only asks for storage (code 11);
        // storage only asks for camera (code 12); otherwise all three are requested (code 13).
        // onRequestPermissionsResult accepts each of these codes.
        if (PermissionManager.getInstance().hasPermissions(FeedbackQuestionActivity.this, FeedbackQuestionActivity.ALL_PERMISSIONS)) {
          FeedbackQuestionActivity.this.openImagePicker();
        } else if ((!PermissionManager.getInstance().hasPermissions(FeedbackQuestionActivity.this, FeedbackQuestionActivity.STORAGE_PERMISSIONS)) && (PermissionManager.getInstance().hasPermissions(FeedbackQuestionActivity.this, FeedbackQuestionActivity.CAMERA_PERMISSIONS))) {
          PermissionManager.getInstance().requestPermissions(FeedbackQuestionActivity.this, FeedbackQuestionActivity.STORAGE_PERMISSIONS, 11, true);
        } else if ((PermissionManager.getInstance().hasPermissions(FeedbackQuestionActivity.this, FeedbackQuestionActivity.STORAGE_PERMISSIONS)) && (!PermissionManager.getInstance().hasPermissions(FeedbackQuestionActivity.this, FeedbackQuestionActivity.CAMERA_PERMISSIONS))) {
          PermissionManager.getInstance().requestPermissions(FeedbackQuestionActivity.this, FeedbackQuestionActivity.CAMERA_PERMISSIONS, 12, true);
        } else {
          PermissionManager.getInstance().requestPermissions(FeedbackQuestionActivity.this, FeedbackQuestionActivity.ALL_PERMISSIONS, 13, true);
        }
      }
    });
    this.attachContainer = ((LinearLayout)findViewById(R.id.feedback_attach_files));
    EditText helpInfoEditText = (EditText)findViewById(R.id.feedbackquestion_help_info);
    // The "index" extra holds a string resource id; for the late-order topic the photo button is
    // removed (8 is View.GONE) and a specific hint is shown.
    if (this.index == R.string.CONTACT_US_ORDER_LATE)
    {
      helpInfoEditText.setHint(R.string.CONTACT_US_ORDER_LATE_HINT);
      cameraView.setVisibility(8);
      // Alpha 0 hides the tip text but keeps its space in the layout, unlike the GONE camera
      // button.
      this.tipView.setAlpha(0.0F);
    }
    View emailEntry = findViewById(R.id.feedbackquestion_email);
    ((EditText)emailEntry).setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        // Action id 5 is IME_ACTION_NEXT; the scroll view is moved to the email field's screen
        // position so the next field is not covered by the keyboard.
        if (actionId == 5)
        {
          ScrollView scrollView = (ScrollView)FeedbackQuestionActivity.this.findViewById(R.id.content_view);
          if (scrollView != null)
          {
            int[] posXY = new int[2];
            v.getLocationOnScreen(posXY);
            scrollView.scrollTo(posXY[0], posXY[1]);
          }
        }
        // Returning false leaves the default Next handling in place, so focus still moves on.
        return false;
      }
    });
    DisplayUtils.toggleSoftKeyboard(this);
  }
  
  private boolean isLandscape()
  {
    DisplayMetrics dm = DisplayUtils.getDisplayMetrics(this);
    // A square display counts as portrait here because the comparison is strict.
    return dm.widthPixels > dm.heightPixels;
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    if (this.tipView != null)
    {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.tipView.getLayoutParams();
      // 2 is landscape and 1 is portrait; any other orientation value leaves the current margin
      // untouched.
      if (newConfig.orientation == 2) {
        params.bottomMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 250.0F);
      }
      if (newConfig.orientation == 1) {
        params.bottomMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 0.0F);
      }
      this.tipView.setLayoutParams(params);
    }
  }
  
  private void openImagePicker()
  {
    try
    {
      // Five attachments is the ceiling; at that count the picker is not launched and a dialog
      // explains the limit.
      if ((this.attachedPaths != null) && (this.attachedPaths.size() >= 5))
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.CONTACT_US_ATTACHMENT_REACH_TITLE);
        builder.setMessage(getResources().getString(R.string.CONTACT_US_ATTACHMENT_MAX_COUNT));
        builder.setPositiveButton(R.string.TXT_OK, null);
        builder.show();
        return;
      }
      Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      intent.setType("image/*");
      // LOCAL_ONLY asks gallery apps to return only images already on the device.
      intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
      
      Intent cameraintent = new Intent("android.media.action.IMAGE_CAPTURE");
      
      File tmpImageDir = new File(Environment.getExternalStorageDirectory() + "/Images");
      if (!tmpImageDir.exists()) {
        tmpImageDir.mkdirs();
      }
      // The DCIM folder is tried as "Camera/", then "camera/", then DCIM itself, and the result is
      // kept for later calls.
      if (TextUtils.isEmpty(this.cameraDirectory)) {
        this.cameraDirectory = (Environment.getExternalStoragePublicDirectory("DCIM") + "/Camera/");
        if (!new File(this.cameraDirectory).exists())
        {
          this.cameraDirectory = (Environment.getExternalStoragePublicDirectory("DCIM") + "/camera/");
          if (!new File(this.cameraDirectory).exists()) {
            this.cameraDirectory = (Environment.getExternalStoragePublicDirectory("DCIM") + "/");
          }
        }
      }
      // Each launch gets a new millisecond-stamped name, for example
      // ".../DCIM/Camera/1700000000000.jpg", so earlier captures are not overwritten.
      this.cameraImagePath = (this.cameraDirectory + String.valueOf(System.currentTimeMillis()) + ".jpg");
      
      // "output" is MediaStore.EXTRA_OUTPUT, so the camera writes the full image to
      // cameraImagePath instead of returning a thumbnail.
      cameraintent.putExtra("output", Uri.fromFile(new File(this.cameraImagePath)));
      Intent chooser;
      // With every permission the chooser lists the gallery plus the camera as an extra initial
      // intent; with storage only it lists just the gallery; with neither nothing is started.
      if (PermissionManager.getInstance().hasPermissions(this, ALL_PERMISSIONS))
      {
        chooser = Intent.createChooser(intent, AppStrings.getString(R.string.CONTACT_US_PICKER_TITLE));
        chooser.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[] { cameraintent });
        
        // Request code 0 is the only one onActivityResult handles.
        startActivityForResult(chooser, 0);
      }
      else if (PermissionManager.getInstance().hasPermissions(this, STORAGE_PERMISSIONS))
      {
        startActivityForResult(Intent.createChooser(intent, AppStrings.getString(R.string.CONTACT_US_SELECT_PHOTO_TITLE)), 0);
      }
    }
    catch (Exception e)
    {
      PhotobookLogger.error(e.getLocalizedMessage());
    }
  }
  
  private void submitFeedback()
  {
    hideKeyboard();
    EditText name = (EditText)findViewById(R.id.feedbackquesion_name);
    String nameStr = name.getEditableText().toString();
    EditText email = (EditText)findViewById(R.id.feedbackquestion_email);
    String emailStr = email.getEditableText().toString().trim();
    EditText helpInfo = (EditText)findViewById(R.id.feedbackquestion_help_info);
    String helpInfoStr = helpInfo.getEditableText().toString();
    
    // Collects missing-field markers; only whether it ends up non-empty matters, not its text.
    String missInfo = "";
    if ((nameStr == null) || (nameStr.trim().isEmpty())) {
      missInfo = missInfo + "empty name";
    }
    // Polish builds validate against DisplayUtils.PL_EMAIL_PATTERN; the others pass null to the
    // same check.
    if (!DisplayUtils.isValidEmailPattern(emailStr, AppStrings.isPL() ? DisplayUtils.PL_EMAIL_PATTERN : null))
    {
      ErrorDialogFragment.newInstance(getResources().getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL)).show(getSupportFragmentManager(), "ErrorDialogFragment");
      
      findViewById(R.id.feedbackquestion_email).requestFocus();
      
      // The email check returns before the description is checked, so a blank name with a bad
      // email shows only the email error.
      return;
    }
    if ((helpInfoStr == null) || (helpInfoStr.trim().isEmpty())) {
      missInfo = missInfo + "\n" + "empty infor";
    }
    if (!missInfo.isEmpty())
    {
      ErrorDialogFragment.newInstance(getResources().getString(R.string.DLG_TEXT_REQUIRED_FIELDS)).show(getSupportFragmentManager(), "ErrorDialogFragment");
      return;
    }
    // The dialog is reused while it exists, so retitling it here also covers a dialog left over
    // from an earlier submit.
    if (this.progressDialog == null) {
      this.progressDialog = new ProgressDialog(this);
    }
    this.progressDialog.setTitle(R.string.TXT_FEEDBACKQUESTION_SUBMIT);
    this.progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
    this.progressDialog.show();
    try
    {
      String orderId = getIntent().getStringExtra("orderId");
      // When the screen was opened without an order id, the last order number on record is sent
      // instead.
      if (TextUtils.isEmpty(orderId)) {
        orderId = AccountManager.getLastOrderNo();
      }
      String appSystemInfo = DisplayUtils.getReadableOsInfo();
      
      HashMap<String, File> fileNameMap = new HashMap();
      
      // The book dump is attached under "bookFile" only if the temp file was actually written.
      File fileNameMapTemp = new File(createBookFile());
      if (fileNameMapTemp.exists()) {
        fileNameMap.put("bookFile", fileNameMapTemp);
      }
      // Blank or vanished paths are skipped, but the loop index still counts them, so keys can
      // have gaps.
      for (int i = 0; i < this.attachedPaths.size(); i++)
      {
        String attachName = (String)this.attachedPaths.get(i);
        if (!TextUtils.isEmpty(attachName))
        {
          File attachFile = new File(attachName);
          if (attachFile.exists())
          {
            String name_tmp = attachFile.getName().toLowerCase();
            if (name_tmp.endsWith("jpeg")) {
              name_tmp = name_tmp.replace("jpeg", "jpg");
            }
            // Names are lower-cased and every "jpeg" becomes "jpg"; for example "Photo.JPEG" at
            // index 1 is sent as "feedback_att_1_photo.jpg".
            fileNameMap.put("feedback_att_" + i + "_" + name_tmp, attachFile);
          }
        }
      }
      WrendaApiClient.getsInstance().createFeedback(nameStr, emailStr, helpInfoStr, this.subject, this.priority, orderId, appSystemInfo, this.tag, 
      
        fileNameMap, new WrendaApiClient.JsonCallback()
      {
        @Override
        public void onSuccess(JSONObject jsonObject)
        {
          // The progress dialog is closed first so the result dialog is not stacked under it.
          FeedbackQuestionActivity.this.dismissProgress();
          try
          {
            String title = null;
            if (jsonObject != null) {
              title = jsonObject.optString("title");
            }
            String msg = null;
            if (jsonObject != null) {
              msg = jsonObject.optString("message");
            }
            // Server-supplied title and message win; the local success strings are used when
            // either is missing or empty.
            new AlertDialog.Builder(FeedbackQuestionActivity.this).setTitle(TextUtils.isEmpty(title) ? FeedbackQuestionActivity.this.getString(R.string.TXT_FEEDBACKQUESTION_SUGGESTION_SUSSEEDED_INFO_TITLE) : title).setMessage(TextUtils.isEmpty(msg) ? FeedbackQuestionActivity.this.getString(R.string.TXT_FEEDBACKQUESTION_SUGGESTION_SUSSEEDED_INFO) : msg).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
                try
                {
                  // Screens launched from self-service return to that flow's start screen; others
                  // simply go back.
                  if ((FeedbackQuestionActivity.this.getIntent() != null) && (FeedbackQuestionActivity.this.getIntent().getBooleanExtra("is_from_selfservice", false))) {
                    SelfServiceDialogs.getInstance().returnToStartScreen(FeedbackQuestionActivity.this);
                  } else {
                    FeedbackQuestionActivity.this.onBackPressed();
                  }
                }
                catch (Exception e)
                {
                  PhotobookLogger.sendExceptionToGA(e);
                  Logger.e(FeedbackQuestionActivity.class.getSimpleName(), "onSuccess: onBackPressed failed");
                }
              }
            }).create().show();
          }
          catch (Exception e1)
          {
            e1.printStackTrace();
          }
        }
        
        @Override
        public void onError(JSONObject errObject)
        {
          // On error the progress dialog is also closed first.
          FeedbackQuestionActivity.this.dismissProgress();
          try
          {
            String errTitle = null;
            if (errObject != null) {
              errTitle = errObject.optString("title");
            }
            String errMsg = null;
            if (errObject != null) {
              errMsg = errObject.optString("message");
            }
            // With no error message from the server, no dialog is shown at all and the user stays
            // on the filled-in form.
            if (!TextUtils.isEmpty(errMsg)) {
              new AlertDialog.Builder(FeedbackQuestionActivity.this).setTitle(TextUtils.isEmpty(errTitle) ? FeedbackQuestionActivity.this.getString(R.string.DLG_TITLE_PAYPAL_NETWORK_ERROR) : errTitle).setMessage(errMsg).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  dialog.dismiss();
                }
              }).create().show();
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      });
    }
    catch (Exception e)
    {
      // Failures while building or sending the request are reported with the entered email
      // attached.
      PhotobookLogger.sendExceptionToGA(e, emailStr);
    }
  }
  
  private void dismissProgress()
  {
    // A finishing activity can no longer show or dismiss its windows, so the dialog is left alone.
    if (isFinishing()) {
      return;
    }
    if ((this.progressDialog == null) || (!this.progressDialog.isShowing())) {
      return;
    }
    try
    {
      this.progressDialog.dismiss();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Cleared even if dismiss threw, so the next submit creates a new dialog.
    this.progressDialog = null;
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    if ((requestCode == 11) || (requestCode == 12) || (requestCode == 13)) {
      // Only storage permission is required to reopen the picker; without camera permission
      // openImagePicker offers the gallery alone.
      if (PermissionManager.getInstance().hasPermissions(this, STORAGE_PERMISSIONS))
      {
        new LogoutController(this).restoreOldUserId();
        
        openImagePicker();
      }
      else
      {
        Logger.e(getClass().getSimpleName(), "permission denied");
      }
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // -1 is RESULT_OK; cancelled picks and other request codes are ignored.
    if ((resultCode == -1) && (requestCode == 0))
    {
      String path = "";
      String filename = "";
      // An existing file at cameraImagePath is taken as the result before the returned intent data
      // is looked at.
      if ((this.cameraImagePath != null) && (new File(this.cameraImagePath).exists()))
      {
        path = this.cameraImagePath;
        filename = new File(path).getName();
      }
      else
      {
        Uri imageuri;
        if (data != null)
        {
          imageuri = data.getData();
          if (imageuri != null) {
            path = getPathFromUri(imageuri);
          }
          // A gallery URI that cannot be resolved to a file path ends handling without adding
          // anything.
          if (TextUtils.isEmpty(path)) {
            return;
          }
          File originalFile = new File(path);
          filename = originalFile.getName();
        }
      }
      // Picking a file that is already attached is ignored, so no duplicate row appears.
      if (this.attachedPaths.contains(path)) {
        return;
      }
      // The picked image is registered in the media store before removeDuplicatePhoto queries it,
      // so it can be one of the two newest entries.
      saveToGallery(path, this);
      
      removeDuplicatePhoto(path);
      
      this.attachedPaths.add(path);
      // Sizes of all attachments, including the new one, are summed in bytes.
      long totalSize = 0L;
      for (String s : this.attachedPaths) {
        totalSize += new File(s).length();
      }
      // The new path is rejected when it makes six or more files or pushes the total past 14680064
      // bytes (14 × 1024 × 1024); when both apply, the size message is shown because it is
      // assigned last.
      if ((this.attachedPaths.size() > 5) || (totalSize > 14680064L))
      {
        String message = "";
        if (this.attachedPaths.size() > 5) {
          message = getResources().getString(R.string.CONTACT_US_ATTACHMENT_MAX_COUNT);
        }
        if (totalSize > 14680064L) {
          message = getResources().getString(R.string.CONTACT_US_ATTACHMENT_REACH_MESSAGE);
        }
        this.attachedPaths.remove(path);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.CONTACT_US_ATTACHMENT_REACH_TITLE);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.TXT_OK, null);
        builder.show();
      }
      else
      {
        // Each accepted file gets its own row; the delete button removes that row and the path
        // stored in its tag.
        final View attachView = View.inflate(this, R.layout.feedback_email_attach, null);
        TextView attachName = (TextView)attachView.findViewById(R.id.feedback_attach_name);
        ImageView attachDelete = (ImageView)attachView.findViewById(R.id.attach_delete);
        
        attachDelete.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            if (FeedbackQuestionActivity.this.attachContainer != null)
            {
              FeedbackQuestionActivity.this.attachContainer.removeView(attachView);
              if ((v.getTag() != null) && (FeedbackQuestionActivity.this.attachedPaths.contains(v.getTag().toString()))) {
                FeedbackQuestionActivity.this.attachedPaths.remove(v.getTag().toString());
              }
            }
          }
        });
        // Display names always start with "IMG_", for example "photo.jpg" is shown as
        // "IMG_photo.jpg"; the stored path is unchanged.
        if (!filename.startsWith("IMG_")) {
          filename = String.format("IMG_%s", new Object[] { filename });
        }
        this.attachContainer.addView(attachView);
        
        attachName.setText(filename);
        
        // The tag is set after the listener is attached, but the listener reads it only on click,
        // so it is always present by then.
        attachDelete.setTag(path);
      }
    }
  }
  
  private void saveToGallery(String path, Context ctx)
  {
    try
    {
      ContentValues values = new ContentValues();
      // "datetaken" is set to now so queryRecentImages sees this file among the newest entries.
      values.put("datetaken", Long.valueOf(System.currentTimeMillis()));
      values.put("mime_type", "image/jpeg");
      values.put("_data", path);
      ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      
      Logger.d(TAG, e.getLocalizedMessage());
    }
    try
    {
      // Scanning both the file and the camera folder refreshes the media store for the new image.
      MediaScannerConnection.scanFile(this, new String[] { path, this.cameraDirectory }, null, null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      
      Logger.d(TAG, "media scanner fail");
    }
  }
  
  private List<String> queryRecentImages()
  {
    String[] projection = { "_data" };
    
    // The LIMIT clause added after the sort order restricts the result to the two newest rows by
    // date taken.
    Cursor query = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, "datetaken DESC LIMIT 2");
    
    List<String> paths = new ArrayList();
    if (query != null) {
      try
      {
        // Throws if the "_data" column is absent; the finally block still closes the cursor.
        int index = query.getColumnIndexOrThrow("_data");
        while (query.moveToNext())
        {
          String path = query.getString(index);
          paths.add(path);
        }
      }
      finally
      {
        if (query != null) {
          query.close();
        }
      }
    }
    return paths;
  }
  
  // Deletes one of the two newest gallery images when both have the same size
  private void removeDuplicatePhoto(String path)
  {
    List<String> imagePaths = queryRecentImages();
    // Fewer than two images means there is nothing to compare.
    if (imagePaths.size() < 2) {
      return;
    }
    String recentPath = (String)imagePaths.get(0);
    String preRecentPath = (String)imagePaths.get(1);
    if ((TextUtils.isEmpty(recentPath)) || (TextUtils.isEmpty(preRecentPath))) {
      return;
    }
    File recentFile = new File(recentPath);
    File preRecentFile = new File(preRecentPath);
    // Only two distinct files of exactly the same byte length are treated as duplicates; the
    // content itself is not compared.
    if ((recentFile.length() != preRecentFile.length()) || (recentPath.equals(preRecentPath))) {
      return;
    }
    // The attached path is kept: if it is the newest, the second-newest is deleted, otherwise the
    // newest is deleted.
    if (recentPath.equals(path))
    {
      if ((preRecentFile.exists()) && (!preRecentFile.delete())) {
        Logger.d(TAG, "delete repeat photo fail");
      }
    }
    else if ((recentFile.exists()) && (!recentFile.delete())) {
      Logger.d(TAG, "delete repeat photo fail");
    }
    try
    {
      // Only the second-newest path is rescanned, whichever file was deleted.
      MediaScannerConnection.scanFile(this, new String[] { preRecentPath }, null, null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      
      Logger.d(TAG, "media scanner fail");
    }
  }
  
  public String getPathFromUri(Uri uri)
  {
    // A null projection returns every column; the path is read from "_data" when that column
    // exists.
    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
    String path = "";
    if (cursor != null) {
      try
      {
        int dataIndex = cursor.getColumnIndex("_data");
        // Returns an empty string when the column is missing or the cursor has no rows, which
        // onActivityResult treats as no result.
        if ((dataIndex >= 0) && (cursor.moveToFirst())) {
          path = cursor.getString(dataIndex);
        }
      }
      finally
      {
        cursor.close();
      }
    }
    return path;
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    AnalyticsTracker.sendTaplyticsView(this, "Home-FeedbackQuestion");
    // Showing the keyboard on resume pairs with hiding it in onPause.
    DisplayUtils.toggleSoftKeyboard(this);
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    hideKeyboard();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Adds the send item that onOptionsItemSelected matches as R.id.navigate_next.
    AppContext.CommonMenuCreation(menu, R.string.TXT_FEEDBACKQUESTION_SEND, -1);
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The Up button follows the same self-service rule as the success dialog.
    if (item.getItemId() == android.R.id.home)
    {
      hideKeyboard();
      if ((getIntent() != null) && (getIntent().getBooleanExtra("is_from_selfservice", false))) {
        SelfServiceDialogs.getInstance().returnToStartScreen(this);
      } else {
        onBackPressed();
      }
    }
    else if (item.getItemId() == R.id.navigate_next)
    {
      hideKeyboard();
      submitFeedback();
    }
    // Every item is reported as handled, including unknown ids.
    return true;
  }
  
  @Override
  public void dismissDialogFragment(DialogFragment dialog)
  {
    // Called by ErrorDialogFragment through its listener interface to close itself.
    dialog.dismiss();
  }
  
  private void hideKeyboard()
  {
    InputMethodManager imm = (InputMethodManager)getSystemService("input_method");View view = getCurrentFocus();
    if (view != null) {
      // Without a focused view there is no keyboard owner, so nothing is hidden.
      DisplayUtils.hideSoftKeyboard(this, view);
    }
  }
  
  // Writes all saved photobooks and their photo items as gzipped JSON into a temp file
  private String createBookFile()
  {
    try
    {
      // Each record is only an id; the full book is looked up separately and skipped when not
      // found.
      ArrayList<PhotoBookManager.BookRecord> bookRecords = (ArrayList)PhotoBookManager.getInstance().loadBookRecords();
      int[] photoTypeCount = new int[PhotoSource.values().length];
      org.json.simple.JSONObject rootObj = new org.json.simple.JSONObject();
      org.json.simple.JSONObject photobooksObj = new org.json.simple.JSONObject();
      JSONArray itemsArray = new JSONArray();
      for (PhotoBookManager.BookRecord record : bookRecords)
      {
        PhotoBook book = PhotoBookManager.getInstance().getBookById(record.bookId);
        if (book != null)
        {
          JSONObject bookObj_tmp = null;
          try
          {
            // When conversion fails, the failure is reported as an analytics event and the book is
            // still listed, with a null value.
            bookObj_tmp = book.toOnlineJSON();
          }
          catch (JSONException e1)
          {
            e1.printStackTrace();
            AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Book Save Error", "save", "book = " + record.bookId + " account = " + ServerConfig.getInstallID() + "  error msg = " + e1.getMessage(), Long.valueOf(1L));
          }
          photobooksObj.put(record.bookId, bookObj_tmp);
          List<CartItem> items = book.collectPhotoItems();
          for (CartItem item : items)
          {
            org.json.simple.JSONObject itemObj_tmp = new org.json.simple.JSONObject();
            // The item object is added before it is filled; the array holds the same reference, so
            // later puts still appear in the output.
            itemsArray.add(itemObj_tmp);
            itemObj_tmp.put("book_id", book.getBookId());
            itemObj_tmp.put("itemID", item.getItemId());
            itemObj_tmp.put("itemUploadTime", item.uploadTime);
            try
            {
              // Creation time is written in UTC as "yyyy-MM-dd HH:mm:ss"; a formatting failure
              // only drops that one field.
              SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
              format.setTimeZone(TimeZone.getTimeZone("UTC"));
              itemObj_tmp.put("photoCreateTime", format.format(new Date(item.createdTime)));
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            // file_size and md5 are written only when known, so readers must handle their absence.
            if (item.fileSize != null) {
              itemObj_tmp.put("file_size", item.fileSize);
            }
            if (item.md5 != null) {
              itemObj_tmp.put("md5", item.md5);
            }
            PhotoSource photoSource = item.getPhotoSource();
            photoTypeCount[(photoSource.ordinal() - PhotoSource.Local.ordinal())] += 1;
            // The source is stored as its lower-cased enum name.
            itemObj_tmp.put("itemSource", photoSource.name().toLowerCase());
          }
        }
      }
      // Output shape: "photobooks" maps book id to book JSON, and "items" is a flat list of every
      // photo item across all books.
      rootObj.put("photobooks", photobooksObj);
      rootObj.put("items", itemsArray);
      
      File bookFile = null;
      String cachePath = PurpleRainApp.getLastInstance().getCachePath();
      // Uses the app cache directory when one is available, otherwise the default temp directory.
      if (cachePath != null) {
        bookFile = File.createTempFile("bookFile", ".gz", new File(cachePath));
      } else {
        bookFile = File.createTempFile("bookFile", ".gz");
      }
      OutputStreamWriter out = null;
      try
      {
        // Text is UTF-8 encoded and gzip-compressed as it is written.
        out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(bookFile)), "UTF-8");
        
        rootObj.writeJSONString(out);
        out.flush();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        if (out != null) {
          // Closing the writer also finishes the gzip stream and writes its trailer; flush alone
          // leaves the archive incomplete.
          out.close();
        }
      }
      // The path is returned even if writing failed inside the inner try, so the file may be empty
      // or partial.
      return bookFile.getAbsolutePath();
    }
    catch (Exception le)
    {
      le.printStackTrace();
    }
    // Reached only when loading, serialising or creating the temp file threw.
    return null;
  }
}
