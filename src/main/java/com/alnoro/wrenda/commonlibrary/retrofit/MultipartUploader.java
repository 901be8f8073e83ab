/*
 * Sends a multipart/form-data POST over one HttpURLConnection, writing each part straight to the
 * connection as it is added. The constructor opens the connection, sets headers plus a _sign
 * header computed from the URL's query parameters, and obtains the output stream. Callers then add
 * fields and files, and finish() writes the closing boundary and reads the reply. Text goes
 * through a PrintWriter while file bytes go to the raw stream beneath it, so the writer is flushed
 * before each switch to keep the order on the wire.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;

public class MultipartUploader {

    /**
     * This is the smallest rise in the 0..1 fraction between two progress reports, so one file
     * produces at most twenty reports.
     */
    private static float progressStep = 0.05F;
    private static String charset = "UTF-8";

    private HttpURLConnection connection;
    private OutputStream outputStream;
    private PrintWriter writer;

    private ProgressRequestBody.ProgressListener listener;

    public MultipartUploader(String requestURL, ProgressRequestBody.ProgressListener listener)
            throws IOException {

        this.listener = listener;

        URL url = new URL(requestURL);
        connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

        connection.setConnectTimeout(10 * 60 * 1000);
        connection.setReadTimeout(10 * 60 * 1000);

        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        // Chunked mode streams the body in 1024-byte chunks, without buffering it or needing a
        // Content-Length up front.
        connection.setChunkedStreamingMode(1024);

        // The same fixed boundary literal is repeated in every part writer and in finish(); all
        // copies must match this header.
        String boundary = "*****";
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("User-Agent", "ExampleApp");
        connection.setRequestProperty("Uploading", "httpurlconnection");

        connection.setRequestProperty("Connection", "close");

        // Only the query string of the request URL is signed; with no stored sign key, getSign
        // returns null and the header is left out.
        String sign = RetrofitClient.getSign(parseQueryParams(requestURL));
        if ( !TextUtils.isEmpty(sign) ) {
            connection.setRequestProperty("_sign", sign);
        }

        // Opening the output stream connects and sends the headers, so every request property has
        // to be set above this line.
        outputStream = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public HashMap<String, String> parseQueryParams(String url) {
        HashMap<String,String> result = new HashMap<>();
        if ( TextUtils.isEmpty(url) ) {
            return result;
        }

        String params[] = url.split("\\?");
        params = params[params.length - 1].split("&");
        for (int i = 0; i < params.length; i++ ) {
            String keyValue[] = params[i].split("=");
            if ( keyValue.length == 2 ) {
                String key = keyValue[0];
                String value = keyValue[1];
                try {
                    value = URLDecoder.decode( keyValue[1], "UTF-8" );
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
                result.put(key, value);
            }
        }

        return result;
    }

    /**
     * Adds a form field to the request
     *
     * @param name field name
     * @param value field value
     */
    public void addFormField(String name, String value) {
        String boundary = "*****";
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append("\r\n");
        writer.append("Content-Type: text/plain; charset=" + charset).append("\r\n");
        writer.append("\r\n");
        writer.append(value).append("\r\n");
        writer.flush();
    }

    /**
     * Adds a upload file section to the request
     *
     * @param fieldName name attribute in <input type="file" name="..." />
     * @param uploadFile a File to be uploaded
     * @throws IOException
     */
    public void addFilePart(String fieldName, File uploadFile)
            throws IOException {
        String boundary = "*****";
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + fieldName
                + "\"; filename=\"" + fileName + "\"")
                .append("\r\n");
        writer.append("Content-Type: "
                + URLConnection.guessContentTypeFromName(fileName))
                .append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // Flushing here pushes the part headers out of the writer before the file bytes are
        // written directly to outputStream.
        writer.flush();

        long total = uploadFile.length();
        long written = 0;
        float lastProgress = 0F;

        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                written += bytesRead;

                // With a 1,000,000-byte file and 4096-byte reads, twelve reads reach 0.049 and
                // report nothing, and the thirteenth reaches 0.053 and reports it. 1.0 is reported
                // only if it is at least 0.05 above the last report, and an empty file reports
                // nothing.
                float updateProgress = (float)written / total;
                // Reading the field once keeps the null check and the call on the same listener,
                // even if the field is replaced meanwhile.
                ProgressRequestBody.ProgressListener listener_booster = this.listener; // lock updated listener
                if ( listener_booster != null && updateProgress - lastProgress >= progressStep ) {
                    listener_booster.transferred(updateProgress);
                    lastProgress = updateProgress;
                }// End of if statement
            }
            outputStream.flush();
        } finally {
            okhttp3.internal.Util.closeQuietly(inputStream);
        }// End of try finally statement
        writer.append("\r\n");
        writer.flush();
    }

    /**
     * Completes the request and receives response from the server.
     *
     * @return the response body as a String in case the server returned
     * status OK, otherwise an exception is thrown.
     * @throws IOException
     */
    public String finish() throws IOException {
        String boundary = "*****";
        writer.append("--" + boundary + "--").append("\r\n");
        writer.flush();
        // Closing the writer also closes outputStream, which completes the chunked body before the
        // status is read.
        writer.close();

        // checks server's status code first
        int status = connection.getResponseCode();
        // Only 200 counts as success; any other status, including 201 or 204, throws.
        if (status == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            try {
                StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                    builder.append("\n");
                }
                return builder.toString();
            } finally {
                reader.close();
                okhttp3.internal.Util.closeQuietly(outputStream);
                connection.disconnect();
            }// End of try finally statement
        } else {
            throw new IOException("Server returned non-OK status: " + status);
        }
    }

}
