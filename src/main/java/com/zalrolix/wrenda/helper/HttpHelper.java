/*
 * Blocking HTTP utilities built on HttpURLConnection with Firebase Performance instrumentation.
 * They download to files, fetch text or JSON while following up to five redirects by hand, call
 * cloud-drive endpoints with a bearer token, and upload photos and cover thumbnails. The
 * JSON-returning methods catch exceptions and return either null or the fallback object from
 * handleJsonException, which callers tell apart through the result, network_error and
 * frserver_error keys. dejsonResponse also turns server error 3 into a local session-expired
 * broadcast. Methods marked WorkerThread do network I/O and must run off the main thread.
 */
package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.FileHashUtil;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.callback.HttpErrorListener;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.MultipartUploader;
import com.zalrolix.wrenda.utilities.networking.ProgressRequestBody;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrendafr.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class HttpHelper {
	private static String cachedValue = null;
	/**
	 * Key names used in handleJsonException's fallback objects, where result is false and exactly
	 * one of network_error or frserver_error is true.
	 */
	public static String RESULT_KEY = "result";
	public static String MESSAGE_KEY = "message";
	public static String REASON_KEY = "reason";
	public static String NETWORK_ERROR_KEY = "network_error";
	public static String FRSERVER_ERROR_KEY = "frserver_error";

	private static final String TAG = "g";


	/**
	 * Downloads url, following redirects through getStreamFromNetwork, into the file at path,
	 * which is created or truncated. Returns true only when the whole copy completes and false on
	 * any exception, which may leave a partial file. Both streams are closed quietly in finally,
	 * so closing output again there is harmless.
	 */
	@WorkerThread
	public static boolean pull(String url, String path) {
		InputStream input = null;
		FileOutputStream output = null;
		try {

			input = getStreamFromNetwork(url);
			output = new FileOutputStream(path);
			IOUtils.copy(input, output);
			output.flush();
			output.close();
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(output);
		}

		return false;
	}

	/**
	 * Returns the body as one trimmed UTF-8 string with its line breaks dropped, or an empty
	 * string on any failure; for example, a body of "abc\ndef\n" becomes "abcdef". The body is
	 * read through getStreamFromNetwork on its own connection, separate from the one set up here,
	 * which is only disconnected in finally.
	 */
	@WorkerThread
	public static String getDebugMenuPW(String url) {
		HttpURLConnection http = null;
		InputStream input = null;
		BufferedReader reader = null;
		try {

			URL urllink = new URL(url);
			http = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urllink.openConnection());
			http.setConnectTimeout(10000);
			http.setReadTimeout(10000);
			http.setRequestMethod("GET");

			http.setDoInput(true);
			http.setDoOutput(false);
			http.connect();


			input = getStreamFromNetwork(url);
			reader = new BufferedReader(new InputStreamReader(input, "utf-8"));

			String line;
			StringBuilder output = new StringBuilder();

			while ((line = reader.readLine()) != null) {
				output.append(line);
			}

			return output.toString().trim();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(reader);
			try {
				http.disconnect();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		return "";
	}

	protected static InputStream getStreamFromNetwork(String url) throws IOException {
		HttpURLConnection conn = createConnection(url);

		// Follows at most five 3xx responses by opening the Location header; a 302 gives 302 / 100
		// == 3 and triggers a hop. After five hops the last response is read whatever its status,
		// and for 4xx or 5xx getInputStream throws, which the callers catch.
		int redirectedCount = 0;
		while (conn.getResponseCode() / 100 == 3 && redirectedCount < 5) {
			conn = createConnection(conn.getHeaderField("Location"));
			redirectedCount++;
		}

		InputStream imageStream = new BufferedInputStream(conn.getInputStream(), 32 * 1024);
		return imageStream;

	}

	protected static HttpURLConnection createConnection(String url) throws IOException {
		// Characters in the allow list, including '%', are kept as they are, so an already encoded
		// URL passes through unchanged, while spaces and other characters are percent-encoded; for
		// example, "a b.jpg" becomes "a%20b.jpg".
		String encodedUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
		HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(encodedUrl).openConnection());
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(20000);
		return conn;
	}

	/**
	 * Returns null for network failures, HTTP error statuses, or a body that is not a JSON object.
	 */
	@WorkerThread
	public static JSONObject get(String url) {
		try {
			InputStream is = getStreamFromNetwork(url);
			String reString = fromStream(is);
			JSONObject result = new JSONObject(reString);

			return result;
		} catch (Exception ex) {
			ex.printStackTrace();

			return null;
		}
	}

	/**
	 * Unlike get, a final response other than 200 is read from the error stream, so JSON error
	 * bodies from the server are still parsed and returned.
	 */
	@WorkerThread
	public static JSONObject getContainsError(String url) {
		try {
			InputStream is = getStreamContainErrorFromNetwork(url);
			String reString = fromStream(is);
			JSONObject result = new JSONObject(reString);
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();

			return null;
		}
	}

	protected static InputStream getStreamContainErrorFromNetwork(String url) throws IOException {
		HttpURLConnection conn = createConnection(url);

		int redirectedCount = 0;
		while (conn.getResponseCode() / 100 == 3 && redirectedCount < 5) {
			conn = createConnection(conn.getHeaderField("Location"));
			redirectedCount++;
		}

		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			return new BufferedInputStream(conn.getInputStream(), 32 * 1024);
		}
		// If reading this stream fails, for example when there is no error body, the exception is
		// caught by getContainsError, which then returns null.
		return new BufferedInputStream(conn.getErrorStream(), 32 * 1024);
	}

	/**
	 * Returns the address reached after at most five redirect hops; a 301 to another address
	 * returns that address. Any failure to connect or to read a header returns null.
	 */
	public static String getRedirectURL(String url) {
		try {
			HttpURLConnection conn = createConnection(url);

			int redirectedCount = 0;
			while (conn.getResponseCode() / 100 == 3 && redirectedCount < 5) {
				conn = createConnection(conn.getHeaderField("Location"));
				redirectedCount++;
			}

			String finalUrl = conn.getURL().toString();
			conn.disconnect();

			return finalUrl;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the whole stream in 1024-character chunks using the platform default charset, and
	 * closes it even if reading fails.
	 */
	public static String fromStream(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder out = new StringBuilder();

		try {
			char[] tmp = new char[1024];

			while (true) {
				int cnt = reader.read(tmp);
				if (cnt == -1) {
					break;
				}
				out.append(tmp, 0, cnt);
			}
		} finally {
			reader.close();
		}

		return out.toString();
	}

	public static JSONObject get_clouddrive(String url, String token, HttpErrorListener httpErrorListener) {
		HttpURLConnection conn = null;
		try {
			conn = createConnection(url);
			// The token goes in a Bearer Authorization header, and the body is parsed as JSON only
			// when getInputStream succeeds.
			conn.setRequestProperty("Authorization", "Bearer " + token);
			conn.setRequestMethod("GET");

			conn.connect();

			InputStream is = conn.getInputStream();
			String reString = fromStream(is);
			JSONObject result = new JSONObject(reString);

			return result;
		} catch (Exception ex) {
			ex.printStackTrace();

			if (httpErrorListener != null) {
				try {
					int error_code = conn.getResponseCode();
					// Only some failures reach the listener: 400, 401, and codes whose remainder
					// modulo 500 is below 100. For example, 503 % 500 = 3 passes, while 404 % 500
					// = 404 does not.
					if(error_code == 401 || error_code == 400 || error_code % 500 < 100) {
						Logger.e("get_clouddrive", "error_code = " + error_code);
						httpErrorListener.onHttpError(error_code, conn.getResponseMessage());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Whether or not the listener was told, the caller receives the handleJsonException
			// fallback, never null.
			return handleJsonException();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static void uploadCoverThumbnail(Bitmap bitmap, final PhotoBook photobook) {
		if(photobook == null) {
			Logger.e(HttpHelper.class.getSimpleName(), "uploadCoverThumbnail: photobook == null");
			return;
		}

		// The bitmap is written as a temporary JPEG first, so the size and hash sent below
		// describe that file.
		String coverPicturePath = photobook.getCoverFilePath(photobook.getBookId() + "_temp_cover_image");
		DisplayUtils.convertBitmapToJpgFile(bitmap, coverPicturePath);

		HashMap<String, String> params = new HashMap<>();
		params.put("fileName", photobook.getBookId() + ".jpg");
		params.put("CartID", photobook.getBookId());

		final File thumbnailFile = new File(coverPicturePath);
		params.put("fileSize", "" + thumbnailFile.length());
		params.put("hash", computeFileHash(coverPicturePath));
		params.put("hashType", "md5_4096");

		HashMap<String, File> files = new HashMap<>();
		files.put("Filedata", thumbnailFile);

		WrendaApiClient.getsInstance().localUpload(params, files, new WrendaApiClient.JsonCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				Logger.d(TAG, "onSuccess: response = " + response);
				// Only a successful upload marks the book and deletes the temporary file; after an
				// error the file stays on disk and the flag is unchanged.
				photobook.setTempCoverUploaded(true);

				if (thumbnailFile != null && thumbnailFile.exists()) {
					thumbnailFile.delete();
				}
			}

			@Override
			public void onError(JSONObject json) {
				Logger.e(TAG, "onFailed: json == " + json);
			}
		});
	}

	/**
	 * Hashes only the tail left by skipToTail, which matches the md5_4096 label sent with it.
	 * Returns an empty string if opening or hashing throws.
	 */
	private static String computeFileHash(String filePath) {

		FileInputStream input = null;
		InputStream inputStream = null;
		try {
			input = new FileInputStream(filePath);
			inputStream = skipToTail(input);
			return FileHashUtil.getStreamHash(inputStream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return "";
	}

	// Positions the stream so that at most the last 4096 bytes remain to be read
	private static InputStream skipToTail(FileInputStream inputStream) {
		try {
			// available() stands in for the file length here. For a 10000-byte file, 5904 bytes
			// are skipped and 4096 remain; a file of 4096 bytes or less is read from its start.
			int length = inputStream.available();
			int headSize = 4096;
			if (length - headSize > 0) {
				inputStream.skip(length - headSize);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}

		return inputStream;
	}

	/**
	 * When the server reports error 3, sends ACTION_SESSION_KEY_EXPIRED as a local broadcast, with
	 * the response's email when present, and still returns the response. If get returns null,
	 * optInt throws and the catch puts the handleJsonException fallback in its place.
	 */
	public static JSONObject dejsonResponse(String url) {
		JSONObject result = null;
		try {
			result = get(url);
			int error = result.optInt("error");
			if (error == 3) {
				Intent intent = new Intent(ACTION_SESSION_KEY_EXPIRED);
				if (!result.isNull("email")) {
					intent.putExtra("email", result.optString("email"));
				}
				androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
			}
		} catch (Exception ex) {
			PhotobookLogger.error(ex.toString());
			if (result == null) {
				result = handleJsonException();
			}
		}
		return result;
	}

	public static String ACTION_SESSION_KEY_EXPIRED = "action.session.key.expired";

	/**
	 * Builds the fallback for requests that give no usable JSON. Without network it sets
	 * network_error with the PayPal network message; otherwise it sets frserver_error with the
	 * server error message, and either message is copied into both message and reason. If building
	 * fails, an empty object is returned, never null.
	 */
	public static JSONObject handleJsonException() {
		JSONObject result = new JSONObject();

		try {
			Context context = PurpleRainApp.getLastInstance();

			if (!DisplayUtils.isNetworkAvailable(context)) {
				JSONObject errorResult = new JSONObject();
				errorResult.put(RESULT_KEY, false);
				errorResult.put(NETWORK_ERROR_KEY, true);

				String errorMessage = AppStrings.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
				errorResult.put(MESSAGE_KEY, errorMessage);
				errorResult.put(REASON_KEY, errorMessage);

				result = errorResult;
			} else {
				JSONObject errorResult = new JSONObject();
				errorResult.put(RESULT_KEY, false);
				errorResult.put(FRSERVER_ERROR_KEY, true);

				String errorMessage = AppStrings.getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
				errorResult.put(MESSAGE_KEY, errorMessage);
				errorResult.put(REASON_KEY, errorMessage);

				result = errorResult;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Posts a photo as multipart form data to the local-upload endpoint, reports progress through
	 * listener, and returns the parsed reply. An empty reply or any exception gives the
	 * handleJsonException fallback, and exceptions are also sent through AnalyticsTracker with the
	 * install ID.
	 */
	@WorkerThread
	public static JSONObject localUploadWithHttpUrlConnection(String fileName, String typeIdentifier, String cartId,
	                                                          String hash, long photoCreateTime, File postFile, ProgressRequestBody.ProgressListener listener, PhotoSource source) {
		try {
			MultipartUploader multipartUploader = new MultipartUploader(ServerConfig.urlMethodForNewUpload(FreePrintsApi.getMethodNameQueryMap(AppContext.methodLocalUpload())), listener);
			multipartUploader.addFormField("fileName", fileName);
			multipartUploader.addFormField("CartID", cartId);
			multipartUploader.addFormField("fileSize", String.valueOf(postFile.length()));
			multipartUploader.addFormField("hash", hash);
			multipartUploader.addFormField("hashType", "md5_4096");
			multipartUploader.addFormField("UniformTypeIdentifier", typeIdentifier);
			multipartUploader.addFormField("UploadBy", "httpurlconnection");
			if (source == PhotoSource.GoogleDrive) {
				multipartUploader.addFormField("is_googledrive", "true");
			}

			//parameter photoCreateTime is yyyy-MM-dd HH:mm:ss+0000
			try {
				// UTC with the Z pattern produces a +0000 offset; for example, 0 ms becomes
				// 1970-01-01 00:00:00+0000. A formatting failure only leaves out this field and
				// does not stop the upload.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault());
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

				String timeStringAsUTC = sdf.format(new Date(photoCreateTime));
				multipartUploader.addFormField("photoCreateTime", timeStringAsUTC);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// The session key field is sent only when a key is stored.
			if (!TextUtils.isEmpty(AccountManager.getSessionKey())) {
				multipartUploader.addFormField(ServerConfig.sessionKeyParam, AccountManager.getSessionKey());
			}

			multipartUploader.addFilePart("Filedata", postFile);

			String response = multipartUploader.finishAndReadResponse();
			if (!TextUtils.isEmpty(response)) {
				JSONObject jsonObject = new JSONObject(response);
				return jsonObject;
			} else {
				return handleJsonException();
			}
		} catch (Exception e) {
			AnalyticsTracker.sendExceptionToFirebase(ServerConfig.getInstallID() + ":\t(" + e.toString() + ")", false);

			return handleJsonException();
		}

	}
}
