// Stand-in for the Facebook SDK's AppEventsLogger: keeps the user data it is given in memory.
package com.facebook.appevents;

import android.os.Bundle;

public class AppEventsLogger {
    private static final Bundle userData = new Bundle();

    public static synchronized void setUserData(String email, String firstName, String lastName, String phone,
                                                String dateOfBirth, String gender, String city, String state,
                                                String zip, String country) {
        userData.clear();
        userData.putString("em", email);
        userData.putString("fn", firstName);
        userData.putString("ln", lastName);
        userData.putString("ph", phone);
        userData.putString("db", dateOfBirth);
        userData.putString("ge", gender);
        userData.putString("ct", city);
        userData.putString("st", state);
        userData.putString("zp", zip);
        userData.putString("country", country);
    }

    public static synchronized Bundle getUserData() {
        return new Bundle(userData);
    }
}
