/*
 * Builds its layout in code: a title and two buttons. Each button passes which style was chosen to
 * the book manager, then opens the designer and closes this screen.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrendafr.R;

/**
 * After photos were picked for two books of different styles, the user keeps one of them; the
 * other is deleted and the kept one opens in the designer.
 */
public class SelectStyleActivity extends Activity {

    /**
     * Static entry point; the caller's activity is used as the context and stays open underneath.
     */
    public static void showSelectStyleActivity(Activity activity) {
        Intent intent = new Intent(activity, SelectStyleActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // 24 dp converted to pixels: at density 2.0 this gives 48 px on each side.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        title.setText(R.string.select_style_title);
        root.addView(title);
        // The first button passes true and the second passes false to swapCloudBooks.
        root.addView(styleButton(R.string.select_style_first, true));
        root.addView(styleButton(R.string.select_style_second, false));
        setContentView(root);
    }

    /**
     * Final is needed so the anonymous listener can read primary.
     */
    private Button styleButton(int text, final boolean primary) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseStyle(primary);
            }
        });
        return button;
    }

    private void chooseStyle(boolean primary) {
        // The book change happens before the designer starts, so the designer opens on the book
        // that was kept.
        PhotoBookManager.getInstance().swapCloudBooks(primary);
        Intent intent = new Intent(this, WDDesignPhotoBookActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
        // Finishing keeps back from the designer from returning to this choice.
        finish();
    }
}
