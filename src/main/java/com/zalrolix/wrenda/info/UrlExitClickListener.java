/*
 * Dialog button handler that either opens its URL in a viewing app or ends the process. Each
 * constructor sets only one field, so a URL listener never exits and an exit listener has no URL.
 * The inner catch keeps a failed launch from blocking the exit step.
 */
package com.zalrolix.wrenda.info;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zalrolix.wrenda.FBYActivity;

class UrlExitClickListener implements DialogInterface.OnClickListener {
    private String url;
    private boolean exitAfterClick = false;
    
    public UrlExitClickListener(String url) {
        this.url = url;
    }
    
    public UrlExitClickListener(boolean exitAfterClick) {
        this.exitAfterClick = exitAfterClick;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            if (url != null) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    FBYActivity.getContext().startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            if (exitAfterClick) {
                // Terminates the whole process at once, not just the current activity.
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
