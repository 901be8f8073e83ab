/*
 * Holds the upsell catalogue as one process-wide singleton. loadItems turns a JSON object keyed by
 * item id into UpsellItem records, picking a product type from each entry's "type" string and
 * choosing background images and photo positions for the running device. createSelection then
 * picks loaded items by id from a JSON array and wraps them in an UpsellSelection. The selection's
 * banner URL query supplies a smart flag and a device-specific top margin. getTitle and the is*
 * checks prefer a loaded item's text or type and fall back to the id's prefix when the id was
 * never loaded, so loadItems must run first for any lookup to find an item.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.graphics.Rect;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.SizeController;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrendafr.R;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one map from item id to UpsellItem, filled by loadItems and read by createSelection,
 * getTitle and the type checks; each reload clears it first, so ids absent from the newest JSON
 * stop resolving.
 */
public class UpsellConfig {

    /**
     * Passed through createSelection into the selection's listener field.
     */
    public enum UpsellUiState {
        UIFinalizeShown,UIFinalizeHidden,
    }


    /**
     * Product kind of an item, chosen in loadItems from the JSON "type" string; an unrecognised
     * string leaves the item's type null, which makes every type check on that id return false.
     */
    public enum UpsellType {
        FRAME, EASEL, GIFT_BOX, HOLIDAY_CARD, CANVAS, PHOTO_BOOK, T_SHIRT,MORE_BOOKS,MORE_BOOKS_SQUARE,
        SMALLHARD_UPGRADE, SQUARE_SMALLHARD_UPGRADE, LARGEHARD_UPGRADE, SQUARE_LARGEHARD_UPGRADE, HOLIDAY_GIFTING, PHOTOTILE, FCCARD, GIFT, GIFT_GIF, INK
    }

    /**
     * One upsell entry as read from the JSON: display strings and colours, a size in width and
     * height, optional upgrade and link values, and, for entries with photo positions, the
     * device-specific placement produced by parsePositions.
     */
    public static class UpsellItem implements Serializable {
        private String id;
        private String button;
        private String text;
        private String buttonColor;
        private String buttonTextColor;
        private String buttonTitleColor;
        private String buttonBackgroundColor;
        private String portraitImage;
        private String landscapeImage;
        private int width;
        private int height;
        private UpsellType type;
        private String upgradeKey;
        /**
         * Both banner values come from the device-specific block in parsePositions and stay 0 when
         * that block is absent.
         */
        private int bannerYOld=0;
        private int bannerY=0;
        /**
         * Empty until parsePositions finds a non-empty photos array, so the getters return a
         * zero-length array, not null, for items without positions.
         */
        private Rect[] photoRects=new Rect[0];
        private int[][] photoOffsets=new int[0][0];
        private SizeF backgroundSize = new SizeF(0, 0);
        private String noThanksColor;
        private String externalUrl;
        private String snipeUrl;

        public String getButtonTitleColor() {
            return buttonTitleColor;
        }

        public void setButtonTitleColor(String buttonTitleColor) {
            this.buttonTitleColor = buttonTitleColor;
        }

        public String getButtonColor() {
            return buttonColor;
        }

        public void setButtonColor(String color) {
            this.buttonColor = color;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getButton() {
            return button;
        }

        public void setButton(String button) {
            this.button = button;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getPortraitImage() {
            return portraitImage;
        }

        public void setPortraitImage(String portraitImage) {
            this.portraitImage = portraitImage;
        }

        public void setLandscapeImage(String landscapeImage) {
            this.landscapeImage = landscapeImage;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public UpsellType getType() {
            return type;
        }

        public void setType(UpsellType type) {
            this.type = type;
        }

        /**
         * Formats the raw dimensions, e.g. width 5 and height 7 give "5x7"; unset dimensions give
         * "0x0", and the default locale only affects how the digits are written.
         */
        public String getSizeText() {
            return String.format(Locale.getDefault(), "%dx%d", width, height);
        }

        public String getUpgradeKey() {
            return upgradeKey;
        }

        public void setUpgradeKey(String upgradeKey) {
            this.upgradeKey = upgradeKey;
        }

        public void setButtonBackgroundColor(String color) {
            this.buttonBackgroundColor=color;
        }

        public String getButtonBackgroundColor() {
            return buttonBackgroundColor;
        }

        public void setButtonTextColor(String color) {
            this.buttonTextColor=color;
        }

        public String getButtonTextColor() {
            return buttonTextColor;
        }

        public void setExternalUrl(String url){
            this.externalUrl=url;
        }

        public String getExternalUrl(){return externalUrl;}

        public void setSnipeUrlValue(String url){
            this.snipeUrl=url;
        }

        public void setNoThanksColor(String color){
            this.noThanksColor=color;
        }

        public String getNoThanksColor(){
            return this.noThanksColor;
        }

        /**
         * Reads one of three layout blocks from photo_positions: "ipad" on a PAD_3x4 device,
         * "aspect_ratio_2" on a PHONE_1x2 device, "normal" otherwise. A null argument or a missing
         * block leaves every position field as it was.
         */
        public void parsePositions(JSONObject photoPositions){
            if(photoPositions!=null) {
                final DisplayUtils.DeviceType deviceType = DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance());
                String type = "normal";
                if (deviceType == DisplayUtils.DeviceType.PAD_3x4) {
                    type = "ipad";
                } else if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) != DisplayUtils.DeviceType.DEFAULT) {
                    if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PHONE_1x2) {
                        type = "aspect_ratio_2";
                    }
                }
                JSONObject item = photoPositions.optJSONObject(type);
                if(item!=null){
                    bannerY = item.optInt("banner_y_android");
                    bannerYOld = item.optInt("banner_y_android_old");
                    // A missing width or height reads as 0 through optInt.
                    backgroundSize=new SizeF(item.optInt("background_width"),item.optInt("background_height"));
                    JSONArray photos=item.optJSONArray("photos");
                    if(photos!=null&&photos.length()>0){
                        // Corner keys in the order the xy row and offset row use: top-left,
                        // top-right, bottom-right, bottom-left, x before y for each; a missing key
                        // reads as 0.
                        String[] corners={"tlx","tly","trx","try","brx","bry","blx","bly"};
                        // The arrays are replaced together and sized to the photos count, so index
                        // i refers to the same photo in photoRects and photoOffsets.
                        int[][] xy=new int[photos.length()][8];
                        photoRects=new Rect[photos.length()];
                        photoOffsets=new int[photos.length()][8];
                        for(int i=0;i<photos.length();i++){
                            // A photo entry without an object or without "positions" throws inside
                            // this block; the exception is logged, that photoRects slot stays
                            // null, its offset row stays all zeros, and the loop goes on with the
                            // next photo.
                            try {
                                JSONObject photoObj=photos.optJSONObject(i);
                                JSONObject positions=photoObj.optJSONObject("positions");
                                for(int j=0;j<8;j++){
                                    xy[i][j]=positions.optInt(corners[j]);
                                }
                                // bounding box of the four corners; offsets are relative to its edges
                                int left=Math.min(Math.min(Math.min(xy[i][0],xy[i][2]),xy[i][4]),xy[i][6]);
                                int right=Math.max(Math.max(Math.max(xy[i][0],xy[i][2]),xy[i][4]),xy[i][6]);
                                int top=Math.min(Math.min(Math.min(xy[i][1],xy[i][3]),xy[i][5]),xy[i][7]);
                                int bottom=Math.max(Math.max(Math.max(xy[i][1],xy[i][3]),xy[i][5]),xy[i][7]);
                                photoRects[i]=new Rect(left,top,right,bottom);
                                // Each corner is stored relative to the edges it lies on: left and
                                // top corners get values of 0 or more, right and bottom corners 0
                                // or less. Example: tl(10,20), tr(110,15), br(115,120), bl(5,125)
                                // give the rect (5,15,115,125) and offsets 5,5, -5,0, 0,-5, 0,0.
                                photoOffsets[i][0]=xy[i][0]-left;
                                photoOffsets[i][1]=xy[i][1]-top;
                                photoOffsets[i][2]=xy[i][2]-right;
                                photoOffsets[i][3]=xy[i][3]-top;
                                photoOffsets[i][4]=xy[i][4]-right;
                                photoOffsets[i][5]=xy[i][5]-bottom;
                                photoOffsets[i][6]=xy[i][6]-left;
                                photoOffsets[i][7]=xy[i][7]-bottom;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        public int[][] getPhotoOffsets() {
            return photoOffsets;
        }

        public Rect[] getPhotoRects() {
            return photoRects;
        }

        public SizeF getBackgroundSize() {
            return backgroundSize;
        }

        public String getSnipeUrl(){
            return snipeUrl;
        }

    }


    /**
     * A set of upsell items offered together, built by createSelection; it also carries the banner
     * URL and the options parsed from its query string, and for T-shirt selections the items
     * grouped by button tokens.
     */
    public static class UpsellSelection implements Serializable {
        private List<UpsellItem> items;
        private String label;
        private String sizeText;
        private String bannerUrl;
        private String key;
        private String snipeUrl;
        /**
         * Second button tokens in first-seen order, each kept once; groupItems adds to this list
         * without clearing it.
         */
        private ArrayList<String> groupKeys=new ArrayList<>();
        /**
         * Created on the first groupItems call; maps each first button token to its items in input
         * order.
         */
        private HashMap<String,ArrayList<UpsellItem>> itemsByGroup;
        private UpsellType type;
        /**
         * Pixels computed from the banner URL's device-specific margin parameter;
         * Integer.MIN_VALUE marks a value that failed to parse.
         */
        private int topMargin=0;
        /**
         * Set only by a smart=true parameter and cleared only by a failed margin parse.
         */
        private boolean smart=false;
        private UpsellUiState listener;

        public List<UpsellItem> getItems() {
            return items;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setSnipeUrl(String snipeUrl){
            this.snipeUrl=snipeUrl;
        }

        public void setItems(List<UpsellItem> items) {
            this.items = items;
        }

        public String getBannerUrl() {
            return bannerUrl;
        }

        // groups items by the first "|" token of their button; the second token is collected as a sub key
        public void groupItems(List<UpsellItem> items){
            // Every button must hold at least two non-empty "|"-separated tokens: StringTokenizer
            // skips empty tokens and nextToken throws NoSuchElementException when one is missing,
            // so "Red|M" works but "Red" or "Red||" does not. Example: "Red|M", "Red|L", "Blue|M"
            // give Red→[item1,item2], Blue→[item3] and sub keys M, L.
            if(itemsByGroup==null){
                itemsByGroup=new HashMap<>();
            }
            itemsByGroup.clear();
            ArrayList<String> keys=new ArrayList<>();
            for(UpsellItem item:items){
                StringTokenizer st = new StringTokenizer(item.button, "|");
                String groupKey=st.nextToken();
                if(!keys.contains(groupKey)){
                    keys.add(groupKey);
                    itemsByGroup.put(groupKey,new ArrayList<UpsellItem>());
                }
                itemsByGroup.get(groupKey).add(item);
                String subKey=st.nextToken();
                if(!groupKeys.contains(subKey)){
                    groupKeys.add(subKey);
                }
            }
        }

        /**
         * Stores the URL as given, then scans its query: smart=true in any case sets the smart
         * flag, and the margin key for this device type sets topMargin as a fraction of the real
         * screen height. Example: normal_top_margin=0.1 on a screen 2000 pixels tall gives 200.
         */
        public void setBannerUrl(String bannerUrl) {
            this.bannerUrl = bannerUrl;
            Map<String,String> params=parseParams(bannerUrl);
            if(params!=null&&params.size()>0){
                for(Map.Entry<String,String> entry:params.entrySet()){
                    if("smart".equalsIgnoreCase(entry.getKey())){
                        if("true".equalsIgnoreCase(entry.getValue())) {
                            smart = true;
                        }
                    }
                    // The device key is picked here for each entry. Only the one margin parameter
                    // that matches the running device (ipad_top_margin, s8_top_margin or
                    // normal_top_margin) is used, and the others are ignored.
                    DisplayUtils.DeviceType deviceType=DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance());
                    String key="normal_top_margin";
                    switch (deviceType){
                        case PAD_3x4:
                            key="ipad_top_margin";
                            break;
                        case PHONE_1x2:
                            key="s8_top_margin";
                            break;
                    }

                    if(key.equalsIgnoreCase(entry.getKey())){
                        try {
                            // Double.valueOf throws for text such as "abc"; the catch then stores
                            // Integer.MIN_VALUE as a failure marker.
                            double margin = Double.valueOf(entry.getValue());
                            topMargin = (int) (margin * PageViewUtils.getRealScreenSize().height);
                        }catch (Exception e){
                            e.printStackTrace();
                            topMargin=Integer.MIN_VALUE;
                        }
                    }
                }
                // Checked after the loop so a failed margin turns smart off whatever order the
                // HashMap yields the smart and margin entries in.
                if(topMargin==Integer.MIN_VALUE){
                    smart=false;
                }

            }
        }

        public Map<String,String> parseParams(String paramString){//去除参数中的url编码并解析入键值对中
            // Decoding runs before the split, so an encoded & or = inside a value becomes a real
            // separator; if decoding throws, the undecoded string is parsed instead.
            try {
                paramString = URLDecoder.decode(paramString, "UTF8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            int start=paramString.indexOf("?");
            Map<String, String> extractParamsMap = new HashMap<>();
            // A query is read only when the first "?" appears after the first character and has
            // text after it; otherwise the map is empty. Example:
            // "img.png?smart=true&normal_top_margin=0.1" gives {smart=true,
            // normal_top_margin=0.1}.
            if (start > 0 && start < paramString.length() - 1) {
                String param = paramString.substring(start + 1);
                String[] params = param.split("&");
                if (null != params && params.length > 0) {
                    for (int i = 0; i < params.length; i++) {
                        // Pairs with an empty name or value are dropped, anything after a second
                        // "=" is lost ("a=b=c" stores a→b), and a repeated name keeps its last
                        // value.
                        String[] temp = params[i].split("=");
                        if (null != temp && temp.length > 1 && !TextUtils.isEmpty(temp[0]) && !TextUtils.isEmpty(temp[1])) {
                            extractParamsMap.put(temp[0], temp[1]);
                        }
                    }
                }
            }
            Logger.d("product info", "banner url = "+paramString+"   extractParam: "+extractParamsMap);
            return extractParamsMap;
        }

        public void setLabel(String label) {
            this.label = label;
        }


        public void setSizeText(String sizeText) {
            this.sizeText = sizeText;
        }

        public UpsellType getType() {
            return type;
        }

        public void setType(UpsellType type) {
            this.type = type;
        }

        public void setListener(UpsellUiState listener){
            this.listener=listener;
        }

        public int getTopMargin(){return topMargin;}

        public boolean isSmart(){return smart;}
    }

    /**
     * Created once in the static initializer below and never replaced, so getInstance never
     * returns null.
     */
    private static UpsellConfig instance;

    public static UpsellConfig getInstance() {
        return instance;
    }

    private HashMap<String, UpsellItem> itemsById;

    private UpsellConfig() {
        itemsById = new HashMap<>();
    }

    static {
        instance = new UpsellConfig();
    }

    /**
     * Rebuilds the id map from a JSON object whose keys are item ids and whose values are item
     * objects; keys whose value is not an object are skipped. String fields read through optString
     * come out empty rather than null when absent.
     */
    public void loadItems(JSONObject jsonObject) {
        itemsById.clear();
        // Each id is a distinct key, so the iteration order does not change which items end up in
        // the map.
        Iterator i = jsonObject.keys();
        while (i.hasNext()) {
            String key = (String) i.next();
            JSONObject object = jsonObject.optJSONObject(key);
            if (object != null) {
                UpsellItem item = new UpsellItem();
                item.setId(key);
                item.setButton(object.optString("button"));
                item.setText(object.optString("text"));
                item.setButtonColor(object.optString("Button Color"));
                item.setButtonTextColor(object.optString("button_text_color"));
                item.setButtonTitleColor(object.optString("Button Title Color"));
                item.setButtonBackgroundColor(object.optString("button_color"));
                // Most type strings must match exactly, while PhotoTile, fc, gift, gift_gif and
                // ink match in any case; a type not listed leaves the item's type null.
                String type = object.optString("type", "");
                if (type.equals("frame")) {
                    item.setType(UpsellType.FRAME);
                } else if (type.equals("canvas_ship")) {
                    item.setType(UpsellType.CANVAS);
                } else if (type.equals("easel")) {
                    item.setType(UpsellType.EASEL);
                } else if (type.equals("giftbox")) {
                    item.setType(UpsellType.GIFT_BOX);
                } else if (type.equals("holiday_card")) {
                    item.setType(UpsellType.HOLIDAY_CARD);
                } else if(type.equals("photobook")){
                    item.setType(UpsellType.PHOTO_BOOK);
                }else if(type.equals("tshirt")){
                    item.setType(UpsellType.T_SHIRT);
                }else if(type.equals("more_books_pcu")){
                    item.setType(UpsellType.MORE_BOOKS);
                }else if(type.equals("more_square_books_pcu")){
                    item.setType(UpsellType.MORE_BOOKS_SQUARE);
                }else if(type.equals("hard_cover_pcu")){
                    item.setType(UpsellType.SMALLHARD_UPGRADE);
                }
                else if(type.equals("hard_cover_pcu_8x8")){
                    item.setType(UpsellType.SQUARE_SMALLHARD_UPGRADE);
                }
                else if(type.equals("hard_cover_pcu_12x12")){
                    item.setType(UpsellType.SQUARE_LARGEHARD_UPGRADE);
                }
                else if(type.equals("hard_cover_pcu_8x11")){
                    item.setType(UpsellType.LARGEHARD_UPGRADE);
                }else if(type.equals("holiday_gifting_pcu")){
                    item.setType(UpsellType.HOLIDAY_GIFTING);
                }else if(type.equalsIgnoreCase("PhotoTile")){
                    item.setType(UpsellType.PHOTOTILE);
                }else if(type.equalsIgnoreCase("fc")){
                    item.setType(UpsellType.FCCARD);
                }else if(type.equalsIgnoreCase("gift")){
                    item.setType(UpsellType.GIFT);
                }else if(type.equalsIgnoreCase("gift_gif")){
                    item.setType(UpsellType.GIFT_GIF);
                }else if(type.equalsIgnoreCase("ink")){
                    item.setType(UpsellType.INK);
                }

                item.setWidth(object.optInt("width"));
                item.setHeight(object.optInt("height"));
                String noThanksColor=object.optString("no_thanks_color","");
                item.setNoThanksColor(noThanksColor);
                // upgradeKey stays null unless the entry has a non-empty "upgrade" value.
                String upgrade = object.optString("upgrade", "");
                if (!TextUtils.isEmpty(upgrade)) {
                    item.setUpgradeKey(upgrade);
                }
                JSONObject assets = object.optJSONObject("assets");
                if (assets != null) {
                    // For these types a single background image becomes the portrait image, chosen
                    // by device: background_ipad on PAD_3x4 and background_aspect_ratio_2 on
                    // PHONE_1x2, each only when non-empty, otherwise "background". Other types
                    // keep separate landscape and portrait images.
                    if (type.equals("giftbox") || type.equals("holiday_card") || type.equals("photobook") ||
                            type.equals("more_books_pcu") || type.equals("more_square_books_pcu")
                            || type.equals("hard_cover_pcu") || type.equals("hard_cover_pcu_8x11")
                            || type.equals("hard_cover_pcu_8x8") || type.equals("hard_cover_pcu_12x12")
                            ||type.equals("holiday_gifting_pcu")||type.equalsIgnoreCase("PhotoTile")||type.equalsIgnoreCase("fc")
                            ||type.equals("gift")||type.equals("gift_gif")||type.equals("ink")) {
                        if(DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4 &&
                                assets.optString("background_ipad") != null && !assets.optString("background_ipad").isEmpty()) {
                            item.setPortraitImage(assets.optString("background_ipad"));
                        } else if(DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PHONE_1x2 &&
                                assets.optString("background_aspect_ratio_2") != null && !assets.optString("background_aspect_ratio_2").isEmpty()) {
                            item.setPortraitImage(assets.optString("background_aspect_ratio_2"));
                        }else {
                            item.setPortraitImage(assets.optString("background"));
                        }
                    } else {
                        item.setLandscapeImage(assets.optString("landscape"));
                        item.setPortraitImage(assets.optString("portrait"));
                        if(type.equals("tshirt")){
                            DisplayUtils.DeviceType deviceType=DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance());
                            String backA="background_a";
                            String backB="background_b";
                            if(deviceType== DisplayUtils.DeviceType.PAD_3x4){
                                backA="background_ipad_a";
                                backB="background_ipad_b";
                            }
                            backA = assets.optString(backA);
                            backB = assets.optString(backB);

                        }
                    }
                }
                // A PhotoTile entry without photo_positions passes null to parsePositions, which
                // then changes nothing; an entry of any type that has photo_positions is parsed.
                if("PhotoTile".equalsIgnoreCase(type)||object.has("photo_positions")){
                    item.parsePositions(object.optJSONObject("photo_positions"));
                    // An empty no_thanks_color falls back to the entry's "color" value.
                    if(TextUtils.isEmpty(item.getNoThanksColor())){
                        item.setNoThanksColor(object.optString("color"));
                    }
                    try {
                        // getJSONObject throws when "assets" is missing or not an object; the
                        // catch logs it and leaves externalUrl unset.
                        JSONObject assetJson=object.getJSONObject("assets");
                        if(assetJson!=null&&!TextUtils.isEmpty(assetJson.optString("external_url"))){
                            item.setExternalUrl(assetJson.optString("external_url"));
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }

                }
                if("fc".equalsIgnoreCase(type)||"ink".equalsIgnoreCase(type)){
                    if(TextUtils.isEmpty(item.getNoThanksColor())){
                        item.setNoThanksColor(object.optString("color"));
                    }

                    try {
                        // Here a missing "assets" object also skips the snipe_url read below, so
                        // snipeUrl stays null; with assets present, a missing snipe_url is stored
                        // as an empty string.
                        JSONObject assetJson=object.getJSONObject("assets");
                        if(assetJson!=null&&!TextUtils.isEmpty(assetJson.optString("external_url"))){
                            item.setExternalUrl(assetJson.optString("external_url"));
                        }
                        String snipeUrl=object.optString("snipe_url");
                        item.setSnipeUrlValue(snipeUrl);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }

                }
                // A later load creates new item objects, so items already held by earlier
                // selections keep their old values.
                itemsById.put(key, item);

            }
        }
        // After all entries are read, six known frame ids that arrived without button text get a
        // title from the app's string resources; ids absent from the JSON are left alone.
        if(itemsById.containsKey("frame_5x7brt")){
            UpsellItem frame = itemsById.get("frame_5x7brt");
            if (TextUtils.isEmpty(frame.getButton())) {
                frame.setButton(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BLACK));
            }
        }

        if(itemsById.containsKey("frame_5x7nb")){
            UpsellItem frame = itemsById.get("frame_5x7nb");
            if (TextUtils.isEmpty(frame.getButton())) {
                frame.setButton(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_NATURAL));
            }
        }

        if(itemsById.containsKey("frame_5x7mb")){
            UpsellItem frame = itemsById.get("frame_5x7mb");
            if (TextUtils.isEmpty(frame.getButton())) {
                frame.setButton(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BROWN));
            }
        }

        if(itemsById.containsKey("frame_5x7br2")){
            UpsellItem frame = itemsById.get("frame_5x7br2");
            if (TextUtils.isEmpty(frame.getButton())) {
                frame.setButton(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BLACK));
            }
        }

        if(itemsById.containsKey("frame_5x7nb2")){
            UpsellItem frame = itemsById.get("frame_5x7nb2");
            if (TextUtils.isEmpty(frame.getButton())) {
                frame.setButton(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_NATURAL));
            }
        }

        if(itemsById.containsKey("frame_5x7mb2")){
            UpsellItem frame = itemsById.get("frame_5x7mb2");
            if (TextUtils.isEmpty(frame.getButton())) {
                frame.setButton(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BROWN));
            }
        }
    }

    /**
     * Collects the loaded items named in the array, in array order, skipping unknown ids and
     * keeping duplicates. The first id that resolves decides the label, size text, type and snipe
     * URL of the whole selection; at least one id must resolve, because those reads use that item
     * directly.
     */
    public UpsellSelection createSelection(String bannerUrl, JSONArray items,final UpsellUiState listener) {
        UpsellSelection selection = new UpsellSelection();
        ArrayList<UpsellItem> selectedItems = new ArrayList<>();
        UpsellItem sizedItem = null;
        for (int i = 0; i < items.length(); i++) {
            String key = items.optString(i);
            if (itemsById.get(key) != null) {
                selectedItems.add(itemsById.get(key));
            }
            // While no id has resolved, sizedItem is reassigned on each pass; once a loaded item
            // is found it stays fixed.
            if (sizedItem == null)
                sizedItem = itemsById.get(key);
        }

        selection.setItems(selectedItems);
        // setBannerUrl parses the URL immediately, reading the device type and screen size at this
        // point.
        selection.setBannerUrl(bannerUrl);
        selection.setLabel(getTitle(sizedItem.getId()));
        selection.setSizeText(sizedItem.getSizeText());
        selection.setType(sizedItem.getType());
        selection.setListener(listener);
        selection.setSnipeUrl(sizedItem.getSnipeUrl());
        // Only T-shirt selections are grouped, and their buttons must follow the token format
        // groupItems requires.
        if(sizedItem.getType()==UpsellType.T_SHIRT){
            selection.groupItems(selectedItems);
        }
        return selection;
    }

    /**
     * Returns the item's text when it is loaded and non-empty; otherwise derives a fixed English
     * label from the id's type, or null when none matches. Example: an unloaded "frame_4x6" gives
     * "Framed 6x4" in the UK or Ireland and "Framed 5x7" elsewhere.
     */
    public String getTitle(String _key) {
        String label = null;
        UpsellItem item = itemsById.get(_key);
        if (item != null) {
            label = item.getText();
        }
        if (!TextUtils.isEmpty(label)) {
            return label;
        }
        if (isFrame(_key)) {
            if (AppStrings.isUK() || AppStrings.isIE()) {
                if (UpsellConfig.getInstance().is4x6(_key)) {
                    return "Framed 6x4";
                }
                return "Framed 7x5";
            } else {
                return "Framed 5x7";
            }
        } else if (isEasel(_key)) {
            // The easel label comes from SizeController's "easel_5x7" entry rather than a literal.
            return SizeController.sharedController().findSize("easel_5x7").name;
        } else if (isGiftBox(_key)) {
            return "Photo Box";
        } else if (isHolidayCard(_key)) {
            return "Holiday Card";
        } else if(isTShirt(_key)){
            return "T Shirt";
        }
        return null;
    }

    /**
     * Each is* check below follows one rule: a loaded id is judged only by its stored type, and
     * the id prefix is consulted only for ids not in the map. A loaded item with a null type
     * therefore fails every check.
     */
    public boolean isFrame(String key) {
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return item.getType() == UpsellType.FRAME;
        }
        return key.startsWith("frame_");
    }

    public boolean isEasel(String key) {
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return item.getType() == UpsellType.EASEL;
        }
        // Unloaded easel ids also need "up" somewhere in them, e.g. "easel_5x7_up" matches but
        // "easel_5x7" does not.
        return key.startsWith("easel_") && key.contains("up");
    }

    public boolean isGiftBox(String key) {
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return item.getType() == UpsellType.GIFT_BOX;
        }
        return key.startsWith("giftbox_");
    }

    public boolean isHolidayCard(String key) {
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return item.getType() == UpsellType.HOLIDAY_CARD;
        }
        return key.startsWith("holidaycard_");
    }

    public boolean isCanvas(String key) {
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return item.getType() == UpsellType.CANVAS;
        }
        return key.startsWith("canvas_");
    }

    public boolean isPhotoBook(String key) {
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return item.getType() == UpsellType.PHOTO_BOOK;
        }
        return key.startsWith("photobook_");
    }

    public boolean isPhotoTile(String key){
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return item.getType() == UpsellType.PHOTOTILE;
        }
        return key.startsWith("phototile");
    }

    public boolean isFcCard(String key){
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return item.getType() == UpsellType.FCCARD;
        }
        return key.startsWith("fc_pca");
    }

    public boolean isInk(String key){
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return item.getType() == UpsellType.INK;
        }
        return key.startsWith("inkcards_pca");
    }

    public boolean isGift(String key){
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return item.getType() == UpsellType.GIFT;
        }
        // For unloaded ids the prefixes overlap: "gift_pca_a_react" also starts with "gift_pca_a",
        // so isGift and isGiftGif both return true for it.
        return key.startsWith("gift_pca_a");
    }

    public boolean isGiftGif(String key){
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return item.getType() == UpsellType.GIFT_GIF;
        }
        return key.startsWith("gift_pca_a_react");
    }


    public boolean isTShirt(String key){
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return item.getType() == UpsellType.T_SHIRT;
        }
        return key.startsWith("tshirt_");
    }

    public boolean isMoreBooks(String key){
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return item.getType() == UpsellType.MORE_BOOKS;
        }
        return key.startsWith("more_books_pcu");
    }
    public boolean isMoreBooksSquare(String key){
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return item.getType() == UpsellType.MORE_BOOKS_SQUARE;
        }
        return key.startsWith("more_square_books_pcu");
    }

    public boolean isSmallHardUpgrade(String key){
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return item.getType() == UpsellType.SMALLHARD_UPGRADE;
        }
        // For unloaded ids, "hard_cover_pcu_8x8", "hard_cover_pcu_8x11" and "hard_cover_pcu_12x12"
        // also pass this shorter prefix test.
        return key.startsWith("hard_cover_pcu");
    }

    public boolean isSquareSmallHardUpgrade(String key){
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return item.getType() == UpsellType.SQUARE_SMALLHARD_UPGRADE;
        }
        return key.startsWith("hard_cover_pcu_8x8");
    }
    public boolean isLargeHardUpgrade(String key){
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return item.getType() == UpsellType.LARGEHARD_UPGRADE;
        }
        return key.startsWith("hard_cover_pcu_8x11");
    }

    public boolean isSquareLargeHardUpgrade(String key){
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return item.getType() == UpsellType.SQUARE_LARGEHARD_UPGRADE;
        }
        return key.startsWith("hard_cover_pcu_12x12");
    }

    public boolean isHolidayGifting(String key){
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return item.getType() == UpsellType.HOLIDAY_GIFTING;
        }
        return key.startsWith("holiday_gifting_pcu");
    }

    /**
     * A loaded item counts only when exactly 4 wide and 6 high, so a 6x4 item returns false; an
     * unloaded id needs "4x6" anywhere in it.
     */
    public boolean is4x6(String key) {
        UpsellItem item = itemsById.get(key);
        if (item != null) {
            return (item.getWidth() == 4 && item.getHeight() == 6);
        }
        return key.contains("4x6");
    }

}
