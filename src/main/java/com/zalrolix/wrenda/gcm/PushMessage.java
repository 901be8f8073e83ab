/*
 * Turns a push payload's JSON text into a message id, message text and dialog text, giving an
 * empty string for any field the payload lacks.
 */
package com.zalrolix.wrenda.gcm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push payload as the server repeats it (the "last_push" of the promo overlay response).
 */
public class PushMessage {
    public String msgId;
    /** The message text the push carries. */
    public String messageType;
    /** The text of its dialog; empty for a push shown only as a notification. */
    public String dialogText;

    /** Throws when the text is not a JSON object; the promo overlay's caller catches that. */
    public static PushMessage fromJsonString(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        PushMessage message = new PushMessage();
        message.msgId = object.optString("msg_id", "");
        message.messageType = object.optString("message", "");
        boolean dialog = object.optBoolean("dlg", false);
        // An explicit "dlg_text" always wins; without it, the message text is reused only when
        // "dlg" is true. For example, {"message":"Hi","dlg":true} gives "Hi" and {"message":"Hi"}
        // gives "".
        message.dialogText = object.optString("dlg_text", dialog ? message.messageType : "");
        return message;
    }
}
