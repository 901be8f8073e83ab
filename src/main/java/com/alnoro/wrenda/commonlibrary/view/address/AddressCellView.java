/*
 * A vertical cell built in code with two text views, a bold name over the address lines.
 * bindAddress fills them from an address model and tells the caller whether anything was shown.
 * The cell mode sets padding and clickability, and a mode change applies at once without a rebind,
 * since applyMode only touches the cell itself.
 */
package com.alnoro.wrenda.commonlibrary.view.address;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.base.AddressModel;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;

import java.util.List;

/** Shows one address: the name in bold, then its lines. */
public class AddressCellView extends LinearLayout {

    /** Where the cell is shown; self-service (order details) cells are read-only and compact. */
    public enum CellMode {
        CELL_NORMAL,
        CELL_SELFSERVICE
    }

    private CellMode cellMode = CellMode.CELL_NORMAL;
    private final TextView nameText;
    private final TextView linesText;

    public AddressCellView(Context context) {
        this(context, null);
    }

    public AddressCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        nameText = new TextView(context);
        nameText.setTypeface(Typeface.DEFAULT_BOLD);
        linesText = new TextView(context);
        addView(nameText);
        addView(linesText);
        // Applies the normal mode's padding and clickability, so a cell never given a mode is
        // still laid out.
        applyMode();
    }

    public CellMode getCellMode() {
        return cellMode;
    }

    public void setCellMode(CellMode mode) {
        // A null mode falls back to the normal mode.
        cellMode = mode != null ? mode : CellMode.CELL_NORMAL;
        applyMode();
    }

    /** Shows the address; false when there is nothing to show (no address, no name, no lines). */
    public boolean bindAddress(AddressModel address) {
        if (address == null) {
            nameText.setText("");
            linesText.setText("");
            return false;
        }
        // join skips empty parts and trims the rest, so a missing first name gives just the last
        // name with no leading space.
        String name = join(" ", address.getFirstName(), address.getLastName());
        List<String> lines = address.getAddressLines();
        StringBuilder body = new StringBuilder();
        if (lines != null) {
            for (String line : lines) {
                // Empty lines are skipped and kept lines are trimmed, so ["12 Oak St ", "", "Apt
                // 3"] shows as two lines.
                if (!TextUtils.isEmpty(line)) {
                    if (body.length() > 0) {
                        body.append('\n');
                    }
                    body.append(line.trim());
                }
            }
        }
        nameText.setText(name);
        linesText.setText(body);
        // True when either view got text; an address whose fields are all empty leaves both views
        // blank and returns false.
        return !name.isEmpty() || body.length() > 0;
    }

    private void applyMode() {
        // 8 dip in self-service mode and 16 otherwise, converted to pixels for the current screen,
        // on all four sides.
        int padding = DisplayUtils.dipToPixels(getContext(), cellMode == CellMode.CELL_SELFSERVICE ? 8 : 16);
        setPadding(padding, padding, padding, padding);
        setClickable(cellMode != CellMode.CELL_SELFSERVICE);
    }

    /**
     * Joins only the non-empty parts, each trimmed, with the separator between them; with no such
     * parts the result is "".
     */
    private static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }
}
