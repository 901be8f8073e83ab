/*
 * Turns a JSON banner description into TextViews stacked vertically and centred, and rebuilds them
 * on every call. Each entry of the lines array becomes one full-width line whose colour and size
 * come from the entry. After the line's text is set, the overridable setTextWithInfoLink hook may
 * change it. The background and padding are applied to the layout itself.
 */
package com.zalrolix.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A banner drawn from the server's description instead of a picture: a background colour and
 * lines of text, each with its colour and size. A line may end in an info link
 * (setTextWithInfoLink, which subclasses give their link).
 */
public class LiveBannerView extends LinearLayout {

    public LiveBannerView(Context context) {
        super(context);
        init();
    }

    public LiveBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Builds the banner from its description: "background_color" and "lines", each line with
     * "text", "color", "size" (sp) and "link_color".
     */
    public void load(JSONObject json) {
        setBannerData(json);
    }

    public void setBannerData(JSONObject json) {
        // Old lines go first, so repeated loads replace the banner rather than add to it; a null
        // description leaves it empty but keeps any earlier background and padding.
        removeAllViews();
        if (json == null) {
            return;
        }
        // optString gives an empty string for a missing key, so with no background_color the
        // current background stays.
        String background = json.optString("background_color");
        if (!TextUtils.isEmpty(background)) {
            setBackgroundColor(DisplayUtils.colorWithHexString(background));
        }
        // 8 dp converted to pixels for this screen's density, the same on every side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        JSONArray lines = json.optJSONArray("lines");
        if (lines == null) {
            return;
        }
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            // Entries that are not objects are skipped, so one bad line does not stop the rest.
            if (line == null) {
                continue;
            }
            TextView textView = new TextView(getContext());
            textView.setGravity(Gravity.CENTER);
            String color = line.optString("color");
            textView.setTextColor(TextUtils.isEmpty(color) ? Color.BLACK : DisplayUtils.colorWithHexString(color));
            // A missing or non-numeric size falls back to 14 sp.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) line.optDouble("size", 14));
            String text = line.optString("text");
            textView.setText(text);
            // The hook runs after setText so a subclass can replace the plain text; the link
            // colour falls back to the line's colour, which may itself be empty.
            setTextWithInfoLink(textView, text, line.optString("link_color", color));
            addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** Turns the line's info marker into a link; the plain banner has no link to give. */
    protected void setTextWithInfoLink(TextView textView, String text, String colorStr) {
    }
}
