/*
 * Shows a gift-message image whose URL arrives in the "link" intent extra, and lets the user save
 * it to the gallery with a long press. The image loads through ImageLoader while a spinner is
 * visible. A confirmed save shows a progress dialog and downloads the same URL through Retrofit.
 * On a worker thread it writes the body to a file named from the "orderId" extra and inserts that
 * file into MediaStore, then returns to the UI thread to hide the dialog and show a toast. linkUrl
 * and orderId are set once in onCreate and read by the later save steps.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitClient;
import com.alnoro.wrenda.commonlibrary.tools.FileUtils;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrendafr.R;

import java.io.File;

import okhttp3.ResponseBody;

public class ViewGiftMessageActivity extends FBYActivity {
    private AppCompatImageView imageView;
    private ProgressBar progressBar;
    /**
     * Both come from intent extras in onCreate; orderId is joined into the saved file name, so a
     * missing extra yields "null_gift_message.jpg".
     */
    private String linkUrl, orderId;
    /**
     * Created on the first showProgress call and reused afterwards, so hideProgress does nothing
     * before that.
     */
    private ProgressDialog progressDialog;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_gift_message);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.TXT_VIEW_GIFT_MESSAGE_TITLE);

        imageView = (AppCompatImageView) findViewById(R.id.imageView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        orderId = getIntent().getStringExtra("orderId");
        linkUrl = getIntent().getStringExtra("link");
        // With no link no load starts and the spinner keeps its layout state, but the long-press
        // save below is still wired up.
        if (! TextUtils.isEmpty(linkUrl)) {
            progressBar.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().load(linkUrl, imageView, this::onImageLoaded);
        }

        imageView.setOnLongClickListener(this::showSaveDialog);
    }

    /**
     * ImageLoader callback; the spinner is hidden whether or not a bitmap came back, and a null
     * bitmap leaves the view as it was.
     */
    private void onImageLoaded(String s, View view, Bitmap bitmap) {
        progressBar.setVisibility(View.GONE);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean showSaveDialog(View view) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.TXT_SAVE_GIFT_MESSAGE)
                .setPositiveButton(R.string.TXT_OK, this::onSaveConfirmed)
                .setNegativeButton(R.string.TXT_CANCEL, ViewGiftMessageActivity::onSaveCancelled)
                .create()
                .show();

        // Returning true consumes the long press so no regular click follows it.
        return true;
    }

    private void onSaveConfirmed(DialogInterface dialog, int which) {
        String msg = AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG);
        showProgress(null, msg);

        // The progress dialog stays up until onFailure hides it or onSaveComplete runs after the
        // gallery insert.
        downloadGiftMessage(linkUrl);
    }

    private static void onSaveCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void downloadGiftMessage(String url) {
        ApiStores apiStore = RetrofitClient.getService(ApiStores.class);
        RetrofitClient.request(apiStore.downloadFileWithDynamicUrlSync(url), new ApiCallback() {
            @Override public void onFinish() {

            }

            @Override public void onFailure(String errorMsg) {
                hideProgress();
            }

            @Override public void onSuccess(Object data) {
                ResponseBody responseBody = (ResponseBody) data;
                handleResponse(responseBody);
            }

            // Disk writing and the MediaStore insert run on a new thread so file I/O stays off the
            // main thread; the body is final so the anonymous thread can capture it.
            private void handleResponse(final ResponseBody body) {
                new Thread() {
                    @Override public void run() {
                        super.run();
                        String fileName = orderId + "_gift_message.jpg";
                        FileUtils.writeResponseBodyToDisk(url, body, fileName);
                        File file = FileUtils.getFileByName(fileName);
                        // The gallery insert runs only when the lookup finds the file that was
                        // just written.
                        if (file != null)   saveToGallery(fileName, file);
                    }
                }.start();
            }
        });
    }

    /**
     * Runs on the worker thread. It inserts the file into the MediaStore images table with the
     * file name as title and no description, then broadcasts a media scan for the file URI so
     * galleries list it. The completion UI is posted with runOnUiThread because toasts and dialogs
     * must run on the main thread.
     */
    private void saveToGallery(String fileName, File file) {
        try {
            MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), fileName, null);
            Uri lUri = Uri.fromFile(file);
            sendBroadcast( new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, lUri) );
            runOnUiThread(this::onSaveComplete);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSaveComplete() {
        hideProgress();
        String msg = AppStrings.getString(R.string.SAVED_TO_ALBUM);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showProgress(String title, String message) {
        try {
            // The title is set only when non-empty; onSaveConfirmed passes null, so only the
            // message shows.
            if (progressDialog == null) progressDialog = new ProgressDialog(this);
            if (! TextUtils.isEmpty(title))    progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    public void hideProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }
}
