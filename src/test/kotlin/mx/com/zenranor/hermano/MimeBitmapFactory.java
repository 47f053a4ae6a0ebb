package mx.com.zenranor.hermano;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.ByteArrayInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Legacy graphics leave outMimeType unset for byte arrays (not for streams), unlike Android. */
@Implements(BitmapFactory.class)
public class MimeBitmapFactory extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options opts) {
        return decodeStream(new ByteArrayInputStream(data, offset, length), null, opts);
    }
}
