/*
 * Streams a multipart/form-data POST over an HttpURLConnection that the constructor opens and
 * configures, with a UTF-8 PrintWriter wrapped around its output stream. Callers then add text
 * fields and file parts, each written straight into the request body, and must end with
 * finishAndReadResponse, which writes the closing boundary, reads the reply and releases the
 * connection. Text goes through the writer but file bytes go directly to the underlying stream, so
 * the writer is flushed before and after each file to keep both in order. File parts report
 * fractional progress to the listener given at construction.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alnoro.wrenda.commonlibrary.retrofit.SignHelper;
import com.zalrolix.wrenda.DeepLinkController;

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

public class MultipartUploader {
    private static String charset = "UTF-8";
    private HttpURLConnection connection;
    private OutputStream outputStream;
    private PrintWriter writer;
    /**
     * Progress is reported only after it has grown by at least this fraction since the last
     * report, so one file yields about twenty callbacks at most.
     */
    private static float progressThreshold = 0.05f; // 5%

    public MultipartUploader(String url, ProgressRequestBody.ProgressListener listener) throws IOException {
                // The listener may be null, in which case addFilePart reports no progress.
                this.listener = listener;

            //创建HTTP连接
            URL urlObj = new URL(url);

            // Wrapping the connection with the Firebase performance instrumentation records this
            // request; the cast needs an http or https URL.
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlObj.openConnection());
            // Both timeouts are 10 * 60 * 1000 = 600,000 ms, ten minutes each.
            connection.setConnectTimeout(10 * 60 * 1000);

            connection.setReadTimeout(10 * 60 * 1000);
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                // Chunked streaming in 1024-byte chunks sends the body without knowing its total
                // length in advance and without buffering it whole; it must be set before the
                // output stream is opened.
                connection.setChunkedStreamingMode(1024);
                // The boundary declared here must match the "--" markers that addFormField,
                // addFilePart and finishAndReadResponse write, or the server cannot split the
                // parts.
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "*****");
                connection.setRequestProperty("User-Agent", "FreePrints");
                connection.setRequestProperty("Uploading", "httpurlconnection");

                connection.setRequestProperty("Connection", "close");
            // The signature is computed from the URL's query parameters and is sent as a _sign
            // header only when it is non-empty.
            String sign = SignHelper.getSign(DeepLinkController.urlGetParameters(url));
            if (!TextUtils.isEmpty(sign)) {
                connection.setRequestProperty("_sign", sign);
            }
            //准备发送请求
                outputStream = connection.getOutputStream();
                // PrintWriter's auto-flush covers only println, printf and format, not append, so
                // each method flushes explicitly.
                writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
            }

            /**
             * 添加表单字段
             *
             * @param name 字段名
             * @param value 字段值
             */
            public void addFormField(String name, String value) {
                // A field part is the boundary line, a Content-Disposition naming the field, a
                // text/plain Content-Type, a blank line, then the value and CRLF.
                writer.append("--" + "*****").append("\r\n");
                writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append("\r\n");
                writer.append("Content-Type: text/plain; charset=" + charset).append("\r\n");
                writer.append("\r\n");
                writer.append(value).append("\r\n");
                writer.flush();
            }

            private ProgressRequestBody.ProgressListener listener;

            /**
             * 添加文件
             *
             * @param fieldName 文件所属的表单字段名
             * @param file 要上传的文件
             * @throws IOException
             */
            public void addFilePart(String fieldName, File file) throws IOException {
            String fileName = file.getName();
                writer.append("--" + "*****").append("\r\n");
                writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append("\r\n");
                // The type is guessed from the file extension, e.g. "photo.jpg" gives
                // "image/jpeg".
                writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
                writer.append("Content-Transfer-Encoding: binary").append("\r\n");
                writer.append("\r\n");
                // The header text must leave the writer before raw bytes go to outputStream, or
                // the header could land after the file data.
                writer.flush();

            long totalSize = file.length();
            long finish = 0;
            float lastProgress = 0f;
            FileInputStream inputStream = new FileInputStream(file);
            try {
                byte[] buffer = new byte[4096];
                int bytesRead = -1;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    finish += bytesRead;
                    // For a 1,000,000-byte file, 12 reads of 4096 bytes give finish 49,152 and
                    // progress 0.049, so there is no report; the 13th read gives 53,248 and 0.053,
                    // which is reported and becomes lastProgress. An empty file never enters the
                    // loop, so no division by zero occurs.
                    float progress = ((float) finish / (float) totalSize);
                    // Throttle progress callbacks
                    if (listener != null && progress - lastProgress >= progressThreshold) {
                        listener.onProgress(progress);
                        lastProgress = progress;
                    }
                }
                outputStream.flush();
            } finally {
                //保证这里释放
                okhttp3.internal.Util.closeQuietly(inputStream);
            }

                // The CRLF after the file bytes ends the part, so the next boundary starts on its
                // own line.
                writer.append("\r\n");
                writer.flush();
            }

            /**
             * 发送请求，获取服务器响应结果
             *
             * @return 服务器响应结果
             * @throws IOException
             */
            public String finishAndReadResponse() throws IOException {
                // The trailing "--" ends the multipart body, and closing the writer also closes
                // outputStream, ending the chunked body before the response is requested.
                writer.append("--" + "*****" + "--").append("\r\n");
                writer.flush();
                writer.close();

                // getResponseCode blocks until the server replies; only 200 counts as success, and
                // any other status, even another 2xx, becomes an IOException.
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    try {
                        StringBuilder response = new StringBuilder();
                        String line;
                        // readLine strips line terminators, so each line is re-joined with "\n",
                        // and a non-empty response always ends with a newline.
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                            response.append("\n");
                        }
                        return response.toString();
                    } finally {
                        reader.close();

                        //确保关流
                        okhttp3.internal.Util.closeQuietly(outputStream);

                        connection.disconnect();
                    }
                } else {
                    throw new IOException("Server returned non-OK status: " + status);
                }
            }
}
