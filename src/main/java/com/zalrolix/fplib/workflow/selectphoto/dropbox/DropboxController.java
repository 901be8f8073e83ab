package com.zalrolix.fplib.workflow.selectphoto.dropbox;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.zalrolix.fplib.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Fetches the thumbnails of the Dropbox photos being listed into a cache folder, a few at a time.
 * A thumbnail is named by its key "dropboxthumbnail:\" + path + "/thumb-" + rev + name.
 */
public class DropboxController {
    private static final String KEY_PREFIX = "dropboxthumbnail:\\";
    private static DropboxController instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Set<String> queued = new LinkedHashSet<>();
    private final List<Future<?>> running = new ArrayList<>();

    public static synchronized DropboxController sharedController() {
        if (instance == null) {
            instance = new DropboxController();
        }
        return instance;
    }

    /** Puts a thumbnail in the queue; startThumbnailDownloads fetches the queue. */
    public synchronized void enqueueThumbnail(String key) {
        if (key != null && key.startsWith(KEY_PREFIX) && !thumbnailFile(key).exists()) {
            queued.add(key);
        }
    }

    public synchronized void startThumbnailDownloads() {
        for (String key : queued) {
            running.add(executor.submit(download(key)));
        }
        queued.clear();
    }

    /** Fetches this thumbnail now unless it is cached already (a cell is about to show it). */
    public synchronized void cacheThumbnail(String key) {
        if (key != null && key.startsWith(KEY_PREFIX) && !thumbnailFile(key).exists()) {
            queued.remove(key);
            running.add(executor.submit(download(key)));
        }
    }

    /** Drops the queue and stops the fetches under way (the listing was left). */
    public synchronized void cancelThumbnailDownloads() {
        queued.clear();
        for (Future<?> future : running) {
            future.cancel(true);
        }
        running.clear();
    }

    /** Leaving an album: its pending thumbnails aren't needed any more. */
    public void b() {
        cancelThumbnailDownloads();
    }

    /** The picking session is over: the cached thumbnails are deleted. */
    public synchronized void clearSelection() {
        File[] files = cacheFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public void reset() {
        cancelThumbnailDownloads();
        clearSelection();
    }

    /** Where the thumbnail of the key is kept. */
    public File thumbnailFile(String key) {
        return new File(cacheFolder(), Integer.toHexString(key.hashCode()) + ".jpg");
    }

    private File cacheFolder() {
        File folder = new File(AppContext.getInstance().getContext().getCacheDir(), "dropbox_thumbnails");
        folder.mkdirs();
        return folder;
    }

    private Runnable download(final String key) {
        return new Runnable() {
            @Override
            public void run() {
                String rest = key.substring(KEY_PREFIX.length());
                int thumb = rest.lastIndexOf("/thumb-");
                String path = thumb < 0 ? rest : rest.substring(0, thumb);
                DbxClientV2 client = DropboxPhotoSource.DropboxClientHolder.getClient();
                if (client == null) {
                    return;
                }
                File target = thumbnailFile(key);
                File partial = new File(target.getPath() + ".part");
                try (DbxDownloader<?> downloader = client.files().getThumbnailBuilder(path)
                        .withFormat(ThumbnailFormat.JPEG).withSize(ThumbnailSize.W256H256).start();
                     OutputStream out = new FileOutputStream(partial)) {
                    downloader.download(out);
                } catch (Exception e) {
                    partial.delete();
                    return;
                }
                partial.renameTo(target);
            }
        };
    }
}
