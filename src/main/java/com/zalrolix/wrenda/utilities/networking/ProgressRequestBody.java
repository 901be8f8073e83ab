package com.zalrolix.wrenda.utilities.networking;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {
    private File file;
    private ProgressListener listener;
    private static float progressThreshold = 0.05f; // 5%

    public ProgressRequestBody(File file, ProgressListener listener) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    public long contentLength() throws IOException {
        return file.length();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("image/*");
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long fileLength = file.length();
        Source source = null;
        try {
            // 将文件读入到流中
            source = Okio.source(file);
            // 读取
            long read;
            // 当前写入的字节数
            long sum = 0;

            float lastProgress = 0f;
            // Each read moves up to 2048 bytes from the file into the sink's buffer, and the flush
            // pushes them on, so progress follows what has left the buffer.
            while ((read = source.read(sink.buffer(), 2048)) != -1) {
                sum += read;
                sink.flush();

                float progress = ((float) sum / (float) fileLength);
                if (listener != null && (progress - lastProgress) >= progressThreshold) {
                    listener.onProgress(progress);
                    lastProgress = progress;
                }
            }
            if (listener != null) {
                // This final call reports 1 even when the loop's last step fell below the
                // threshold, e.g. after a report at 0.97 the rise to 1.0 is only 0.03.
                listener.onProgress(1f);
            }
        } finally {
            //保证这里释放
            Util.closeQuietly(source);
        }

    }

    public interface ProgressListener {
        // 当前的进度
        void onProgress(float progress);
    }
}
