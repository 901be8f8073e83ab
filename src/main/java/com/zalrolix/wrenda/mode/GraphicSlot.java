package com.zalrolix.wrenda.mode;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.zalrolix.imageloader.core.ImageSource.ImagePathType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * A graphic slot on a page, optionally made of named layers.
 */

public class GraphicSlot extends RasterArea {

	public boolean isEnabled() {
		return true;
	}

	public String name = "";
	public String imagePath = null;
	public String thumbnailPath = null;
	public boolean hidden = false;

	private boolean locked = false;
	public String cachedKey = null;

	private boolean foilEnabled = false;
	private boolean foilOnly = false;
	private String layerKey = null;
	private HashMap<String, GraphicLayer> layers = new HashMap<>();
	private boolean enabled;
	private boolean modified = false;

	/**
	 * The template's png for this slot, as a file image source.
	 */
	public String pngPath = null;
	/**
	 * The photo slot this graphic takes its bounds from; empty when it is placed by its own shape.
	 */
	public String positionRefSlot = null;
	public String overlapSlotName = null;
	public boolean foil = false;
	/**
	 * The template's "attr" value: "background" or "solid" limit the slot to the page's
	 * background or solid colour.
	 */
	public String attribute = null;
	public String maskImage = null;

	private boolean showInSpine = false;
	private boolean showOriginal = false;
	private boolean raster = false;
	private String rasterColor = null;
	private boolean rasterNoColorChange = false;
	private boolean hasMultipleSentiments = false;
	/**
	 * Candidate pngs and texts by selection name, in template order.
	 */
	private LinkedHashMap<String, Option> options = new LinkedHashMap<>();

	public void setShowInSpine(boolean showInSpine) {
		this.showInSpine = showInSpine;
	}

	public void setShowOriginal(boolean showOriginal) {
		this.showOriginal = showOriginal;
	}

	public void setRaster(boolean raster) {
		this.raster = raster;
	}

	public boolean isRaster() {
		return raster;
	}

	public void setRasterColor(String rasterColor) {
		this.rasterColor = rasterColor;
	}

	public void setRasterNoColorChange(boolean rasterNoColorChange) {
		this.rasterNoColorChange = rasterNoColorChange;
	}

	public void setHasMultipleSentiments(boolean hasMultipleSentiments) {
		this.hasMultipleSentiments = hasMultipleSentiments;
	}

	public boolean isFoil() {
		return foil;
	}

	/**
	 * A graphic over a photo slot takes its colour from that photo.
	 */
	public boolean isPhotoLinked() {
		return !TextUtils.isEmpty(overlapSlotName);
	}

	/**
	 * Only the graphics shown in the spine can be picked on a highlighted (spine) page.
	 */
	public boolean isSelectable() {
		return showInSpine;
	}

	/**
	 * A raster graphic takes the page's colours unless the template forbids colour changes.
	 */
	public boolean isColorable() {
		return raster && !rasterNoColorChange;
	}

	public boolean isRasterColored() {
		return isColorable();
	}

	/**
	 * The template's raster colour "default" asks for the page's default raster colour.
	 */
	public boolean usesDefaultColor() {
		return "default".equalsIgnoreCase(rasterColor);
	}

	/**
	 * Any other raster colour the template gives is fixed: the caption colour is used as it is.
	 */
	public boolean hasFixedColor() {
		return !TextUtils.isEmpty(rasterColor) && !usesDefaultColor();
	}

	/**
	 * Graphics shown in their original colours are never tinted.
	 */
	public boolean isTintable() {
		return !showOriginal;
	}

	public boolean isKeepOriginalColor() {
		return showOriginal;
	}

	public boolean isBackgroundOnly() {
		return "background".equalsIgnoreCase(attribute);
	}

	public boolean isSolidOnly() {
		return "solid".equalsIgnoreCase(attribute);
	}

	/**
	 * A graphic with candidates shows a text picked from them.
	 */
	public boolean isText() {
		return hasCandidates();
	}

	/**
	 * Candidate images change with the page's selection, so only fixed graphics may be cached.
	 */
	public boolean isCacheable() {
		return !hasCandidates();
	}

	/**
	 * Reads the template's candidates: each key is a selection name whose value is a png path, or
	 * an object with "png" and "text". A null object leaves the slot without candidates.
	 */
	public void setCandidates(JSONObject candidatesJson) {
		options.clear();
		if (candidatesJson == null) {
			return;
		}
		Iterator<String> keys = candidatesJson.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Option option = new Option();
			JSONObject optionJson = candidatesJson.optJSONObject(key);
			if (optionJson != null) {
				option.png = optionJson.optString("png", null);
				option.text = optionJson.optString("text", key);
			} else {
				option.png = candidatesJson.optString(key, null);
				option.text = key;
			}
			if (!TextUtils.isEmpty(option.png)) {
				option.png = ImagePathType.FILE.resolve(LayoutTemplateManager.makeInternaleStoragePath(option.png));
			}
			options.put(key, option);
		}
	}

	public boolean hasCandidates() {
		return options != null && !options.isEmpty();
	}

	public boolean hasOptions() {
		return hasMultipleSentiments && hasCandidates();
	}

	public HashMap<String, Option> getOptions() {
		return options;
	}

	/**
	 * The png of the candidate the page selected, or null when the selection names none.
	 */
	public ResolvedPath getCandidate(String selection) {
		if (TextUtils.isEmpty(selection) || !options.containsKey(selection)) {
			return null;
		}
		Option option = options.get(selection);
		if (TextUtils.isEmpty(option.png)) {
			return null;
		}
		return new ResolvedPath(option.png);
	}

	/**
	 * The candidate whose name or text equals the given text (ignoring case), or null.
	 */
	public TextReplacement findReplacement(String candidateText) {
		if (TextUtils.isEmpty(candidateText)) {
			return null;
		}
		for (java.util.Map.Entry<String, Option> entry : options.entrySet()) {
			if (candidateText.equalsIgnoreCase(entry.getKey()) || candidateText.equalsIgnoreCase(entry.getValue().text)) {
				return new TextReplacement(entry.getValue().text);
			}
		}
		return null;
	}

	/**
	 * One candidate of a graphic slot: its png and its text.
	 */
	public static class Option implements Serializable {
		String png;
		String text;
	}

	public static class ResolvedPath implements Serializable {
		private final String path;

		ResolvedPath(String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}
	}

	public static class TextReplacement implements Serializable {
		private final String text;

		TextReplacement(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}

	public boolean isFoilEnabled() {
		return foilEnabled;
	}

	public void setFoilEnabled(boolean foilEnabled) {
		this.foilEnabled = foilEnabled;
	}

	public boolean isFoilOnly() {
		return foilOnly;
	}

	public void setFoilOnly(boolean foilOnly) {
		this.foilOnly = foilOnly;
	}

	public void setLayerKey(String layerKey) {
		this.layerKey = layerKey;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public HashMap<String, GraphicLayer> getLayers() {
		return layers;
	}

	/**
	 * An empty or null key gives null without looking up the map.
	 */
	public GraphicLayer getLayer(String layerKey) {
		if (layers == null || TextUtils.isEmpty(layerKey)) {
			return null;
		}
		return layers.get(layerKey);
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	/**
	 * Existing layers are cleared first, so a null argument leaves the slot with no layers. The
	 * png path is resolved to a file URI in internal storage; the foil png and the name are stored
	 * as given, "" when missing.
	 */
	public void parseLayers(JSONObject layerJSONObject) {
		layers.clear();
		if (layerJSONObject == null) {
			return;
		}
		Iterator<String> iterator = layerJSONObject.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (layerJSONObject.optJSONObject(key) == null) {
				continue;
			}
			JSONObject singleLayerJSONObject = layerJSONObject.optJSONObject(key);
			GraphicLayer graphicLayer = new GraphicLayer();
			graphicLayer.setPngPath(ImagePathType.FILE.resolve(LayoutTemplateManager.makeInternaleStoragePath(singleLayerJSONObject
					.optString("png"))));
			graphicLayer.setFoilLayerPng(singleLayerJSONObject.optString("foil_layer_png"));
			graphicLayer.setName(singleLayerJSONObject.optString("name"));
			layers.put(key, graphicLayer);
		}
	}

	public boolean hasLayers() {
		return layers != null && layers.size() > 0;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * With Gson, pngPath is read and written under the key "png"; the other fields use their own
	 * names.
	 */
	public static class GraphicLayer implements Serializable {

		@SerializedName("png")
		private String pngPath;
		private String foilLayerPng;
		private String name;

		public String getPngPath() {
			return pngPath;
		}

		public void setPngPath(String pngPath) {
			this.pngPath = pngPath;
		}

		public void setFoilLayerPng(String foilLayerPng) {
			this.foilLayerPng = foilLayerPng;
		}

		public String getFoilLayerPng() {
			return foilLayerPng;
		}

		public void setName(String name) {
			this.name = name;
		}

	}
}
