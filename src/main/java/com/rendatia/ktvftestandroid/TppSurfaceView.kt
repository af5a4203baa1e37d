package com.rendatia.ktvftestandroid

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.PointerIcon
import android.view.SurfaceView
import android.view.View

abstract class TppSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : SurfaceView(
    context,
    attrs,
    defStyleAttr,
    defStyleRes
), Runnable {
    private val TAG = this::class.qualifiedName

    protected lateinit var toneGenerator: ToneGenerator

    private lateinit var thread: Thread

    /**
     * If true, a thread runs this view's [run]. The setter starts that thread, or waits for it
     * to finish when set to false. Volatile, so that the thread's loop sees the change.
     */
    @Volatile
    var running = false
        set(value) {
            // The guard stops a repeated true from starting a second thread. It also stops a false
            // from joining a thread that was never created.
            if (field != value) {
                field = value
                if (value) {
                    thread = Thread(this)
                    thread.start()
                } else {
                    // The field is cleared before the join, so run can see false and return. The
                    // caller blocks until it does.
                    thread.join()
                }
            }
        }

    /**
     * The view takes focus at creation so that key events reach it.
     */
    init {
        isFocusableInTouchMode = true
        focusable = View.FOCUSABLE
        requestFocus()
    }

    /**
     * Hides the mouse pointer over this view.
     */
    override fun onResolvePointerIcon(event: MotionEvent?, pointerIndex: Int): PointerIcon {
        return PointerIcon.getSystemIcon(context, PointerIcon.TYPE_NULL)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Initialize a ToneGenerator.
        toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Release the resources held by the ToneGenerator.
        toneGenerator.release()
    }
}
