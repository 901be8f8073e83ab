/*
 * setData stores a SweepStake and refresh rebuilds the block from it. Every refresh first checks
 * the data's show flag and the drawer helper's switch, and either one can hide the whole view.
 * When they allow it, the banner is rebound and the item rows are inflated anew, one per list
 * entry. Images are read from files on disk through decode, and each falls back to a bundled
 * resource when its file is missing or unreadable. The banner click and refresh both read the same
 * stored data.
 */
package com.alnoro.freeprints.workflow.pages.home.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.freeprints.workflow.pages.home.SweepstakesDrawerHelper;
import com.zalrolix.wrenda.info.SweepStake;
import com.zalrolix.wrenda.info.SweepStakeItem;
import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;
import com.zalrolix.wrendafr.R;

import java.io.File;

/**
 * Sweepstakes block of the drawer menu: a banner and one row per app of the sweepstakes, each with
 * its icon, name and subtitle. It is shown only while the account has a sweepstakes and the
 * drawer allows it; the banner opens the sweepstakes info page.
 */
public class SweepstakesDrawerView extends LinearLayout {

    /**
     * The last data passed to setData, kept so refresh and the banner click can reuse it; while it
     * is null the view stays hidden.
     */
    private SweepStake sweepStake;
    private ImageView bannerView;
    private LinearLayout itemContainer;

    public SweepstakesDrawerView(Context context) {
        this(context, null);
    }

    /**
     * The layout is inflated into this view itself (attach true), so the banner and item container
     * become its children. The view starts hidden until refresh finds something to show.
     */
    public SweepstakesDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_sweepstakes_drawer, this, true);
        bannerView = (ImageView) findViewById(R.id.sweepstakes_banner);
        itemContainer = (LinearLayout) findViewById(R.id.sweepstakes_items);
        bannerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openInfoPage();
            }
        });
        setVisibility(GONE);
    }

    public void setData(SweepStake sweepStake) {
        this.sweepStake = sweepStake;
        refresh();
    }

    /** Binds the last data again, e.g. after files finished downloading while the drawer was shut. */
    public void refresh() {
        // This is checked on every refresh, so turning the drawer switch off and then calling
        // refresh hides the block even when data is set.
        if (sweepStake == null || !sweepStake.isShowSweepstakes() || !SweepstakesDrawerHelper.instance.getDrawerEnabled()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // A missing or undecodable banner file falls back to the data's default banner resource.
        Bitmap banner = decode(sweepStake.getSweepstakesBannerPath());
        if (banner != null) {
            bannerView.setImageBitmap(banner);
        } else {
            bannerView.setImageResource(sweepStake.getDefaultSweepstakesBannerRes());
        }
        // Old rows are removed first, so repeated refreshes never pile up duplicate rows.
        itemContainer.removeAllViews();
        // With no item list the banner still shows on its own.
        if (sweepStake.getSweepStakeItemList() == null) {
            return;
        }
        for (SweepStakeItem item : sweepStake.getSweepStakeItemList()) {
            // Inflated with attachToRoot false so the container's layout params apply; the row is
            // added explicitly at the end of the loop.
            View row = LayoutInflater.from(getContext()).inflate(R.layout.item_sweepstakes_drawer, itemContainer, false);
            ImageView icon = (ImageView) row.findViewById(R.id.sweepstakes_item_icon);
            TextView title = (TextView) row.findViewById(R.id.sweepstakes_item_title);
            TextView subTitle = (TextView) row.findViewById(R.id.sweepstakes_item_subtitle);
            Bitmap image = decode(item.getImgFilePath());
            if (image != null) {
                icon.setImageBitmap(image);
            } else {
                icon.setImageResource(item.getLocalRes());
            }
            title.setText(item.getAppName());
            subTitle.setText(item.getSubTitle());
            // GONE rather than INVISIBLE, so an item without a subtitle takes no room in its row.
            subTitle.setVisibility(item.isShowSubTitle() ? VISIBLE : GONE);
            itemContainer.addView(row);
        }
    }

    /**
     * Returns null for an empty path or a file that is not on disk, and BitmapFactory also gives
     * null for a file it cannot decode; callers then use a resource instead.
     */
    private static Bitmap decode(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    private void openInfoPage() {
        // With no data or no info page there is nothing to open, so the click does nothing.
        if (sweepStake == null || TextUtils.isEmpty(sweepStake.getSweepstakesInfoPo())) {
            return;
        }
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        Bundle bundle = new Bundle();
        // The page content and the title are passed in the extras under the keys WebData and
        // Title.
        bundle.putString("WebData", sweepStake.getSweepstakesInfoPo());
        bundle.putString("Title", getContext().getString(R.string.TXT_SWEEPSTAKES));
        intent.putExtras(bundle);
        getContext().startActivity(intent);
    }
}
