/*
 * A stepper that moves an index through a list of slot names and shows the current name in a
 * label. The increase and decrease buttons move one step in their direction, and tapping the label
 * repeats the last direction. Pressing the label starts a one-second Timer that makes one extra
 * move, posted back to the UI thread, unless the finger lifts first. Each move updates the label
 * and reports the new index and name to the SlotChangeListener. While slotNames is null, moves do
 * nothing visible. updateLabel hides the whole control when there is only one name.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WDSliderControl extends LinearLayout {
    public interface SlotChangeListener {
        public boolean onSlotChanged(int slotIndex, String slotName);
    }

    private LayoutInflater inflater;
    private TextView slotLabel;
    /**
     * The last direction chosen by a button. The label's tap and timed press move in this
     * direction.
     */
    private boolean increasing = true;
    /**
     * Kept between 0 and slotNames.size() - 1 by moveSlot.
     */
    private int currentIndex = 0;
    private ArrayList<String> slotNames;
    private SlotChangeListener listener;
    private Context context;
    /**
     * Created on the first press of the label and reused for later presses.
     */
    private Timer repeatTimer;
    private TimerTask repeatTask;

    public WDSliderControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.initViews();
    }

    public WDSliderControl(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
        this.initViews();
    }

    /**
     * Every child is looked up by id and checked for null, so a layout without a button or label
     * still inflates without errors.
     */
    private View initViews() {
        View baseView = null;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        baseView = inflater.inflate(R.layout.custom_slider_control, this, true);

        if (baseView != null) {
            ImageButton increaseButton = (ImageButton) baseView.findViewById(R.id.increase);
            if (increaseButton != null) {
                increaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button is disabled for the duration of the move, which runs
                        // synchronously and includes the listener callback.
                        v.setEnabled(false);
                        increasing = true;
                        moveSlot(increasing);
                        v.setEnabled(true);
                    }
                });
            }

            ImageButton decreaseButton = (ImageButton) baseView.findViewById(R.id.decrease);
            if (decreaseButton != null) {
                decreaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setEnabled(false);
                        increasing = false;
                        moveSlot(increasing);
                        v.setEnabled(true);
                    }
                });
            }

            slotLabel = (TextView) baseView.findViewById(R.id.layout_slot_number);

            if (slotLabel != null) {
                // slotNames is still null during construction, so this leaves the label's text
                // from the layout unchanged.
                this.updateLabel();

                slotLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setEnabled(false);
                        // Repeats the last button's direction: after a decrease, tapping the label
                        // decreases again.
                        moveSlot(increasing);
                        v.setEnabled(true);
                    }
                });
                slotLabel.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                /* Moves the slot once more when the user keeps pressing the slot label
                   for one second */
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            try {
                                if (repeatTimer == null)
                                    repeatTimer = new Timer();
                                // Only one delayed move is pending at a time; a new press replaces
                                // the previous task.
                                if (repeatTask != null) {
                                    repeatTask.cancel();
                                    repeatTask = null;
                                }
                                repeatTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // The move changes the label, so it runs on the UI thread.
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                moveSlot(increasing);
                                            }
                                        });
                                    }
                                };
                                // A single delayed run, not a repeating one: holding the label
                                // adds exactly one move after 1000 ms.
                                repeatTimer.schedule(repeatTask, 1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            try {
                                if (repeatTask != null)
                                    repeatTask.cancel();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Returning false passes the event on, so a normal tap still reaches the
                        // label's click listener.
                        return false;
                    }
                });
            }
        }
        return baseView;
    }

    /**
     * The index is clamped at both ends. With 3 names at index 2, an increase keeps it at 2, but
     * the label is set and the listener is called again anyway.
     */
    private void moveSlot(boolean increase) {
        if (increase) {
            if (slotNames != null && currentIndex < slotNames.size() - 1) {
                currentIndex++;
            }
        } else {
            if (currentIndex > 0) {
                currentIndex--;
            }
        }
        if (currentIndex > -1 && slotNames != null) {
            // slotLabel must exist once slotNames is set, or this call throws.
            slotLabel.setText(slotNames.get(currentIndex));

            if (listener != null) {
                listener.onSlotChanged(currentIndex, slotNames.get(currentIndex));
            }
        }
    }

    private void updateLabel() {
        // show the current slot name, hide the control when there is only one
        if (slotNames != null && currentIndex >= 0 && currentIndex < slotNames.size()) {
            slotLabel.setText(slotNames.get(currentIndex));
            // With one name there is nothing to choose, so the label and arrows are hidden
            // together.
            if (slotNames.size() == 1) {
                // hide both label and arrows
                this.setVisibility(View.GONE);
            } else {
                this.setVisibility(View.VISIBLE);
            }
        }
    }
}
