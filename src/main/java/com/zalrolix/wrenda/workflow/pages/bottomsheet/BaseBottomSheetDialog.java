/*
 * Base bottom sheet that builds a shared frame with a title, a Cancel button and a Next button,
 * and places the subclass's content inside it. onCreateView inflates the frame, wires the buttons,
 * and asks the subclass for the title and the content view. onStart then expands the sheet.
 * Subclasses supply createContentView, onNext and getTitle; getTitle runs during onCreateView, so
 * the title must be ready by then.
 */
package com.zalrolix.wrenda.workflow.pages.bottomsheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalrolix.wrendafr.R;

public abstract class BaseBottomSheetDialog extends BottomSheetDialogFragment {

    private View contentRoot;
    private TextView cancelButton;
    private TextView nextButton;
    private TextView titleView;
    private TextView descriptionView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog is created, for it to take effect.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentRoot = inflater.inflate(R.layout.layout_bottom_sheet_add_pages, container, false);
        bindViews(contentRoot);

        ViewGroup contentContainer = contentRoot.findViewById(R.id.LinearLayout_content);
        View contentView = createContentView();
        contentContainer.addView(contentView);

        return contentRoot;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The frame's parent is the sheet container the behavior is attached to; expanding it
        // shows the whole content without dragging.
        View parent = (View) contentRoot.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void bindViews(View view) {
        cancelButton = view.findViewById(R.id.TextView_cancel);
        nextButton = view.findViewById(R.id.TextView_next);
        titleView = view.findViewById(R.id.TextView_title);
        descriptionView = view.findViewById(R.id.TextView_description);


        cancelButton.setOnClickListener(this::onCancelClicked);
        nextButton.setOnClickListener(this::onNextClicked);
        titleView.setText(getTitle());
    }

    /**
     * Cancel only dismisses; no subclass hook runs.
     */
    private void onCancelClicked(View view) {
        dismiss();
    }

    private void onNextClicked(View view) {
        onNext();
    }

    protected abstract View createContentView();

    protected abstract void onNext();

    protected abstract String getTitle();


}
