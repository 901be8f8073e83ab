/*
 * Declares the operations of a caption editor: apply alignment, size, text and a moved rectangle,
 * then confirm or cancel the edit, with getters that read each current value back.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import com.zalrolix.wrenda.mode.TextStyle;
import com.zalrolix.wrenda.mode.WDCaption;

public interface CaptionEditor {
    /**
     * 改变样式
     */
    void applyTextStyle(WDCaption.TextAlign textStyle);
    /**
     * 改变字号
     */
    void applyTextAlignment(WDCaption.TextSize textSize);
    /**
     * 改变显示文本框的位置
     * @param initRect 初始位置
     * @param moveRect 移动后的位置
     */
    void applyRect(TextStyle initRect, TextStyle moveRect);
    /**
     * 设置文字
     */
    void setText2(String text2);
    /**
     * 确认编辑
     */
    void confirmEdit();
    /**
     * 取消编辑
     */
    void cancelEdit();
    /**
     * 获取文本框文字
     */
    String getText2();

    /**
     * 获取样式
     * */
    WDCaption.TextAlign getTextStyle();
    /**
     * 获取文本框的位置高度
     */
    TextStyle getRect();
    /**
     * 文字字号
     */
    WDCaption.TextSize getTextAlignment();

}
