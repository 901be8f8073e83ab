/*
 * Keeps background-removal results as PNG files in a "slazzer" folder under the app cache root,
 * each named by the hash of the source photo path. getCachedPath checks whether that file exists.
 * startDownload works out the same path and then either reports an existing file at once or queues
 * a DownloadTask on TaskExecutor. The task fetches the URL into a temp file, moves it into place,
 * and applies the border and scale settings of the last Job given to setParams before calling the
 * listener. params is shared on the singleton, so setParams must run before startDownload for its
 * settings to reach that download.
 */
package com.zalrolix.slazzer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.FileHashUtil;
import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;
import com.alnoro.wrenda.commonlibrary.tools.device.Storage;
import com.alnoro.wrenda.commonlibrary.tools.net.UrlRedirectResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SlazzerCache {
	private static SlazzerCache instance;
	/**
	 * Its scaleRate and borderWidth drive applyBorderAndSave; it is read when a download finishes,
	 * so it holds whichever Job was set last.
	 */
	private SlazzerWorkflow.Job params;
	private SlazzerCache() {
	}

	/**
	 * Created on the first call; each later call returns that same object.
	 */
	public static SlazzerCache getInstance() {
		if (instance == null)
			instance = new SlazzerCache();
		return instance;
	}
	public void setParams(SlazzerWorkflow.Job params) {
		this.params = params;
	}
	/**
	 * The key is a hash of the path string, not of the file contents, so a given path always maps
	 * to the same cache file; returns null when that file is absent.
	 */
	public String getCachedPath(String path) {
		String md5 = FileHashUtil.getStringHash(path);
		String localPath = getCachePath(md5);
		String existFile = null;
		File file = new File(localPath);
		if (file.exists()) {
			existFile = localPath;
		}
		return existFile;
	}

	/**
	 * Returns "" for an empty hash or URL; otherwise it returns the target path at once, before a
	 * queued download has written the file.
	 */
	public String startDownload(String path, String url, DownloadListener listener) {
		String md5 = FileHashUtil.getStringHash(path);
		if (md5 == null || md5.length() <= 0 || url == null || url.length() <= 0)
			return "";
		String localPath = getCachePath(md5);
		downloadTo(url, localPath, listener);
		return localPath;
	}
	/**
	 * Uses the app's internal cache dir unless it is null or its path is empty. Otherwise it uses
	 * the external cache dir when external storage is mounted or not removable, and the internal
	 * cache dir in any other case.
	 */
	public String getCacheRoot() {
		Context appContext = AppContext.getApplication().getApplicationContext();
		String cachePath;
		File cacheFile = appContext.getCacheDir();
		if (cacheFile != null) {
			cachePath = cacheFile.getPath();
		} else {
			cachePath = null;
		}

		if ((cachePath == null || cachePath.isEmpty())) {
			if (Environment.getExternalStorageState().equalsIgnoreCase(
	                Environment.MEDIA_MOUNTED)
			  || !Storage.isExternalStorageRemovable()) {
	            cachePath = Storage.getExternalCacheDir(AppContext.getApplication().getApplicationContext()).getPath();
			} else {
				cachePath = AppContext.getApplication().getApplicationContext().getCacheDir().getPath();
			}
		}
		return cachePath;
	}
	private String getSlazzerCacheDir() {
		String cacheFolder = String.format("%s/%s", getCacheRoot(), "slazzer");
		return cacheFolder;
	}
	/**
	 * Example: hash "abc" gives <root>/slazzer/abc.png.
	 */
	private String getCachePath(String md5) {
		return getSlazzerCacheDir() + File.separator + md5 + ".png";
	}

	private class DownloadTask implements Runnable {
		private String sourceUrl;
		private String localPath;
		private DownloadListener listener;
		DownloadTask(String localPath, String sourceUrl, DownloadListener listener) {
			this.localPath = localPath;
			this.sourceUrl = sourceUrl;
			this.listener = listener;
		}
		@Override
		public void run() {
			// With a null URL nothing is written and the listener is never called.
			if (sourceUrl != null) {
				String dir = getSlazzerCacheDir();
				String resultPath = null;
				File dst = new File(localPath);
				if (!dst.exists()) {
					File dirFile = new File(dir);
					if (!dirFile.exists()) {
						dirFile.mkdirs();
					}
					// try three times max
					for (int tryTimes = 0; tryTimes < 3; tryTimes++) {
						try {
							File file = File.createTempFile("source", ".png", new File(dir));
							if (UrlRedirectResolver.pull(sourceUrl, file.getAbsolutePath())) {
								// If the rename fails, the temp file's path is reported instead,
								// so callers may get a "source*.png" path.
								if (file.renameTo(dst)) {
									resultPath = localPath;
								} else {
									resultPath = file.getAbsolutePath();
								}
								break;
							} else {
								file.delete();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					resultPath = localPath;
				}

				// A null resultPath makes applyBorderAndSave return at once, and the listener then
				// gets null.
				applyBorderAndSave(resultPath);

				if (listener != null) {
					listener.onCompleted(sourceUrl, resultPath);
				}
			}
		}
	}

	/**
	 * Replaces the PNG at resultPath with a bordered or rescaled copy. It does nothing when params
	 * is unset or both scaleRate and borderWidth are non-positive. Any decode or helper failure
	 * leaves the original file as it was.
	 */
	public void applyBorderAndSave(String resultPath) {
		if (params == null || (params.scaleRate <= 0f && params.borderWidth <= 0)
				|| resultPath == null || resultPath.length() <= 0)
			return;

		Bitmap bitmap = BitmapFactory.decodeFile(resultPath);
		if (bitmap == null) {
			return ;
		}

		Bitmap newBMP = null;
		// A positive scaleRate selects the fit-rate helper, which also takes the border width.
		// Example: a Job with the default scaleRate -1 and borderWidth 10 goes to
		// addTransparentBorderForImage.
		if (params.scaleRate > 0) {
			newBMP = BorderHelper.addTransparentBorderAndFitRate(bitmap, params.scaleRate, params.borderWidth);
			if (newBMP == null) {
				return ;
			}
		} else {
			newBMP = BorderHelper.addTransparentBorderForImage(bitmap, params.borderWidth);
			if (newBMP == null) {
				return ;
			}
		}

		// write the bordered image to a temp file, then delete the existing file and put it in its place
		File srcFile = new File(resultPath);
		File tmpFile = new File(resultPath + ".tmp");
		boolean written = false;

		try {
			FileOutputStream fOut = new FileOutputStream(tmpFile);
			boolean compressed = newBMP.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
			written = compressed;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If compress returned false or anything threw, the temp file is dropped and the original
		// file is kept.
		if (!written) {
			tmpFile.delete();
			return;
		}
		// Deleting first keeps renameTo from facing an existing target file.
		if (srcFile.exists()) {
			srcFile.delete();
		}
		tmpFile.renameTo(srcFile);
	}

	/**
	 * When the file already exists, the listener runs at once on the caller's thread. Otherwise it
	 * runs from the queued task. If TaskExecutor throws, the exception is logged and the listener
	 * is never called.
	 */
	private void downloadTo(String url, String localPath, DownloadListener listener) {
		File file = new File(localPath);
		if (!file.exists()) {
			try {
				TaskExecutor.execute(new DownloadTask(localPath, url, listener));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (listener != null) {
				listener.onCompleted(url, localPath);
			}
		}
	}

	/**
	 * localUrl is a file path, or null when every download attempt failed.
	 */
	public static interface DownloadListener {
		public void onCompleted(String sourceUrl, String localUrl);
	}
}
