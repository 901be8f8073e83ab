package com.zalrolix.screens.mydeals.upsell.product.mask.view;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.AppType;
import com.alnoro.wrenda.commonlibrary.payment.PaymentManager;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.repository.PreferenceRepository;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskConfig;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.NoticeDialog;

public class MaskLiveBannerView extends LiveBannerView {

    public MaskLiveBannerView(Context context) {
        super(context);
    }

    public MaskLiveBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskLiveBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Overrides the LiveBannerView hook. The TextView is changed only when the marker is found: it
     * gets a transparent highlight, a link movement method and the spanned text.
     */
    @Override
    protected void setTextWithInfoLink(final TextView textView, final String text, String colorStr) {
        if (text.contains("\u24d8")) {
            // The two appended spaces fall inside both spans, because the spans run to
            // spanStr.length(). For example, text of length 20 with the marker at index 18 gives a
            // builder of length 22, and the spans cover indices 16 to 21.
            SpannableStringBuilder spanStr = new SpannableStringBuilder(text + "  ");
            // A transparent highlight means pressing the link paints no colored box behind the
            // spanned text.
            textView.setHighlightColor(getResources().getColor(android.R.color.transparent));
            // A ClickableSpan gets no taps unless the TextView has LinkMovementMethod installed.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // The span starts two characters before the marker. The marker must be at index 2 or
            // later so that this start is not negative.
            int offset = text.indexOf("\u24d8") - 2;
            ClickableSpan link = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    // Turns off the link underline; the link color comes from the
                    // ForegroundColorSpan added below.
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                    // Sets the highlight to transparent again on each tap, before the dialog
                    // opens.
                    textView.setHighlightColor(getResources().getColor(android.R.color.transparent));
                    // The cast requires the view's context to be an Activity; any other Context
                    // throws ClassCastException here.
                    NoticeDialog dialog = new NoticeDialog((Activity) getContext(), false) {
                        @Override
                        protected String getUrl() {
                            String url = "https://www.photoapp.example/";
                            if (PaymentManager.isUS()) {
                                if(AppContext.getAppName() == AppType.PhotoBooks) {
                                    url += "in-app/maskNoticePBUSMydeal.html";
                                    url = PreferenceRepository.getInstance().resolveUrl(url);
                                    return url;
                                } else if(AppContext.getAppName() == AppType.PhotoTitles) {
                                    url += "in-app/maskNoticePTUSMydeal.html";
                                    url = PreferenceRepository.getInstance().resolveUrl(url);
                                    return url;
                                }

                            } else if (PaymentManager.isFR()) {
                                if(AppContext.getAppName() == AppType.PhotoBooks) {
                                    url += "in-app/maskNoticePBFRMydeal.html";
                                    url = PreferenceRepository.getInstance().resolveUrl(url);
                                    return url;
                                } else if(AppContext.getAppName() == AppType.PhotoTitles) {
                                    url += "in-app/maskNoticePTFRMydeal.html";
                                    url = PreferenceRepository.getInstance().resolveUrl(url);
                                    return url;
                                } else if(AppContext.getAppName() == AppType.FreePrints) {
                                    url += "in-app/maskNoticeFPFRMydeal.html";
                                    url = PreferenceRepository.getInstance().resolveUrl(url);
                                    return url;
                                }
                            } else if (PaymentManager.isIT()) {
                                if(AppContext.getAppName() == AppType.PhotoTitles) {
                                    url += "in-app/maskNoticePTITMydeal.html";
                                    url = PreferenceRepository.getInstance().resolveUrl(url);
                                    return url;
                                } else if(AppContext.getAppName() == AppType.PhotoBooks) {
                                    url += "in-app/maskNoticePBITMydeal.html";
                                    url = PreferenceRepository.getInstance().resolveUrl(url);
                                    return url;
                                } else if(AppContext.getAppName() == AppType.FreePrints) {
                                    url += "in-app/maskNoticeFPITMydeal.html";
                                    url = PreferenceRepository.getInstance().resolveUrl(url);
                                    return url;
                                }
                            } else if (PaymentManager.isIT()) {
                                if(AppContext.getAppName() == AppType.PhotoTitles) {
                                    url += "in-app/maskNoticePTITMydeal.html";
                                    url = PreferenceRepository.getInstance().resolveUrl(url);
                                    return url;
                                } else if(AppContext.getAppName() == AppType.PhotoBooks) {
                                    url += "in-app/maskNoticePBITMydeal.html";
                                    url = PreferenceRepository.getInstance().resolveUrl(url);
                                    return url;
                                } else if(AppContext.getAppName() == AppType.FreePrints) {
                                    url += "in-app/maskNoticeFPITMydeal.html";
                                    url = PreferenceRepository.getInstance().resolveUrl(url);
                                    return url;
                                }
                            } else {
                                if(AppContext.getAppName() == AppType.FreePrints) {
                                    // For this one app type, MaskConfig's mask-flow flag chooses
                                    // between two pages. Both results are resolved and returned.
                                    if(MaskConfig.getInstance().isMaskFlow()){
                                        url += "in-app/maskNoticeEu.html";
                                        url = PreferenceRepository.getInstance().resolveUrl(url);
                                    }else{
                                        url += "in-app/maskNoticeEuMydeal.html";
                                        url = PreferenceRepository.getInstance().resolveUrl(url);
                                    }
                                    return url;
                                } else if(AppContext.getAppName() == AppType.PhotoBooks) {
                                    url += "in-app/maskNoticePBUKMydeal.html";
                                    url = PreferenceRepository.getInstance().resolveUrl(url);
                                    return url;
                                } else if(AppContext.getAppName() == AppType.PhotoTitles) {
                                    url += "in-app/maskNoticePTUKMydeal.html";
                                    url = PreferenceRepository.getInstance().resolveUrl(url);
                                    return url;
                                }
                            }

                            // Reached when no region block returned a URL. These two app types
                            // therefore get the same page in every region.
                            if(AppContext.getAppName() == AppType.InkCards) {
                                url += "in-app/maskNoticeINKMydeal.html";
                                url = PreferenceRepository.getInstance().resolveUrl(url);
                                return url;
                            } else if(AppContext.getAppName() == AppType.FPCards) {
                                url += "in-app/maskNoticeFCUKMydeal.html";
                                url = PreferenceRepository.getInstance().resolveUrl(url);
                                return url;
                            }

                            // Default page for any remaining region and app-type pair.
                            url += "in-app/maskNoticeUs.html";
                            url = PreferenceRepository.getInstance().resolveUrl(url);
                            return url;
                        }
                    };
                    dialog.setCancelable(true);
                    dialog.show();
                }
            };
            // With EXCLUSIVE_EXCLUSIVE, text inserted at either end of the range does not become
            // part of the link.
            spanStr.setSpan(link, offset, spanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The link color comes from colorStr, parsed by DisplayUtils.colorWithHexString, and
            // covers the same range as the click span.
            spanStr.setSpan(new ForegroundColorSpan(DisplayUtils.colorWithHexString(colorStr)), offset, spanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spanStr);
        }
    }
}
