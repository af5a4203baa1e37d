/*
 * Polls the server for the newest test message aimed at this device and turns it into a test
 * session when a key is pressed. onResume starts a background thread running run(), which fetches
 * the latest message about every two seconds, parses it with TestParameters.fromMessage, stores
 * the message and its parameters, and posts a prompt to text. The observers set in init route that
 * prompt and the loading flag to the active eye's side through updateUiData. onKey reads the
 * stored parameters, builds the eye configs, records the message id in the preferences so the same
 * message is not started twice, and calls the navigator.
 */
package ca.ixvanor.tpp22.viewmodel

import android.content.SharedPreferences
import android.util.Log
import android.view.KeyEvent
import android.view.View

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import ca.ixvanor.tpp22.StartTestFragment
import ca.ixvanor.tpp22.VisualFieldTestSessionConfig

import com.parse.ParseException
import com.parse.ParseQuery
import com.rendatia.ktvflib.core.config.VisualFieldTestConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestPatient
import com.rendatia.ktvflib.core.config.VisualFieldTestPattern
import com.rendatia.ktvflib.core.config.VisualFieldTestSide
import com.rendatia.ktvflib.test.strategy.getVisualFieldTestConfigTemplate
import com.rendatia.tpp22.parse.MessageParseObject
import com.rendatia.tpp22.parse.PatientProfileParseObject

import java.util.Locale

/**
 * Acts as its own polling thread body and key listener; with a null navigator a key press never
 * starts a test.
 */
class StartTestFromServerViewModel(
    val deviceId: String,
    val navigator: TestNavigator? = null,
    val sharedPreferences: SharedPreferences
): AbstractVisualFieldViewModel(), View.OnKeyListener, Runnable {
    data class TestParameters(
        val patient: VisualFieldTestPatient,
        val pattern: VisualFieldTestPattern,
        val testEyeSequence: String,
        val strategyName: String,
        val addTraining: Boolean,
        val skipInterTestCalibration: Boolean,
        val patientLanguage: String
    ) {
        companion object {
            @Throws(ParseException::class)
            fun fromMessage(message: MessageParseObject): TestParameters {
                val patientObjectId = message.content["patientObjectId"] as? String
                // An unknown pattern name makes valueOf throw IllegalArgumentException.
                val pattern = VisualFieldTestPattern.valueOf(message.content["pattern"] as String)
                // Fetches the patient profile synchronously and pins it locally under
                // "PATIENT_PROFILE", so this must run off the main thread, as it does in run().
                val patient = ParseQuery.getQuery(PatientProfileParseObject::class.java).get(patientObjectId).also { parseObject -> parseObject.pinInBackground("PATIENT_PROFILE") }.toPatient()
                // Only the four sequences that the key handler knows are accepted.
                val testEyeSequence = (message.content["testEyeSequence"] as String).also { require(it.uppercase() in EYE_SEQUENCES) }
                val strategyName = message.content["strategyName"] as String
                val addTraining = message.content["addTraining"] as Boolean
                val skipInterTestCalibration = message.content.getOrDefault("skipInterTestCalibration", false) as Boolean
                val patientLanguage = message.content.getOrDefault("patientLanguage", "en") as String

                return TestParameters(patient, pattern, testEyeSequence, strategyName, addTraining, skipInterTestCalibration, patientLanguage)
            }
        }
    }

    /**
     * Shared between the UI thread and the poller; a poller whose thread is no longer this one
     * leaves its loop.
     */
    @Volatile
    private var thread: Thread? = null
    @Volatile
    private var stopPolling = false
    /**
     * Written by the poller and read by onKey on the UI thread.
     */
    private var message: MessageParseObject? = null
    private var testParameters: TestParameters? = null

    val stopFragment = MutableLiveData(false)

    val loading: LiveData<Boolean>
        get() = _loading
    private val text = MutableLiveData("LOADING")
    private val _loading = MutableLiveData(false)
    /**
     * Updated from each parsed sequence: true when it starts with "RIGHT".
     */
    private val rightEyeActive = MutableLiveData(true) // Default testing right eye first

    private val _leftText = MutableLiveData("LOADING")
    override val leftText: MutableLiveData<String>
        get() = _leftText
    private val _leftLoadingVisibility = MutableLiveData(View.VISIBLE)
    override val leftLoadingVisibility: MutableLiveData<Int>
        get() = _leftLoadingVisibility
    private val _rightText = MutableLiveData("LOADING")
    override val rightText: MutableLiveData<String>
        get() = _rightText
    private val _rightLoadingVisibility = MutableLiveData(View.VISIBLE)
    override val rightLoadingVisibility: MutableLiveData<Int>
        get() = _rightLoadingVisibility

    /**
     * Any change to the active eye, loading flag or text re-renders both sides.
     */
    init {
        rightEyeActive.observeForever {
            updateUiData()
        }
        loading.observeForever {
            updateUiData()
        }
        text.observeForever {
            updateUiData()
        }
    }

    /**
     * With the right eye active, loading true and text "ERROR", rightText becomes "ERROR",
     * rightLoadingVisibility VISIBLE, leftText "" and left INVISIBLE. postValue lets this run on
     * any thread.
     */
    fun updateUiData() {
        val textViewData = if (rightEyeActive.value == true) this.rightText else this.leftText
        val loadingViewData = if (rightEyeActive.value == true) this.rightLoadingVisibility else this.leftLoadingVisibility
        val grayedTextViewData = if (rightEyeActive.value == true) this.leftText else this.rightText
        val grayedLoadingViewData = if (rightEyeActive.value == true) this.leftLoadingVisibility else this.rightLoadingVisibility

        textViewData.postValue(text.value)
        loadingViewData.postValue(if(loading.value == true) View.VISIBLE else View.INVISIBLE)
        grayedTextViewData.postValue("")
        grayedLoadingViewData.postValue(View.INVISIBLE)
    }

    /**
     * Each resume starts a new polling thread; the one of an earlier resume stops at its next
     * check, as it is no longer [thread].
     */
    fun onResume() {
        // Reset before starting, or a pause followed by a resume would make the new thread exit at
        // once.
        stopPolling = false
        thread = Thread(this)
        thread?.start()
    }

    fun onPause() {
        // The thread exits only after its current query and sleeps finish, up to about two seconds
        // later.
        stopPolling = true
    }

    override fun run() {
        // Matches TEST messages for this device, newest updatedAt first, and takes only the top
        // one.
        val parseQuery = ParseQuery.getQuery(MessageParseObject::class.java).whereEqualTo("targetDevice", deviceId).whereEqualTo("messageType", "TEST").orderByDescending("updatedAt")
        while (!stopPolling && thread === Thread.currentThread()) {
            Log.v(TAG, "Polling for test data")
            _loading.postValue(true)
            try {
                // An exception from the query clears both fields below, which shows "NO TEST
                // AVAILABLE".
                val first = parseQuery.first
                try {
                    TestParameters.fromMessage(first).also {
                        rightEyeActive.postValue(it.testEyeSequence.uppercase().startsWith("RIGHT"))
                        testParameters = it
                        // If marking or saving the message throws, the inner catch clears
                        // testParameters, so the screen shows ERROR even though parsing succeeded.
                        first.setReceived(deviceId)
                        first.save()
                    }
                } catch (e: Exception) {
                    testParameters = null
                }
                // The message is kept even when parsing failed, so the screen can tell ERROR from
                // no message.
                message = first
            } catch (e: Exception) {
                message = null
                testParameters = null
            }
            // Local copies give the branches one snapshot and allow smart casts.
            val testParameters = testParameters
            val message = message
            if (message == null) {
                text.postValue("NO TEST\nAVAILABLE")
            } else if (testParameters == null) {
                text.postValue("ERROR")
            } else if (message.objectId == sharedPreferences.getString(PREVIOUS_MESSAGE_OBJECT_ID_KEY, "")) {
                text.postValue("PLEASE SEND\nNEXT TEST")
            } else {
                // Shows "PRESS TO START:", a blank line, then first and last name on separate
                // lines.
                text.postValue(listOf("PRESS TO START:", "", testParameters.patient.firstName, testParameters.patient.lastName).joinToString("\n"))
            }
            // The loading flag stays on for one interval and off for the next, so each pass takes
            // about two seconds plus the query time.
            Thread.sleep(POLL_INTERVAL)
            _loading.postValue(false)
            Thread.sleep(POLL_INTERVAL)
        }
    }

    /**
     * Maps the plain strategy names "FAST" and "STANDARD" to their "-2" variants.
     */
    private fun injectDefaultStrategyName(testParameters: TestParameters): TestParameters {
        // The comparison ignores case, so "Standard" becomes "STANDARD-2"; any other name passes
        // through unchanged.
        return if (testParameters.strategyName.uppercase() == "FAST") testParameters.copy(strategyName = "FAST-2") else if (testParameters.strategyName.uppercase() == "STANDARD") testParameters.copy(strategyName = "STANDARD-2") else testParameters
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        val testParameters = testParameters?.let { injectDefaultStrategyName(it) }
        // Unless override_volume_buttons is set, volume keys return false so the system still
        // changes the volume; any other key can start the test.
        if (!sharedPreferences.getBoolean("override_volume_buttons", false) && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)) {
            return false
        }

        // Only the press starts the test; its release would navigate a second time. A test already
        // run (the screen asks for the next one) is not started again.
        if (testParameters != null && navigator != null && v != null && event?.action == KeyEvent.ACTION_DOWN &&
            message?.objectId != sharedPreferences.getString(PREVIOUS_MESSAGE_OBJECT_ID_KEY, "")) {
            // Each eye config below gets its own copy of this display with only that eye's
            // fixation flag turned on.
            val display = StartTestFragment.getDisplay(v.context)

            val rightEyeConfig = getVisualFieldTestConfigTemplate(patient = testParameters.patient, pattern = testParameters.pattern, side = VisualFieldTestSide.RIGHT, strategyName = testParameters.strategyName, display = display.copy(fixationRightActive = true))
            val leftEyeConfig = getVisualFieldTestConfigTemplate(patient = testParameters.patient, pattern = testParameters.pattern, side = VisualFieldTestSide.LEFT, strategyName = testParameters.strategyName, display = display.copy(fixationLeftActive = true))

            // fromMessage already required one of these four values, so they are the only ones
            // that reach here.
            val configs = when(testParameters.testEyeSequence.uppercase()) {
                "RIGHT ONLY" -> mutableListOf(rightEyeConfig)
                "LEFT ONLY" -> mutableListOf(leftEyeConfig)
                "RIGHT & LEFT" -> mutableListOf(rightEyeConfig, leftEyeConfig)
                "LEFT & RIGHT" -> mutableListOf(leftEyeConfig, rightEyeConfig)
                else -> throw IllegalArgumentException("Cannot start test for ${testParameters.testEyeSequence}")
            }.also {
                // Training is prepended on the first eye's side, background luminance and display;
                // for "LEFT & RIGHT" the list becomes training (left), left, right.
                if (testParameters.addTraining) {
                    it.add(0, VisualFieldTestConfig(testParameters.patient, it.first().side, VisualFieldTestPattern.P24D2, listOf(), "TRAIN", it.first().backgroundLuminance, it.first().display))
                }
            }

            // Stored before navigating, so the next poll sees this id and shows "PLEASE SEND NEXT
            // TEST".
            sharedPreferences.edit().putString(PREVIOUS_MESSAGE_OBJECT_ID_KEY, message?.objectId).putString("user_locale", testParameters.patientLanguage).putBoolean("skip_inter_test_calibration", testParameters.skipInterTestCalibration).apply()

            navigator.navigateToTestSession(VisualFieldTestSessionConfig(configs))

            // Consumes the press so no other handler acts on it.
            return true
        }

        return false
    }

    override fun onStop() {
        // Stops polling and posts true to stopFragment.
        stopPolling = true
        stopFragment.postValue(true)
    }

    interface TestNavigator {
        fun navigateToTestSession(visualFieldTestSessionConfig: VisualFieldTestSessionConfig)
    }

    companion object {
        private val TAG = this::class.qualifiedName
        /**
         * Each polling pass sleeps this long twice.
         */
        private const val POLL_INTERVAL = 1000L
        private const val PREVIOUS_MESSAGE_OBJECT_ID_KEY: String = "previous_message_object_id"
        /**
         * Must match the branches of onKey's when, which throws on any other sequence.
         */
        private val EYE_SEQUENCES = listOf("RIGHT ONLY", "LEFT ONLY", "RIGHT & LEFT", "LEFT & RIGHT")
    }
}
