/*
 * Does for Language items what AddressSpinnerAdapter does for addresses. The closed Spinner view
 * is an EditText with a down-arrow, finger-up and cancel touches go to an optional
 * AddressSpinnerAdapter.TouchListener, and a last entry with id 999 is shown as hint text.
 * Building any drop-down row removes the id-999 entry, and setItems swaps the whole list in place.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrendafr.R;

import java.util.List;

public class LanguageSpinnerAdapter extends ArrayAdapter<Language> {
    /**
     * The spinner argument is not stored; the row resource must inflate an EditText for the cast
     * in getView.
     */
    public LanguageSpinnerAdapter(Context context, int textViewResourceId, List<Language> objects, Spinner spinner) {
        super(context, textViewResourceId, objects);

        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        arrowIcon = PurpleRainApp.getLastInstance().getResources().getDrawable(R.drawable.arrow_down);
        // Bounds are required because setCompoundDrawables draws with the drawable's own bounds.
        arrowIcon.setBounds(0, 0, arrowIcon.getIntrinsicWidth(), arrowIcon.getIntrinsicHeight());
    }

    private Drawable arrowIcon;

    public void setListener(AddressSpinnerAdapter.TouchListener listener) {
        this.listener = listener;
    }

    protected AddressSpinnerAdapter.TouchListener listener;

    /**
     * Replaces the contents in place, so the same adapter instance stays attached to its Spinner.
     */
    public void setItems(List<Language> languages) {
        clear();
        addAll(languages);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final EditText editText = (EditText) super.getView(position, convertView, parent);
        // A fresh touch listener is attached on every bind, replacing the one left from the view's
        // previous position.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.d("test", "onTouch: " + event.getAction());
                int action = event.getAction();
                if ((action == MotionEvent.ACTION_UP ||
                        action == MotionEvent.ACTION_CANCEL)) {
                    if (listener != null) {
                        listener.onFieldTouched(editText);
                    }
                }

                // Returning false lets the Spinner still receive the tap and open its list.
                return false;
            }
        });
        if (position == getCount() - 1 // last position
                ) {
            // Example: with fr, nl and a last entry of id 999, position 2 shows empty text and
            // that entry's displayName as its hint.
            if (getItem(getCount() - 1).id == 999) {
                editText.setText("");
                editText.setHint(getItem(getCount() - 1).displayName);
            } else {
                editText.setText(getItem(position).displayName);
            }
        } else {
            editText.setText(getItem(position).displayName);
        }
        editText.setCompoundDrawables(null, null, arrowIcon, null);
        return editText;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // remove notifies observers, so the count shrinks before the check below.
        if (getItem(position).id == 999) {
            remove(getItem(position));
        }

        // the item at this position may have just been removed
        if (position >= getCount()) {
            // Inflates the platform drop-down row only when there is no view to recycle.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            return convertView;
        }
        View view = super.getDropDownView(position, convertView, parent);

        // Language does not override toString, so the default binding would show an object string;
        // displayName replaces it.
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        if (textView != null) {
            textView.setText(getItem(position).displayName);

        }
        return view;
    }
}
