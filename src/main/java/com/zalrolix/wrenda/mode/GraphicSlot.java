package com.zalrolix.wrenda.mode;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.zalrolix.imageloader.core.ImageSource.ImagePathType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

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
			if (layerJSONObject.opt(key) == null) {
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
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

	}
}
