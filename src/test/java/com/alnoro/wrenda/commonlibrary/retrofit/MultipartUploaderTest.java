package com.alnoro.wrenda.commonlibrary.retrofit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import backend.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MultipartUploaderTest {

    @Test
    public void photoUploadReachesTheBackendWhole() throws Exception {
        BackendServer backend = BackendServer.start();
        try {
            byte[] photo = new byte[50000];
            for (int i = 0; i < photo.length; i++) photo[i] = (byte) (i * 31);
            File file = File.createTempFile("photo", ".jpg");
            Files.write(file.toPath(), photo);
            List<Float> progress = new ArrayList<>();

            MultipartUploader uploader = new MultipartUploader(
                    backend.baseUrl() + "api/?_method=prints.upload.local&_device=d%201", progress::add);
            uploader.addFormField("CartID", "cart-7");
            uploader.addFilePart("Filedata", file);
            JSONObject answer = new JSONObject(uploader.finish());

            assertTrue(answer.getBoolean("result"));
            String id = answer.getString("guid");
            Map<String, Object> kept = backend.store().photos.get(id);
            assertEquals("cart-7", kept.get("cartID"));
            assertEquals(file.getName(), kept.get("fileName"));
            assertArrayEquals(photo, backend.store().photoData.get(id));
            assertTrue(progress.size() > 1);
        } finally {
            backend.stop();
        }
    }
}
