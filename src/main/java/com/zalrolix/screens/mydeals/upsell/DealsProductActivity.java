/*
 * Builds a scrolling list of buttons, one per design from the product's template manager. It
 * observes that manager, so the list is redrawn when a server load ends. Designs already loaded
 * show at once, and only an empty list starts a fetch. Choosing a design adds it to the cart,
 * records step 2 in the product's cache and starts the cart screen by class name.
 */
package com.zalrolix.screens.mydeals.upsell;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalrolix.wrendafr.R;

import java.util.List;
import java.util.Locale;

/**
 * The page of a deals product (holiday cards, stamps): lists the designs the server offers with
 * their prices; picking one puts it in the product's cart and opens the cart.
 */
public abstract class DealsProductActivity extends FragmentActivity implements DealsTemplateManager.Observer {
    private LinearLayout list;

    protected abstract DealsTemplateManager templateManager();

    protected abstract DealsCart cart();

    protected abstract DealsCardCache cache();

    /** The app's cart screen of this product. */
    protected abstract String cartActivityName();

    /** Keeps where the page was opened from ("INTENT_PARAM_FROM"). */
    protected abstract void setComeFrom(UpsellSource source);

    /** The page's title: the product's name. */
    protected abstract CharSequence title();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object from = getIntent().getSerializableExtra("INTENT_PARAM_FROM");
        // A missing extra, or one of another type, is treated as coming from checkout.
        setComeFrom(from instanceof UpsellSource ? (UpsellSource) from : UpsellSource.CHECKOUT);
        setTitle(title());
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        setContentView(scroll);
        // Marks the intro as shown as soon as the page opens.
        cache().setPCUShown(true);
        // Registered before the fetch starts, so its result, posted to the main thread, reaches
        // this page.
        templateManager().addObserver(this);
        showTemplates();
        if (templateManager().getTemplates().isEmpty()) {
            templateManager().updateFromServer();
        }
    }

    @Override
    protected void onDestroy() {
        // Without this, the manager would keep holding this page and calling it after it is
        // destroyed.
        templateManager().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void LayoutTemplateSucceeded() {
        showTemplates();
    }

    @Override
    public void LayoutTemplateFailed(String errorMsg) {
        // A failed load replaces the whole list with one fixed message. The error text passed in
        // is not shown.
        list.removeAllViews();
        TextView error = new TextView(this);
        error.setText(R.string.md_templates_failed);
        list.addView(error);
    }

    private void showTemplates() {
        list.removeAllViews();
        List<DealsTemplate> templates = templateManager().getTemplates();
        for (final DealsTemplate template : templates) {
            Button button = new Button(this);
            button.setText(String.format(Locale.US, "%s  %.2f", template.name, template.price));
            button.setOnClickListener(v -> choose(template));
            list.addView(button);
        }
    }

    /** Puts the design in the cart and opens the cart. */
    protected void choose(DealsTemplate template) {
        cart().addItem(template);
        // Step 2 means the design reached the cart. The season kept is the manager's current one.
        cache().setLastClicked(templateManager().getCurrentHolidayId(), 2);
        Intent intent = new Intent();
        // The cart screen is found by its class name within this app's package.
        intent.setClassName(this, cartActivityName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
    }

}
