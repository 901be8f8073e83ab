/*
 * Base binding that keeps the root view and looks up the banner views once by id;
 * FragmentSelectPhotoBinding extends it and adds the page's other views.
 */
package com.zalrolix.fplib.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrolix.fplib.R;

/**
 * Views of the promotion banners on a picker page (layout fragment_select_photo), which the
 * page's SelectPhotoHandler shows and hides.
 */
public class SelectPhotoBinding {
    private final View root;
    public final View layoutBanner;
    public final FrameLayout layoutBannerPremade;
    public final TextView titleText;
    public final TextView descriptionText;
    public final View bannerCloseButton;
    public final View premadeCloseButton;

    /**
     * Protected, so only subclasses create it, passing an already inflated root.
     */
    protected SelectPhotoBinding(View root) {
        this.root = root;
        // Each lookup returns null when the inflated layout lacks that id.
        layoutBanner = root.findViewById(R.id.layout_banner);
        layoutBannerPremade = root.findViewById(R.id.layout_banner_premade);
        titleText = root.findViewById(R.id.title_text);
        descriptionText = root.findViewById(R.id.description_text);
        bannerCloseButton = root.findViewById(R.id.banner_close_button);
        premadeCloseButton = root.findViewById(R.id.premade_close_button);
    }

    /**
     * Returns the view passed to the constructor; subclasses may narrow the return type.
     */
    public View getRoot() {
        return root;
    }
}
