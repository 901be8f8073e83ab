/*
 * Keeps layout templates in three tiers: an in-memory map, the TemplateDbHelper database, and JSON
 * files under the app cache directory. Lookups try the tiers in that order and fill the faster
 * tiers on a miss. restoreCache builds the database and memory cache at start-up, from cached
 * files or from template zips bundled in assets. checkForUpdates restores first, then asks the
 * server for changes since the stored library version; parseFetchResponse and
 * downloadAndApplyUpdate apply deletions, hide flags and sort orders, unpack an incremental zip,
 * and store the new version. Lists keep only templates whose getEnabled() is false, and deleted
 * templates are marked enabled. One lock object guards the maps and most database calls; the class
 * also caches per-template sentiments and downloads single template files on demand.
 */
package com.zalrolix.wrenda.mode;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.database.BackupStorage;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.exceptions.ExceptionFormatter;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrendafr.R;
import com.zalrolix.wrenda.workflow.pages.changelayout.themefilter.BadgesHelper;
import com.zalrolix.wrenda.workflow.pages.changelayout.themefilter.LinkedThemesHelper;
import com.zalrolix.wrenda.workflow.pages.changelayout.themefilter.TemplateCategoryHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used as a process-wide singleton through getInstance. PurpleRainApp.getLastInstance() must
 * already return the application when the instance is first built, because the constructor opens
 * the database from its context.
 */
public class LayoutTemplateManager {
    // A manager that exposes APIs to get/add layout templates.

    private TemplateDbHelper database;
    private static final String logTag = "m";
    /**
     * Guards templateCache, idByPrefix and most database calls. Java monitors are re-entrant, so a
     * method holding it can call getTemplate or cacheInMemory, which lock it again.
     */
    private final Object lock = new Object();
    /**
     * Set by checkForUpdates so a second call returns at once. It is cleared at the start of
     * parseFetchResponse, before that method can return early, and again in reportUpdateFailure.
     */
    public boolean isUpdating = false;

    /**
     * Result of parsing one server reply. When the server library is not newer than the local one,
     * parsing stops after data and sortedSlots, so the id lists and changedSlots stay null.
     * changedSlots is keyed by versioned template id.
     */
    public static class FetchResponse {
        JSONObject data;
        ArrayList<SlotInfo> sortedSlots;
        ArrayList<String> deletedIds;
        HashMap<String, SlotInfo> changedSlots;
        ArrayList<String> unhiddenIds;
        ArrayList<String> hiddenIds;
    }

    /**
     * Outcome of one update run: code 0 is success and any negative code is a failure passed to
     * reportUpdateFailure. The shown code marks only codes -2 (no parsed response) and -8 (stream
     * error) as retryable.
     */
    private static class UpdateResult {
        /**
         * Stays -1 only if a path returns without setting it; every path in downloadAndApplyUpdate
         * sets it explicitly.
         */
        private int code = -1;
        private boolean retryable = false;
        private Throwable exception = null;
        public UpdateResult(int initialCode, Throwable initialException) {
            code = initialCode;
            exception = initialException;
        }

        public void setRetryable(boolean retryable) {
            this.retryable = retryable;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setException(Throwable exception) {
            this.exception = exception;
        }
    }

    // Keep templates in memory for fast retrieval.
    public static String layoutTemplatesDir = "/LayoutTemplates/";
    /**
     * Keyed by versioned id (prefix, dot, version, such as "1001.3"). It is null until
     * cacheInMemory or restoreCache creates it, and reload sets it back to null when it holds
     * entries.
     */
    protected HashMap<String, LayoutTemplate> templateCache = null;
    /**
     * Maps a template id prefix (the part before the dot) to the versioned id of the newest
     * version seen. For example "1001" maps to "1001.3" once version 3 is cached.
     */
    protected HashMap<String, String> idByPrefix = new HashMap<String, String>();
    /**
     * Notified through onTemplatesChanged after an incremental zip has been applied. There is no
     * removal method, so registered listeners stay for the life of the singleton.
     */
    private ArrayList<TemplatesChangedListener> listeners = new ArrayList<TemplatesChangedListener>();
    /**
     * Bound to the main looper so downloadFiles can run its callbacks on the main thread from its
     * worker thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Callback for code that shows template lists and must refresh after a server update adds
     * templates.
     */
    public interface TemplatesChangedListener {
        void onTemplatesChanged();
    }

    /**
     * Exposed read-only through getRestoreStatus. It is updated after restoreCache and again after
     * a successful update, both times with whether templateCache exists.
     */
    private MutableLiveData<Boolean> restoreStatus = new MutableLiveData<>();

    /**
     * Private so that instances come only from InstanceHolder.
     */
    private LayoutTemplateManager() {
        database = new TemplateDbHelper(PurpleRainApp.getLastInstance().getApplicationContext());
    }

    /**
     * Holder-class singleton: the JVM builds the instance when getInstance first touches
     * InstanceHolder, and class initialisation makes that creation thread-safe without explicit
     * locking.
     */
    private static class InstanceHolder {
        private static final LayoutTemplateManager instance = new LayoutTemplateManager();
    }

    public static LayoutTemplateManager getInstance() {
        return InstanceHolder.instance;
    }

    public LiveData<Boolean> getRestoreStatus() { return restoreStatus; }

    /**
     * Library version bundled as a string resource. It serves as the default for the
     * "template_lib_version" preference when nothing is stored yet.
     */
    public static String getBaseTemplateLibVersion() {
        return PurpleRainApp.getLastInstance().getResources().getString(R.string.base_template_lib_ver);
    }

    /**
     * Ignores a listener that is already registered, compared with equals, so repeated calls from
     * the same screen do not cause duplicate notifications.
     */
    public void addListener(TemplatesChangedListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<TemplatesChangedListener>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Looks up one versioned id in memory, then the database, then "<id>.json" in the template
     * cache directory. Each hit from a slower tier is put into memory, and a file hit is also
     * written to the database. Returns null when all three miss.
     */
    public LayoutTemplate getTemplate(String templateId) {
        synchronized (lock) {
            if (templateCache != null && templateCache.containsKey(templateId)) {
                return templateCache.get(templateId);
            }
            else {
                // A database hit is only cached in memory. It is not written back, unlike a file
                // hit below.
                LayoutTemplate val = database.getTemplate(templateId);
                if(val == null) {
                    String path = LayoutTemplateManager.getLayoutTemplateCachePath();
                    val = LayoutTemplateManager.updateFromFile(path, templateId + ".json");
                    if(val != null) {
                        cacheInMemory(val);
                        saveToDatabase(val);
                    }
                }
                else{
                    cacheInMemory(val);
                }
                return val;
            }
        }
    }

    /**
     * Resolves by prefix first: "1001.1" gives prefix "1001", and if idByPrefix points to a cached
     * template whose enabled flag is false, that newest version is returned instead of the exact
     * id. Otherwise the database's visible template is used and cached, and as a last resort the
     * exact id is taken from memory, which may give null. It must run after templateCache has been
     * created, since it reads the map without a null check.
     */
    public LayoutTemplate getTemplateByIdOrPrefix(String templateId) {
        String prefix;
        LayoutTemplate t;
        if(templateId.contains(".")) {
            prefix = templateId.substring(0, templateId.indexOf("."));
        }
        else {
            prefix = templateId;
        }
        String versionedId = idByPrefix.get(prefix);
        if(!TextUtils.isEmpty(versionedId) && templateCache.containsKey(versionedId) && !templateCache.get(versionedId).enabled) {
            t = templateCache.get(versionedId);
        }
        else
        {
            // Queried with the full id passed in, not with the prefix or the versioned id from
            // idByPrefix.
            t = database.getVisibleTemplate(templateId);
            if(t != null)
            {
                synchronized (lock) {
                    if (!templateCache.containsKey(t.getVersionedId())) {
                        cacheInMemory(t);
                    }
                }
            }
            else
            {
                t = templateCache.get(templateId);
            }
        }
        return t;
    }

    /**
     * Returns true both when the template was stored and when its versioned id was already cached;
     * in that second case the database is not touched. Returns false for null or for any
     * exception.
     */
    public boolean addTemplate(LayoutTemplate templ) {
        try {
            if(templ == null) {
                return false;
            }
            if (templateCache.containsKey(templ.getVersionedId())) {
                return true;
            }
            synchronized (lock) {
                boolean ok = true;
                cacheInMemory(templ);
                saveToDatabase(templ);
                return ok;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Persists through updateTemplateFile. It is used for templates freshly read from JSON files
     * or downloads; the database result is returned, and false when there is no template or
     * database.
     */
    private boolean saveToDatabase(LayoutTemplate templ) {
        if(templ == null) {
            return false;
        }
        if(database != null) {
            return database.updateTemplateFile(templ);
        }
        return false;
    }

    /**
     * Persists through saveTemplate, unlike saveToDatabase. It is used when an incremental zip
     * replaces a template and when a server sort order changes a template's priority.
     */
    private boolean updateInDatabase(LayoutTemplate templ) {
        if(templ == null) {
            return false;
        }
        if(database != null) {
            return database.saveTemplate(templ);
        }
        return false;
    }

    /**
     * Asks the database for matching template file names, loads each one through memory, database
     * and JSON file, and keeps those that have slots for layoutMode and whose getEnabled() is
     * false. The database decides which names match the type, theme and layout kind.
     */
    public ArrayList<LayoutTemplate> getFilteredTemplates(int type, int themeId, WDPage.LayoutMode layoutMode, int layoutKind) {
        ArrayList<String> potentialTemplates;
        ArrayList<LayoutTemplate> templates = new ArrayList<LayoutTemplate>();
        potentialTemplates = database.getTemplateNamesByType(type, themeId, layoutKind);
        for (String templateName : potentialTemplates) {
            try {
                // Names come back with the file extension, so "1001.2.json" becomes the cache key
                // "1001.2".
                String uniqueId = templateName.replace(".json", "");
                LayoutTemplate templ;
                synchronized (lock) {
                    if (!templateCache.containsKey(uniqueId)) {
                        LayoutTemplate val = database.getTemplate(uniqueId);
                        String path = LayoutTemplateManager.getLayoutTemplateCachePath();
                        // cacheInMemory and saveToDatabase both return early on null, so a name
                        // with no file behind it is skipped instead of failing.
                        if (val == null) {
                            val = LayoutTemplateManager.updateFromFile(path, uniqueId + ".json");
                            cacheInMemory(val);
                            saveToDatabase(val);
                        }
                        else {
                            cacheInMemory(val);
                        }
                    }
                    templ = templateCache.get(uniqueId);
                }
                if(templ != null && templ.hasSlotsFor(layoutMode) && !templ.getEnabled()) {
                    templates.add(templ);
                }
            }
            catch(Exception ex)
            {
                // The try sits inside the loop, so one bad entry drops only that template and the
                // rest of the list is still built.
                ex.printStackTrace();
            }
        }
        return templates;
    }

    /**
     * Checks layoutKind again on the loaded templates, on top of passing it to the database query.
     * Only exact matches of the field are returned.
     */
    public ArrayList<LayoutTemplate> getTemplatesOfKind(int type, int layoutKind, int themeId, int excludingCategory) {
        ArrayList<LayoutTemplate> templates = loadTemplatesFromDb(type, themeId, layoutKind, excludingCategory);
        ArrayList<LayoutTemplate> result = new ArrayList<LayoutTemplate>();
        for (int i = 0; i < templates.size(); i++) {
            if(templates.get(i).layoutKind == layoutKind) {
                result.add(templates.get(i));
            }
        }
        return result;
    }

    /**
     * Same three-tier loading as getFilteredTemplates, but with a query that also excludes a
     * category, and with no layout-mode filter.
     */
    private ArrayList<LayoutTemplate> loadTemplatesFromDb(int type, int themeId, int layoutKind, int excludingCategory) {
        ArrayList<String> potentialTemplates;
        ArrayList<LayoutTemplate> templates = new ArrayList<LayoutTemplate>();
        potentialTemplates = database.getTemplateNamesByTypeAndCategory(type, themeId, layoutKind, excludingCategory);
        for (String templateName : potentialTemplates) {
            try {
                String uniqueId = templateName.replace(".json", "");
                LayoutTemplate templ;
                synchronized (lock) {
                    if (!templateCache.containsKey(uniqueId)) {
                        LayoutTemplate val = database.getTemplate(uniqueId);
                        String path = LayoutTemplateManager.getLayoutTemplateCachePath();
                        if (val == null) {
                            val = LayoutTemplateManager.updateFromFile(path, uniqueId + ".json");
                            cacheInMemory(val);
                            saveToDatabase(val);
                        }
                        else {
                            cacheInMemory(val);
                        }
                    }
                    templ = templateCache.get(uniqueId);
                }
                if(templ != null && !templ.getEnabled()) {
                    templates.add(templ);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return templates;
    }

    /// All the templates for the given layout kind.
    public ArrayList<LayoutTemplate> getTemplatesOfType(int type, int layoutKind, int themeId, WDPage.LayoutMode layoutMode) {
        // Loads through getFilteredTemplates, which already drops templates with getEnabled() true
        // or without slots for layoutMode, then keeps exact layoutKind matches.
        ArrayList<LayoutTemplate> templates = getFilteredTemplates(type, themeId, layoutMode, layoutKind);
        ArrayList<LayoutTemplate> result = new ArrayList<>();
        for (int i = 0; i < templates.size(); i++) {
            if (templates.get(i).layoutKind == layoutKind) {
                result.add(templates.get(i));
            }
        }
        return result;
    }

    /// The templates of the given layout kind that are not masks.
    public ArrayList<LayoutTemplate> getVisibleTemplates(int type, int layoutKind, int themeId, WDPage.LayoutMode layoutMode) {
        // Same as getTemplatesOfType with one more filter that drops any template whose isMask()
        // is true.
        ArrayList<LayoutTemplate> templates = getFilteredTemplates(type, themeId, layoutMode, layoutKind);
        ArrayList<LayoutTemplate> result = new ArrayList<>();
        for (int i = 0; i < templates.size(); i++) {
            if (templates.get(i).layoutKind == layoutKind) {
                if (!templates.get(i).isMask()) {
                    result.add(templates.get(i));
                }
            }
        }
        return result;
    }

    /**
     * Differs from getSecondaryTemplates only by the second argument to getTemplateNamesByHidden,
     * 1 here and 2 there. Both go through loadTemplates, so the result follows the database's name
     * order.
     */
    public ArrayList<LayoutTemplate> getFeaturedTemplates(int excludingCategory) {
        ArrayList<LayoutTemplate> templates;
        ArrayList<String> potentialTemplates;
        potentialTemplates = database.getTemplateNamesByHidden(excludingCategory, 1, true);
        templates = loadTemplates(potentialTemplates);
        return templates;
    }

    /**
     * Uses a database query with the fixed arguments 1 and 4 plus the excluded category, then the
     * same loading and getEnabled() filter as the other list getters.
     */
    public ArrayList<LayoutTemplate> getPopularTemplates(int excludingCategory) {
        ArrayList<LayoutTemplate> templates;
        ArrayList<String> potentialTemplates;
        potentialTemplates = database.getTemplateNamesExcludingCategory(1, 4, excludingCategory);
        templates = loadTemplates(potentialTemplates);
        return templates;
    }

    public ArrayList<LayoutTemplate> getSecondaryTemplates(int excludingCategory) {
        ArrayList<LayoutTemplate> templates;
        ArrayList<String> potentialTemplates;
        potentialTemplates = database.getTemplateNamesByHidden(excludingCategory, 2, true);
        templates = loadTemplates(potentialTemplates);
        return templates;
    }

    /**
     * Positions are passed to the database unchanged; how start and end are bounded is decided
     * there.
     */
    public ArrayList<LayoutTemplate> getTemplatesInRange(int start, int end) {
        ArrayList<LayoutTemplate> templates;
        ArrayList<String> potentialTemplates;
        potentialTemplates = database.getTemplateNamesByPosition(start, end);
        templates = loadTemplates(potentialTemplates);
        return templates;
    }

    /**
     * Same query as getTemplatesInRange, then keeps only templates that have slots for the current
     * layout mode.
     */
    public ArrayList<LayoutTemplate> getTemplatesForPage(int start, int end, WDPage.LayoutMode currentLayoutMode) {
        ArrayList<LayoutTemplate> templates;
        ArrayList<String> potentialTemplates;
        potentialTemplates = database.getTemplateNamesByPosition(start, end);
        templates = loadTemplates(potentialTemplates);
        ArrayList<LayoutTemplate> result = new ArrayList<>();
        if(!templates.isEmpty()) {
            for(LayoutTemplate templ : templates) {
                if(templ.hasSlotsFor(currentLayoutMode)) {
                    result.add(templ);
                }
            }
        }
        return result;
    }

    /**
     * Shared loader for the position and hidden-flag queries. Unlike the two loaders above it has
     * no per-entry try, so an exception from one name ends the whole call.
     */
    private ArrayList<LayoutTemplate> loadTemplates(ArrayList<String> potentialTemplates) {

        ArrayList<LayoutTemplate> templates = new ArrayList<LayoutTemplate>();
        for (String templateName : potentialTemplates) {
            String uniqueId = templateName.replace(".json", "");
            LayoutTemplate templ;
            synchronized (lock) {
                if (!templateCache.containsKey(uniqueId)) {
                    String path = LayoutTemplateManager.getLayoutTemplateCachePath();
                    LayoutTemplate val = database.getTemplate(uniqueId);
                    if (val == null) {
                        val = LayoutTemplateManager.updateFromFile(path, uniqueId + ".json");
                        cacheInMemory(val);
                        saveToDatabase(val);
                    }
                    else {
                        cacheInMemory(val);
                    }
                }
                templ = templateCache.get(uniqueId);
            }
            if(templ != null && !templ.getEnabled()) {
                templates.add(templ);
            }
        }
        return templates;
    }

    /// Caches the template in memory and tracks the newest version for its id prefix.
    private void cacheInMemory(LayoutTemplate templ) {
        // A null template is ignored, so callers can pass an unchecked lookup result straight in.
        if(templ == null) {
            return;
        }
        // Creates the map on first use. This check runs before the lock is taken.
        if (templateCache == null) {
            templateCache = new HashMap<String, LayoutTemplate>();
        }
        synchronized (lock) {
            // An existing entry is replaced only by an equal or higher version: with "1001.2"
            // cached at version 2, a copy at version 2 or more replaces it and a lower one is
            // dropped.
            LayoutTemplate li = templateCache.get(templ.getVersionedId());
            if ((li == null) || !templateCache.containsKey(templ.getVersionedId())) {
            	templateCache.put(templ.getVersionedId(), templ);
            } else {
            	if(templ.getVersion() >= li.getVersion()){
            		templateCache.put(templ.getVersionedId(), templ);
            	}
            }
            // idByPrefix is keyed by getTemplateId(), the value that the prefix lookup in
            // getTemplateByIdOrPrefix is compared against.
            String versionedId = idByPrefix.get(templ.getTemplateId());
            if(!TextUtils.isEmpty(versionedId)){
            	// The stored version is read back from the text after the first dot of the stored
            	// versioned id. For example, "1001.2" gives 2. If there is no dot or the text does
            	// not parse, the value stays -1, and the entry is then always replaced.
            	int version = -1;
            	if(versionedId.contains("."))
            	{
            		try {
						version = Integer.valueOf(versionedId.substring(versionedId.indexOf(".") +1));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
            	}
            	// Only a strictly newer version moves the prefix mapping. With "1001.2" stored, a
            	// template of version 3 maps "1001" to "1001.3", while another version 2 leaves
            	// the mapping alone.
            	if(version == -1 || version < (int)templ.getVersion()){
            		idByPrefix.put(templ.getTemplateId(), templ.getVersionedId());
            	}
            }else {
            	idByPrefix.put(templ.getTemplateId(), templ.getVersionedId()); 
            }
        }
    }

    /**
     * Loads a built-in template when it is not in memory or the database. It tries "<id>.json" in
     * the cache directory first, then extracts every bundled zip again and searches the result
     * case-insensitively by versioned id. The result, which may be null, is cached and saved.
     */
    private LayoutTemplate loadTemplateById(String id) {
        LayoutTemplate current = null;
        String path = LayoutTemplateManager.getLayoutTemplateCachePath();
        current = LayoutTemplateManager.updateFromFile(path, id + ".json");
        if(current == null) {
            // This path copies and unpacks all matching asset zips, so it is the slow path,
            // reached only after both cheaper lookups have failed.
            ArrayList<LayoutTemplate> templates = loadBundledTemplates(path);
            for (LayoutTemplate t : templates) {
                if(t.getVersionedId().equalsIgnoreCase(id)) {
                    current = t;
                    break;
                }
            }
        }
        synchronized(lock){
            cacheInMemory(current);
            saveToDatabase(current);
            return current;
        }
    }

    /**
     * Built-in versioned ids used by the cover, page, spread, default-sentiment and fallback
     * getters. The Alt variants are chosen when isDouble is true.
     */
    private static String spreadTemplateId = "1001.1";
    private static String spreadTemplateAltId = "1018.1";
    @Deprecated
    private static String fallbackTemplateId = "99999.1";
    private static String pageTemplateId = "100001.1";
    private static String pageTemplateAltId = "100024.3";
    private static String blankPageTemplateId = "10001.1";
    private static String blankPageTemplateAltId = "10157.1";
    private static String defaultSentimentTemplateId = "10010.1";
    /**
     * Holds only the prefixes of the ids above: "1001", "1018", "99999", "100001", "100024",
     * "10001", "10157" and "10010". applyChanges uses it to keep these base templates in its first
     * pass.
     */
    private static List<String> idPrefixes = new ArrayList<String>();
    static {
        // Static initialisers run in text order, so the id fields above are already set when this
        // block runs. Moving the block above them would add nothing.
        if(idPrefixes != null && idPrefixes.isEmpty()) {
            addIdPrefix(spreadTemplateId);
            addIdPrefix(spreadTemplateAltId);
            addIdPrefix(fallbackTemplateId);
            addIdPrefix(pageTemplateId);
            addIdPrefix(pageTemplateAltId);
            addIdPrefix(blankPageTemplateId);
            addIdPrefix(blankPageTemplateAltId);
            addIdPrefix(defaultSentimentTemplateId);
        }
    }
    /**
     * Ids without a dot are ignored. The split uses an escaped dot because String.split takes a
     * regular expression.
     */
    private static void addIdPrefix(String id) {
        if(!TextUtils.isEmpty(id) && id.contains(".")) {
            String[] ids = id.split("\\.");
            if(ids != null && ids.length > 0 && !TextUtils.isEmpty(ids[0])) {
                idPrefixes.add(ids[0]);
            }
        }
    }

    /**
     * Single-cover template, the Alt id when isDouble. It tries the prefix lookup first so a newer
     * server version wins, then falls back to loading from files or bundled assets.
     */
    public LayoutTemplate getCoverTemplate(boolean isDouble){
        String coverId = isDouble ? blankPageTemplateAltId : blankPageTemplateId;
        LayoutTemplate cover = getTemplateByIdOrPrefix(coverId);
        if(cover == null) {
            cover = loadTemplateById(coverId);
        }
        return cover;
    }

    /**
     * Same lookup-then-load pattern for the default sentiment template, which has no double-page
     * variant.
     */
    public LayoutTemplate getDefaultTemplate() {
        LayoutTemplate blank = getTemplateByIdOrPrefix(defaultSentimentTemplateId);
        if(blank == null) {
            blank = loadTemplateById(defaultSentimentTemplateId);
        }
        return blank;
    }

    public LayoutTemplate getPageTemplate(boolean isDouble){
        String pageId = isDouble ? pageTemplateAltId : pageTemplateId;
        LayoutTemplate page = getTemplateByIdOrPrefix(pageId);
        if(page == null) {
            page = loadTemplateById(pageId);
        }
        return page;
    }

    public LayoutTemplate getSpreadTemplate(boolean isDouble)
    {
        String spreadId = isDouble ? spreadTemplateAltId : spreadTemplateId;
        LayoutTemplate spread = getTemplateByIdOrPrefix(spreadId);
        if(spread == null) {
            spread = loadTemplateById(spreadId);
        }
        return spread;
    }

    /**
     * Chooses the template kind from the page: a single cover gives the cover template, a page
     * gives the page template, and anything else or a null page gives the spread template.
     */
    public LayoutTemplate getTemplateForPage(WDPage page, boolean isDouble)
    {
        if(page != null)
        {
            if(page.isSingleCover()) {
                return getCoverTemplate(isDouble);
            }
            else if(page.isPage()) {
                return getPageTemplate(isDouble);
            }
            else {
                return getSpreadTemplate(isDouble);
            }
        }
        else
        {
            return getSpreadTemplate(isDouble);
        }
    }

    /**
     * Unlike the other built-in getters, this one does not fall back to loadTemplateById, so it
     * returns null when neither memory nor the database has the template.
     */
    public LayoutTemplate getFallbackTemplate()
    {
        LayoutTemplate fallback = getTemplateByIdOrPrefix(fallbackTemplateId);
        return fallback;
    }

    /**
     * Removes one versioned id, such as "1001.3", from memory, from the prefix index and from the
     * database. The database result is returned. If an exception occurs, the value set so far is
     * returned, which is true when the id was not cached.
     */
    public boolean removeTemplate(String templateId, boolean removeFromDb) {
        boolean removed = false;
        try {
            // removeFromDb decides only whether the memory entry is dropped; the database delete
            // below runs either way.
            if (templateCache == null || !templateCache.containsKey(templateId)) {
                removed = true;
            } else if (removeFromDb) {
                synchronized(lock){
                    templateCache.remove(templateId);
                }
            }
            String templatePrefix = "";
            String templateVersion = "";
            // Splits "1001.3" into prefix "1001" and version "3". An id without a dot leaves both
            // strings empty, and those empty strings are what the delete receives.
            if (templateId.contains(".")) {
                templatePrefix = templateId.substring(0, templateId.indexOf("."));
                templateVersion = templateId.substring(templateId.indexOf(".") + 1, templateId.length());
            }
            synchronized (lock) {
                String vid = idByPrefix.get(templatePrefix);
                // The prefix mapping is removed only when it points at exactly this version, so
                // removing "1001.2" leaves "1001" mapped to "1001.3".
                if (vid != null && templateId.equals(vid)) {
                    idByPrefix.remove(templatePrefix);
                }
                removed = database.deleteTemplate(templatePrefix, templateVersion);
                return removed;
            }
        } catch (Exception ex) {
            PhotobookLogger.error(ex.toString());
            ex.printStackTrace();
            return removed;
        }
    }

    /**
     * Drops all in-memory state, opens a new database helper and rebuilds through restoreCache.
     */
    public void reload(boolean useLocal) {
        synchronized (lock) {
            // An empty map is cleared but not set to null, and restoreCache installs its new map
            // only into a null cache, so in that case the map stays empty after reload.
            if (templateCache != null && !templateCache.isEmpty()) {
                templateCache.clear();
                templateCache = null;
            }

            if (idByPrefix != null) {
            	idByPrefix.clear();
            }
        }
        database = new TemplateDbHelper(PurpleRainApp.getLastInstance().getApplicationContext());
        restoreCache(useLocal);
    }

    /**
     * Fills the database and memory cache. When the database looks complete and no upgrade flag is
     * set, it reuses the database rows. Otherwise it reads JSON files from the cache directory or,
     * when that directory is empty or the flag is set, unpacks the bundled zips. The return value
     * is always false.
     */
    public boolean restoreCache(boolean useLocal) {
        Logger.d("===========", "Start:" + (System.currentTimeMillis() - PurpleRainApp.appStartTime));
        try {
            String path = LayoutTemplateManager.getLayoutTemplateCachePath();
            ArrayList<String> oldTemplateKeys = database.getTemplateNames();
            ArrayList<LayoutTemplate> templateList = database.getAllTemplates();

            // Set elsewhere through AppPreferences to force a rebuild from the bundled zips even
            // when the database looks complete; the bundled-zip branch clears it.
            boolean needUpdate = AppPreferences.instance().getBoolean("should_upgrade_user_export_local_template", false);

            // The database is treated as incomplete when either query returns nothing or the name
            // count differs from the template count, for example 120 names but 118 templates.
            if (oldTemplateKeys.size() == 0 || templateList.size() == 0 || oldTemplateKeys.size() != templateList.size() || needUpdate) {
                File f = new File(path);
                // The cache directory is reused only when it is an existing directory with at
                // least one entry; JSON files found there are appended to the templates read from
                // the database.
                if (f.exists() && f.isDirectory() && f.list().length > 0 && !needUpdate) {
                    final String[] strings = f.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".json");
                        }
                    });
                    for (String entryName : strings) {
                        LayoutTemplate templ = LayoutTemplateManager.updateFromFile(path, entryName);
                        if(templ != null) {
                            templateList.add(templ);
                        }
                    }
                    // Files that are neither JSON nor zip are copied into internal storage,
                    // because other code reads them by the name makeInternaleStoragePath builds.
                    String[] assetsStrings = f.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return !name.endsWith(".json") && !name.endsWith(".zip");
                        }
                    });
                    for (String entryName : assetsStrings) {
                        File tmpFile = new File(path + entryName);
                        if (tmpFile.exists() && tmpFile.isFile()) {
                            FileInputStream inputStream = new FileInputStream(tmpFile);
                            // "a.png" becomes "layouttemplateThumbnail_a.png". The old file is
                            // deleted first, so the copy fully replaces it.
                            String fullPath = makeInternaleStoragePath(entryName);
                            PurpleRainApp.getLastInstance().deleteFile(fullPath);//First delete the thumbnail
                            FileOutputStream fos = null;
                            try {
                                fos = PurpleRainApp.getLastInstance().openFileOutput(fullPath, Context.MODE_PRIVATE);
                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = inputStream.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                }
                                fos.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                IOUtils.closeQuietly(inputStream);
                                if (fos != null) {
                                    fos.close();
                                }
                            }
                        }
                    }
                } else {
                    templateList = loadBundledTemplates(path);
                    AppPreferences.instance().putBoolean("should_upgrade_user_export_local_template", false);
                    String baseTemplateLibVersion = getBaseTemplateLibVersion();
                    // Reads the stored version, with the bundled one as default. With "5" stored,
                    // "7" bundled and useLocal false, the preference becomes "7"; with nothing
                    // stored, the two strings match and nothing is written.
                    String oldTemplateLibVersion = AppPreferences.instance().getString("template_lib_version", baseTemplateLibVersion);
                    if (!oldTemplateLibVersion.equals(baseTemplateLibVersion) && !useLocal) {
                        AppPreferences.instance().putString("template_lib_version", baseTemplateLibVersion);
                    }
                }
            }

            // Writes every template the database does not yet have, under the lock. If the write
            // fails, removeTemplate drops it from memory, the prefix index and the database.
            for (final LayoutTemplate templ : templateList) {
                if(templ != null && database != null && database.getTemplate(templ.getVersionedId()) == null) {
                    boolean added;
                    synchronized (lock) {
                        added = database.updateTemplateFile(templ);
                    }
                    if(!added) {
                        removeTemplate(templ.getVersionedId(), true);
                    }
                }
            }
            // Builds a new map of templates whose enabled flag is false. For a repeated versioned
            // id the later one wins when its version is at least the earlier one's.
            if (!templateList.isEmpty()) {
                HashMap<String, LayoutTemplate> cachedTempList = new HashMap<String, LayoutTemplate>();
                for (LayoutTemplate templ : templateList) {
                    if(templ == null) {
                        continue;
                    }
                    LayoutTemplate li = cachedTempList.get(templ.getVersionedId());
                    if ((li == null) || !cachedTempList.containsKey(templ.getVersionedId())) {
                        if (!templ.enabled) {
                            cachedTempList.put(templ.getVersionedId(), templ);
                        }
                    } else {
                        if (templ.getVersion() >= ((int) li.getVersion())) {
                            if (!templ.enabled) {
                                cachedTempList.put(templ.getVersionedId(), templ);
                            }
                        }
                    }
                }
                // The built map is installed only if no other path has created templateCache in
                // the meantime. Each key is also indexed by the text before its first dot.
                synchronized (lock) {
                    if (templateCache == null) {
                        templateCache = cachedTempList;
                        for (String key : cachedTempList.keySet()) {
                            String templatePrefix = key.contains(".") ? key.substring(0, key.indexOf(".")) : key;
                            idByPrefix.put(templatePrefix, key);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Restore status is reported as true once templates are in memory, even when the block
        // above threw; an empty store (a fresh install) waits for the library update.
        restoreStatus.a(templateCache != null);
        Logger.d("WDLayoutTemplateManager", "restore ok.");
        Logger.d("===========", "End:" + (System.currentTimeMillis() - PurpleRainApp.appStartTime));
        return false;
    }

    /**
     * Inserts a database row for a template and passes along its alignment, book type and parent
     * id. val must not be null.
     */
    public boolean insertTemplateRecord(String tag, int version, int pattern, int group, LayoutTemplate val)
    {
        return database.insertTemplateRow(tag, version, pattern, group, val.getHorizontalAlign(), val.getBookType(), val.getParentId(), val);
    }

    /**
     * Server instructions for one template in an incremental update. extractTemplatesFromZip
     * copies them onto the parsed template: attribute becomes book type, position becomes
     * horizontal align, sortOrder becomes priority, and replaceTemplateId becomes parent id.
     */
    public static class SlotInfo {
        public int slotIndex;/*The slot Index of the template to be replaced*/
        public int position;/*right or left*/
        public String replaceTemplateId;
        public int attribute;/*social book, foil, mask or premade book*/
        /**
         * Matches the default that parseFetchResponse uses for a missing "sort_order".
         * parseSlotInfo never sets it, so templates from the added and modified lists get priority
         * 999.
         */
        public int sortOrder = 999;
    }

    /**
     * JSON keys read from the server's update reply and its added, modified, deleted, hidden and
     * unhidden entries.
     */
    private static String slotKey = "slot";
    private static String idKey = "id";
    private static String addedKey = "added";
    private static String modifiedKey = "modified";
    private static String deletedKey = "deleted";
    private static String hiddenKey = "hidden";
    private static String unhiddenKey = "unhidden";
    private static String resultKey = "result";
    public static String positionKey = "position";
    public static String replaceTemplateKey = "replace_tpl";
    public static String attributeKey = "attr";

    /**
     * Counts failed update runs for the retry limit in reportUpdateFailure; it is reset to zero
     * after a successful run.
     */
    private int updateFailureCount = 0;

    /**
     * Visible sentiments per template id. It is cleared and rebuilt from every parsed reply that
     * carries data, and filled lazily by getSentiments otherwise.
     */
    private HashMap<String, ArrayList<Sentiment>> sentimentsCache = new HashMap<>();

    /**
     * Turns the server reply into a FetchResponse and applies part of it at once: badges, linked
     * themes, categories, sentiments, sort orders and in-memory priorities. It returns null when
     * the reply is null, its "result" flag is false, or the locale is no longer allowed. Any later
     * exception is caught, and the response is returned with the fields filled so far.
     */
    private FetchResponse parseFetchResponse(JSONObject result, String localeString) {
        Logger.d("test update template", "template fetch result = " + result);

        FetchResponse response = new FetchResponse();

        // Cleared here and not at the end, so checkForUpdates may start again while the download
        // step of this run is still working.
        isUpdating = false;

        if(result == null) return null;

        try {
            // optBoolean gives false for a missing key, so a reply without "result" counts as a
            // failure.
            boolean errcode = result.optBoolean(resultKey);
            if(!errcode) {
                return null;
            }

            // localeString was captured when the fetch began. If the market locale changed while
            // the request ran, a restricted market drops the reply.
            if(!isLocaleAllowed(localeString)) {
                return null;
            }
            
            ArrayList<String> deletedIds = new ArrayList<String>();
            JSONObject data = result.optJSONObject("data");
            if(data != null) {
                // Cleared before the new data is read, so templates that are absent from this
                // reply lose their cached sentiments until getSentiments reloads them from the
                // database.
                sentimentsCache.clear();
                //Parse 'candidates_status'
                JSONObject candidatesStatus = data.optJSONObject("candidates_status");
                BadgesHelper.updateBadgesInfo(data.optJSONObject("badges"));
                JSONObject linkedThemes = data.optJSONObject("linked_themes_and_patterns");
                LinkedThemesHelper.INSTANCE.loadLinkedThemes(linkedThemes);
                JSONArray categoryArray = data.optJSONArray("category");
                TemplateCategoryHelper.INSTANCE.loadCategories(categoryArray);
                if(candidatesStatus != null) {
                    Iterator<String> keys = candidatesStatus.keys();
                    while (keys.hasNext()) {
                        String templateId = keys.next();
                        JSONObject sentimentsJSON = candidatesStatus.optJSONObject(templateId);
                        if(sentimentsJSON != null) {
                            ArrayList<Sentiment> sentiments = new ArrayList<>();

                            Iterator<String> sentimentsKeys = sentimentsJSON.keys();
                            while (sentimentsKeys.hasNext()) {
                                String sentimentName = sentimentsKeys.next();

                                JSONObject sentimentJSON = sentimentsJSON.optJSONObject(sentimentName);
                                if(sentimentJSON != null) {
                                    synchronized (lock) {
                                        // Reuses the stored sentiment when there is one, so the
                                        // fields set below update that row instead of adding
                                        // another.
                                        Sentiment sentiment = database.getSentiment(templateId, sentimentName);
                                        if (sentiment == null) {
                                            sentiment = new Sentiment();
                                        }

                                        sentiment.setTemplateId(templateId);
                                        sentiment.setName(sentimentName);
                                        sentiment.setHidden(PageViewUtils.optBoolean(sentimentJSON, "is_hidden", false));
                                        sentiment.setSortIndex(sentimentJSON.optInt("sort_index", 0));
                                        // A sort index of 0 marks the default sentiment; for
                                        // example indices 0, 10 and 20 make the first one the
                                        // default.
                                        sentiment.setDefault(sentiment.getSortIndex() == 0);

                                        database.saveSentiment(sentiment);

                                        // Hidden sentiments are still saved to the database but
                                        // left out of the cached list.
                                        if(!sentiment.isHidden()) {
                                            sentiments.add(sentiment);
                                        }
                                    }
                                }
                            }

                            sentimentsCache.put(templateId, sentiments);
                        }
                    }
                }
                //Store the sort order.
                sortOrders.clear();
                // Each "sorted" entry with a non-empty id becomes a SlotInfo that carries only the
                // id and sort order. The same pair goes into sortOrders for getSortOrders.
                ArrayList<SlotInfo> sortedInfo = new ArrayList<>();
                if(data.optJSONArray("sorted") != null) {
                    JSONArray sortedArray = data.optJSONArray("sorted");
                    for (int i = 0; i < sortedArray.length(); i++) {
                        JSONObject obj = sortedArray.optJSONObject(i);
                        String id = obj.optString("id");
                        int order = obj.optInt("sort_order", 999);
                        if(!TextUtils.isEmpty(id)) {
                            SlotInfo slotInfo = new SlotInfo();
                            slotInfo.replaceTemplateId = id;
                            slotInfo.sortOrder = order;
                            sortedInfo.add(slotInfo);
                            sortOrders.put(id, order);
                        }
                    }

                    //Update the priority of the sorted templates.
                    if(sortedInfo.size() > 0) {
                        for (SlotInfo s : sortedInfo) {
                            // Sets priority only on the in-memory object here. applyChanges later
                            // sets it again and writes it to the database.
                            LayoutTemplate layoutTemplate = LayoutTemplateManager.getInstance().getTemplate(s.replaceTemplateId);
                            if (layoutTemplate != null) {
                                layoutTemplate.setPriority(s.sortOrder);
                            }
                        }
                    }
                }

                response.data = data;
                response.sortedSlots = sortedInfo;

                // Stops early when the local library is at least as new: with "12" stored and "12"
                // from the server, only data and sortedSlots are returned. If either version fails
                // to parse, the full reply is read.
                if(!TextUtils.isEmpty(data.optString("template_lib_ver"))){
                    String version = data.getString("template_lib_ver");
                    try{
                        int tempVersion = Integer.valueOf(version);
                        //Compare with the local version
                        String baseTemplateLibVersion = getBaseTemplateLibVersion();
                        String local = AppPreferences.instance().getString("template_lib_version", baseTemplateLibVersion);
                        int localVersion = Integer.valueOf(local);
                        if(localVersion >= tempVersion){//local library is already up to date
                            return response;
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
                //Prepare the slot information for the future replacing.
                HashMap<String, SlotInfo> slotInfos = new HashMap<String, SlotInfo>();
                // Collects slot info from "added" and then "modified". For an id seen twice, the
                // later entry replaces the first only when its slot index differs; with "added" at
                // slot 2 and "modified" at slot 3, slot 3 wins.
                if(data.optJSONArray(addedKey) != null) {
                    JSONArray array = data.optJSONArray(addedKey);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        if (obj != null && obj.optString(idKey, null) != null && obj.optString(slotKey, null) != null) {
                            String id = obj.optString(idKey);
                            SlotInfo slotInfo = parseSlotInfo(obj);
                            if(!slotInfos.containsKey(id)){
                                slotInfos.put(id, slotInfo);
                            }
                            else{
                                SlotInfo val = slotInfos.get(id);
                                if(val != null && val.slotIndex != slotInfo.slotIndex) {
                                    slotInfos.put(id, slotInfo);
                                }
                            }
                        }
                    }
                }
                // Entries must be objects with both an id and a slot to count; anything else is
                // skipped.
                if (data.opt(modifiedKey) != null) {
                    JSONArray array = data.optJSONArray(modifiedKey);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        if (obj != null && obj.optString(idKey, null) != null && obj.opt(slotKey) != null) {
                            String id = obj.optString(idKey);
                            SlotInfo slotInfo = parseSlotInfo(obj);
                            if(!slotInfos.containsKey(id)){
                                slotInfos.put(id, slotInfo);
                            }
                            else{
                                SlotInfo val = slotInfos.get(id);
                                if(val != null && val.slotIndex != slotInfo.slotIndex) {
                                    slotInfos.put(id, slotInfo);
                                }
                            }
                        }
                    }
                }

                // Duplicate ids in "deleted" are stored once.
                if (data.optJSONArray(deletedKey) != null) {
                    JSONArray array = data.optJSONArray(deletedKey);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        if (obj.optString(idKey, null) != null) {
                            String id = obj.optString(idKey);
                            if(!deletedIds.contains(id)) deletedIds.add(id);
                        }
                    }
                }

                // This list is set even when it is empty, while the slot map below may stay null.
                response.deletedIds = deletedIds;

                // changedSlots is set only when an incremental package url is present. While it
                // stays null, downloadAndApplyUpdate skips the download and zip steps entirely.
                if (!TextUtils.isEmpty(data.optString("inc-package")))
                {
                    response.changedSlots = slotInfos;
                }

                // parseIdList takes optString of each object, so an entry without "id" yields an
                // empty string.
                response.unhiddenIds = parseIdList(data, unhiddenKey);
                response.hiddenIds = parseIdList(data, hiddenKey);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return response;
    }

    /**
     * Returns an empty list, not null, when the key is missing or is not an array.
     */
    private ArrayList<String> parseIdList(JSONObject data, String key) {
        ArrayList<String> idList = new ArrayList<>();

        if(data.optJSONArray(key) != null) {
            JSONArray array = data.optJSONArray(key);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    idList.add(obj.optString(idKey));
                }
            }
        }

        return idList;
    }

    /**
     * Applies a parsed response: id changes first, then the incremental zip if there is one, then
     * the id changes again, and finally the new library version. Each failure returns a negative
     * code: -3 for no body, -5 for download or write errors, -6 for zip parsing, -7 for apply
     * errors and -9 for a locale change during the download.
     */
    private UpdateResult downloadAndApplyUpdate(FetchResponse response, String localeString) {

        Logger.d("test update template", "template fetch result parse complete ");

        UpdateResult updateResult = new UpdateResult(-1, null);

        // A missing response is marked retryable, so reportUpdateFailure schedules another
        // checkForUpdates.
        if(response == null) {
            updateResult.setRetryable(true);
            updateResult.setCode(-2);
            return updateResult;
        }

        JSONObject data = response.data;
        HashMap<String, SlotInfo> slotInfos = response.changedSlots;

        // First pass with withoutSlot false: it keeps the built-in base templates and sends no
        // broadcast; the second pass comes after the zip.
        applyChanges(response, false);

        if (slotInfos != null) {
            try {
                String zipPath = null;
                File file = null;
                BufferedSource source = null;
                BufferedSink sink = null;
                try {
                    String incUrl = data.optString("inc-package");
                    Logger.d("test update template", "template fetch zip begin");
                    ResponseBody body = WrendaApiClient.getsInstance().downloadFile2(incUrl);
                    // The locale is checked again after the download, because the request can take
                    // long enough for the market locale to change.
                    if(!isLocaleAllowed(localeString)) {
                        updateResult.setCode(-9);
                        return updateResult;
                    }
                    Logger.d("test update template", "template fetch zip end");
                    if (body != null) {
                        String templateStorageDir = LayoutTemplateManager.getLayoutTemplateCachePath();
                        file = new File(templateStorageDir);
                        String downloadpath = null;
                        // The zip is named after the last path segment of the url, so
                        // ".../inc.zip" becomes "inc.zip". A url ending in "/" leaves that segment
                        // empty, and "template_update.zip" is used instead.
                        if (!TextUtils.isEmpty(incUrl) && incUrl.lastIndexOf("/") != -1)
                        {
                            downloadpath = incUrl.substring(incUrl.lastIndexOf("/") + 1);
                        }
                        if(TextUtils.isEmpty(downloadpath))
                        {
                            downloadpath = "template_update.zip";
                        }

                        File directory = new File(templateStorageDir);
                        if (!directory.exists()) {
                            directory.mkdirs();
                        }
                        // The zip is written into the template cache directory itself, next to the
                        // template JSON files.
                        zipPath = templateStorageDir + File.separator + downloadpath;
                        Logger.d("test update template", "template write zip begin");
                        source = body.source();
                        // FileOutputStream replaces an older zip of the same name. Both the sink
                        // and the response source are closed in the finally block.
                        sink = Okio.buffer(Okio.sink(new FileOutputStream(zipPath)));
                        sink.writeAll(source);
                        sink.flush();

                    } else {
                        updateResult.setCode(-3);
                        return updateResult;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                    updateResult.setCode(-5);
                    updateResult.setException(ex);

                    return updateResult;
                } finally {
                    IOUtils.closeQuietly(sink);
                    IOUtils.closeQuietly(source);
                }
                Logger.d("test update template", "template write zip end");

                ArrayList<LayoutTemplate> parsedTemplates = new ArrayList<>();

                try {
                    Logger.d("test update template", "template parse zip begin");

                    if(!TextUtils.isEmpty(zipPath)) {
                        // Slot info from the reply is applied to each parsed template whose file
                        // name matches a key in slotInfos.
                        parsedTemplates = extractTemplatesFromZip(new ZipFile(zipPath), file, slotInfos);
                    }
                    Logger.d("test update template", "template parse zip end");
                } catch (Exception ex) {
                    PhotobookLogger.log(logTag, ex.toString());
                    ex.printStackTrace();

                    updateResult.setCode(-6);
                    updateResult.setException(ex);

                    return updateResult;
                }

                Logger.d("test update template", "template parse files in zip begin");

                for (final LayoutTemplate templ : parsedTemplates) {
                	try{
                		synchronized (lock) {
                			String id = templ.getVersionedId();
                			// The old version is removed from memory and the database before the
                			// new one is cached and saved, so the row holds the zip's copy.
                			// Failures are caught per template.
                			LayoutTemplateManager.getInstance().removeTemplate(id, true);
							LayoutTemplateManager.getInstance().cacheInMemory(templ);
							LayoutTemplateManager.getInstance().updateInDatabase(templ);
                        }
                	} catch(Exception ex){
                		ex.printStackTrace();
                        Logger.d("test update template", "insert to db failed " + ex);
                	}
                }

                // Listeners are notified only when a zip was applied, not after a run that changed
                // only flags or order.
                if(listeners != null) {
                    for (int i = 0; i < listeners.size(); i++) {
                        if (listeners.get(i) != null) {
                            listeners.get(i).onTemplatesChanged();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();

                updateResult.setCode(-7);
                updateResult.setException(ex);

                return updateResult;
            }
        }

        try {
            // Second pass with withoutSlot true: it also processes deleted base templates and
            // broadcasts the deleted ids.
            applyChanges(response, true);

            // Storing the server version here makes the next checkForUpdates ask for changes after
            // it. This happens even when no zip was downloaded.
            if(data != null && data.opt("template_lib_ver") != null){
                String version = data.getString("template_lib_ver");
                AppPreferences.instance().putString("template_lib_version", version);
            }
            // Code 0 makes handleResult reset updateFailureCount.
            updateResult.setCode(0);
            // The update's templates are in memory: a restore that found none is done now.
            restoreStatus.a(templateCache != null);
            Logger.d("test update template", "template parse files in zip end");
            return updateResult;
        } catch (Exception ex) {
            ex.printStackTrace();

            updateResult.setCode(-7);
            updateResult.setException(ex);

            return updateResult;
        }
    }

    /**
     * Applies the deleted, unhidden and hidden id lists to stored templates, then persists
     * sort-order priorities. For each id the template is marked, removed and re-inserted as a new
     * database row. Nothing is processed per id while templateCache is null. Errors are caught per
     * id, and the whole method also catches errors.
     */
    private void applyChanges(FetchResponse response, boolean withoutSlot) {
        try {
            ArrayList<String> allIds = new  ArrayList<>();

            if(response.deletedIds != null) {
                allIds.addAll(response.deletedIds);
            }

            if(response.unhiddenIds != null) {
                allIds.addAll(response.unhiddenIds);
            }

            if(response.hiddenIds != null) {
                allIds.addAll(response.hiddenIds);
            }

            // An id in more than one list is handled once per occurrence, because the lists are
            // concatenated without removing duplicates.
            if(allIds.size() > 0) {
                LocalBroadcastManager mLocalBroadcaster = LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext());

                for (String id : allIds) {
                    try {
                        if (templateCache != null) {
                            synchronized (lock){
                                LayoutTemplate templ = LayoutTemplateManager.getInstance().getTemplate(id);
                                if(templ == null) {
                                    PhotobookLogger.log(logTag, "Tempalte id: " + id + "can't be found!");
                                    continue;
                                }

                                // hidden sets the modified flag and unhidden clears it; an id in
                                // both lists counts as hidden.
                                if(response.hiddenIds != null && response.hiddenIds.contains(id)) {
                                    templ.setModified(true);
                                }
                                else if(response.unhiddenIds != null && response.unhiddenIds.contains(id)) {
                                    templ.setModified(false);
                                }

                                if (response.deletedIds != null && response.deletedIds.contains(id)) {
                                    // During the first pass, a deleted template whose id prefix is
                                    // one of the built-in prefixes is skipped entirely, with no
                                    // flag change and no database rewrite.
                                    if(!withoutSlot && idPrefixes.contains(templ.getTemplateId())) {
                                        //don't wipe out base assets.
                                        continue;
                                    }
                                    // A deleted template is marked enabled, which makes every list
                                    // getter that keeps only getEnabled() false leave it out.
                                    if(!templ.getEnabled()) {
                                        templ.setEnabled(true);
                                    }
                                }

                                LayoutTemplateManager.getInstance().removeTemplate(id, true);
                                // Splits "1001.3" into tag "1001" and version 3 for the new row.
                                // An id without a dot throws here, and the per-id catch skips it.
                                LayoutTemplateManager.getInstance().insertTemplateRecord(id.substring(0, id.indexOf(".")), Integer.valueOf(id.substring(id.indexOf(".") + 1, id.length())), templ.getPhotoCount(), templ.getLayoutKind(), templ);
                            }
                        }
                    }catch(Exception ex) {
                        ex.printStackTrace();
                        Logger.d("test update template", "delete template from db failed template id = " + id + " exception " + ex);
                    }
                }

                // The broadcast carries only the deleted list, and only on the second pass.
                if(mLocalBroadcaster != null && withoutSlot){
                    Intent intent = new Intent("LAYOUTTEMPLATE_DELETE_FROM_SERVER");
                    intent.putExtra("DeletedSID", response.deletedIds);
                    mLocalBroadcaster.a(intent);
                }

            }


            // Unlike the in-memory update in parseFetchResponse, this also writes the priority
            // through updateInDatabase.
            if(response.sortedSlots != null && response.sortedSlots.size() > 0 ) {
                for (SlotInfo s : response.sortedSlots) {
                    LayoutTemplate layoutTemplate = LayoutTemplateManager.getInstance().getTemplate(s.replaceTemplateId);
                    if (layoutTemplate != null) {
                        layoutTemplate.setPriority(s.sortOrder);
                        LayoutTemplateManager.getInstance().updateInDatabase(layoutTemplate);//Update database.
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Reports a failed run as an "update_template" market event with the code and, if present, the
     * stack trace. It then clears isUpdating and may schedule another checkForUpdates five seconds
     * later.
     */
    private void reportUpdateFailure(UpdateResult updateResult) {
        if(updateResult != null) {
            HashMap<String, Object> params = new HashMap<>();

            params.put("failedCode", updateResult.code);

            if(updateResult.exception != null) {
                String exStr = ExceptionFormatter.getStacktraceStr(updateResult.exception);
                params.put("failedException", exStr);
            }

            WrendaApiClient.getsInstance().trackMarketEvent("update_template", params, new FreePrintsApi.JsonCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    Logger.d("test update template", "tracksucceed" + json);
                }

                @Override
                public void onError(JSONObject json) {
                    Logger.d("test update template", "trackfailed" + json);
                }
            });
        }

        isUpdating = false;

        // Retry up to three times when the failure is retryable.
        if((updateFailureCount++ < 3) && updateResult != null && updateResult.retryable) {
            // The count is incremented on every failure, retryable or not, because it is the first
            // operand of the condition. Counts 0, 1 and 2 allow a retry, and from 3 on none is
            // scheduled until a success resets it.
            PurpleRainApp.getLastInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkForUpdates();
                }
            }, 5000L);
        }
    }

    /**
     * Because && binds tighter than ||, updates are allowed when none of isDE, isAT, isNL, isBE or
     * isPL holds. When one of them holds, they are allowed only if the captured locale string
     * still equals the current one.
     */
    private boolean isLocaleAllowed(String localeString) {
        return !AppStrings.isDE()
                && !AppStrings.isAT()
                && !AppStrings.isNL()
                && !AppStrings.isBE()
                && !AppStrings.isPL()
                || TextUtils.equals(localeString, AppStrings.getLocaleString());
    }

    /**
     * Runs restoreCache on an io thread, then on the main thread reads the stored version and
     * locale and starts the server fetch. Parsing and applying run in map steps on an io thread,
     * and the result is handled on the main thread.
     */
    public void checkForUpdates() {
        if(isUpdating) return;

        isUpdating = true;

        CompositeDisposable compositeDisposable = new CompositeDisposable();
        Observable<Object> restoreDb = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> e) throws Exception {
                // Runs with useLocal false, so a bundled library version different from the stored
                // one is written to the preference before the fetch reads it.
                restoreCache(false);

                e.onNext(new Object());

                e.onComplete();
            }
        });
        compositeDisposable.add(restoreDb
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object obj) {
                        // The restore step emits once, so its subscription is disposed as soon as
                        // the value arrives.
                        compositeDisposable.dispose();

                        final String baseTemplateLibVersion = LayoutTemplateManager.getBaseTemplateLibVersion();
                        final String localVersion = AppPreferences.instance().getString("template_lib_version", baseTemplateLibVersion);
                        final String localeString = AppStrings.getLocaleString();

                        Logger.d("test update template", "template fetch begin");

                        // The fetch sends the stored library version, or the bundled one when
                        // nothing is stored, so the server can answer with the changes since that
                        // version.
                        WrendaApiClient.getsInstance().getLayoutTemplate(localVersion, "1")
                                .map(res -> parseFetchResponse(localeString, (JSONObject) res))
                                .map(response -> downloadAndApplyUpdate(localeString, (FetchResponse) response))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(Object val) {
                                handleResult((UpdateResult) val);
                            }

                            public void handleResult(UpdateResult updateResult) {
                                if(updateResult != null) {
                                    // Any negative code is reported as a failure; only retryable
                                    // results lead to another attempt.
                                    if(updateResult.code < 0) {
                                        Logger.d("test update template", "update template failed! code = " + updateResult.code);
                                        reportUpdateFailure(updateResult);
                                    }
                                    else {
                                        updateFailureCount = 0;
                                        Logger.d("test update template", "update template succeed! code = " + updateResult.code);
                                    }
                                }
                                else {
                                    // A null result is reported as not retryable, so it never
                                    // schedules another run.
                                    reportUpdateFailure(null);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Stream errors become code -8 and are always retryable.
                                UpdateResult result = new UpdateResult(-8, e);
                                result.setRetryable(true);
                                reportUpdateFailure(result);
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
                    }

                    // These two adapters swap the argument order so the lambdas above can call the
                    // outer methods.
                    private FetchResponse parseFetchResponse(String localeString, JSONObject result) throws Exception {
                        return LayoutTemplateManager.this.parseFetchResponse(result, localeString);
                    }

                    private UpdateResult downloadAndApplyUpdate(String localeString, FetchResponse response) throws Exception {
                        return LayoutTemplateManager.this.downloadAndApplyUpdate(response, localeString);
                    }
                }));
    }

    public interface UpdateCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Downloads the given template files (json into the template cache, others as internal
     * thumbnails), adds the downloaded template and reports the result on the main thread.
     */
    public void downloadFiles(final List<String> urls, final UpdateCallback callback) {
        // Each call starts a new single-thread executor. Files are downloaded one after another,
        // and the callback is posted to the main thread.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final List<String> fileList = new ArrayList<>();
                for (final String url : urls) {

                    Logger.i(logTag, "url = " + url);

                    Uri path = Uri.parse(url);
                    String encodedFilename = path.getPath();
                    // A url without a path or a slash stops the loop. Fewer files than urls then
                    // remain, and the callback gets onFailure.
                    if (encodedFilename == null || encodedFilename.lastIndexOf("/") == -1) {
                        break;
                    }

                    String fileName = encodedFilename.substring(encodedFilename.lastIndexOf("/") + 1);
                    // A JSON file goes to the template cache directory. Any other file goes to
                    // internal storage, with "thumb_" removed from its name, so "thumb_a.png"
                    // becomes "<filesDir>/layouttemplateThumbnail_a.png".
                    final String fullPath = fileName.toLowerCase().endsWith(".json")
                            ? LayoutTemplateManager.getLayoutTemplateCachePath() + fileName
                            : PurpleRainApp.getLastInstance().getFilesDir() + File.separator + LayoutTemplateManager.makeInternaleStoragePath(fileName.replace("thumb_", ""));

                    Logger.i(logTag, "downloadPath = " + fullPath);

                    File file = new File(fullPath);
                    // The old file is deleted first, so a failed download cannot leave stale
                    // content that the validity check would accept.
                    if (file.exists()) {
                        file.delete();
                    }
                    ResponseBody body = WrendaApiClient.getsInstance().downloadFile2(url);
                    // A null body or an IOException leaves the path out of fileList, which makes
                    // the size check below fail.
                    if (body != null) {
                        BufferedSink sink = null;
                        try {
                            sink = Okio.buffer(Okio.sink(new FileOutputStream(fullPath)));

                            sink.writeAll(body.source());
                            sink.flush();

                            fileList.add(fullPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            IOUtils.closeQuietly(sink);
                        }
                    }
                }


                if (
                // Downloaded every url
                        fileList.size() == urls.size()
                        // All files are valid
                                && allFilesValid(fileList)) {
                    // Only the first JSON file in the list is parsed and added; with an empty url
                    // list the check above passes and onSuccess runs with nothing added.
                    for (int i = 0; i < fileList.size(); ++i) {
                        if (fileList.get(i).toLowerCase().endsWith(".json")) {
                            LayoutTemplate json = LayoutTemplateManager.parseTemplate(BackupStorage.getJSONFormFile(fileList.get(i)));
                            LayoutTemplateManager.this.addTemplate(json);
                            break;
                        }
                    }

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        });
    }

    /**
     * Server sort order by template id. It is cleared and refilled by each parsed reply that has
     * data.
     */
    private HashMap<String, Integer> sortOrders = new HashMap<String, Integer>();
    /**
     * Returns the map itself, so callers see it change when the next reply is parsed.
     */
    public HashMap<String, Integer> getSortOrders() {
        return sortOrders;
    }

    /**
     * Converts one added or modified entry into a SlotInfo. A missing slot gives 0, and a position
     * or attribute string that matches none of the listed values leaves the field at 0. For
     * example, "foil_alone" gives attribute 2.
     */
    private SlotInfo parseSlotInfo(JSONObject obj) {
        int slot = obj.optInt(slotKey, 0);
        String position = obj.optString(positionKey);
        String id = obj.optString(replaceTemplateKey);
        String attribute = obj.optString(attributeKey);

        SlotInfo slotInfo = new SlotInfo();
        slotInfo.slotIndex = slot;
        // 0 when no position is given, 1 = left, 2 = right
        if(TextUtils.isEmpty(position)) {
            slotInfo.position = 0;
        }
        else {
            if(position.equalsIgnoreCase("left")) {
                slotInfo.position = 1;
            }
            else if(position.equalsIgnoreCase("right")) {
                slotInfo.position = 2;
            }
        }
        slotInfo.replaceTemplateId = id;
        // 0 when no attribute is given, 1 = social book, 2 = foil, 3 = mask, 4 = premade book
        if(TextUtils.isEmpty(attribute)) {
            slotInfo.attribute = 0;
        }
        else{
            if(attribute.equalsIgnoreCase("social_book")) {
                slotInfo.attribute = 1;
            }
            else if(attribute.equalsIgnoreCase("foil") || attribute.equalsIgnoreCase("foil_alone")) {
                slotInfo.attribute = 2;
            }
            else if(attribute.equalsIgnoreCase("mask")) {
                slotInfo.attribute = 3;
            }
            else if(attribute.equalsIgnoreCase("premade_book")) {
                slotInfo.attribute = 4;
            }
        }
        return slotInfo;
    }

    // Static util methods to work with backup templates
    public static String getLayoutTemplateCachePath() {
        // The cache directory path is normally non-empty, so the external-storage branch below
        // runs only when it is empty.
        Context context = PurpleRainApp.getLastInstance().getApplicationContext();
        File externalDir = context.getCacheDir();
        String dir = externalDir.getPath();
        if(dir == null || dir.isEmpty()) {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && DisplayUtils.isExternalStorageRemovable()) {
                externalDir = context.getCacheDir();
            } else {
                externalDir = PageViewUtils.getExternalCacheDir(context);
            }
            dir = externalDir.getPath();
        }
        // The result ends with "/LayoutTemplates/", so callers append a file name directly:
        // "<cacheDir>/LayoutTemplates/1001.1.json".
        return dir + layoutTemplatesDir;
    }

    /**
     * Reads and parses one template file; any read or parse error gives null instead of an
     * exception.
     */
    public static LayoutTemplate updateFromFile(String path, String entryName) {
        try {
            LayoutTemplate current = null;
            JSONObject jsonObject = BackupStorage.getJSONFormFile(path + entryName);
            current = parseTemplate(jsonObject);
            return current;
        } catch (Exception ex) {
			PhotobookLogger.error(ex.toString());
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * A null JSON object or an exception from the LayoutTemplate constructor gives null.
	 */
	private static LayoutTemplate parseTemplate(JSONObject jsonObject) {
		if(jsonObject == null) {
			return null;
		}
		try {
			LayoutTemplate current = new LayoutTemplate(jsonObject);
			return current;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Copies each bundled template zip from the "templatelayouts" assets folder into path, unpacks
	 * it without slot info, and deletes the copy. The templates of all zips are returned in one
	 * list. An exception ends the loop, and the templates collected so far are returned.
	 */
	private ArrayList<LayoutTemplate> loadBundledTemplates(String path) {
		ArrayList<LayoutTemplate> templates = new ArrayList<LayoutTemplate>();
		File f = new File(path);
		// mkdir creates only the last directory level, so the parent cache directory must already
		// exist.
		if(!f.exists()) {
			f.mkdir();
		}

		try {
            String[] zipFileList = PurpleRainApp.getLastInstance().getApplicationContext().getAssets().
                    list("templatelayouts");
            for (int i = 0; i < zipFileList.length; i++) {
                // Names containing "mac" and names not ending in ".zip" are skipped.
                if(zipFileList[i].contains("mac")){
                    continue;
                }

                if(!zipFileList[i].endsWith(".zip")){
                    continue;
                }

                // If none of the isNL, isBE, isPL, isAT and isDE checks holds, every bundled zip
                // is unpacked.
                if(!AppStrings.isNL() && !AppStrings.isBE() && !AppStrings.isPL() && !AppStrings.isAT() && !AppStrings.isDE()){
                    copyAssetToFile("templatelayouts/" + zipFileList[i], path + zipFileList[i]);
                    File file = new File(path);
                    ZipFile zipFile = new ZipFile(path + zipFileList[i]);
                    // Each extracted zip adds to the list, so the result holds the templates of
                    // every zip extracted.
                    templates.addAll(extractTemplatesFromZip(zipFile, file, null));
                    File next = new File(path + zipFileList[i]);
                    if(next.exists()) {
                        next.delete();
                    }
                }
                else {
                    // Otherwise a zip is unpacked only when its name contains the country followed
                    // by the market flavour.
                    String country_market = CountryManager.sharedManager().getCountry()
                            + CountryManager.sharedManager().getMarket().getFlavour();

                    if(zipFileList[i].contains(country_market)) {
                        copyAssetToFile("templatelayouts/" + zipFileList[i], path + zipFileList[i]);
                        File file = new File(path);
                        ZipFile zipFile = new ZipFile(path + zipFileList[i]);
                        templates.addAll(extractTemplatesFromZip(zipFile, file, null));
                        File next = new File(path + zipFileList[i]);
                        if(next.exists()) {
                            next.delete();
                        }
                    }
                }
            }
		}
		catch(Exception ex)
		{
			PhotobookLogger.error(ex.toString());
			ex.printStackTrace();
		}
		
		return templates;
	}

    /**
     * Replaces toFilePath with a copy of the asset; returns false on any exception.
     */
    private boolean copyAssetToFile(String fromFilePath, String toFilePath) {
        boolean r = true;
        try {
            Context context = PurpleRainApp.getLastInstance().getApplicationContext();
            File file = new File(toFilePath);
            if(file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(toFilePath);
            InputStream in = context.getAssets().open(fromFilePath);
            if(in != null) {
                copyStream(in, fos);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            r = false;
        }
        return r;
    }

    /**
     * Both streams are closed only when the copy finishes; on an exception they are left to the
     * caller or the garbage collector.
     */
    private static void copyStream(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[2048];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads only the first line of the stream as JSON, so each template entry must be a
     * single-line JSON document; any failure gives null.
     */
    private static LayoutTemplate readTemplate(InputStream inStream) {
        BufferedSource source = null;
        LayoutTemplate layoutTemplate = null;
        try {
            source = Okio.buffer(Okio.source(inStream));
            String line = source.readUtf8Line();
            JSONObject json = new JSONObject(line);
            layoutTemplate = new LayoutTemplate(json);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(source);
        }
        return layoutTemplate;
    }

    /**
     * Reads every entry of the zip: json entries become templates (with the given slot
     * information applied), all other entries are written to the app's files dir.
     */
    private static ArrayList<LayoutTemplate> extractTemplatesFromZip(ZipFile zipFile, File path, HashMap<String, SlotInfo> slotInfos) {
        // Unpacks every zip entry. Any name containing ".json" becomes a template, and every other
        // entry is written to internal storage with the thumbnail prefix. A failing entry is
        // logged and skipped, and the zip is always closed.
        ArrayList<LayoutTemplate> templates = new ArrayList<LayoutTemplate>();
        try {
            Enumeration<? extends ZipEntry> enums = zipFile.entries();
            while (enums.hasMoreElements()) {
                ZipEntry entry = null;
                InputStream fis = null;
                BufferedSource source = null;
                try {
                    entry = enums.nextElement();
                    fis = zipFile.getInputStream(entry);
                    String fileName = entry.getName();
                    if (fileName.contains(".json")) {
                        // The id is the name up to its last dot: "1001.2.json" becomes "1001.2",
                        // which is the key that slotInfos uses.
                        String id = fileName.substring(0, fileName.lastIndexOf("."));
                        LayoutTemplate t = readTemplate(fis);
                        // Slot info is applied only when a map is given and has this id; bundled
                        // zips pass null and keep the values from the JSON.
                        if (t != null && slotInfos != null && slotInfos.containsKey(id)) {
                            SlotInfo slotInfo = slotInfos.get(id);
                            t.setBookType(slotInfo.attribute);
                            t.setHorizontalAlign(slotInfo.position);
                            t.setPriority(slotInfo.sortOrder);
                            t.setParentId(slotInfo.replaceTemplateId);
                        }
                        if (t != null) {
                            templates.add(t);
                        }
                    } else {
                        // A new entry stream is opened for the copy; the finally block closes both
                        // it and the first stream.
                        source = Okio.buffer(Okio.source(zipFile.getInputStream(entry)));
                        String fullPath = makeInternaleStoragePath(fileName);
                        PurpleRainApp.getLastInstance().deleteFile(fullPath);//First delete the thumbnail
                        BufferedSink sink = null;
                        try {
                            sink = Okio.buffer(Okio.sink(PurpleRainApp.getLastInstance().openFileOutput(fullPath, Context.MODE_PRIVATE)));
                            sink.writeAll(source);
                            sink.flush();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            IOUtils.closeQuietly(sink);
                        }
                    }
                } catch (Exception ex) {
                    PhotobookLogger.log(ex.toString());
                    ex.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(source);
                    IOUtils.closeQuietly(fis);
                }
            }
        } finally {
            // Close the ZIP file
            IOUtils.closeQuietly(zipFile);
        }
        return templates;
    }

    /**
     * Builds the file name used for template thumbnails in internal storage, such as
     * "layouttemplateThumbnail_a.png". It has no directory part, as deleteFile and openFileOutput
     * require.
     */
    public static String makeInternaleStoragePath(String fileName) {
        return "layouttemplateThumbnail" + "_" + fileName;
    }

    /**
     * Sorts in place by ascending sort index, so the default entry with index 0 comes first.
     */
    private void sortSentiments(ArrayList<Sentiment> sentiments) {
        if(sentiments != null && !sentiments.isEmpty()) {
            Comparator<Sentiment> sentimentComparator = new Comparator<Sentiment>() {
                @Override
                public int compare(Sentiment o1, Sentiment o2) {
                    return o1.getSortIndex() - o2.getSortIndex();
                }
            };

            try {
                Collections.sort(sentiments, sentimentComparator);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the template's sentiments sorted by index. It tries the cache, then the database,
     * and if both are empty it builds them from the png slot options of the template's first mode.
     * An empty id gives null.
     */
    public ArrayList<Sentiment> getSentiments(String templateId) {
        if (TextUtils.isEmpty(templateId)) {
            Logger.e(logTag, "getSentiments--->templateID == null!");
            return null;
        }
        ArrayList<Sentiment> sentiments;

        if(sentimentsCache.containsKey(templateId)) {
            sentiments = sentimentsCache.get(templateId);
        }
        else {
            synchronized (lock) {
                // The database result is cached even when it is empty, so later calls skip the
                // query and go straight to the png-slot fallback.
                sentiments = database.getSentiments(templateId);
                sentimentsCache.put(templateId, sentiments);
            }
        }

        boolean sentimentsEmpty = sentiments == null || sentiments.isEmpty();
        if(sentimentsEmpty) {
            // Fall back to the options of the template's png slots.
            LayoutTemplate t = getTemplate(templateId);
            if(t != null) {
                // Uses only the first mode, and getModes() must not be empty for this call.
                ArrayList<GraphicSlot> pngSlots = t.getPngSlots(t.getModes().get(0));
                if(pngSlots != null && !pngSlots.isEmpty()) {
                    for (GraphicSlot slot : pngSlots) {
                        // Each slot with options replaces the list, so the last such slot decides
                        // the result.
                        if(slot.hasOptions()) {
                            sentiments = new ArrayList<>();
                            int i = 0;
                            for (Map.Entry<String, GraphicSlot.Option> entry : slot.getOptions().entrySet()) {
                                String name = entry.getKey();
                                GraphicSlot.Option option = entry.getValue();

                                Sentiment sentiment = new Sentiment();
                                sentiment.setTemplateId(templateId);
                                sentiment.setName(name);
                                sentiment.setHidden(false);
                                // Options get indices 0, 10, 20 in the map's iteration order, and
                                // the one with index 0 becomes the default.
                                sentiment.setSortIndex(i * 10);
                                sentiment.setDefault(sentiment.getSortIndex() == 0);

                                sentiments.add(sentiment);
                                i++;
                            }

                            sentimentsCache.put(templateId, sentiments);
                        }
                    }
                }
            }
        }

        // The list was already cached before sorting, so the cached list is sorted in place too.
        sortSentiments(sentiments);

        return sentiments;
    }

    /**
     * Returns the first sentiment marked default, or null when there are none or the id is empty.
     */
    public Sentiment getDefaultSentiment(String templateId) {
        if (TextUtils.isEmpty(templateId)) {
            Logger.e(logTag, "getSentimentDefault--->templateID == null!");
            return null;
        }
        ArrayList<Sentiment> sentiments = getSentiments(templateId);
        if(sentiments != null) {
            for (Sentiment sentiment : sentiments) {
                if (sentiment.isDefault()) {
                    return sentiment;
                }
            }
        }

        return null;
    }

    /**
     * Determines whether or not the given sentiment is the default for the template.
     * @param templateId templateId to check
     * @param currentSentiment sentiment to check
     * @return true if currentSentiment is the default for the given template
     */
    public boolean isSentimentMatch(String templateId, String currentSentiment) {
        if (TextUtils.isEmpty(templateId) || TextUtils.isEmpty(currentSentiment)) {
            Logger.e(logTag, "getSentimentDefault--->templateID == null! currentSentiment == null!");
            return false;
        }

        Sentiment defaultSentiment = getDefaultSentiment(templateId);

        // Compares names ignoring case; Java lets the outer class read the nested class's private
        // name field directly.
        return defaultSentiment != null && defaultSentiment.name.equalsIgnoreCase(currentSentiment);
    }

    /**
     * check all files is valid
     *
     * @param fileList paths of the downloaded files
     * @return if all downloaded files exists and is not empty
     */
    public boolean allFilesValid(List<String> fileList) {
        try {
            File thumbNail;
            for (int i = 0; i < fileList.size(); ++i) {
                thumbNail = new File(fileList.get(i));
                // A missing file or an empty file makes the whole set invalid; an empty list is
                // valid.
                if (!thumbNail.exists() || thumbNail.length() <= 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Holder for one sentiment row. parseFetchResponse and getSentiments fill it, and isDefault is
     * set to true exactly when sortIndex is 0.
     */
    public static class Sentiment {
        private String templateId;
        private String name;
        private boolean hidden;
        private boolean isDefault;
        private int sortIndex;

        public String getTemplateId() {
            return templateId;
        }

        public void setTemplateId(String templateId) {
            this.templateId = templateId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public void setDefault(boolean aDefault) {
            isDefault = aDefault;
        }

        public int getSortIndex() {
            return sortIndex;
        }

        public void setSortIndex(int sortIndex) {
            this.sortIndex = sortIndex;
        }
    }
}
