package com.zalrolix.fplib.workflow.selectphoto;

/**
 * Network state the picker pages share: a refresh of the phone's photos left for when the page
 * comes back.
 */
public class NetworkManager {
    private static NetworkManager instance;

    public boolean pendingRefresh;

    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }
}
