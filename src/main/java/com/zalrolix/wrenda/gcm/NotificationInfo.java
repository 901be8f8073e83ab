/*
 * Holds one received push as plain public strings, plus flags for whether it arrived fresh,
 * whether its dialog should show, and whether it was launched and handled. Nothing here parses or
 * checks the values; callers fill and read the fields directly.
 */
package com.zalrolix.wrenda.gcm;

/**
 * One received push as the app keeps it until it is shown or handled.
 */
public class NotificationInfo {
    public String msgId;
    public String taskId;
    public String title;
    public String body;
    public String timestamp;
    public String customerId;
    public String expireTime;
    public String promoCode;
    public String pushUri;
    public String updateAddressUrl;
    public String orderId;
    public String messageContent;
    public String imageUrl;
    public String forwardPage;
    public String source;
    /** True when the push arrived now rather than being re-opened from the notification list. */
    public boolean fresh;
    public boolean showDialog;
    public boolean launched;
    public boolean handled;
}
