// Stand-in for androidx.exifinterface.media.ExifInterface (exifinterface AAR):
// android.media.ExifInterface.
package androidx.exifinterface.media;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * Subclasses the framework class; the library's class parses on its own.
 */
public class ExifInterface extends android.media.ExifInterface {
    public ExifInterface(String filename) throws IOException {
        super(filename);
    }

    public ExifInterface(FileDescriptor fileDescriptor) throws IOException {
        super(fileDescriptor);
    }

    public ExifInterface(InputStream inputStream) throws IOException {
        super(inputStream);
    }
}
