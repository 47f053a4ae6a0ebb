/*
 * Turns a user-picked image into a 512x512 square preview bitmap plus its JPEG bytes, both carried
 * in a PreparedPhoto. The suspend overload reads a content URI on the IO dispatcher and hands the
 * raw bytes to the byte-array overload, which does all decoding. That overload first reads only
 * the header to check type and dimensions, decodes a power-of-two downsample, applies EXIF
 * orientation, center-crops and scales, then compresses. A failed check throws instead of
 * returning a partial result.
 */
package mx.com.zenranor.hermano

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads an image from a content URI, validates it, then reduces it to one bounded square JPEG. */
suspend fun preparePhoto(
    resolver: ContentResolver,
    uri: Uri
): PreparedPhoto = withContext(Dispatchers.IO) {
    require(uri.scheme == ContentResolver.SCHEME_CONTENT)

    val bytes = resolver.openInputStream(uri).use { input ->
        requireNotNull(input)
        ByteArrayOutputStream().also { output ->
            val chunk = ByteArray(32_768)
            while (true) {
                val read = input.read(chunk)
                if (read < 0) break
                // The cap is checked before each write, so an oversized stream fails on the chunk
                // that crosses 20,000,000 bytes without buffering the rest.
                require(output.size() + read <= 20_000_000)
                output.write(chunk, 0, read)
            }
        }.toByteArray()
    }
    preparePhoto(bytes)
}

fun preparePhoto(bytes: ByteArray): PreparedPhoto {
    val bounds = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    require(
        bounds.outMimeType == "image/jpeg" ||
            bounds.outMimeType == "image/png" ||
            bounds.outMimeType == "image/webp"
    )
    // Rejects zero or negative sizes and bounds the sampling loop below.
    require(bounds.outWidth in 1..32_768 && bounds.outHeight in 1..32_768)

    var sampleSize = 1
    // Halves until the longer side fits; for 4000x3000, 4000/1 and 4000/2 exceed 1536 but 4000/4
    // is 1000, so sampleSize is 4 and the decode is about 1000x750.
    while (max(bounds.outWidth, bounds.outHeight) / sampleSize > 1_536) {
        sampleSize *= 2
    }

    val decodeOptions = BitmapFactory.Options().apply {
        inSampleSize = sampleSize
    }
    val source = requireNotNull(
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
    )

    val exif = runCatching {
        ExifInterface(ByteArrayInputStream(bytes))
    }.getOrNull()
    val orientation = Matrix().apply {
        // Mirroring is posted before the rotation, so it happens first; unreadable or absent EXIF
        // leaves the matrix as identity and skips the copy.
        if (exif?.isFlipped == true) postScale(-1f, 1f)
        postRotate((exif?.rotationDegrees ?: 0).toFloat())
    }
    val oriented = if (orientation.isIdentity) {
        source
    } else {
        Bitmap.createBitmap(
            source,
            0,
            0,
            source.width,
            source.height,
            orientation,
            true
        )
    }

    // Center-crop to a square and scale it onto the preview.
    val side = min(oriented.width, oriented.height)
    // For a 1000x750 bitmap, side is 750, left is 125 and top is 0, keeping the middle square.
    val left = (oriented.width - side) / 2
    val top = (oriented.height - side) / 2
    val preview = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).also { bitmap ->
        Canvas(bitmap).apply {
            drawColor(0xFFFFF9F2.toInt())
            drawBitmap(
                oriented,
                Rect(left, top, left + side, top + side),
                Rect(0, 0, 512, 512),
                Paint(Paint.FILTER_BITMAP_FLAG)
            )
        }
    }
    // The preview owns its own pixels, so both decoded bitmaps can be freed; oriented is a
    // separate bitmap only when a transform ran.
    if (oriented !== source) oriented.recycle()
    source.recycle()

    val jpeg = ByteArrayOutputStream().use { output ->
        check(preview.compress(Bitmap.CompressFormat.JPEG, 82, output))
        output.toByteArray()
    }
    // A compressed preview over 500,000 bytes is rejected rather than returned.
    require(jpeg.size <= 500_000)
    return PreparedPhoto(preview = preview, jpeg = jpeg)
}
