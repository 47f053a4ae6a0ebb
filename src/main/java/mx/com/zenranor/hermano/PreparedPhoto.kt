/*
 * Pairs a photo's display bitmap with its encoded JPEG bytes.
 */
package mx.com.zenranor.hermano

import android.graphics.Bitmap

data class PreparedPhoto(val preview: Bitmap, val jpeg: ByteArray)
