/*
 * Keeps the app's list of text fonts as TextStyle entries and turns a font's asset path or URL
 * into a cached Typeface. The list comes from a JSON array saved in AppPreferences or replaced
 * through updateFonts. When nothing usable is stored, it falls back to eleven built-in fonts.
 * Parsing a list asks the nested FontLoader to fetch each non-system font's URL into the cache
 * directory; downloads run on TaskExecutor and their outcome is recorded on the UI thread.
 * loadTypeface then reads remote fonts from those downloaded files and other fonts from the APK
 * assets, while FontLoadListener reports per-font and all-done results.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.Typeface;
import android.text.TextUtils;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.alnoro.wrenda.commonlibrary.tools.FileHashUtil;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FontManager {


	/**
	 * The holder idiom builds the single instance on the first call, when InstanceHolder is
	 * initialised, so the constructor's preference read and any download requests happen at that
	 * moment.
	 */
	public static FontManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private FontManager() {

		// The last list accepted by updateFonts is stored here as raw JSON; an empty string,
		// unparseable JSON or a list that yields no fonts falls through to the built-in list
		// below.
		String str = AppPreferences.instance().getString("FontManager_LastFontList", "");
		if(!TextUtils.isEmpty(str)) {
			try {
				JSONArray array = new JSONArray(str);
				ArrayList<TextStyle> result = parseFonts(array);
				if(result != null && result.size() > 0) {
					fonts = result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// These entries are built directly rather than through parseFonts, so no download is
		// requested for them; all but the system Arial point at asset files under fonts/.
		if (fonts == null || fonts.size() == 0) {
			fonts.add(new TextStyle.TextStyleBuilder().withDisplayName("Slabo").withExportName("Slabo")
					.withFontFamily("Slabo13px-Regular").withHidden(false).withLetterSpacing(0)
					.withUrl("fonts/Slabo13px-Regular.ttf").withSystemFont(false).withScaleX(1.2292317f)
					.withScaleY(1.0f).withTextTopOffset(0.0f).build());
			fonts.add(new TextStyle.TextStyleBuilder().withDisplayName("Alegreya Sans").withExportName("Alegreya Sans")
					.withFontFamily("AlegreyaSansSC-Medium").withHidden(false).withSystemFont(false)
					.withLetterSpacing(0).withUrl("fonts/AlegreyaSansSC-Medium.ttf").withScaleX(1.4065934f)
					.withScaleY(1.0952381f).withTextTopOffset(0.0f).build());
			fonts.add(new TextStyle.TextStyleBuilder().withDisplayName("Lora").withExportName("Lora")
					.withFontFamily("Lora-Regular").withHidden(false).withSystemFont(false).withLetterSpacing(0)
					.withUrl("fonts/Lora-Regular.ttf").withScaleX(1.1690822f).withScaleY(1.0f).withTextTopOffset(0.0f)
					.build());
			fonts.add(new TextStyle.TextStyleBuilder().withDisplayName("Lora Italic").withExportName("Lora Italic")
					.withFontFamily("Lora-Italic").withHidden(false).withSystemFont(false).withLetterSpacing(0)
					.withUrl("fonts/Lora-Italic.ttf").withScaleX(1.1726501f).withScaleY(1.0f).withTextTopOffset(0.0f)
					.build());
			fonts.add(new TextStyle.TextStyleBuilder().withDisplayName("Niconne").withExportName("Niconne")
					.withFontFamily("Niconne-Regular").withHidden(false).withSystemFont(false).withLetterSpacing(0)
					.withUrl("fonts/Niconne-Regular.ttf").withScaleX(1.200248f).withScaleY(1.3809524f)
					.withTextTopOffset(0.0f).build());
			fonts.add(new TextStyle.TextStyleBuilder().withDisplayName("Playfair").withExportName("Playfair")
					.withFontFamily("PlayfairDisplay-Regular").withSystemFont(false).withHidden(false)
					.withLetterSpacing(0).withUrl("fonts/PlayfairDisplay-Regular.ttf").withScaleX(1.3818182f)
					.withScaleY(0.95238096f).withTextTopOffset(0.0f).build());
			fonts.add(new TextStyle.TextStyleBuilder().withDisplayName("Playfair Bold")
					.withExportName("Playfair Bold").withFontFamily("PlayfairDisplay-Bold").withHidden(false)
					.withSystemFont(false).withLetterSpacing(0).withUrl("fonts/PlayfairDisplay-Bold.ttf")
					.withScaleX(1.3793551f).withScaleY(0.95238096f).withTextTopOffset(0.0f).build());
			fonts.add(new TextStyle.TextStyleBuilder().withDisplayName("Hind").withExportName("Hind")
					.withFontFamily("Hind-Regular").withHidden(false).withSystemFont(false).withLetterSpacing(0)
					.withUrl("fonts/Hind-Regular.ttf").withScaleX(1.7894737f).withScaleY(1.0476191f)
					.withTextTopOffset(0.0f).build());
			fonts.add(new TextStyle.TextStyleBuilder().withDisplayName("Itim").withExportName("Itim")
					.withFontFamily("Itim-Regular").withHidden(false).withSystemFont(false).withLetterSpacing(0)
					.withUrl("fonts/Itim-Regular.ttf").withScaleX(1.3483146f).withScaleY(1.0952381f)
					.withTextTopOffset(0.0f).build());
			fonts.add(new TextStyle.TextStyleBuilder().withDisplayName("Arial").withExportName("Arial")
					.withFontFamily("Arial").withHidden(false).withSystemFont(true).withLetterSpacing(0).withUrl("")
					.withScaleX(1.2292317f).withScaleY(0.9238095f).withTextTopOffset(0.0f).build());
			fonts.add(new TextStyle.TextStyleBuilder().withDisplayName("Hind Medium").withExportName("Hind Medium")
					.withFontFamily("Hind-Medium").withHidden(true).withSystemFont(false).withLetterSpacing(0)
					.withUrl("fonts/Hind-Medium.ttf").withScaleX(1.7894737f).withScaleY(1.0476191f)
					.withTextTopOffset(0.0f).build());
		}
	}

	public TextStyle[] getFonts() {
		// Hidden entries are removed from a clone so the shared list stays intact; for example,
		// the built-in list of 11 yields 10 because Hind Medium is hidden.
		ArrayList<TextStyle> vFonts = (ArrayList<TextStyle>) fonts.clone();
		Iterator<TextStyle> iter = vFonts.iterator();
		while (iter.hasNext()) {
			if (iter.next().isHidden())
				iter.remove();
		}

		return vFonts.toArray(new TextStyle[0]);
	}

	/**
	 * Attempts to find a font by provided key.
	 * 
	 * @param key
	 *            Name of the requested font
	 * @return Corresponding font, or the first font if the requested one is
	 *         not found
	 */
	public TextStyle findFont(String key) {
		// A match on any of the three names counts, ignoring case; a null key matches nothing and
		// gets the first font. The list is non-empty because the constructor fills it and
		// updateFonts never installs an empty one.
		for (TextStyle f : fonts) {
			if (f.getFontFamily().equalsIgnoreCase(key) || f.getExportName().equalsIgnoreCase(key) || f.getDisplayName().equalsIgnoreCase(key)) {
				return f;
			}
		}

		return fonts.get(0);
	}

	/**
	 * Find default font
	 * 
	 * @return the first system font, or the first font if there is none
	 */
	public TextStyle getDefaultFont() {
		// With the built-in list this returns Arial, the only entry marked as a system font.
		for (TextStyle f : fonts) {
			if (f.isSystemFont()) {
				return f;
			}
		}

		return fonts.get(0);

	}

	/**
	 * Load the typeface
	 * 
	 * @param path
	 *            asset path or URL of the font
	 * @return Typeface for the font, or null if it could not be created
	 */
	Typeface loadTypeface(String path) {
		if (this.typefaceCache == null) {
			return null;
		}

		if (path == null) {
			return null;
		}

		// The cache is keyed by the path string. A null result is not cached, so a remote font
		// whose download has not finished is looked up again on the next call.
		Typeface t = this.typefaceCache.get(path);
		if (t == null) {
			// Paths starting with http are treated as remote and resolved from the downloaded
			// file; anything else is treated as an asset path such as fonts/Lora-Regular.ttf.
			if (path.startsWith("http")) {
				t = FontManager.FontLoader.getInstance().getTypeface(path);
			} else {
				t = Typeface.createFromAsset(PurpleRainApp.getLastInstance().getAssets(), path);
			}
			if (t != null) {
				this.typefaceCache.put(path, t);
			} else {
				// typeface loading failure, send event to analytics
				AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "FontManager", "createTypeface",
						ServerConfig.getInstallID() + "-" + ServerConfig.getInstallID() + "-" + path, 1L);
			}
		}

		return t;
	}

	/**
	 * Field initialisers run before the constructor body, so fonts is an empty list, not null,
	 * when the constructor checks it.
	 */
	private ArrayList<TextStyle> fonts = new ArrayList<TextStyle>();
	private HashMap<String, Typeface> typefaceCache = new HashMap<>();

	public void updateFonts(JSONArray array) {
		// An empty or fully unusable array leaves both the current list and the stored copy
		// unchanged; otherwise the raw array is saved so the next launch's constructor rebuilds
		// the same list.
		ArrayList<TextStyle> result = parseFonts(array);
		if(result != null && result.size() > 0) {
			fonts = result;
			AppPreferences.instance().putString("FontManager_LastFontList", array.toString());
		};
	}

	private ArrayList<TextStyle> parseFonts(JSONArray array) {
		if(array == null || array.length() == 0)
			return null;

		ArrayList<TextStyle> result = new ArrayList<>();

		// Entries that are not JSON objects are skipped, and missing keys take the opt defaults;
		// for example, a missing bounding_box gives scaleX 1.0 and a missing text_tracking gives
		// letter spacing 0.
		for(int p = 0 ; p < array.length() ; p ++) {
			JSONObject fontJson = array.optJSONObject(p);
			if(fontJson == null) {
				continue;
			}

			TextStyle fontItem = new TextStyle.TextStyleBuilder()
					.withScaleX((float)fontJson.optDouble("bounding_box",1.0))
					.withDisplayName(fontJson.optString("font_display_name"))
					.withExportName(fontJson.optString("font_export_name"))
					.withFontFamily(fontJson.optString("font_name"))
					.withHidden(PageViewUtils.optBoolean(fontJson, "is_hidden", false))
					.withSystemFont(PageViewUtils.optBoolean(fontJson, "is_system_font", false))
					.withScaleY((float)fontJson.optDouble("size_scale",1.0))
					.withLetterSpacing(fontJson.optInt("text_tracking",0))
					.withUrl(fontJson.optString("url"))
					.withTextTopOffset((float)fontJson.optDouble("text_top_offset", 0.0))
					.withColorRangesJson(fontJson.optString("char_ranges"))
					.withLineSpacing((float)fontJson.optDouble("multiline_leading_and",1.0))
					.build();

			result.add(fontItem);
			// Fetching starts as soon as a list is parsed, before any Typeface is requested for
			// these fonts.
			if(!fontItem.isSystemFont()) {
				FontLoader.getInstance().requestFont(fontItem.getUrl());
			}
		}

		return result;
	}

	static class FontLoader {

		private static class LoaderHolder {
			private static final FontLoader INSTANCE = new FontLoader();
		}

		public static FontManager.FontLoader getInstance() {
			return LoaderHolder.INSTANCE;
		}

		/**
		 * Per URL, false means requested but not yet on disk (or failed) and true means the .ttf
		 * exists locally; pending holds URLs whose download task is still running.
		 */
		private HashMap<String, Boolean> loadState = new HashMap<>();
		private ArrayList<String> pending = new ArrayList<>();
		private FontManager.FontLoadListener listener;

		private FontLoader() {

		}


		public void requestFont(String url) {
			if(TextUtils.isEmpty(url))
				return;

			// A URL already marked true is ignored. Unknown or false URLs are marked false and
			// checked again, so a failed font can be requested again.
			if(loadState.get(url) == null || loadState.get(url) == false) {
				loadState.put(url, false);
			} else {
				return;
			}

			String filename = getLocalPath(url);
			File file = new File(filename);
			if(file.exists()) {
				loadState.put(url,true);
			} else {
				// pending prevents a second task from starting for a URL whose download is still
				// in flight.
				if(!pending.contains(url)) {
					pending.add(url);
					startDownload(url, FileHashUtil.getStringHash(url));
				}
			}
		}

		/**
		 * An empty map counts as all loaded.
		 */
		public boolean allLoaded() {
			for(Boolean state: loadState.values()) {
				if(!state) {
					return false;
				}
			}
			return true;
		}


		public Typeface getTypeface(String url) {
			String filename = getLocalPath(url);
			File f = new File(filename);
			// If the file is missing, a download is requested and null is returned for now;
			// loadTypeface tries again on a later call because it does not cache null.
			if (f.exists()) {
				try {
					Typeface t = Typeface.createFromFile(filename);
					return t;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				requestFont(url);
			}
			return null;
		}

		private String getFontDirectory() {
			return String.format("%s/%s", PurpleRainApp.getLastInstance().getCachePath(), "font_asset" );
		}

		/**
		 * Each URL maps to <cache path>/font_asset/<hash of url>.ttf, so the same URL reuses the
		 * same file across launches.
		 */
		private String getLocalPath(String url) {
			return  getFontDirectory() + File.separator + FileHashUtil.getStringHash(url) + ".ttf";
		}

		private void startDownload(String url, String key) {
			if (url == null || url.length() <= 0) {
				Logger.e(FontManager.FontLoader.TAG, "doLoadImage--->imageurl==null!");
				return;
			}

			if (key == null || key.length() <= 0) {
				Logger.e(FontManager.FontLoader.TAG, "doLoadImage--->key==null!");
				return;
			}
			String filename = getLocalPath(url);

			File f = new File(filename);
			if (!f.exists()) {
				// key is the same URL hash that getLocalPath uses for the file name.
				DownloadTask task = new DownloadTask(key, url);
				TaskExecutor.execute(task);
			}
			else  {
				loadState.put(url,true);
			}
		}


		private class DownloadTask implements Runnable {

			private String hash;
			private String url;

			DownloadTask(String hash, String url) {
				this.hash = hash;
				this.url = url;
			}

			@Override
			public void run() {
				if(url == null) {
					return;
				}

				String directory = getFontDirectory();
				String filepath = getLocalPath(url);

				File f = new File(filepath);
				if (!f.exists()) {
					boolean success = false;
					File dir = new File(directory);
					if (!dir.exists())
						dir.mkdirs();

					// The task makes up to three attempts, each into a fresh temp file in the font
					// directory. The file gets its final name only after HttpHelper.pull reports
					// success, because the final file's existence is what marks a font as loaded.
					// After a successful pull the loop stops, and success then holds the rename's
					// result.
					for (int i = 0; i < 3; i++) {
						try {
							File tmp = File.createTempFile("source", ".ttf", new File(directory));
							success = HttpHelper.pull(url, tmp.getAbsolutePath());
							if (success) {
								success = tmp.renameTo(new File(filepath));
								break;
							}
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}

					final boolean finished = success;
					// State changes and callbacks run on the UI thread. The URL leaves pending and
					// is marked true or false. The listener then hears onFontLoaded, plus
					// onAllFontsLoaded once allLoaded holds, or onFontFailed.
					PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pending.remove(url);
							if(finished) {
								loadState.put(url,true);
								if(listener != null) {
									listener.onFontLoaded(url);
								}
								if(listener != null && allLoaded()) {
									listener.onAllFontsLoaded();
								}
							} else {
								loadState.put(url, false);
								if(listener != null) {
									listener.onFontFailed(url);
								}
								// load font failure, send event to analytics
								AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "FontManager", "loadFont",
										ServerConfig.getInstallID() + "-" + ServerConfig.getInstallID() + "-" + url, 1L);
							}
						}
					});
				}

			}
		}


		private static String TAG = "a";
	}

	/**
	 * These callbacks are fired from the UI-thread completion step of FontLoader's download task.
	 */
	public static interface FontLoadListener {
		void onAllFontsLoaded();
		void onFontFailed(String url);
		void onFontLoaded(String url);
	}


	private static class InstanceHolder {
		private static final FontManager INSTANCE = new FontManager();
	}
}
