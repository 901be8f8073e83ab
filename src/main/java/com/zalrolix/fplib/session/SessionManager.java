/*
 * A lazily created singleton that turns a sign-in success into a LoggedInContinueFlowEvent on the
 * shared Otto bus. Only the pages registered on that bus when it posts receive the event.
 */
package com.zalrolix.fplib.session;

import com.zalrolix.fplib.events.LoggedInContinueFlowEvent;
import com.zalrolix.fplib.tools.EventBus;

/**
 * Sign-ins to the online photo sources made from within the picker: a successful one lets the
 * picker page that asked for it continue.
 */
public class SessionManager {
    private static SessionManager instance;

    public static synchronized SessionManager shareInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public void onLoginSuccess() {
        EventBus.getDefault().post(new LoggedInContinueFlowEvent());
    }
}
