/*
 * Downloads fonts named by URL into a template_fonts folder of the app cache and serves them as
 * Typefaces. addFont claims a URL under the lock and reuses a non-empty cached file; otherwise a
 * background task downloads it, and register loads the file under the URL and the file name
 * without extension. Any failed download or load drops the claim, so a later addFont retries, and
 * getTypeface returns the default typeface until registration.
 */
package com.zalrolix.common;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Fonts the product templates name by URL: each is downloaded once into the cache and then known
 * by its URL and by its file name without extension.
 */
public class FontManager {
    private static FontManager instance;

    /**
     * URLs and extension-less file names sit side by side as keys: for a URL whose path ends in
     * Title.ttf, both the URL and Title map to one typeface.
     */
    private final Map<String, Typeface> typefaces = new HashMap<>();
    /**
     * A claimed URL stays here after success and is removed on every failure, so it never blocks a
     * retry.
     */
    private final Set<String> requested = new HashSet<>();

    public static synchronized FontManager getInstance() {
        if (instance == null) {
            instance = new FontManager();
        }
        return instance;
    }

    /** Starts the download of the font unless it is known or on its way. */
    public void addFont(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        synchronized (this) {
            // Set.add returns false for a URL already claimed, so concurrent calls for one URL
            // start at most one download.
            if (typefaces.containsKey(url) || !requested.add(url)) {
                return;
            }
        }
        final File file = fontFile(url);
        // download writes to a .part file and renames it only when complete, so a non-empty file
        // here is taken as a finished font and loaded on the caller's thread without network.
        if (file.exists() && file.length() > 0) {
            register(url, file);
            return;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (download(url, file)) {
                    register(url, file);
                } else {
                    synchronized (FontManager.this) {
                        requested.remove(url);
                    }
                }
            }
        });
    }

    /** The font by URL or name; the default typeface until it is there. */
    public synchronized Typeface getTypeface(String name) {
        if (!TextUtils.isEmpty(name)) {
            Typeface typeface = typefaces.get(name);
            if (typeface != null) {
                return typeface;
            }
        }
        return Typeface.DEFAULT;
    }

    /**
     * Takes the URL's last path segment and keeps only its final name. It falls back to the hex
     * hash of the URL when nothing is left or the segment is "..".
     */
    private static String fileName(String url) {
        String last = Uri.parse(url).getLastPathSegment();
        last = last == null ? null : new File(last).getName();
        return TextUtils.isEmpty(last) || last.equals("..") ? Integer.toHexString(url.hashCode()) : last;
    }

    private static File fontFile(String url) {
        File dir = new File(AppContext.getApplication().getCacheDir(), "template_fonts");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName(url));
    }

    private void register(String url, File file) {
        try {
            Typeface typeface = Typeface.createFromFile(file);
            String name = fileName(url);
            // dot > 0 keeps a name starting with a dot, such as .font, whole instead of mapping it
            // to an empty key.
            int dot = name.lastIndexOf('.');
            synchronized (this) {
                typefaces.put(url, typeface);
                typefaces.put(dot > 0 ? name.substring(0, dot) : name, typeface);
            }
        } catch (RuntimeException e) {
            file.delete();
            synchronized (this) {
                requested.remove(url);
            }
        }
    }

    private static boolean download(String url, File target) {
        HttpURLConnection connection = null;
        File partial = new File(target.getPath() + ".part");
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // The complete file appears under the target name at once; a failed rename reports the
            // download as failed.
            return partial.renameTo(target);
        } catch (Exception e) {
            partial.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
