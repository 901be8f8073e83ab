/*
 * A subclass names the product. updateFromServer fetches on TaskExecutor, parse replaces the list
 * and season under this object's lock, and notifyObservers posts the outcome to the main thread
 * for every registered observer. Readers get copies, so a reload never changes a list already
 * handed out. Previews are fetched separately into the app's cache directory, one file per design
 * id.
 */
package com.zalrolix.screens.mydeals.upsell;

import android.os.Handler;
import android.os.Looper;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The designs of one deals product (holiday cards, stamps), loaded from the server with their
 * prices, the season ("holiday") they belong to, and the observers told when loading ends.
 */
public abstract class DealsTemplateManager {
    /**
     * Guarded by this object's lock and changed only in parse.
     */
    private final List<DealsTemplate> templates = new ArrayList<>();
    /**
     * Copy-on-write, so observers can add or remove themselves while a notification loop is
     * running.
     */
    private final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<>();
    private String holidayId = "";

    /** Told on the main thread when the designs are loaded or could not be. */
    public interface Observer {
        void LayoutTemplateSucceeded();

        void LayoutTemplateFailed(String errorMsg);
    }

    /** The product the server is asked the designs of ("holiday_card", "stamp"). */
    protected abstract String productType();

    public synchronized List<DealsTemplate> getTemplates() {
        return new ArrayList<>(templates);
    }

    public synchronized DealsTemplate getTemplate(String id) {
        for (DealsTemplate template : templates) {
            // fromJson never leaves id null, so this cannot throw for loaded designs. A null
            // argument matches nothing.
            if (template.id.equals(id)) {
                return template;
            }
        }
        return null;
    }

    public synchronized String getCurrentHolidayId() {
        return holidayId;
    }

    public void addObserver(Observer observer) {
        observers.addIfAbsent(observer);
    }

    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    /** Loads the designs in the background and tells the observers. */
    public void updateFromServer() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("product_type", productType());
                    params.put("_sessionKey", AppContext.getSessionKey());
                    JSONObject response = DealsApi.call("mydeals.get_templates", params);
                    // A missing "result" counts as success. A success without a "templates" key is
                    // still reported as a failure.
                    if (response.optBoolean("result", true) && response.has("templates")) {
                        parse(response);
                    } else {
                        error = response.optString("message", "no templates");
                    }
                } catch (Exception e) {
                    // String.valueOf turns a null message into "null". A failure therefore always
                    // reaches observers as a failure, never as success.
                    error = String.valueOf(e.getMessage());
                }
                // Reached on every path, so each load informs the observers exactly once.
                notifyObservers(error);
            }
        });
    }

    /** Reads the server's answer: "holiday_id" and the "templates" list. */
    public synchronized void parse(JSONObject response) {
        // The old list is cleared first, so an answer without a list leaves none. The season falls
        // back to "".
        templates.clear();
        holidayId = response.optString("holiday_id", "");
        JSONArray list = response.optJSONArray("templates");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) {
                    templates.add(DealsTemplate.fromJson(item));
                }
            }
        }
    }

    private void notifyObservers(final String error) {
        // Observer callbacks run on the main thread, so they may touch views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Observer observer : observers) {
                    if (error == null) {
                        observer.LayoutTemplateSucceeded();
                    } else {
                        observer.LayoutTemplateFailed(error);
                    }
                }
            }
        });
    }

    /** Where a design's preview is kept once fetched. */
    public File previewFile(DealsTemplate template) {
        File dir = new File(AppContext.getApplication().getCacheDir(), "deals_" + productType());
        // Creates the directory when needed. Product "stamp" with design "12" gives
        // deals_stamp/12.img.
        dir.mkdirs();
        return new File(dir, template.id + ".img");
    }

    /** Fetches every design's preview into the cache (on the calling thread). */
    public void cacheAllTemplateImage() {
        // Loops over a copy, so a parse running at the same time does not disturb the loop.
        for (DealsTemplate template : getTemplates()) {
            File file = previewFile(template);
            // Designs with no preview URL, or whose file is already kept, are skipped, so a rerun
            // fetches only what is missing.
            if (template.previewUrl == null || template.previewUrl.isEmpty() || file.exists()) {
                continue;
            }
            try (InputStream in = new URL(template.previewUrl).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                // A partly written file is removed, so a later run fetches it again instead of
                // skipping it as present.
                file.delete();
            }
        }
    }
}
