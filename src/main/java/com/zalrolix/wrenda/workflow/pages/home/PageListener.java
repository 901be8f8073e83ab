/*
 * Callback a WebViewFragment uses to ask its host to switch to the page at the given index.
 */
package com.zalrolix.wrenda.workflow.pages.home;

public interface PageListener {
  public void onSelected(int index);
}
