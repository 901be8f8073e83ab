package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable state of one cart group: its name, items, quantity, upsell options and selected
 * flag.
 */
public class ShoppingCartState implements Serializable {

    /**
     * A fixed serialVersionUID keeps states serialized earlier readable after compatible field
     * changes. Changing it makes those states fail to deserialize.
     */
    private static final long serialVersionUID = -3971873907512468004L;

    private boolean selected = false;
    private boolean cancelled = false;
    /** The group's place in the cart, as the response orders the groups. */
    private int index;
    /** The group's key in the cart response (the book's id). */
    private String name;
    private ArrayList<CartItem> items = new ArrayList<CartItem>();
    private int quantity;
    private ArrayList<CartSummary.Upselling> options = new ArrayList<CartSummary.Upselling>();

    public String getKey() {
        return name;
    }

    public void setKey(String key) {
        this.name = key;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Returns the stored list itself, so changes made by callers change this state.
     */
    public ArrayList<CartItem> getItems() { return items; }

    public ArrayList<CartSummary.Upselling> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<CartSummary.Upselling> options) {
        this.options = options;
    }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean isSelected) { this.selected = isSelected; }

    /** The group's order was cancelled: its items show their prices as cancelled. */
    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

}
