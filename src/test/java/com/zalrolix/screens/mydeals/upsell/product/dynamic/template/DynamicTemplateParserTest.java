/*
 * Parses one FG template and reads the result back from the TemplateManager singleton, keyed first
 * by product type and then by subproduct id. The test checks the page size, a photo slot's x
 * position as a fraction, the text slot's alignment and height, and the order of the media area
 * ids.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zalrolix.screens.mydeals.upsell.product.mask.model.TextSlot;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DynamicTemplateParserTest {

    @Test
    public void fgTemplateBecomesOnePortraitPageWithImageAndCenteredTextSlot() throws Exception {
        JSONObject fg = new JSONObject("{\"variants\":[{\"identifier\":\"50x60\",\"image_width_px\":6000,\"image_height_px\":5000}],"
                + "\"subproducts\":[{\"subproduct_id\":\"101\",\"default_variant_identifier\":\"50x60\",\"portrait\":true,"
                + "\"media_areas\":[{\"type\":\"image\",\"id\":\"p1\",\"position_x\":600,\"position_y\":0,\"width\":2500,\"height\":3000},"
                + "{\"type\":\"text\",\"id\":\"t1\",\"position_x\":500,\"position_y\":4000,\"width\":4000,\"height\":300,\"size\":100}]}]}");

        // The parser returns nothing the test uses; it registers the template in TemplateManager,
        // which is why the next lines look it up under "giftblanket" and "101".
        DynamicTemplateParser.parseFromFGTemplate(fg, "giftblanket", null);

        HashMap<String, DynamicTemplate> templates = TemplateManager.getInstance().getTemplates().get("giftblanket");
        DynamicTemplate template = templates.get("101");
        // The variant is 6000 px wide and 5000 px high, but the subproduct has portrait true, so
        // the template reports width 5000 and height 6000.
        assertEquals(5000, template.width);
        assertEquals(6000, template.height);
        TemplateLayout page = template.getLayouts().get(0);
        // The expected value is the image area's position_x 600 divided by the template width
        // 5000, which is 0.12.
        assertEquals(0.12f, page.getPhotoSlots().get(0).x, 1e-6f);
        TextSlot text = page.getTextSlots().get(0);
        assertEquals("center", text.align);
        // The text slot height is a fraction of the template height 6000; it is expected to be
        // 120.4 over 6000, not the area's height of 300 over 6000.
        assertEquals(120.4f / 6000, text.height, 1e-6f);
        // The ids keep the media_areas order, and image and text areas share one list.
        assertEquals("[p1, t1]", template.getImageIds().toString());
    }
}
