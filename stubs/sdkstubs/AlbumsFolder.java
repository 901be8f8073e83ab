// Stand-in helper shared by the SDK stand-ins (Facebook Graph, OneDrive, Google Drive): the online
// photo albums come from a folder of image files on this machine. The system property
// "stubs.albums.dir" names the folder; each subfolder is an album, and image files lying directly
// in the folder are the signed-in user's own photos.
package sdkstubs;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class AlbumsFolder {
    public static final String PROPERTY = "stubs.albums.dir";

    private AlbumsFolder() {
    }

    /** The albums folder, or null when the setting is missing or names no folder. */
    public static File root() {
        String dir = System.getProperty(PROPERTY);
        if (dir == null || dir.isEmpty()) {
            return null;
        }
        File root = new File(dir);
        return root.isDirectory() ? root : null;
    }

    public static List<File> albums() {
        return albums(root());
    }

    /** Subfolders of a folder, sorted by name. */
    public static List<File> albums(File folder) {
        List<File> result = new ArrayList<>();
        if (folder == null) {
            return result;
        }
        File[] files = folder.listFiles();
        if (files == null) {
            return result;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory() && !file.getName().startsWith(".")) {
                result.add(file);
            }
        }
        return result;
    }

    /** Image files directly in a folder, sorted by name. */
    public static List<File> photos(File folder) {
        List<File> result = new ArrayList<>();
        if (folder == null) {
            return result;
        }
        File[] files = folder.listFiles();
        if (files == null) {
            return result;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && isImage(file.getName())) {
                result.add(file);
            }
        }
        return result;
    }

    public static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.US);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".heic") || lower.endsWith(".heif") || lower.endsWith(".gif")
                || lower.endsWith(".webp");
    }

    public static String mimeType(File file) {
        String lower = file.getName().toLowerCase(Locale.US);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".heic")) return "image/heic";
        if (lower.endsWith(".heif")) return "image/heif";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        return "image/jpeg";
    }

    /** The path of a file below the albums folder, with '/' between names ("" for the folder). */
    public static String relativePath(File file) {
        File root = root();
        if (root == null) {
            return file.getName();
        }
        String rootPath = root.getAbsolutePath();
        String path = file.getAbsolutePath();
        if (path.equals(rootPath)) {
            return "";
        }
        if (path.startsWith(rootPath + File.separator)) {
            path = path.substring(rootPath.length() + 1);
        }
        return path.replace(File.separatorChar, '/');
    }

    /** The file at a relative path below the albums folder, or null when there is none. */
    public static File resolve(String relativePath) {
        File root = root();
        if (root == null || relativePath == null) {
            return null;
        }
        if (relativePath.isEmpty() || relativePath.equals("/")) {
            return root;
        }
        String path = relativePath.startsWith("/") ? relativePath.substring(1) : relativePath;
        if (path.contains("..")) {
            return null;
        }
        File file = new File(root, path.replace('/', File.separatorChar));
        return file.exists() ? file : null;
    }

    /** An id without '/' for a file below the albums folder. */
    public static String idOf(File file) {
        try {
            return URLEncoder.encode(relativePath(file), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static File fileOfId(String id) {
        try {
            return resolve(URLDecoder.decode(id, "UTF-8"));
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
    }

    public static String uriOf(File file) {
        return Uri.fromFile(file).toString();
    }

    /** Width and height of an image file read from its header, or {0, 0} when unreadable. */
    public static int[] size(File file) {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            if (in != null) {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (readers.hasNext()) {
                    ImageReader reader = readers.next();
                    try {
                        reader.setInput(in);
                        return new int[]{reader.getWidth(0), reader.getHeight(0)};
                    } finally {
                        reader.dispose();
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // unreadable header: size unknown
        }
        return new int[]{0, 0};
    }
}
