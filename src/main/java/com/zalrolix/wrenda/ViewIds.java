/*
 * Re-exports layout ids and styleable arrays from R under nested holder classes.
 */
package com.zalrolix.wrenda;

import com.zalrolix.wrendafr.R;

/**
 * Resource ids that views share under one name.
 */
public final class ViewIds {
    private ViewIds() {
    }

    /** The third-party sign-in buttons and their row. */
    public static final class ButtonIds {
        public static final int loginFacebook = R.id.sing_in_loginFacebook;
        public static final int loginGoogle = R.id.sign_in_loginGoogle;
        public static final int loginButtonLayout = R.id.login_button_layout;
    }

    /** The custom attributes of the drawer menus and the springboard rows. */
    public static final class StyleAttributes {
        /**
         * A styleable array lists attribute ids in the order obtainStyledAttributes returns their
         * values.
         */
        public static final int[] drawMenuScrollView = R.styleable.DrawerMenuScrollView;
        /**
         * The same array as drawMenuScrollView; either name reads the DrawerMenuScrollView
         * attributes.
         */
        public static final int[] DrawerMenuScrollView = R.styleable.DrawerMenuScrollView;
        public static final int[] SpringBoardItemView = R.styleable.SpringBoardItemView;
    }
}
