package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.Editable;

import com.zalrolix.wrenda.mode.TextStyle;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCoverSpine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A font picked in the caption editor is a change the editor must keep: the caption fragment
 * learns of it through showNotificationDialog and then warns before leaving unsaved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditCaptionHelperTest {

    @Test
    public void fontChangeIsStoredAndMarksTheCaptionEditorEdited() throws Exception {
        final int[] notices = {0};
        EditCaptionHelper.EditCaptionListener listener = new EditCaptionHelper.EditCaptionListener() {
            @Override public void showNotificationDialog() { notices[0]++; }
            @Override public void onCaptionFocused(int index) { }
            @Override public void onTouched() { }
            @Override public void onSaved(boolean noCaption) { }
            @Override public void onEditorDone() { }
            @Override public void onCaptionChanged(WDCaption caption, int index, EditCaptionHelper.CaptionTag tag, Editable text) { }
            @Override public void onSpineChanged(WDCoverSpine spine, EditCaptionHelper.CaptionTag tag, Editable text) { }
            @Override public void onDefaultTextChanged(String slotName) { }
        };
        WDCaption caption = new WDCaption(new JSONObject());
        TextStyle slabo = new TextStyle.TextStyleBuilder().withFontStyle("Slabo").build();

        EditCaptionHelper.changeTextFont(null, null, slabo, null, null, caption, null, null, 0, 0, listener);

        assertEquals("Slabo", caption.getJson().optString("face"));
        assertEquals(1, notices[0]);
    }
}
