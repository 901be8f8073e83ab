/*
 * Adapts a list of AddressOption entries to a Spinner whose closed view is an EditText with a
 * down-arrow drawn at its end. Each closed view passes finger-up and cancel touches to an optional
 * TouchListener. When the last entry has id 999, the closed view shows that entry's displayName as
 * hint text over an empty field. Building any drop-down row removes the id-999 entry from the
 * adapter, so once the list opens that entry is no longer in it and the count shrinks by one.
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

import com.freeprints.shippingaddress.entity.AddressOption;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrendafr.R;

import java.util.List;

/**
 * Raw ArrayAdapter, so items come back as Object and getItemAt casts them to AddressOption.
 */
public class AddressSpinnerAdapter extends ArrayAdapter {
    /**
     * The spinner argument is not stored; textViewResourceId must inflate an EditText because
     * getView casts the view to one.
     */
    public AddressSpinnerAdapter(Context context, int textViewResourceId, List<AddressOption> objects, Spinner spinner) {
        super(context, textViewResourceId, objects);

        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The arrow drawable comes from the application instance's resources rather than from the
        // context argument.
        arrowIcon = PurpleRainApp.getLastInstance().getResources().getDrawable(R.drawable.arrow_down);
        // setCompoundDrawables uses the bounds already on the drawable, so they are set once here
        // to its intrinsic size; without bounds the arrow would not be drawn.
        arrowIcon.setBounds(0, 0, arrowIcon.getIntrinsicWidth(), arrowIcon.getIntrinsicHeight());
    }

    private Drawable arrowIcon;

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    protected TouchListener listener;

    /**
     * Callback for when a spinner field is released; LanguageSpinnerAdapter uses it as well.
     */
    public static interface TouchListener {
        public void onFieldTouched(EditText editText);
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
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
                // Only release or cancel fires the callback, so one tap triggers it once rather
                // than once per move event.
                if ((action == MotionEvent.ACTION_UP ||
                        action == MotionEvent.ACTION_CANCEL)) {
                    if (listener != null) {
                        listener.onFieldTouched(editText);
                    }
                }

                // Returning false leaves the event unconsumed, so the Spinner still handles the
                // tap and opens its list.
                return false;
            }
        });
        if (position == getCount() - 1 // last position
        ) {
            // Example: with three options whose last id is 999, position 2 gets empty text and
            // that option's displayName as its hint.
            if (Integer.valueOf(getItemAt(getCount() - 1).id) == 999) {
                editText.setText("");
                editText.setHint(getItemAt(getCount() - 1).displayName);
            } else {
                editText.setText(getItemAt(position).displayName);
            }
        } else {
            editText.setText(getItemAt(position).displayName);
        }
        editText.setCompoundDrawables(null, null, arrowIcon, null);
        return editText;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // remove notifies the adapter's observers, so getCount drops straight away.
        if (Integer.valueOf(getItemAt(position).id) == 999) {
            remove(getItemAt(position));
        }
        // the item at this position may have just been removed
        if (position >= getCount()) {
            return convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        View view = super.getDropDownView(position, convertView, parent);

        // The text is set again from displayName because the default binding shows the item's
        // toString.
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        if (textView != null) {
            textView.setText(getItemAt(position).displayName);
        }
        return view;
    }

    public AddressOption getItemAt(int position) {
        return (AddressOption) super.getItem(position);
    }
}
