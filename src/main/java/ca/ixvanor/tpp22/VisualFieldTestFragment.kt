/*
 * Runs the visual field tests listed in the fragment's arguments on a worker thread while the
 * screen is shown, and speaks instructions to the participant along the way. onCreateView copies
 * sensor readings from the view model into the stimulus view and into arrays that the worker
 * reads. onResume starts the worker (run), and onPause clears testRunning, which every worker loop
 * checks before it goes on. For each test, run picks a strategy by name, may wait until the
 * participant is ready, runs trials until the strategy or a limit stops them, and saves the result
 * as a Parse object. Instructor objects turn responses and progress into speech, and when the
 * session ends the worker sends a heartbeat and navigates back.
 */
package ca.ixvanor.tpp22

import android.content.Context
import android.hardware.SensorManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import ca.ixvanor.tpp22.databinding.FragmentVisualFieldBinding
import ca.ixvanor.tpp22.viewmodel.VisualFieldTestViewModel
import ca.ixvanor.tpp22.viewmodel.VisualFieldTestViewModelFactory
import com.rendatia.ktvflib.core.config.VisualFieldTestConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestPattern
import com.rendatia.ktvflib.core.config.VisualFieldTestSide
import com.rendatia.ktvflib.core.config.VisualFieldTestTrial
import com.rendatia.ktvflib.core.config.VisualFieldTestTrialResultData
import com.rendatia.ktvflib.test.VisualFieldTestGraphStrategy
import com.rendatia.ktvflib.test.VisualFieldTestTorontoFieldState
import com.rendatia.ktvflib.test.VisualFieldTestTrainStrategy
import com.rendatia.ktvflib.test.VisualFieldTestVemScreenStrategy
import com.rendatia.ktvflib.test.strategy.VisualFieldTestStrategy
import com.rendatia.ktvflib.test.strategy.VisualFieldTestStrategyInterface
import com.rendatia.ktvflib.test.strategy.VisualFieldTestZestStrategy
import com.rendatia.ktvftestandroid.StimulusSurfaceView
import com.rendatia.ktvftestandroid.VisualFieldTestAndroidAdapter
import com.rendatia.tpp22.parse.HeartbeatParseObject
import com.rendatia.tpp22.parse.VisualFieldTestRecordParseObject
import com.rendatia.tts.TextToSpeechWrapper
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

open class VisualFieldTestFragment : TppFullscreenFragment(), Runnable {
    companion object {
        val TAG = this::class.simpleName

        /**
         * Preference key whose value is a language tag that run applies to the speech engine.
         */
        const val USER_LOCALE = "user_locale"
        /**
         * Preference key; when it is true, a change of eye between tests skips the preparation
         * tracking.
         */
        const val SKIP_INTER_TEST_CALIBRATION = "skip_inter_test_calibration"

        /**
         * True only for exactly five tests where tests 1 and 3 start with SCREEN and tests 2 and 4
         * start with STANDARD. Test 0 is not checked. A name like TORONTO-SCREEN fails the SCREEN
         * check because it starts with TORONTO.
         */
        private fun isTorontoScreeningProtocol(tests: List<VisualFieldTestConfig>): Boolean {
            return if (tests.size != 5)
                false
            else
                if (!tests[1].strategyName.uppercase(Locale.ROOT).startsWith("SCREEN"))
                    false
                else
                    if (!tests[2].strategyName.uppercase(Locale.ROOT).startsWith("STANDARD"))
                        false
                    else
                        if (!tests[3].strategyName.uppercase(Locale.ROOT).startsWith("SCREEN"))
                            false
                        else
                            tests[4].strategyName.uppercase(Locale.ROOT).startsWith("STANDARD")
        }
    }

    /**
     * Read again on every access, so it is null once the fragment is detached or the activity is
     * not a MainActivity.
     */
    val tts: TextToSpeechWrapper? get() = (activity as? MainActivity)?.tts

    private var _binding: FragmentVisualFieldBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws.
     */
    protected val binding get() = _binding!!

    /**
     * Written by the UI-thread observers and read by the worker thread's preparation loop;
     * single-element and three-element arrays keep the references fixed.
     */
    val proximityValue = arrayOf(0f)
    val orientationValue = arrayOf(0f, 0f, 0f)

    private lateinit var viewModel: VisualFieldTestViewModel

    /**
     * The flag is stored in the view model and shared by the lifecycle callbacks and the worker's
     * loops; clearing it makes each loop in run end at its next check.
     */
    var testRunning: Boolean
        get() = viewModel.testRunning
        set(value) {
            viewModel.testRunning = value
        }

    /**
     * The worker running run(); kept so onResume can tell whether a previous worker is still
     * alive.
     */
    private var thread: Thread? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentVisualFieldBinding.inflate(inflater, container, false)

        binding.lifecycleOwner = viewLifecycleOwner

        val sensorManager =
            requireActivity().getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // The factory is given the sensor manager, and the view model publishes orientation and
        // proximity data through the LiveData observed below.
        viewModel = ViewModelProvider(this, VisualFieldTestViewModelFactory(sensorManager))
            .get(VisualFieldTestViewModel::class.java)

        binding.viewModel = viewModel

        // Each orientation sample is copied into the stimulus view for drawing and into
        // orientationValue for the worker's readiness check. require throws unless exactly three
        // values arrive.
        viewModel.orientationSensorData.observe(viewLifecycleOwner) { data: FloatArray ->
            require(data.size == 3)
            binding.stimulusView.orientationRad[0] = data[0]
            binding.stimulusView.orientationRad[1] = data[1]
            binding.stimulusView.orientationRad[2] = data[2]

            orientationValue[0] = data[0]
            orientationValue[1] = data[1]
            orientationValue[2] = data[2]
        }
        // Keeps only the latest proximity reading, which the preparation loop compares against 5.
        viewModel.proximitySensorData.observe(viewLifecycleOwner) {
            require(it.size == 1)
            proximityValue[0] = it[0]
        }

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())

        // When the preference (or its resource default) is true, volume keys are used as
        // visual-field responses; otherwise they keep changing the volume.
        binding.stimulusView.keyAction = (
            if (sharedPreferences.getBoolean(
                    "override_volume_buttons",
                    resources.getBoolean(R.bool.override_volume_buttons_default)
                )
            ) StimulusSurfaceView.KeyAction.VISUAL_FIELD
            else StimulusSurfaceView.KeyAction.VOLUME_CHANGE
        )

        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Sets the view running and testRunning before the worker may start, so a fresh worker
        // does not see a false flag and exit at once.
        binding.stimulusView.running = true
        testRunning = true
        // A worker thread starts on resume unless the one of a quick pause is still running: it
        // sees testRunning again and goes on alone. Its loops end once onPause clears testRunning.
        if (thread?.isAlive != true) thread = Thread(this).also { it.start() }
    }

    override fun onPause() {
        super.onPause()
        // Stops the stimulus view; clearing testRunning ends the worker's loops at their next
        // check.
        binding.stimulusView.running = false
        testRunning = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped here so the view is not held after destruction; binding throws after this point.
        _binding = null
    }

    /**
     * run calls these in order: during preparation onPrepareHeadset or onPreparationScreen
     * repeatedly, then onSwitchingToCurrentTest, then per trial onPreTrial, onPostTrial and
     * onReportProgress, then onCurrentTestFinished, and finally onSwitchingToNextTest or
     * onAllTestsFinished. All calls happen on the worker thread, so blocking speech delays the
     * next trial.
     */
    interface IntraTestCallbacks {
        /**
         * Prepare headset
         */
        fun onPrepareHeadset()

        /**
         * Tell participants to look at the screen
         */
        fun onPreparationScreen()

        /**
         * Switching to current test
         */
        @Throws(InterruptedException::class)
        fun onSwitchingToCurrentTest()

        /**
         * Right before do one trial
         */
        fun onPreTrial(
            nextTrialReport: VisualFieldTestStrategy.NextTrialReport,
            strategy: VisualFieldTestStrategyInterface
        )

        fun onPostTrial(results: List<VisualFieldTestTrialResultData>)

        fun onReportProgress(progress: Double, type: String)

        fun onCurrentTestFinished()

        fun onSwitchingToNextTest()

        fun onAllTestsFinished()
    }

    /**
     * Immutable per-trial-type tally of seen and not-seen responses; copyWithResponse returns a
     * new value with exactly one of the two counts increased by one.
     */
    private data class ResponseCounts(
        val seenCount: Int,
        val notSeenCount: Int
    ) {
        fun copyWithResponse(seen: Boolean): ResponseCounts {
            return copy(
                seenCount = seenCount + (if (seen) 1 else 0),
                notSeenCount = notSeenCount + (if (!seen) 1 else 0),
            )
        }
    }

    private open class BaseInstructor(
        private val tts: TextToSpeechWrapper?,
        private val context: Context
    ) : IntraTestCallbacks {
        /**
         * withDefault only affects getValue, which returns (0, 0) for a type not yet recorded;
         * plain get or indexing would still return null.
         */
        val counts = mutableMapOf<VisualFieldTestTrial.Type, ResponseCounts>()
            .withDefault {
                ResponseCounts(0, 0)
            }

        override fun onPrepareHeadset() {
            tts?.speak(R.string.instruction_put_headset, 0, context = context)
        }

        override fun onPreparationScreen() {
            tts?.speak(R.string.instruction_preparation, 0, context = context)
        }

        @Throws(InterruptedException::class)
        override fun onSwitchingToCurrentTest() {
            tts?.speakBlocking(R.string.instruction_test_starting, 0, context = context)
        }

        override fun onPreTrial(
            nextTrialReport: VisualFieldTestStrategy.NextTrialReport,
            strategy: VisualFieldTestStrategyInterface
        ) {
        }

        /**
         * Only the first result of a trial is counted. Speech fires when the count reaches listed
         * values: for example, a false-positive check seen for the second time gives seenCount 2,
         * which is in (2, 4), so the warning is spoken; a third one gives 3 and stays silent.
         */
        override fun onPostTrial(results: List<VisualFieldTestTrialResultData>) {
            if (results.isNotEmpty()) {
                val result = results[0]

                counts[result.trialType] = counts.getValue(result.trialType)
                    .copyWithResponse(result.seen)

                when (result.trialType) {
                    VisualFieldTestTrial.Type.FALSE_POSITIVE_CHECK ->
                        if (result.seen && listOf(2, 4).contains(
                                counts.getValue(
                                    result.trialType
                                ).seenCount
                            )
                        ) {
                            tts?.speakBlocking(
                                R.string.instruction_false_positive,
                                0,
                                context = context
                            )
                        }

                    VisualFieldTestTrial.Type.FALSE_NEGATIVE_CHECK ->
                        if (!result.seen && listOf(1, 2, 3, 5).contains(
                                counts.getValue(
                                    result.trialType
                                ).notSeenCount
                            )
                        ) {
                            tts?.speakBlocking(
                                R.string.instruction_false_negative,
                                0,
                                context = context
                            )
                        }

                    VisualFieldTestTrial.Type.FIXATION_LOSS_CHECK ->
                        if (result.seen && listOf(1, 2, 3, 5).contains(
                                counts.getValue(
                                    result.trialType
                                ).seenCount
                            )
                        ) {
                            tts?.speakBlocking(
                                R.string.instruction_fixation_loss,
                                0,
                                context = context
                            )
                        }

                    VisualFieldTestTrial.Type.BLINDSPOT_DETECT ->
                        if (result.seen && listOf(2, 4).contains(
                                counts.getValue(
                                    result.trialType
                                ).seenCount
                            )
                        ) {
                            tts?.speakBlocking(
                                R.string.instruction_fixation_loss,
                                0,
                                context = context
                            )
                        }

                    else -> {}
                }
            }
        }

        /**
         * Highest progress reported so far. Because run builds a new instructor for each test,
         * this and counts start fresh per test.
         */
        var prevProgress: Double = 0.0

        /**
         * Speaks at most one milestone per call, when progress first crosses 0.25, 0.5 or 0.75.
         * For example, jumping from 0.2 to 0.8 speaks only the quarter message; prevProgress then
         * becomes 0.8, so the half and three-quarter messages are never spoken. The
         * STANDARD_SECOND type speaks only its message at 0.5.
         */
        override fun onReportProgress(progress: Double, type: String) {
            if (type == "STANDARD_SECOND") {
                if (prevProgress < 0.5 && progress >= 0.5) {
                    tts?.speakBlocking(R.string.instruction_test_two_thirds, 0, context = context)
                }
            } else if (type.startsWith("STANDARD") || type.startsWith("FAST")) {
                if (prevProgress < 0.25 && progress >= 0.25) {
                    tts?.speakBlocking(R.string.instruction_test_one_quarter, 0, context = context)
                } else if (prevProgress < 0.5 && progress >= 0.5) {
                    tts?.speakBlocking(R.string.instruction_test_halfway, 0, context = context)
                } else if (prevProgress < 0.75 && progress >= 0.75) {
                    tts?.speakBlocking(R.string.instruction_test_three_quarters, 0, context = context)
                }
            }

            // max keeps prevProgress from moving backwards, so a lower report cannot cause a
            // milestone to be spoken twice.
            prevProgress = max(progress, prevProgress)
        }

        override fun onCurrentTestFinished() {
        }

        override fun onSwitchingToNextTest() {
            tts?.speakBlocking(R.string.instruction_test_switching, 0, context = context)
        }

        override fun onAllTestsFinished() {
            tts?.speakBlocking(R.string.instruction_test_finished, 0, context = context)
        }
    }

    /**
     * Used when the strategy name is TRAIN; replaces the test-start speech and adds per-trial
     * coaching from the training strategy.
     */
    private class TrainingInstructor(
        val tts: TextToSpeechWrapper?,
        val context: Context
    ) : BaseInstructor(tts, context) {
        @Throws(InterruptedException::class)
        override fun onSwitchingToCurrentTest() {
            // Plays the four parts in order with half-second gaps; Thread.sleep can throw
            // InterruptedException, which the override declares.
            tts?.speakBlocking(R.string.instruction_training_starting_pt1, 0, context = context)
            Thread.sleep(500)
            tts?.speakBlocking(R.string.instruction_training_starting_pt2, 0, context = context)
            Thread.sleep(500)
            tts?.speakBlocking(R.string.instruction_training_starting_pt3, 0, context = context)
            Thread.sleep(500)
            tts?.speakBlocking(R.string.instruction_training_starting_pt4, 0, context = context)
        }

        /**
         * Acts only when the strategy is a VisualFieldTestTrainStrategy and speaks each listed
         * instruction in order, blocking before the trial runs; a null instructions list speaks
         * nothing.
         */
        override fun onPreTrial(
            nextTrialReport: VisualFieldTestStrategy.NextTrialReport,
            strategy: VisualFieldTestStrategyInterface
        ) {
            (strategy as? VisualFieldTestTrainStrategy)?.let {
                it.instructions?.forEach {
                    when (it) {
                        VisualFieldTestTrainStrategy.Instruction.CLICK_IF_SEE ->
                            tts?.speakBlocking(
                                R.string.instruction_training_click,
                                1,
                                context = context
                            )
                        VisualFieldTestTrainStrategy.Instruction.NOT_CLICK_IF_NOT_SEE ->
                            tts?.speakBlocking(
                                R.string.instruction_training_not_click,
                                1,
                                context = context
                            )
                        VisualFieldTestTrainStrategy.Instruction.GOOD ->
                            tts?.speakBlocking(
                                R.string.instruction_training_feedback_good,
                                1,
                                context = context
                            )
                        VisualFieldTestTrainStrategy.Instruction.TRY_AGAIN ->
                            tts?.speakBlocking(
                                R.string.instruction_training_feedback_try_again,
                                1,
                                context = context
                            )
                        else -> {}
                    }
                }
            }
        }

        override fun onCurrentTestFinished() {
            tts?.speakBlocking(R.string.instruction_training_completed, 0, context = context)
        }
    }

    /**
     * Worker body: it runs the tests in order, checks testRunning at each wait, and finishes by
     * sending a heartbeat and popping the screen.
     */
    override fun run() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        // Kept for the last heartbeat, which is also sent after the screen was left.
        val appContext = requireContext().applicationContext

        // A local copy is used only to set the language; the later instructor calls read the
        // property again.
        val tts = tts

        if (tts != null) {
            // Falls back to the resource default tag if the preference is absent; the tag is
            // parsed with Locale.forLanguageTag.
            val userLocale =
                sharedPreferences.getString(USER_LOCALE, getString(R.string.user_locale_default))!!
            val locale = Locale.forLanguageTag(userLocale)
            tts.language = locale
        }

        // Starting true makes the first test always go through preparation tracking.
        var startTracking = true
        // whether the test about to run is announced as a new test
        var switchingTest = true
        // 1-based after the increment in the loop, so tests[testOrdinal] below is the next test;
        // for example, after the first test testOrdinal is 1 and tests[1] is the second test.
        var testOrdinal = 0

        val testSession = VisualFieldTestFragmentArgs.fromBundle(
            requireArguments()
        ).testSession

        for (testConfig in testSession.tests) {
            testOrdinal++

            val heartbeat = HeartbeatParseObject.build(requireContext())
            // The status reads, for example, RUNNING TEST 2/5 for the second of five tests.
            heartbeat.put("source", this::class.simpleName.toString())
            heartbeat.put("status", "RUNNING TEST $testOrdinal/${testSession.tests.size}")
            heartbeat.saveInBackground()

            // A fresh instructor per test resets its response counts and progress milestones.
            val instructor =
                when (testConfig.strategyName.uppercase(Locale.ROOT)) {
                    "TRAIN" -> TrainingInstructor(this.tts, requireContext())
                    else -> BaseInstructor(this.tts, requireContext())
                }

            // The display config is set before the adapter is built from the same test config, and
            // the view's background is taken from the adapter.
            binding.stimulusView.config = testConfig.display
            val adapter = VisualFieldTestAndroidAdapter(
                testConfig, binding.stimulusView
            )
            binding.stimulusView.backgroundValue = adapter.backgroundValue

            // Names are matched in upper case. STANDARD-1 and STANDARD use one strategy with the
            // name normalised to STANDARD, and FAST-1 uses it with FAST. Any other unlisted name
            // throws IllegalArgumentException on the worker thread.
            val strategy = when (testConfig.strategyName.uppercase(Locale.ROOT)) {
                "STANDARD-1", "STANDARD" ->
                    VisualFieldTestZestStrategy.fromTestConfig(testConfig.copy(strategyName = "STANDARD"), adapter)
                "STANDARD-2" ->
                    VisualFieldTestGraphStrategy.fromTestConfig(testConfig, adapter)
                "FAST-1" ->
                    VisualFieldTestZestStrategy.fromTestConfig(testConfig.copy(strategyName = "FAST"), adapter)
                "FAST-2" ->
                    VisualFieldTestGraphStrategy.fromTestConfig(testConfig, adapter)
                "SCREEN" ->
                    VisualFieldTestVemScreenStrategy.fromTestConfig(testConfig, adapter)
                "TRAIN" ->
                    VisualFieldTestTrainStrategy.fromTestConfig(testConfig, adapter)
                "TORONTO-SCREEN" ->
                    VisualFieldTestTorontoFieldState.fromTestConfig(testConfig, adapter)
                "TORONTO-FASTER" ->
                    VisualFieldTestTorontoFieldState.fromTestConfig(testConfig, adapter)
                else -> throw IllegalArgumentException("${testConfig.strategyName} is not available.")
            }

            // Preparation runs before the first test and before a test on a different side, unless
            // skipped by preference.
            if (startTracking) {
                // start tracking user preparation
                binding.stimulusView.renderMode = StimulusSurfaceView.RenderMode.PREPARATION

                when (testConfig.pattern) {
                    // For the two 24 patterns, the horizontal limits depend on side: RIGHT gives
                    // -27 and 21, any other side gives -21 and 27; the vertical limits are ±21.
                    VisualFieldTestPattern.P24D2, VisualFieldTestPattern.P24D2C -> {
                        binding.stimulusView.leftLim =
                            if (testConfig.side == VisualFieldTestSide.RIGHT) (-27.0 to 0.0) else (-21.0 to 0.0)
                        binding.stimulusView.rightLim =
                            if (testConfig.side == VisualFieldTestSide.RIGHT) (21.0 to 0.0) else (27.0 to 0.0)
                        binding.stimulusView.topLim = 0.0 to 21.0
                        binding.stimulusView.bottomLim = 0.0 to -21.0
                    }
                    VisualFieldTestPattern.P30D2 -> {
                        binding.stimulusView.leftLim = -27.0 to 0.0
                        binding.stimulusView.rightLim = 27.0 to 0.0
                        binding.stimulusView.topLim = 0.0 to 27.0
                        binding.stimulusView.bottomLim = 0.0 to -27.0
                    }
                    VisualFieldTestPattern.P10D2 -> {
                        binding.stimulusView.leftLim = -15.0 to 0.0
                        binding.stimulusView.rightLim = 15.0 to 0.0
                        binding.stimulusView.topLim = 0.0 to 15.0
                        binding.stimulusView.bottomLim = 0.0 to -15.0
                    }
                    else -> {}
                }

                // Each tick sleeps 100 ms, so an interval of 80 repeats a prompt about every 8
                // seconds and 160 about every 16 seconds. Tick 0 prompts at once; after a
                // preparation prompt at tick 0 the next is at tick 160.
                var tick: Int = 0
                var interval: Int = 80
                // Waits until the participant has queued a click or the test is stopped.
                // testRunning is read first: once the screen is left, its binding is gone.
                while (testRunning && binding.stimulusView.clicksQueueSize == 0) {
                    if (tick++ % interval == 0) {
                        // Chooses the preparation prompt only when proximity is below 5,
                        // orientation index 1 is within 30 degrees of zero, and index 2 is within
                        // 30 degrees of -π/2; otherwise the headset prompt is spoken.
                        if (proximityValue[0] < 5 &&
                            abs(orientationValue[1]) < Math.toRadians(30.0) &&
                            abs(orientationValue[2] + Math.PI / 2) < Math.toRadians(30.0)
                        ) {
                            instructor.onPreparationScreen()
                            interval = 160
                        } else {
                            instructor.onPrepareHeadset()
                            interval = 80
                        }
                    }
                    Thread.sleep(100)
                }

                // Stopped while waiting: the session ends without running or saving this test.
                if (!testRunning)
                    break

                binding.stimulusView.renderMode = StimulusSurfaceView.RenderMode.STIMULUS
            }

            if (switchingTest) {
                // Skipped when the previous test was on the same side, so consecutive same-side
                // tests run without a new start announcement.
                instructor.onSwitchingToCurrentTest()
            }

            var doOneTrialNum = 0

            // The nanosecond clock gives the duration and the wall clock gives the stored start
            // and stop timestamps.
            val startTimeNano = System.nanoTime()
            val startTimeMillis = System.currentTimeMillis()

            // Only the Toronto strategies have a minimum, read from a string preference. A value
            // that does not parse as an integer falls back to the resource default; other
            // strategies use 0.
            val minNumTrials =
                if (testConfig.strategyName.uppercase(Locale.ROOT) == "TORONTO-SCREEN" ||
                    testConfig.strategyName.uppercase(Locale.ROOT) == "TORONTO-FASTER"
                )
                    sharedPreferences.getString(
                        "min_num_trials_toronto_screen_str",
                        resources.getString(R.string.min_num_trials_toronto_screen_str_default)
                    )?.toIntOrNull()
                        ?: resources.getString(R.string.min_num_trials_toronto_screen_str_default)
                            .toInt()
                else
                    0

            // SCREEN and the Toronto strategies have their own limits, the Toronto one parsed from
            // a string like the minimum; every other strategy uses the general max_num_trials
            // preference.
            val maxNumTrials =
                if (testConfig.strategyName.uppercase(Locale.ROOT) == "SCREEN")
                    sharedPreferences.getInt(
                        "max_num_trials_screen",
                        resources.getInteger(R.integer.max_num_trials_screen_default)
                    )
                else if (testConfig.strategyName.uppercase(Locale.ROOT) == "TORONTO-SCREEN" ||
                    testConfig.strategyName.uppercase(Locale.ROOT) == "TORONTO-FASTER"
                )
                    sharedPreferences.getString(
                        "max_num_trials_toronto_screen_str",
                        resources.getString(R.string.max_num_trials_toronto_screen_str_default)
                    )?.toIntOrNull()
                        ?: resources.getString(R.string.max_num_trials_toronto_screen_str_default)
                            .toInt()
                else
                    sharedPreferences.getInt(
                        "max_num_trials",
                        resources.getInteger(R.integer.max_num_trials_default)
                    )

            // In the five-test Toronto protocol each STANDARD test is announced with the one-third
            // message before its trials begin.
            if (isTorontoScreeningProtocol(testSession.tests) &&
                testConfig.strategyName.uppercase(Locale.ROOT).startsWith("STANDARD")
            )
                this.tts?.speakBlocking(R.string.instruction_test_one_third, 0, context = requireContext())

            // After trial k the counter becomes k; the loop goes on while k stays below
            // maxNumTrials and testRunning holds, and while either the strategy is still running
            // or k-1 is below minNumTrials. With min 2 and max 10, at least three trials run and
            // at most ten; with min 0, one trial always runs.
            do {
                val nextTrialReport = strategy.prepareOneTrial()

                instructor.onPreTrial(nextTrialReport, strategy)

                val trialResult = strategy.doOneTrial(nextTrialReport.nextTrial)

                // Marks the end of the trial; after the callbacks the thread spins until
                // suggestedSleepNanos have passed since this mark, or until testRunning clears.
                val endTimeNano = System.nanoTime()

                instructor.onPostTrial(trialResult.results)

                val progress = nextTrialReport.progress

                if (isTorontoScreeningProtocol(testSession.tests) &&
                    testConfig.strategyName.uppercase(Locale.ROOT).startsWith("STANDARD")
                ) {
                    // The suffix is appended to the full upper-case name, so STANDARD gives
                    // STANDARD_SECOND, while STANDARD-1 gives STANDARD-1_SECOND, which takes the
                    // quarter-milestone branch.
                    instructor.onReportProgress(
                        progress,
                        testConfig.strategyName.uppercase(Locale.ROOT) + "_SECOND"
                    )
                } else {
                    instructor.onReportProgress(
                        progress, testConfig.strategyName.uppercase(
                            Locale.ROOT
                        )
                    )
                }

                while (testRunning && System.nanoTime() - endTimeNano < trialResult.suggestedSleepNanos);

            } while (((doOneTrialNum++) < minNumTrials || trialResult.isRunning) && testRunning && (doOneTrialNum < maxNumTrials))

            val endTimeNano = System.nanoTime()
            val endTimeMillis = System.currentTimeMillis()

            // Skipped when the test was stopped, but the partial result is still timed and saved
            // below.
            if (testRunning)
                instructor.onCurrentTestFinished()
            val result = strategy.visualFieldTestResult.copy(
                durationNanos = endTimeNano - startTimeNano,
                startTimestampMillis = startTimeMillis,
                stopTimestampMillis = endTimeMillis
            )

            val tppResult = VisualFieldTestRecordParseObject.fromTest(testConfig, result)

            // Pinned to the local datastore under TEST_RECORD before the background save. On
            // failure the error is logged, saveEventually queues a retry, and an error heartbeat
            // is sent only if the fragment still has a context.
            tppResult.pin("TEST_RECORD")
            tppResult.saveInBackground { e ->
                if (e != null) {
                    Log.e(TAG, "Error saving test results.", e)
                    tppResult.saveEventually()
                    context?.let {
                        val heartbeat = HeartbeatParseObject.build(it)
                        heartbeat.put("error", "Error saving test results: ${e.message}")
                        heartbeat.saveEventually()
                    }
                }
            }

            // The next test is on the same side: tracking and the start announcement are skipped
            // for it.
            if (testSession.tests.size > testOrdinal &&
                testConfig.side == testSession.tests[testOrdinal].side &&
                testRunning
            ) {
                startTracking = false
                switchingTest = false
            } else if (testSession.tests.size > testOrdinal && testRunning) {
                startTracking = !sharedPreferences.getBoolean(
                    SKIP_INTER_TEST_CALIBRATION,
                    false
                )
                instructor.onSwitchingToNextTest()
                switchingTest = true
            } else {
                // The last test is done or the session was stopped; the finish message is spoken
                // only if the tests ran to the end.
                if (testRunning)
                    instructor.onAllTestsFinished()

                testRunning = false
                break
            }
        }

        // Also reached through the break in the preparation loop, so the flag is false on every
        // path out of the loop.
        testRunning = false

        val heartbeat = HeartbeatParseObject.build(appContext)
        heartbeat.put("source", this::class.simpleName.toString())
        heartbeat.put("status", "ALL TESTS FINISHED")
        heartbeat.saveInBackground()

        // Runs on the UI thread and does nothing if the fragment has already left its activity.
        activity?.runOnUiThread {
            activity?.onBackPressed()
        }
    }
}
