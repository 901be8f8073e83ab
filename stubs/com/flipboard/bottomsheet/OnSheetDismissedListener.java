// Stand-in for com.flipboard.bottomsheet.OnSheetDismissedListener (Flipboard bottomsheet AAR).
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
