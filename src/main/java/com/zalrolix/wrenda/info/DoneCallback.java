/*
 * Callback interface with one no-argument completion notification.
 */
package com.zalrolix.wrenda.info;

public interface DoneCallback {
  public void onDone();
}
