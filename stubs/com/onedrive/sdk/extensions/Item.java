// Stand-in for the OneDrive SDK's Item, made from a file or folder of the albums folder on this
// machine (sdkstubs.AlbumsFolder). Its fields and a() carry the SDK's shipped short names:
// a createdDateTime, b id, c name, d parentReference, e size, f file, g folder, h image,
// l thumbnails, a() the raw JSON object (with "@content.downloadUrl").
package com.onedrive.sdk.extensions;

import com.google.gson.JsonObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import sdkstubs.AlbumsFolder;

public class Item {
    public Calendar a;
    public String b;
    public String c;
    public ItemReference d;
    public Long e;
    public File f;
    public Folder g;
    public Image h;
    public ThumbnailSetCollectionPage l;

    /**
     * Holds only id, name, folder or size and the download URL; the SDK's raw object is the full
     * JSON the service returned.
     */
    private final JsonObject rawObject = new JsonObject();

    public JsonObject a() {
        return rawObject;
    }

    static String idOf(java.io.File file) {
        java.io.File root = AlbumsFolder.root();
        return root != null && root.equals(file) ? "root" : AlbumsFolder.idOf(file);
    }

    static java.io.File fileOf(String id) {
        if (id == null || id.isEmpty() || id.equalsIgnoreCase("root")) {
            return AlbumsFolder.root();
        }
        return AlbumsFolder.fileOfId(id);
    }

    static Item of(java.io.File file) {
        Item item = new Item();
        item.a = Calendar.getInstance();
        item.a.setTimeInMillis(file.lastModified());
        item.b = idOf(file);
        item.c = file.getName();
        java.io.File parent = file.getParentFile();
        if (parent != null && AlbumsFolder.root() != null && !file.equals(AlbumsFolder.root())) {
            item.d = new ItemReference(idOf(parent));
        }
        item.rawObject.addProperty("id", item.b);
        item.rawObject.addProperty("name", item.c);
        if (file.isDirectory()) {
            // Folders report size 0, while OneDrive gives a folder the total size of its contents.
            item.e = 0L;
            item.g = new Folder(AlbumsFolder.albums(file).size() + AlbumsFolder.photos(file).size());
            item.rawObject.add("folder", new JsonObject());
        } else {
            item.e = file.length();
            item.f = new File(new Hashes(sha1(file)), AlbumsFolder.mimeType(file));
            int[] size = AlbumsFolder.size(file);
            item.h = new Image(size[1], size[0]);
            String uri = AlbumsFolder.uriOf(file);
            List<ThumbnailSet> thumbnails = new ArrayList<>();
            // One thumbnail set whose large thumbnail is the full image URI, not a scaled copy.
            thumbnails.add(new ThumbnailSet(new Thumbnail(uri)));
            item.l = new ThumbnailSetCollectionPage(thumbnails);
            item.rawObject.addProperty("size", item.e);
            item.rawObject.addProperty("@content.downloadUrl", uri);
        }
        return item;
    }

    private static String sha1(java.io.File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.US, "%02X", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return rawObject.toString();
    }
}
