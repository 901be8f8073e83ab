/*
 * Adds to the shared cart the holiday_card product type, checkout parameters tagged with the
 * season, and a way to turn the selected card into an image file. The season is read from the
 * template manager at call time, so it reflects the designs last loaded rather than a value stored
 * with the card.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.zalrolix.screens.mydeals.upsell.DealsCart;
import com.zalrolix.screens.mydeals.upsell.DealsTemplate;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/** The holiday card cart: the card chosen, how many, and where they go. */
public class MDHolidayCardCart extends DealsCart {
    private static MDHolidayCardCart instance;

    public static synchronized MDHolidayCardCart getInstance() {
        if (instance == null) {
            instance = new MDHolidayCardCart();
        }
        return instance;
    }

    public DealsTemplate getSelectedCardItem() {
        return getSelectedItem();
    }

    @Override
    protected String productType() {
        return "holiday_card";
    }

    /** The checkout request's fields, with the season the card belongs to. */
    public HashMap<String, String> toPostParams() {
        HashMap<String, String> params = getCheckoutParams();
        params.put("holiday_id", MDHolidayCardTemplateManager.getHolidayId());
        return params;
    }

    /**
     * Writes the selected card's picture (its cached preview, or a plain card with its name) to a
     * PNG file for the order, and answers the file's path.
     */
    public String convertPreviewBitmapToFile() {
        DealsTemplate item = getSelectedCardItem();
        Bitmap bitmap = null;
        if (item != null) {
            File preview = MDHolidayCardTemplateManager.getInstance().previewFile(item);
            if (preview.exists()) {
                bitmap = BitmapFactory.decodeFile(preview.getAbsolutePath());
            }
        }
        // Reached when nothing is selected, when the preview file is missing, or when decoding
        // fails. The fallback is 700x500, with text centred at x 350 (the middle) on baseline 260,
        // just below the middle line at 250.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(700, 500, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(150, 20, 40));
            paint.setTextSize(40);
            paint.setTextAlign(Paint.Align.CENTER);
            // With no selection the card stays plain white, with no text.
            canvas.drawText(item != null ? item.name : "", 350, 260, paint);
        }
        // The millisecond stamp gives each call its own file in the cache directory; older files
        // are not removed here.
        File file = new File(AppContext.getApplication().getCacheDir(), "holiday_card_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }
}
