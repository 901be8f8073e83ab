package com.alnoro.wrenda.commonlibrary.retrofit;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * This streams a file as the request body and reports the fraction sent, in steps of at least
 * progressStep, then 1.0 at the end.
 */
public class ProgressRequestBody extends RequestBody {

    // Submit progress only when the new progress is at least this value
    // larger than the previous submitted progress
    private static float progressStep = 0.05F;

    private File file;
    private ProgressListener listener;

    public interface ProgressListener {
        void transferred(float progress);
    }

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
        long total = file.length();
        long uploaded = 0;
        float lastProgress = 0F;
        Source source = null;
        try {
            source = Okio.source(file);
            long read = 0;
            // Reads of 2048 bytes are flushed one at a time, so progress counts bytes handed on.
            // For a 100,000-byte file, the first report is 6144 / 100000 ≈ 0.061.
            while ((read = source.read(sink.buffer(), 2048)) != -1) {
                uploaded += read;
                sink.flush();

                float updateProgress = (float)uploaded / total;
                ProgressRequestBody.ProgressListener listener_booster = this.listener; // lock updated listener
                if ( listener_booster != null && updateProgress - lastProgress >= progressStep ) {
                    listener_booster.transferred(updateProgress);
                    lastProgress = updateProgress;
                }// End of if statement
            }

            // Transfer done, set progress to full
            if (listener != null) {
                listener.transferred(1.0F);
            }// End of if statement
        } finally {
            okhttp3.internal.Util.closeQuietly(source);
        }// End of try finally statement
    }

}
