/*
 * Turns a Photo into a background-removed image file and reports progress through
 * WorkflowListener. A result already in SlazzerCache is returned at once. Otherwise an io-thread
 * chain runs four steps in order: downscale a large local photo, upload it, resolve the cutout URL
 * (either given directly or looked up by guid), and start the cached download. Timings and server
 * responses are written into job.stats along the way. Success is reported only from the download
 * callback on the UI thread. The Observer handles empty-path failures and errors, both of which
 * become onStage(3).
 */
package com.zalrolix.slazzer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Size;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitClient;
import com.alnoro.wrenda.commonlibrary.tools.FileHashUtil;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.bitmap.BitmapUtils;
import com.alnoro.wrenda.commonlibrary.tools.json.JsonHelper;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.slazzer2.SlazzerPhotoUpload;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Response;

public class SlazzerWorkflow {

	public static interface WorkflowListener {
		// error stage 1: job null, 2: photo null, 3: workflow failed
		public void onStage(int errorStage);
		// stage 0: cached result, 1: upload, 2: url lookup, 3: download, 4: done
		public void onProgress(int onStage, int percentage);
		/**
		 * The flag is true when the file came from the cache and false after a fresh download.
		 */
		public void onResult(boolean onNetwork, String url);
	}
	/**
	 * With the default scaleRate of -1 and borderWidth of 0, applyBorderAndSave leaves the
	 * downloaded file unchanged.
	 */
	public static class Job {
		public Photo photo;
		/**
		 * An optional target box; when null, the photo is only limited to 4096 per side.
		 */
		public Size size;
		public int quality;
        public float scaleRate;
        public int borderWidth;
        /**
         * Filled by each step with timings, request type, server response and a failure flag for
         * the caller to read.
         */
        public JSONObject stats;

		public Job() {
			this.quality = 100;
			this.scaleRate = -1f;
			this.borderWidth = 0;
			this.stats = new JSONObject();
		}

        public Job(Photo photo, Size size, int quality) {
            this.photo = photo;
            this.size = size;
            this.quality = quality;
            this.scaleRate = -1f;
            this.borderWidth = 0;
            this.stats = new JSONObject();
        }

        public Job(Photo photo, Size size, int quality, float scaleRate) {
            this.photo = photo;
            this.size = size;
            this.quality = quality;
            this.scaleRate = scaleRate;
            this.borderWidth = 0;
            this.stats = new JSONObject();
        }
	}

	public static void startSlazzerWorkFlow(final Job job, final WorkflowListener listener) {
		if (job == null) {
			if(listener != null)
				listener.onStage(1);
			return;
		}
		if (job.photo == null) {
			if(listener != null)
                listener.onStage(2);
			return;
		}

		final Photo photo = job.photo;

		// In case already have result from same picture
		String existFile = SlazzerCache.getInstance().getCachedPath(photo.path);
		// Progress stage 0 at 100 comes before onResult(true, path), and nothing is uploaded.
		if (!TextUtils.isEmpty(existFile)) {
            if(listener != null) {
				listener.onProgress(0, 100);
                listener.onResult(true, existFile);
            }
			return;
		}

        // The steps run in sequence on the io scheduler. A step that throws, or returns null
        // (which RxJava 2 rejects), ends in onError.
        Observable.just(photo).map(new Function<Photo, String>() {
			@Override
			public String apply(Photo photo) throws Exception {
                return prepareImage(job);
			}
		}).map(new Function<String, JSONObject>() {
			@Override
			public JSONObject apply(String file) throws Exception {
                return uploadImage(job, file, photo, listener);
			}
		}).map(new Function<JSONObject, String>() {
			@Override
			public String apply(JSONObject fileKey) throws Exception {
                return resolveCutoutUrl(job, fileKey, listener);
			}
		}).map(new Function<String, String>() {
			@Override
			public String apply(String url) throws Exception {
                return downloadAndCache(job, url, listener);
			}
		}).subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(String value) {
                // A non-empty path needs no action here, because downloadAndCache's listener
                // reports success.
                handleResult(value);
			}

			// An empty path comes from an empty cutout URL or an empty path hash in startDownload;
			// both are recorded as slazzer_failed = 1 and reported as stage 3.
			public void handleResult(String path) {
				boolean hasError = TextUtils.isEmpty(path);
				if (hasError) {
					try {
                        job.stats.put("slazzer_failed", 1);
					} catch (Exception ee) {
						ee.printStackTrace();
					}
					if (listener != null) {
						listener.onProgress(3, 80);
						listener.onStage(3);
					}
				}
			}

			@Override
			public void onError(Throwable e) {
				if(listener != null)
					listener.onStage(3);
			}

			@Override
			public void onComplete() {
			}
		});
	}

	private static String prepareImage(final Job job) throws Exception {
        return compressImage(job);
	}

	private static String compressImage(final Job job) {
		if (job.photo.from != PhotoSource.Local) {
			return job.photo.path;
		}
		Size photoSize = new Size(job.photo.width, job.photo.height);
		boolean photoNeedScale = (photoSize.getWidth() > 4096 || photoSize.getHeight() > 4096);
		float scale = 0;
		if (job.size == null) {
			if (photoNeedScale) {
				scale = BitmapUtils.getScaleForFitCenter(4096, 4096, photoSize.getWidth(), photoSize.getHeight());
			} else {
				scale = 0;
			}
		} else {
			// A requested box larger than 4096 on a side is replaced by the 4096 box.
			boolean newSizeNeedScale = (job.size.getWidth() > 4096 || job.size.getHeight() > 4096);
			if (newSizeNeedScale) {
				scale = BitmapUtils.getScaleForFitCenter(4096, 4096, photoSize.getWidth(), photoSize.getHeight());

			} else {
				scale = BitmapUtils.getScaleForFitCenter(job.size.getWidth(), job.size.getHeight(), photoSize.getWidth(), photoSize.getHeight());
			}
		}

		// A scale of 0 means no scaling, and a scale of 1 or more would enlarge, so both keep the
		// original file.
		if (scale <= 0 || scale >= 1) {
			return job.photo.path;
		}

		String oldPath = job.photo.path;
		Bitmap bmp = null;
		String compressCacheFolder = String.format("%s/%s", SlazzerCache.getInstance().getCacheRoot(), "compress");
		String md5 = FileHashUtil.getStringHash(oldPath);
		String fileName = md5 + ".jpg";
		String newPath = compressCacheFolder + File.separator + fileName;
		File newFile = new File(newPath);
		// An earlier compressed file for the same path is reused without checking the current size
		// or quality.
		if (newFile.exists()) {
			newPath = String.format("file://%s", newPath);
		} else {
			try {
				bmp = BitmapFactory.decodeFile(oldPath.replaceFirst("file://", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (bmp == null) {
				newPath = oldPath;
			} else {
				Matrix matrix = new Matrix();
				// Rotating by the photo's orientation before scaling makes the output upright, and
				// the same scale factor is applied to both axes.
				if (job.photo.orientation != 0) {
					matrix.postRotate(job.photo.orientation);
				}
				matrix.postScale(scale, scale);
				Bitmap resizedBitmap = Bitmap.createBitmap(
						bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
				try {
					File compressFolder = new File(compressCacheFolder);
					if (!compressFolder.exists()) {
						compressFolder.mkdirs();
					}

					FileOutputStream compressFos = new FileOutputStream(newFile);
					// Quality is clamped to the range 60..100; for example, 40 becomes 60 and 120
					// becomes 100.
					boolean compressed = resizedBitmap.compress(Bitmap.CompressFormat.JPEG, Math.min(Math.max(job.quality, 60), 100), compressFos);
					compressFos.flush();
					compressFos.close();
					if (!compressed) {
						newFile.delete();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					newFile.delete();
				}

				// The file survives only a successful compress; otherwise the original path is
				// used.
				if (newFile.exists()) {
					newPath = String.format("file://%s", newPath);
				} else {
					newPath = oldPath;
				}
			}
		}
		return newPath;
	}

	/**
	 * Records uploadStartTime and reports stage 1 at 10. The upload result comes only from
	 * upload's return value, since every callback here is empty.
	 */
	private static JSONObject uploadImage(final Job job, final String path, final Photo photo, final WorkflowListener listener) {
		try {
            job.stats.put("uploadStartTime", System.currentTimeMillis());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (listener != null) {
			listener.onProgress(1, 10);
		}
		SlazzerPhotoUpload upload = new SlazzerPhotoUpload(path, photo);
		JSONObject result = upload.upload(new SlazzerPhotoUpload.SlazzerUploadListener() {
			@Override
			public void onProgress(SlazzerPhotoUpload photoUpload, float progress) {
			}

			@Override
			public void onSuccess(SlazzerPhotoUpload photoUpload, final String path, String imageId, String fileKey) {

			}

			@Override
			public void onFailure(SlazzerPhotoUpload photoUpload) {

			}
		});
		return result;
	}

	/**
	 * Handles both result forms: with isUrl the "url" field is used and slazzerResult is stored,
	 * and without it the "guid" is looked up on the server. request_type records 0 or 1
	 * accordingly.
	 */
	private static String resolveCutoutUrl(final Job job, JSONObject fileKey, final WorkflowListener listener) {

		if (listener != null) {
			listener.onProgress(2, 30);
		}
		boolean isUrl = JsonHelper.optBoolean(fileKey, "isUrl", false);
		try {
			JSONObject response = fileKey.optJSONObject("slazzerResult");
			if (isUrl) {
                job.stats.putOpt("slazzer_response", response);
			}
            job.stats.put("request_type", isUrl ? 0 : 1);
			long startTime = job.stats.optLong("uploadStartTime");
            job.stats.remove("uploadStartTime");
			// Example: an upload started 5000 ms ago with a slazzer_server_time of 2 gives an
			// upload_time of 3.0. This is only recorded when uploadStartTime was present.
			float totalTime = (System.currentTimeMillis() - startTime) / 1000.f;
			if (startTime > 0) {
				if (isUrl) {
					int slazzerServerTime = 0;
					if (response != null) {
						slazzerServerTime = response.optInt("slazzer_server_time");
					}
                    job.stats.put("slazzer_server_time", slazzerServerTime);
                    job.stats.put("upload_time", totalTime - slazzerServerTime);
				} else {
                    job.stats.put("upload_time", totalTime);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String url;
		if (isUrl) {
			url = fileKey.optString("url");
		} else {
			String result = "";
			long slazzerStartTime = System.currentTimeMillis();
			String fileId = fileKey.optString("guid");
			HashMap<String, String> getM = new HashMap<>();
			getM.put("guid", fileId);
			Response<JSONObject> response = null;
			try {
				final FPApiStores fpApiService = RetrofitClient.getService(FPApiStores.class);
				// This blocking call runs on the io thread, and an IOException leaves response
				// null, which leads to an empty URL.
				response = fpApiService.getSlazzerImageUrl(getM).execute();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				float t2 = (System.currentTimeMillis() - slazzerStartTime) / 1000.f;
                job.stats.put("slazzer_server_time", t2);
			} catch (Exception e){
				e.printStackTrace();
			}
			Logger.e("slazzer", "result: " + (response != null ? (response.body() != null ? response.body().toString() : "response body is null") : "response is null"));
			if (null != response && null != response.body()) {
				try {
                    job.stats.put("slazzer_response", response.body());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The URL is read from data.output_image_url; if it is missing, the result stays
				// "".
				JSONObject data = response.body().optJSONObject("data");
				if (null != data) {
					result = data.optString("output_image_url");
				}
			}
			url = result;
		}

		return url;
	}

	/**
	 * Reports stage 3 at 80 and returns "" for an empty URL. The job is set as SlazzerCache params
	 * so that its border settings apply, and the local path is returned before the download
	 * finishes.
	 */
	private static String downloadAndCache(final Job job, final String url, final WorkflowListener listener) {
		if (listener != null) {
			listener.onProgress(3, 80);
		}
		final long downloadStart = System.currentTimeMillis();
		boolean hasError = TextUtils.isEmpty(url);
		if (hasError) {
			return "";
		}

		SlazzerCache.getInstance().setParams(job);
		return SlazzerCache.getInstance().startDownload(job.photo.path, url, new SlazzerCache.DownloadListener() {
			@Override
			public void onCompleted(String url, final String path) {
				// The callback may run on the download task's thread or synchronously, so it is
				// posted to the UI thread. There it records download_time and slazzer_failed,
				// reports stage 4 at 100, and then calls either onStage(3) or onResult(false,
				// path).
				AppContext.getApplication().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						boolean hasError = TextUtils.isEmpty(path);
						// The || short-circuits, so new File is never built from an empty or null
						// path.
						hasError = hasError || !(new File(path).exists());
						try {
							float t3 = (System.currentTimeMillis() - downloadStart) / 1000.f;
                            job.stats.put("download_time", t3);
                            job.stats.put("slazzer_failed", hasError ? 1 : 0);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (listener != null) {
							listener.onProgress(4, 100);
							if (hasError) {
								listener.onStage(3);
							} else {
								listener.onResult(false, path);
							}
						}
					}
				});
			}
		});
	}
}
