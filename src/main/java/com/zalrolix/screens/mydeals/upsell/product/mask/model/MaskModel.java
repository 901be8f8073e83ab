/*
 * Holds process-wide state for the mask order: the design being edited, every design selected so
 * far in first-selection order, and the add-another flag.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.model;

import java.util.ArrayList;
import java.util.List;

/** The mask product being ordered: the design picked, those already chosen, and the mode. */
public class MaskModel {
    private static MaskModel instance;

    private final List<MaskItem> selectedMasks = new ArrayList<>();
    private MaskItem selectedMask;
    private boolean addAnother;

    public static synchronized MaskModel getInstance() {
        if (instance == null) {
            instance = new MaskModel();
        }
        return instance;
    }

    /**
     * The live list; callers' changes affect the shared state.
     */
    public List<MaskItem> getSelectedMasks() {
        return selectedMasks;
    }

    /** The design being edited; null starts a new one. */
    public void setSelectedMask(MaskItem selectedMask) {
        this.selectedMask = selectedMask;
        // contains uses equals; MaskItem does not override it, so the check is by identity and
        // reselecting the same object adds it only once. A null selection clears the current
        // design but keeps the list.
        if (selectedMask != null && !selectedMasks.contains(selectedMask)) {
            selectedMasks.add(selectedMask);
        }
    }

    public MaskItem getSelectedMask() {
        return selectedMask;
    }

    public void setAddAnother(boolean addAnother) {
        this.addAnother = addAnother;
    }

    public boolean isAddAnother() {
        return addAnother;
    }
}
