/*
 * Callback that receives a measured keyboard height together with the Configuration orientation
 * value.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

public interface KeyboardHeightListener {
    /**
     * 键盘高度变化监听
     */
    void onKeyboardHeightChanged(int height, int orientation);
}
