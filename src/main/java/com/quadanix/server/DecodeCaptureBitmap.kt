/*
 * Decodes a capture's stored image, downsampled so it fits within about 600 by 1000 pixels.
 */
package com.quadanix.server

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.quadanix.server.access.Capture

internal fun decodeCaptureBitmap(capture: Capture, vm: LabViewModel): Bitmap? {
    var sample = 1
    // Doubles the sample until both sides fit. For example, 2400x1800 gives a sample of 4, which
    // decodes to 600x450.
    while (capture.width / sample > 600 || capture.height / sample > 1000) sample *= 2
    return BitmapFactory.decodeFile(vm.captureFile(capture).path, BitmapFactory.Options().apply { inSampleSize = sample })
}
