/*
 * Binding for the gift_message layout. inflate builds the view tree, and the constructor looks up
 * each child by id once, so callers use these fields instead of repeated findViewById calls.
 */
package com.zalrolix.wrenda.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolix.wrendafr.R;

/**
 * The views of layout gift_message.
 */
public final class GiftMessageBinding {
    private final LinearLayout rootView;
    public final EditText nameInput;
    public final EditText senderInput;
    public final ImageView editIcon;
    public final EditText messageInput;
    public final TextView wordCountText;
    public final View wordCountBar;
    public final View wordCountBarRemain;

    private GiftMessageBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // A field is null when its id is missing from the inflated layout.
        nameInput = rootView.findViewById(R.id.name_input);
        senderInput = rootView.findViewById(R.id.sender_input);
        editIcon = rootView.findViewById(R.id.edit_icon);
        messageInput = rootView.findViewById(R.id.message_input);
        wordCountText = rootView.findViewById(R.id.word_count_text);
        wordCountBar = rootView.findViewById(R.id.word_count_bar);
        wordCountBarRemain = rootView.findViewById(R.id.word_count_bar_remain);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static GiftMessageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent is used for layout params but not attached to here; when attachToParent is
        // true, addView attaches the view, and then the parent must not be null.
        View root = inflater.inflate(R.layout.gift_message, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The layout's root must be a LinearLayout, or the cast fails.
        return new GiftMessageBinding((LinearLayout) root);
    }
}
