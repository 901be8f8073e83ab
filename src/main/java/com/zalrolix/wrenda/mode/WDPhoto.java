/*
 * Models one photo placed in a page slot: the slot name, the cart item's photo id, its offset,
 * zoom, rotation, flip and filter edits in the image meta, a focus point, detected faces and some
 * session flags. It is read from and written to the book's JSON by page type, with cover pages
 * also tracking an initial-fit flag, and it can be parcelled. A new photo id or image meta is
 * reported to the owning page, which passes the change on to its book.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.info.ServerConfig;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WDPhoto implements Parcelable {
    /**
     * Slot and photo id are package-visible; PageAdder sets them directly, which skips
     * setPhotoId's edited reset and page notice.
     */
    String slot;
    String photoId;
    com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper editController = null;
    private PhotoEditHelperBase.ImageMeta imageMeta;

    public WDPage getPage() {
        return page;
    }

    public void setPage(WDPage page) {
        this.page = page;
    }

    /**
     * Back reference to the owning page, neither parcelled nor written to JSON, so loaded or
     * parcelled photos need setPage before notices or findSlot can use it.
     */
    private WDPage page;

    public WDPhoto() {}

    public WDPhoto(JSONObject json, WDPage.PageType pageType) {
        loadFromJson(json, pageType);
    }

    public String getSlot() {
        return slot;
    }

    public void setSlot(String slot) {
        this.slot = slot;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        // The edited flag is cleared only when a non-empty id replaces a different non-empty id,
        // ignoring case: "a1" to "b2" clears it, while "A1" to "a1" or "" to "b2" keeps it.
        if (!TextUtils.isEmpty(photoId) && !TextUtils.isEmpty(this.photoId) && !this.photoId.equalsIgnoreCase(photoId)) {
            setImageEdited(false);
        }
        this.photoId = photoId;
        notifyPageChanged();
    }

    public void setImageMeta( PhotoEditHelperBase.ImageMeta meta ) {
        // A null meta is ignored and sends no notice; clearImageMeta sends none either.
        if( meta == null )
            return;

        Logger.i("Exif", meta.toString());
        imageMeta = meta;

        notifyPageChanged();
    }

    public void clearImageMeta() {
        imageMeta = null;
    }

    public PhotoEditHelperBase.ImageMeta getImageMeta() {
        return this.imageMeta;
    }

    protected void notifyPageChanged() {
        if( page != null ) {
            page.notifyBookChanged();
        }
    }

    public void loadFromJson(JSONObject json, WDPage.PageType pageType) {
        // Missing keys read as empty strings and false, so a missing photo id makes isEmpty true
        // instead of leaving null.
        this.slot = json.optString("slot");
        this.photoId = json.optString("photo_id");
        this.imageEdited = json.optBoolean("isImageEdited");
        this.useFaceInfo = json.optBoolean("isUseFaceInfo");

        JSONObject edit = json.optJSONObject("edit");
        if (edit != null) {
            // Any edit block replaces the image meta with a fresh one that has no filter until
            // grayed says otherwise; without an edit block a meta from an earlier load stays.
            imageMeta = new PhotoEditHelperBase.ImageMeta();
            imageMeta.filterEffect = PhotoEditHelperBase.ImageMeta.filterNone;

            // grayed may be a boolean or an array of objects; getBoolean throws for the array,
            // which sends it to applyGrayedArray.
            if (edit.has("grayed")) {
                try {
                    boolean isGray = edit.getBoolean("grayed");
                    imageMeta.filterEffect = isGray ? PhotoEditHelperBase.ImageMeta.filterGray : PhotoEditHelperBase.ImageMeta.filterNone;
                } catch (JSONException e) {
                    applyGrayedArray(edit);
                }
            }

            imageMeta.flippedH = edit.optBoolean("flipped");
            imageMeta.flippedV = edit.optBoolean("flippedV");

            imageMeta.offsetX = (float) edit.optDouble("relativeOffsetX", 0.0);
            imageMeta.offsetY = (float) edit.optDouble("relativeOffsetY", 0.0);

            imageMeta.rotation = (float) edit.optDouble("rotate", 0.0);
            imageMeta.zoom = (float) edit.optDouble("relativeZoom", 1.0);

            // On covers fitInit becomes true only when fit_init is present, whatever its value,
            // while the meta keeps the value itself; other page types leave fitInit as it was.
            if (pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear) {
                this.fitInit = edit.has("fit_init");
                imageMeta.fitInit = edit.optBoolean("fit_init");
            }
        } else {
            if (pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear) {
                this.fitInit = true;
            }
        }
    }

    /**
     * Entries that are not objects are skipped and the first object decides: [5, {"name":"gray"}]
     * gives gray, [{"name":"sepia"}, {"name":"gray"}] gives none. A missing array leaves the
     * filter at none.
     */
    private void applyGrayedArray(JSONObject edit) {
        try {
            JSONArray grayedArray = edit.optJSONArray("grayed");
            if (grayedArray != null) {
                for (int i = 0; i < grayedArray.length(); i++) {
                    JSONObject grayed = grayedArray.optJSONObject(i);
                    if (grayed == null) {
                        continue;
                    }

                    boolean isGray = grayed.optString("name", "").equals("gray");
                    imageMeta.filterEffect = isGray ? PhotoEditHelperBase.ImageMeta.filterGray : PhotoEditHelperBase.ImageMeta.filterNone;
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes grayed only as a boolean, so an array read earlier is saved back as true or false.
     * For covers this sets fitInit to true, and with a meta it always writes fit_init, so a reload
     * also sets fitInit true. On a JSONException the keys put so far are returned.
     */
    public JSONObject toJson(WDPage.PageType pageType) {
        JSONObject saveJson = new JSONObject();
        try {
            saveJson.put("slot", slot);
            saveJson.put("photo_id", photoId);
            saveJson.put("isImageEdited", this.imageEdited);
            saveJson.put("isUseFaceInfo", this.useFaceInfo);

            if (imageMeta != null) {
                JSONObject edit = new JSONObject();
                edit.put("relativeOffsetX", imageMeta.offsetX);
                edit.put("relativeOffsetY", imageMeta.offsetY);
                edit.put("rotate", imageMeta.rotation);
                edit.put("relativeZoom", imageMeta.zoom);
                edit.put("flipped", imageMeta.flippedH);
                edit.put("flippedV", imageMeta.flippedV);
                edit.put( "grayed", imageMeta.filterEffect == PhotoEditHelperBase.ImageMeta.filterGray );

                if( pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear ) {
                    this.fitInit=true;
                    edit.put("fit_init", imageMeta.fitInit );
                }

                saveJson.put("edit", edit);
            }
            else {
                if( pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear ) {
                    this.fitInit=true;
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return saveJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the reads in the private constructor; the page, edit
        // controller, fitInit, slot relation and selection and session flags are not written.
        dest.writeString(slot);
        dest.writeString(photoId);
        dest.writeParcelable(imageMeta, flags);
        dest.writeParcelable(focusPoint, flags);
        dest.writeParcelable(face, flags);
        dest.writeTypedList(faces);
        dest.writeInt(useFaceInfo?1:0);
        dest.writeInt(imageEdited?1:0);
    }

    public static final Creator<WDPhoto> CREATOR = new Creator<WDPhoto>() {
        @Override
        public WDPhoto createFromParcel(Parcel in) {
            return new WDPhoto(in);
        }

        @Override
        public WDPhoto[] newArray(int size) {
            return new WDPhoto[size];
        }
    };

    private WDPhoto(Parcel dest) {
        slot = dest.readString();
        photoId = dest.readString();
        imageMeta = dest.readParcelable(PhotoEditHelperBase.ImageMeta.class.getClassLoader());
        // An exception while reading these fields is only printed and leaves the rest at their
        // defaults, such as the focus point (-1, -1).
        try {
            focusPoint = dest.readParcelable(PhotoEditHelperBase.ImageMeta.class.getClassLoader());
            face = dest.readParcelable(WDFace.class.getClassLoader());
            faces = dest.createTypedArrayList(WDFace.CREATOR);
            useFaceInfo = dest.readInt()==1?true:false;
            imageEdited = dest.readInt()==1?true:false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public WDPhoto copy() {
        WDPhoto copy = DisplayUtils.<WDPhoto>copy(this, CREATOR);
        // The page reference is not parcelled, so it is set on the copy here.
        copy.setPage(this.page);
        return copy;
    }

    /**
     * Looks the photo id up in the owning page's book when there is one, otherwise in the
     * manager's current book, returning null when there is none. Only this second path reports an
     * empty photo id to analytics, and any error from that report is printed and ignored.
     */
    public CartItem findSlot() {
        if( page != null && page.getBook() != null ) {
            return page.getBook().findByFileId( photoId );
        }
        CartItem slot = null;
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        if( book != null ) {
            slot = book.findByFileId( photoId );
        }
        try{
            if( TextUtils.isEmpty( photoId ) ) {
                com.zalrolix.wrenda.helper.AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Empty item id", "WDPhoto", "account="+ ServerConfig.getInstallID()+", cartID="+PBCart.getInstance().getCartId(),1L);
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
        return slot;
    }

    public boolean isFitInit() { return this.fitInit; }

    /**
     * Kept only in memory: not parcelled or saved.
     */
    boolean selected = false;

    public void setSelected(boolean isSelected) {
        selected = isSelected;
    }

    /**
     * How the photo came into its slot in this session: newly added to a free slot, replacing
     * another photo, taken straight from the picker, or changed in the editor. Not stored in JSON
     * or the parcel.
     */
    boolean added = false;
    boolean replaced = false;
    boolean fromSource = false;
    boolean changed = false;

    public void setAdded(boolean added) {
        this.added = added;
    }

    public void setReplaced(boolean replaced) {
        this.replaced = replaced;
    }

    public void setFromSource(boolean fromSource) {
        this.fromSource = fromSource;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * A photo with no photo id has no cart item behind it, so it shows nothing.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(photoId);
    }

    /**
     * Neither parcelled nor saved, so copies and reloaded photos start from the default relation.
     */
    public TemplateMatcher.SlotRelation slotRelation = TemplateMatcher.SlotRelation.WDSlotRelationFromTypeDefault;

    public void setEditController( com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper controller ) {
        this.editController = controller;
    }

    public com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper getEditController() {
        return editController;
    }

    /**
     * Starts true; only loadFromJson and toJson change it, and only for cover pages.
     */
    private boolean fitInit = true;

    /**
     * (-1, -1) is the unset focus point; it is parcelled but not saved to JSON.
     */
    private PointF focusPoint = new PointF(-1, -1);

    public PointF getFocusPoint() {
        return focusPoint;
    }

    public void setFocusPoint(PointF focusPoint) {
        this.focusPoint = focusPoint;
    }

    // faces
    private List<WDFace> faces;
    public List<WDFace> getFaces() {
        return faces;
    }

    public void setFaces(List<WDFace> faces) {
        this.faces = faces;
    }
    public boolean hasFace() {
        return face != null;
    }
    public WDFace getFace() {
        return face;
    }

    public void setFace(WDFace face) {
        this.face = face;
    }

    private WDFace face;

    /**
     * useFaceInfo and imageEdited are both saved to JSON and parcelled as 1 or 0.
     */
    private boolean useFaceInfo = false;
    public boolean isUseFaceInfo() {
        return useFaceInfo;
    }

    public void setUseFaceInfo(boolean useFaceInfo) {
        this.useFaceInfo = useFaceInfo;
    }

    private boolean imageEdited = false;
    public boolean isImageEdited() {
        return imageEdited;
    }

    public void setImageEdited(boolean imageEdited) {
        this.imageEdited = imageEdited;
    }

    private List<RectF> cropRects = null;

    private RectF cropRect = null;
}
