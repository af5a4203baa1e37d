/*
 * Runs the display and response side of a test on the surface's render thread. The test queues
 * stimuli with addDisplayStimuli and collects results with drainExpiredStimuli, keys and touches
 * append timestamps to a click queue, and run draws the shown stimuli each frame. All three paths
 * meet in update under one lock, which stamps display and removal times, matches clicks to a
 * stimulus when it times out, and trims both queues. toPx turns positions from degrees around the
 * fixation into pixels, per eye and per colour channel, using the configured lens geometry and
 * distortion.
 */
package com.rendatia.ktvftestandroid

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import com.rendatia.ktvflib.core.config.VisualFieldTestDisplaySystem
import com.rendatia.ktvflib.core.config.VisualFieldTestSide
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialDisplayData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialResultData
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialResultData.Companion.UNKNOWN
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.pow
import kotlin.math.tan

/**
 * Shows the queued stimuli to each eye of a headset on a grey background and takes the responses
 * from keys and touch. A stimulus is shown from its first update for displayDurationNanos, and
 * expires once that time and its responseTimeoutNanos, both counted from its display, are over.
 * It then comes back from [drainExpiredStimuli], seen when a response fell within
 * responseTimeoutNanos of its display.
 *
 * Stimuli are updated on every frame and on every add and drain, so they expire by time even when
 * nothing is drawn.
 */
class StimulusSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : TppSurfaceView(context, attrs, defStyleAttr, defStyleRes), VisualFieldStimulusDisplay {

    companion object {
        /**
         * Inside the companion object, this refers to the companion, so the tag is its qualified
         * name, which ends in Companion.
         */
        private val TAG = this::class.qualifiedName

        /**
         * Goldmann size III is 0.43° across; each size step doubles the diameter.
         */
        private const val SIZE_III_DEG = 0.43

        /**
         * Half the arm of the crosses marking fixation and field limits, and their line width.
         */
        private const val MARK_DEG = 0.5
        private const val MARK_WIDTH_DEG = 0.1

        /**
         * Expired stimuli and clicks nobody takes (the calibration screen never drains) are kept
         * up to this many, the oldest dropped first.
         */
        private const val MAX_QUEUED = 100
    }

    /**
     * VISUAL_FIELD: every key is a response. VOLUME_CHANGE: volume keys keep their system meaning,
     * other keys are responses. DISTORTION_ADJUST: volume up/down change the first distortion
     * coefficient of every colour by 0.001. Touch is a response in every mode.
     */
    enum class KeyAction { VISUAL_FIELD, VOLUME_CHANGE, DISTORTION_ADJUST }

    /**
     * PREPARATION shows the fixation and the field limits for placing the headset; STIMULUS shows
     * the fixation and the stimuli.
     */
    enum class RenderMode { STIMULUS, PREPARATION }

    /**
     * Volatile because the render thread reads it while other threads replace it; adjustDistortion
     * assigns a modified copy rather than editing the current one.
     */
    @Volatile
    var config = VisualFieldTestDisplaySystem()

    /**
     * Grey level 0..255 of the background.
     */
    @Volatile
    var backgroundValue = 0

    /**
     * Read only by onKeyDown, on the thread that delivers key events.
     */
    var keyAction = KeyAction.VISUAL_FIELD

    /**
     * Setting a mode empties the clicks queue, so a new mode waits for a new click.
     */
    @Volatile
    var renderMode = RenderMode.STIMULUS
        set(value) {
            field = value
            // Cleared under the lock because the render thread's update also trims this queue.
            synchronized(lock) { clicks.clear() }
        }

    /**
     * Device orientation in radians, written by the fragment's sensor observer.
     */
    val orientationRad = FloatArray(3)

    /**
     * Field limits (degX, degY) marked in PREPARATION.
     */
    var leftLim = 0.0 to 0.0
    var rightLim = 0.0 to 0.0
    var topLim = 0.0 to 0.0
    var bottomLim = 0.0 to 0.0

    /**
     * Fixation in degrees from the lens axis, shared by both eyes, plus each eye's offset.
     * Stimulus positions are counted from the fixation.
     */
    var fixationDegX = 0.0
    var fixationDegY = 0.0
    var fixationDegXRightOffset = 0.0
    var fixationDegXLeftOffset = 0.0
    var fixationDegYRightOffset = 0.0
    var fixationDegYLeftOffset = 0.0

    /**
     * Guards stimuli, expired and clicks, which the render thread, the input handlers and the
     * test's calls all reach.
     */
    private val lock = Any()
    /**
     * Stimuli that are still shown or waiting for their timeout, in the order they were added.
     */
    private val stimuli = mutableListOf<VisualFieldTestTrialResultData>()
    /**
     * Timed-out results not yet drained, oldest first.
     */
    private val expired = mutableListOf<VisualFieldTestTrialResultData>()

    /**
     * System.nanoTime of each response not yet dropped.
     */
    private val clicks = ArrayDeque<Long>()

    val clicksQueueSize: Int
        get() = synchronized(lock) { clicks.size }

    /**
     * Copy-on-write, so a listener can be added while onKeyDown is iterating the list.
     */
    private val keyEventListeners = CopyOnWriteArrayList<KeyEvent.Callback>()

    /**
     * Stimuli are grey, so each colour channel is drawn at its own distorted position; LIGHTEN
     * keeps the brighter value per channel over the darker background.
     */
    private val stimulusPaint = Paint().apply {
        isAntiAlias = false
        xfermode = PorterDuffXfermode(PorterDuff.Mode.LIGHTEN)
    }
    private val markPaint = Paint()

    /**
     * The listener's onKeyDown gets every key press before this view handles it.
     */
    fun addKeyEventListener(listener: KeyEvent.Callback) {
        keyEventListeners.add(listener)
    }

    override fun addDisplayStimuli(stimulus: VisualFieldTestTrialDisplayData) {
        synchronized(lock) {
            // Updates first so that stimuli already due settle against the clicks so far. The new
            // stimulus gets its display stamp at the next update, a frame or a call later, not
            // here.
            update(System.nanoTime())
            stimuli.add(
                VisualFieldTestTrialResultData(
                    degX = stimulus.degX,
                    degY = stimulus.degY,
                    seen = false,
                    threshold = stimulus.threshold,
                    weberThreshold = stimulus.weberThreshold,
                    requestThreshold = stimulus.requestThreshold,
                    displayStimulusSize = stimulus.displayStimulusSize,
                    displayARGB = stimulus.displayARGB,
                    displayDurationNanos = stimulus.displayDurationNanos,
                    responseTimeoutNanos = stimulus.responseTimeoutNanos,
                    trialType = stimulus.trialType,
                    side = stimulus.side
                )
            )
        }
    }

    override fun drainExpiredStimuli(): List<VisualFieldTestTrialResultData> {
        synchronized(lock) {
            update(System.nanoTime())
            // Copies and clears within one hold of the lock, so each result is returned once.
            return expired.toList().also { expired.clear() }
        }
    }

    /**
     * Stamps display and removal, moves timed-out stimuli to the expired list and drops the clicks
     * that can answer no stimulus left. Called with the lock held.
     */
    private fun update(now: Long) {
        val iterator = stimuli.listIterator()
        while (iterator.hasNext()) {
            var s = iterator.next()
            // A stimulus's display time is the first update after it was added.
            if (s.displayTimestampNanos == UNKNOWN) s = s.copy(displayTimestampNanos = now)
            // Removal is stamped once, at the first update where shouldDisplay turns false.
            if (s.removeTimestampNanos == UNKNOWN && !s.shouldDisplay(now)) s = s.copy(removeTimestampNanos = now)
            // Only a removed stimulus can expire, so none is reported while it is still displayed.
            if (s.removeTimestampNanos != UNKNOWN && s.shouldTimeout(now)) {
                // The first click from its display to its timeout answers it.
                val response = clicks.firstOrNull { it >= s.displayTimestampNanos && !s.shouldTimeout(it) }
                // Matched clicks stay in the queue, so one click can answer overlapping stimuli.
                // For example, displays at 0 and 100 ms and a click at 150 ms mark both seen if
                // neither has timed out by then.
                expired.add(
                    s.copy(
                        seen = response != null,
                        responseTimestampNanos = response ?: UNKNOWN,
                        timeoutTimestampNanos = now
                    )
                )
                iterator.remove()
            } else {
                iterator.set(s)
            }
        }
        // Clicks before the oldest stimulus left answer nothing; with no stimulus they stay for
        // clicksQueueSize.
        stimuli.minOfOrNull { it.displayTimestampNanos }?.let { oldest -> clicks.removeAll { it < oldest } }
        while (expired.size > MAX_QUEUED) expired.removeAt(0)
        while (clicks.size > MAX_QUEUED) clicks.removeFirst()
    }

    private fun addClick() {
        // Stamped with System.nanoTime, the same clock that update compares display and timeout
        // times against.
        synchronized(lock) { clicks.addLast(System.nanoTime()) }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Listeners see every key, whatever keyAction then does with it, and their return values
        // are ignored.
        keyEventListeners.forEach { it.onKeyDown(keyCode, event) }
        val volumeKey = keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
        // Returning true consumes the key; super.onKeyDown decides for keys that the current mode
        // does not use.
        return when (keyAction) {
            KeyAction.VISUAL_FIELD -> {
                addClick()
                true
            }
            KeyAction.VOLUME_CHANGE ->
                if (volumeKey) {
                    super.onKeyDown(keyCode, event)
                } else {
                    addClick()
                    true
                }
            // In this mode no key counts as a response; touch still does.
            KeyAction.DISTORTION_ADJUST -> when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    adjustDistortion(0.001)
                    true
                }
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    adjustDistortion(-0.001)
                    true
                }
                else -> super.onKeyDown(keyCode, event)
            }
        }
    }

    /**
     * Each colour's first coefficient moves by delta and the rest stay, so [0.100, 0.020] becomes
     * [0.101, 0.020] on volume up.
     */
    private fun adjustDistortion(delta: Double) {
        // An empty list gains its first coefficient.
        fun List<Double>.adjusted() = listOf((firstOrNull() ?: 0.0) + delta) + drop(1)
        // A new config is assigned in one write, so each read of config gets all three lists from
        // the same version.
        config = config.copy(
            distortionCoefficientsRed = config.distortionCoefficientsRed.adjusted(),
            distortionCoefficientsGreen = config.distortionCoefficientsGreen.adjusted(),
            distortionCoefficientsBlue = config.distortionCoefficientsBlue.adjusted()
        )
        Log.d(TAG, "distortion R ${config.distortionCoefficientsRed} G ${config.distortionCoefficientsGreen} B ${config.distortionCoefficientsBlue}")
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only the finger going down counts, so a held press or a swipe is one response.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) addClick()
        return true
    }

    override fun run() {
        while (running) {
            // While the surface is invalid, the loop spins without drawing. Robolectric's holder
            // has no surface at all.
            if (holder.surface?.isValid == true) {
                val now = System.nanoTime()
                // Only the update and the filtered copy happen under the lock; drawing happens
                // outside it, so key and touch input are not held up by a frame.
                val shown = synchronized(lock) {
                    update(now)
                    stimuli.filter { it.shouldDisplay(now) }
                }
                val canvas = holder.lockHardwareCanvas()
                canvas.save()
                // Clamped so that an out-of-range setting still gives a valid grey.
                val v = backgroundValue.coerceIn(0, 255)
                canvas.drawARGB(255, v, v, v)
                // An eye whose fixation is off in config gets only the background.
                val eyes = listOfNotNull(
                    VisualFieldTestSide.RIGHT.takeIf { config.fixationRightActive },
                    VisualFieldTestSide.LEFT.takeIf { config.fixationLeftActive }
                )
                when (renderMode) {
                    RenderMode.PREPARATION -> eyes.forEach { side ->
                        listOf(leftLim, rightLim, topLim, bottomLim).forEach {
                            drawCross(canvas, it.first, it.second, side, Color.WHITE)
                        }
                        drawCross(canvas, 0.0, 0.0, side, Color.BLACK)
                    }
                    RenderMode.STIMULUS -> {
                        // Stimuli are drawn after the fixation; with LIGHTEN, a stimulus brighter
                        // than the black cross shows over it.
                        eyes.forEach { drawCross(canvas, 0.0, 0.0, it, Color.BLACK) }
                        shown.forEach { drawStimulus(canvas, it) }
                    }
                }
                canvas.restore()
                holder.unlockCanvasAndPost(canvas)
            }
        }
    }

    private fun mmToPx(mm: Double) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm.toFloat(), resources.displayMetrics)

    /**
     * Screen length of an angle seen through the lens, before distortion.
     */
    private fun degToPx(deg: Double) = mmToPx(config.screenToLensDistance * 1000 * tan(Math.toRadians(deg)))

    /**
     * Where a point (degX, degY) from the fixation of one eye falls on the screen. The eye's lens
     * axis meets the screen interLensDistance / 2 right or left of the view's centre and
     * trayToLensDistance above its bottom edge. An angle a from the axis lies
     * screenToLensDistance * tan(a) from it, stretched by 1 + k1 r^2 + k2 r^4 + ... with r the
     * tan of the angle, for the lens distortion. For example, 10° at 37 mm is 6.5 mm.
     */
    private fun toPx(degX: Double, degY: Double, side: VisualFieldTestSide, k: List<Double>): PointF {
        // One read of the volatile config, so every distance in this call comes from one version.
        val config = config
        val right = side == VisualFieldTestSide.RIGHT
        // Angles add before the tan: a stimulus at 5° with fixation 2° and a right offset of 1°
        // gives tan 8°, about 0.141.
        val x = tan(Math.toRadians(degX + fixationDegX + if (right) fixationDegXRightOffset else fixationDegXLeftOffset))
        val y = tan(Math.toRadians(degY + fixationDegY + if (right) fixationDegYRightOffset else fixationDegYLeftOffset))
        val r2 = x * x + y * y
        // Coefficient i multiplies r2 to the power i + 1, so an empty list means no distortion.
        // For example, r2 of 0.04 with [0.1] stretches by 1.004, so 0.037 m becomes 37.148 mm.
        val mm = config.screenToLensDistance * 1000 * k.foldIndexed(1.0) { i, s, ki -> s + ki * r2.pow(i + 1) }
        // Converts metres to millimetres and halves the result for one eye; the left eye's axis
        // lies the same distance left of centre.
        val centreX = width / 2F + (if (right) 1 else -1) * mmToPx(config.interLensDistance * 1000 / 2)
        val centreY = height - mmToPx(config.trayToLensDistance * 1000)
        // Screen y grows downward, so a positive degY moves the point up.
        return PointF(centreX + mmToPx(x * mm), centreY - mmToPx(y * mm))
    }

    private fun drawCross(canvas: Canvas, degX: Double, degY: Double, side: VisualFieldTestSide, color: Int) {
        // Marks use only the green coefficients, so each cross is placed once rather than per
        // channel.
        val p = toPx(degX, degY, side, config.distortionCoefficientsGreen)
        // Arm length and width are not distorted; only the cross's centre goes through toPx.
        val h = degToPx(MARK_DEG)
        markPaint.color = color
        markPaint.strokeWidth = degToPx(MARK_WIDTH_DEG)
        canvas.drawLine(p.x - h, p.y, p.x + h, p.y, markPaint)
        canvas.drawLine(p.x, p.y - h, p.x, p.y + h, markPaint)
    }

    private fun drawStimulus(canvas: Canvas, s: VisualFieldTestTrialResultData) {
        // Size 3 is 0.43° across and each step doubles it, so size 5 is 1.72° across, a radius of
        // 0.86°.
        val radius = degToPx(SIZE_III_DEG * 2.0.pow(s.displayStimulusSize - 3) / 2)
        listOf(
            Color.RED to config.distortionCoefficientsRed,
            Color.GREEN to config.distortionCoefficientsGreen,
            Color.BLUE to config.distortionCoefficientsBlue
        ).forEach { (channel, k) ->
            val p = toPx(s.degX, s.degY, s.side, k)
            // Color.RED, GREEN and BLUE carry full alpha, so the mask keeps the stimulus's alpha
            // and one channel. Where the three circles coincide, LIGHTEN rebuilds the original
            // grey.
            stimulusPaint.color = s.displayARGB and channel
            canvas.drawCircle(p.x, p.y, radius, stimulusPaint)
        }
    }
}
