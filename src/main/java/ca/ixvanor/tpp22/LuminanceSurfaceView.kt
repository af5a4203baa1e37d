/*
 * Draws a luminance test pattern: a uniform grey background with a centred grey disc whose grey
 * level and diameter in millimetres can be changed. Three LiveData fields hold the settings; the
 * loop in run reads them for each frame, and onKeyDown changes them in response to volume, page
 * and directional keys, sounding a tone for each step. Observers of the fields, such as the
 * hosting fragment, hear of every change.
 */
package ca.ixvanor.tpp22

import android.content.Context
import android.graphics.Paint
import android.media.ToneGenerator
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import androidx.lifecycle.MutableLiveData
import com.rendatia.ktvftestandroid.TppSurfaceView

class LuminanceSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) :
    TppSurfaceView(context, attrs, defStyleAttr, defStyleRes) {

    companion object {
        private val TAG = this::class.qualifiedName
    }

    /**
     * Grey levels from 0 to 255, which the key handlers keep in range; the width is the disc
     * diameter in millimetres.
     */
    val backgroundValue = MutableLiveData(50)
    val foregroundValue = MutableLiveData(255)
    val foregroundWidthMm = MutableLiveData(10.0F)

    val paint = Paint()

    override fun run() {
        // Redraws continuously while running is true; no frame is drawn while the surface is not
        // valid.
        while (running) {
            if (holder.surface.isValid) {
                var canvas = holder.lockHardwareCanvas()
                canvas.save()
                val r = backgroundValue.value ?: 0
                // Equal channels give a neutral grey, e.g. 50 gives RGB(50, 50, 50).
                val g = r
                val b = r
                canvas.drawARGB(255, r.coerceIn(0, 255), g.coerceIn(0, 255), b.coerceIn(0, 255))
                // Millimetres become pixels through the display's horizontal density, e.g. 10 mm
                // at 254 dpi gives 100 px and a radius of 50 px; a width of 0 draws no disc.
                val foregroundWidthPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_MM,
                    (foregroundWidthMm.value ?: 0F),
                    resources.displayMetrics
                )
                if (foregroundWidthPx > 0F) {
                    val centerX = width / 2F
                    val centerY = height / 2F
                    val radius = foregroundWidthPx / 2F
                    val v = foregroundValue.value ?: 0
                    // Packs an opaque grey: v = 128 gives 0xFF808080.
                    paint.color = (0xFF shl 24) or
                            (v shl 16) or
                            (v shl 8) or
                            v
                    // Without anti-aliasing, edge pixels are not blended with the background, so
                    // the disc keeps a single grey level.
                    paint.isAntiAlias = false
                    canvas.drawOval(
                        centerX - radius,
                        centerY - radius,
                        centerX + radius,
                        centerY + radius,
                        paint
                    )
                }
                canvas.restore()
                holder.unlockCanvasAndPost(canvas)
            }
        }
    }

    /**
     * Returning true consumes the key, so the volume keys change the background instead of the
     * system volume; postValue applies each change on the main thread, where observers run.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_9, 100)
                backgroundValue.postValue(((backgroundValue.value ?: 0) + 1).coerceIn(0, 255))
                true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 100)
                backgroundValue.postValue(((backgroundValue.value ?: 0) - 1).coerceIn(0, 255))
                true
            }
            KeyEvent.KEYCODE_PAGE_UP -> {
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_9, 100)
                foregroundValue.postValue(((foregroundValue.value ?: 0) + 1).coerceIn(0, 255))
                true
            }
            KeyEvent.KEYCODE_PAGE_DOWN -> {
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 100)
                foregroundValue.postValue(((foregroundValue.value ?: 0) - 1).coerceIn(0, 255))
                true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_9, 100)
                // Step size grows with the current width: 0.1 mm, 1 mm or 10 mm
                val widthMm = foregroundWidthMm.value ?: 0F
                // Stepping up uses < and stepping down uses <=, so each step reverses: up from 3
                // mm adds 1 to reach 4 mm, and down from 4 mm subtracts 1 back to 3 mm.
                val delta = when {
                    widthMm < 3F -> 0.1F
                    widthMm < 10F -> 1F
                    else -> 10F
                }
                foregroundWidthMm.postValue(
                    (widthMm + delta).coerceAtLeast(0F)
                )
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 100)
                val widthMm = foregroundWidthMm.value ?: 0F
                val delta = when {
                    widthMm <= 3F -> 0.1F
                    widthMm <= 10F -> 1F
                    else -> 10F
                }
                // Clamped at zero, where the disc stops being drawn.
                foregroundWidthMm.postValue(
                    (widthMm - delta).coerceAtLeast(0F)
                )
                true
            }
            else -> {
                Log.d(TAG, "onKeyDown: ${KeyEvent.keyCodeToString(keyCode)}")
                super.onKeyDown(keyCode, event)
            }
        }
    }
}
