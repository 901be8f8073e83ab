/*
 * Two constants whose name() is their text exactly as written.
 */
package com.zalrolix.mydeaslib;

/** Where the holiday card flow was opened from (sent with the holiday card tracking). */
public enum HolidaySource {
    pcu_holidaycard,
    drawer_holidaycard
}
