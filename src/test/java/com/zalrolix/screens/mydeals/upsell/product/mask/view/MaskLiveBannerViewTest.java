package com.zalrolix.screens.mydeals.upsell.product.mask.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.zalrolix.repository.PreferenceRepository;

import org.json.JSONObject;

import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MaskLiveBannerViewTest {

    @Test
    public void infoMarkerOpensTheNoticePageOnTheWebHostOfTheServerPreferences() throws Exception {
        AppContext.setCountry(new Country("GB", Locale.UK));
        PreferenceRepository.getInstance().savePreferences(new JSONObject().put("in_app_web_host", "http://localhost:8080"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MaskLiveBannerView banner = new MaskLiveBannerView(activity);
        banner.load(new JSONObject("{\"lines\":[{\"text\":\"Masks \u24d8\",\"link_color\":\"#FF0000\"}]}"));

        TextView line = (TextView) banner.getChildAt(0);
        ClickableSpan[] links = ((Spanned) line.getText()).getSpans(0, line.length(), ClickableSpan.class);
        links[0].onClick(line);

        Dialog notice = ShadowDialog.getLatestDialog();
        WebView page = (WebView) ((ViewGroup) notice.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost:8080/in-app/maskNoticePBUKMydeal.html", shadowOf(page).getLastLoadedUrl());
    }
}
