/*
 * Supplies Typeface objects from two sources. Four fixed fonts are read from app assets and kept
 * in fields after first use. Fonts stored as raw resources are copied into the app cache directory
 * as files named after the resource id, then loaded from there. The singleton is created when the
 * class loads, so all callers share the same lazily filled fields.
 */
package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.graphics.Typeface;

import com.zalrolix.wrenda.PurpleRainApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

public class FontManager {

	private static FontManager sInstance = new FontManager();
	
	static public enum FontType {
		ROBOTO_LIGHT,ROBOTO_MEDIUM,ROBOTO_REGULAR,TradeGothicLTPro
	}
	
	/**
	 * Maps 0 to 3 onto the enum in declaration order; any other number returns null.
	 */
	static public FontType valueOf(int resourceId) {
		switch (resourceId) {
			case 0:
				return FontType.ROBOTO_LIGHT;
			case 1:
				return FontType.ROBOTO_MEDIUM;
			case 2:
				return FontType.ROBOTO_REGULAR;
			case 3:
				return FontType.TradeGothicLTPro;
		}
		
		return null;
	}
	
	private Typeface lightTypeface;
	private Typeface mediumTypeface;
	private Typeface regularTypeface;
	private Typeface gothicTypeface;

	public static FontManager getInstance() {
		return sInstance;
	}
	
	private FontManager() {
		this.initialize();
	}
	
	private void initialize() {
	    
	}
	
	/**
	 * Each branch creates its typeface from assets on the first request and returns the stored one
	 * afterwards, so only the first call's Context is used for loading.
	 */
	public Typeface getTypeface(Context context,FontType type) {
		switch (type) {
		case ROBOTO_LIGHT:
		{
			if (lightTypeface == null) {
				lightTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
			}
			return lightTypeface;
		}
		case ROBOTO_MEDIUM:
		{
			if (mediumTypeface == null) {
				mediumTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
			}
			return mediumTypeface;
		}
		case ROBOTO_REGULAR:
		{
			if (regularTypeface == null) {
				regularTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
			}
			return regularTypeface;
		}
		case TradeGothicLTPro:
		{
			if (gothicTypeface == null) {
				gothicTypeface = Typeface.createFromAsset(context.getAssets(), "Linotype-TradeGothicLTPro-BdCn20.otf");
			}
			return gothicTypeface;
		}
		}
		return null;
	}

	public Typeface getCachedTypeface(int fontId, boolean cache) {
		// The file name is the id in lowercase hex, so 255 gives font_0xff; returns null when no
		// such file has been written yet.
		File fontFile = new File(PurpleRainApp.getLastInstance().getCacheDir(), "font_0x" + Integer.toHexString(fontId));
		if (fontFile.exists()) {
			return getTypefaceIfExists(fontFile, true);
		}
		return null;
	}

	private Typeface getTypefaceIfExists(File fontFile, boolean cache) {
		if (fontFile.exists() && cache) {
			try {
				return loadTypeface(fontFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public Typeface loadTypeface(File fontFile) throws Exception {
		// requireNonNull turns a null result from createFromFile into a NullPointerException,
		// which the callers catch and turn into a null return.
		return Objects.requireNonNull(Typeface.createFromFile(fontFile));
	}

	public Typeface getTypefaceById(int fontId, boolean cache) {
		return loadTypefaceFromResource(fontId);
	}

	protected Typeface loadTypefaceFromResource(int res) {
		File fontFile = new File(PurpleRainApp.getLastInstance().getCacheDir(), "font_0x" + Integer.toHexString(res));
		// An existing cache file is tried first; if loading it fails, cacheAndLoadFont falls
		// through and rewrites the file from the raw resource.
		if (fontFile.exists()) {
			return cacheAndLoadFont(res, fontFile, true);
		}
		return cacheAndLoadFont(res, fontFile, false);
	}

	private Typeface cacheAndLoadFont(int res, File fontFile, boolean cache) {
		if (fontFile.exists() && cache) {
			try {
				return loadTypeface(fontFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			InputStream in = PurpleRainApp.getLastInstance().getResources().openRawResource(res);
			OutputStream out = new FileOutputStream(fontFile);
			byte[] buffer = new byte[1024];
			int count;
			// read returns -1 at the end of the stream, which ends the loop after the last full or
			// partial 1024-byte chunk.
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			out.flush();
			out.close();
			in.close();
			return loadTypeface(fontFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
