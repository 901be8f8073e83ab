/*
 * Holds the signed-in user's data for the address screens. ShippingAddressBuilder collects first
 * name, last name, e-mail and a logged-in flag, and build() turns them into an immutable UserInfo.
 * getUserEmail reads the UserInfo that ShippingAddressManager's single instance holds and returns
 * its e-mail, or null when the manager holds none.
 */
package com.freeprints.shippingaddress;

/**
 * The signed-in user the address screens fill in (name and e-mail of a new address), built by
 * the app from its account.
 */
public class ShippingAddressUtils {

    public static class UserInfo {
        public final String firstName;
        public final String lastName;
        public final String email;
        public final boolean loggedIn;

        /**
         * Package-private, so code outside this package gets a UserInfo only through
         * ShippingAddressBuilder.build().
         */
        UserInfo(String firstName, String lastName, String email, boolean loggedIn) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.loggedIn = loggedIn;
        }
    }

    public static class ShippingAddressBuilder {
        private String firstName;
        private String lastName;
        private String email;
        private boolean loggedIn;

        public ShippingAddressBuilder setUser(String firstName, String lastName, String email) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            return this;
        }

        public ShippingAddressBuilder setLoggedIn(boolean loggedIn) {
            this.loggedIn = loggedIn;
            return this;
        }

        /**
         * Fields never set stay null or false. Each call makes a new UserInfo from the current
         * values, so one builder can yield several.
         */
        public UserInfo build() {
            return new UserInfo(firstName, lastName, email, loggedIn);
        }
    }

    /** The e-mail of the user the library knows, or null before the app set one. */
    public static String getUserEmail() {
        UserInfo info = ShippingAddressManager.getInstance().getUserInfo();
        return info == null ? null : info.email;
    }
}
