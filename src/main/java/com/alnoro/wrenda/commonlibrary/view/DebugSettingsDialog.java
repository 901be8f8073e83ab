/*
 * Builds the developer settings dialog in code, with no layout file, and reports each choice
 * through one Callback. The server choice is written to ConfigStore as soon as its button is
 * tapped. The display and checkout switches are written only when Done is pressed, so Cancel keeps
 * a saved server choice but drops switch changes. Switches are stored by position under a prefix,
 * so the label arrays decide which stored flag each box shows.
 */
package com.alnoro.wrenda.commonlibrary.view;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.data.ConfigStore;
import com.alnoro.wrenda.commonlibrary.data.InstallIdStore;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;

/**
 * The developer settings: which server the app talks to (a custom one by its URL), the install
 * id, clearing stored data, debug display and checkout switches, and leaving the app. What is
 * chosen goes to the callback; the switches are remembered for the next time.
 */
public class DebugSettingsDialog {

    /**
     * Implemented by the host screen, which carries out each action; the dialog itself stores only
     * the server and switch values.
     */
    public interface Callback {
        void onServerKindChanged(ServerKind serverKind, String gateway);

        void onCopyInstallId();

        void onClearAll();

        void onClearPreferences();

        void onClearDeepLinks();

        /**
         * The parameters follow the order of DISPLAY_OPTIONS, one per box.
         */
        void onDebugDisplayOptionsChanged(boolean showFacesRects, boolean showBorders, boolean showSlices,
                                          boolean showPhotoId, boolean showSelfServiceErrorCode,
                                          boolean showAddressDebugDialog);

        /**
         * The parameters follow the order of CHECKOUT_OPTIONS, one per box.
         */
        void onCheckoutOptionsChanged(boolean disableCCLuhnTest, boolean showFPEventInfo,
                                      boolean turnOffSmartyStreets, boolean clearTemplates,
                                      boolean turnOffBraintree);

        void onExitApp();

        void onHideKeyboard();
    }

    /**
     * ConfigStore key for the chosen ServerKind's constant name.
     */
    static final String KEY_SERVER_KIND = "debug_server_kind";
    /**
     * ConfigStore key for the custom server URL text, trimmed and possibly empty.
     */
    static final String KEY_GATEWAY = "debug_gateway";
    /**
     * Box i is stored as "debug_display_" + i, so inserting or reordering labels moves old stored
     * values to other boxes; the Done handler reads exactly six boxes.
     */
    private static final String[] DISPLAY_OPTIONS = {
            "Show face rects", "Show borders", "Show slices", "Show photo id",
            "Show self-service error code", "Show address debug dialog"};
    /**
     * Box i is stored as "debug_checkout_" + i; the Done handler reads exactly five boxes.
     */
    private static final String[] CHECKOUT_OPTIONS = {
            "Disable card Luhn test", "Show FP event info", "Turn off address check",
            "Clear templates", "Turn off Braintree"};

    private final Context context;
    /**
     * May stay null: every handler checks it before calling.
     */
    private Callback callback;
    /**
     * Set when showDialog creates the dialog; the Exit button uses it to dismiss the dialog before
     * calling onExitApp.
     */
    private AlertDialog dialog;

    public DebugSettingsDialog(Context context) {
        this.context = context;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Builds a fresh view tree on each call from the stored server and switch values and shows it;
     * a second call replaces the dialog field.
     */
    public void showDialog() {
        final ConfigStore store = ConfigStore.instance();
        int pad = DisplayUtils.dipToPixels(context, 16);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);

        // server
        content.addView(label("Server"));
        final RadioGroup serverGroup = new RadioGroup(context);
        ServerKind current = currentServerKind(store);
        for (ServerKind kind : ServerKind.values()) {
            RadioButton button = new RadioButton(context);
            button.setText(kind.name());
            // RadioGroup needs distinct ids to keep one button checked; the tag carries the
            // ServerKind back to the click handler.
            button.setId(View.generateViewId());
            button.setTag(kind);
            serverGroup.addView(button);
            if (kind == current) {
                serverGroup.check(button.getId());
            }
        }
        content.addView(serverGroup);
        final EditText gatewayText = new EditText(context);
        gatewayText.setSingleLine();
        gatewayText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        gatewayText.setHint("Custom server URL");
        // Prefilled with the last URL saved here.
        gatewayText.setText(store.getString(KEY_GATEWAY, ""));
        content.addView(gatewayText);
        content.addView(button("Use this server", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked the id is View.NO_ID, findViewById gives null and the tap
                // does nothing.
                View checked = serverGroup.findViewById(serverGroup.getCheckedRadioButtonId());
                if (checked == null || callback == null) {
                    return;
                }
                ServerKind kind = (ServerKind) checked.getTag();
                String gateway = gatewayText.getText().toString().trim();
                // Saved before the callback runs, so the choice stays stored even if the dialog is
                // then cancelled.
                store.putString(KEY_SERVER_KIND, kind.name());
                store.putString(KEY_GATEWAY, gateway);
                // The keyboard is hidden first because the URL field may still have focus.
                callback.onHideKeyboard();
                callback.onServerKindChanged(kind, gateway);
            }
        }));

        // install id
        String installId = InstallIdStore.getInstalledId();
        // Read once when the dialog opens; shows "-" when there is no id.
        content.addView(label("Install id: " + (installId == null ? "-" : installId)));
        content.addView(button("Copy install id", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onCopyInstallId();
            }
        }));

        // clearing
        content.addView(button("Clear deep links", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onClearDeepLinks();
            }
        }));
        content.addView(button("Clear preferences", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onClearPreferences();
            }
        }));
        content.addView(button("Clear all", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onClearAll();
            }
        }));

        // switches
        content.addView(label("Debug display"));
        // Boxes start from the stored flags, false when never saved.
        final CheckBox[] display = checkBoxes(content, store, "debug_display_", DISPLAY_OPTIONS);
        content.addView(label("Checkout"));
        final CheckBox[] checkout = checkBoxes(content, store, "debug_checkout_", CHECKOUT_OPTIONS);

        content.addView(button("Exit app", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first so the dialog does not stay open across the exit action.
                if (dialog != null) dialog.dismiss();
                if (callback != null) callback.onExitApp();
            }
        }));

        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        // The content sits in a ScrollView so the whole list can be reached when it is taller than
        // the screen.
        dialog = new AlertDialog.Builder(context)
                .setTitle("Developer settings")
                .setView(scroll)
                .setPositiveButton("Done", (d, which) -> {
                    // Flags are written before the callbacks, so a callback that reads ConfigStore
                    // already sees the new values.
                    save(store, "debug_display_", display);
                    save(store, "debug_checkout_", checkout);
                    if (callback != null) {
                        callback.onHideKeyboard();
                        callback.onDebugDisplayOptionsChanged(display[0].isChecked(), display[1].isChecked(),
                                display[2].isChecked(), display[3].isChecked(), display[4].isChecked(),
                                display[5].isChecked());
                        callback.onCheckoutOptionsChanged(checkout[0].isChecked(), checkout[1].isChecked(),
                                checkout[2].isChecked(), checkout[3].isChecked(), checkout[4].isChecked());
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();
    }

    /**
     * Gives LIVE when nothing is saved or when the saved name no longer matches a constant, since
     * valueOf throws IllegalArgumentException for an unknown name.
     */
    static ServerKind currentServerKind(ConfigStore store) {
        try {
            return ServerKind.valueOf(store.getString(KEY_SERVER_KIND, ServerKind.LIVE.name()));
        } catch (IllegalArgumentException e) {
            return ServerKind.LIVE;
        }
    }

    private TextView label(String text) {
        TextView view = new TextView(context);
        view.setText(text);
        // The 12dp top padding separates each section heading from the controls above it.
        view.setPadding(0, DisplayUtils.dipToPixels(context, 12), 0, 0);
        return view;
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        // Keeps the labels in their written case instead of the theme's all caps.
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        return button;
    }

    private CheckBox[] checkBoxes(LinearLayout parent, ConfigStore store, String prefix, String[] labels) {
        CheckBox[] boxes = new CheckBox[labels.length];
        for (int i = 0; i < labels.length; i++) {
            boxes[i] = new CheckBox(context);
            boxes[i].setText(labels[i]);
            // Keys are prefix plus index, e.g. "debug_checkout_2" for the third checkout box.
            boxes[i].setChecked(store.getBoolean(prefix + i, false));
            parent.addView(boxes[i]);
        }
        return boxes;
    }

    /**
     * Writes each box under the same prefix-plus-index key that checkBoxes read it from.
     */
    private static void save(ConfigStore store, String prefix, CheckBox[] boxes) {
        for (int i = 0; i < boxes.length; i++) {
            store.putBoolean(prefix + i, boxes[i].isChecked());
        }
    }
}
