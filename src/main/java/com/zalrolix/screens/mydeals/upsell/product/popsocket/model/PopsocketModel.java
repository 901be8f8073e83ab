/*
 * One lazily created instance, shared across the order screens, holds three flags that one screen
 * sets and later screens read; all start false and keep their value until changed.
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket.model;

/** The phone grip product being ordered: which kind (PopTop or PopGrip) and the mode. */
public class PopsocketModel {
    private static PopsocketModel instance;

    private boolean popTop;
    private boolean addAnother;
    private boolean fromCart;

    /**
     * Synchronized so two threads asking at once still get the same instance; the flag accessors
     * themselves are not synchronized.
     */
    public static synchronized PopsocketModel getInstance() {
        if (instance == null) {
            instance = new PopsocketModel();
        }
        return instance;
    }

    public boolean isPopTop() {
        return popTop;
    }

    public void setPopTop(boolean popTop) {
        this.popTop = popTop;
    }

    public void setAddAnother(boolean addAnother) {
        this.addAnother = addAnother;
    }

    public boolean isAddAnother() {
        return addAnother;
    }

    public void setFromCart(boolean fromCart) {
        this.fromCart = fromCart;
    }

    public boolean isFromCart() {
        return fromCart;
    }
}
