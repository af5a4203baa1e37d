/*
 * Shows a preference screen of test entries and turns a click on one into a list of visual field
 * test configurations, which is passed to the profile selection screen through navigation. The
 * chosen eye sequence, the training setting and the headset geometry read by getDisplay from
 * shared preferences decide which configurations go into that list and in what order. The
 * viewmodel, built from the sensor and audio services, supplies the eye sequence, the music volume
 * step and the headset-worn state that drives an automatic switch to the remote-start screen.
 * While the fragment is resumed, a default-network callback is registered and a heartbeat upload
 * is tried once.
 */
package ca.ixvanor.tpp22

import android.content.Context
import android.content.Intent
import android.hardware.SensorManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference

import ca.ixvanor.tpp22.databinding.FragmentStartTestBinding
import ca.ixvanor.tpp22.viewmodel.StartTestViewModel
import ca.ixvanor.tpp22.viewmodel.StartTestViewModelFactory

import com.google.android.material.snackbar.Snackbar
import com.rendatia.ktvflib.core.config.VisualFieldTestConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestDisplaySystem
import com.rendatia.ktvflib.core.config.VisualFieldTestPatient
import com.rendatia.ktvflib.core.config.VisualFieldTestPattern
import com.rendatia.ktvflib.core.config.VisualFieldTestSide
import com.rendatia.ktvflib.test.strategy.getVisualFieldTestConfigTemplate

import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Screen for starting a local visual field test. Clicking on the various entries starts a test
 * with the chosen strategy and pattern and navigates the user to the profile selection.
 * Provides Android system services to the viewmodel. Extends PreferenceFragment, as the main
 * content in this fragment is represented by a Preference Fragment
 *            defined in res/xml/preference_start_test.xml.
 */
class StartTestFragment : PreferenceFragmentCompat() {

    /**
     * Holds the view binding only between onCreateView and onDestroyView; it is null outside that
     * span.
     */
    private var _binding: FragmentStartTestBinding? = null
    /**
     * Throws a NullPointerException when read outside the view's lifetime, for example by a
     * coroutine that resumes after onDestroyView.
     */
    private val binding: FragmentStartTestBinding
        get() = _binding!!

    /**
     * Assigned in onCreateView before any listener or observer that reads it is attached, so click
     * handlers and observers always see it set.
     */
    lateinit var viewModel: StartTestViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Passes attachToParent = false because the fragment machinery attaches the returned root
        // to the container itself.
        _binding = FragmentStartTestBinding.inflate(inflater, container, false)

        // Needed so the binding can observe LiveData.
        binding.lifecycleOwner = viewLifecycleOwner

        // Captured by the navigation lambdas below, so they navigate from this view and do not go
        // through the binding property.
        val root = binding.root

        // Construct the preference view and insert it into our view.
        val prefView = super.onCreateView(inflater, container, savedInstanceState)
        // The list built by PreferenceFragmentCompat from preference_start_test.xml is nested
        // inside this fragment's own layout, so the layout can add views around it, such as the
        // snackbar anchor.
        binding.innerPreferenceView.addView(prefView)

        // Create the viewModel and connect it to the layout.
        val sensorManager = requireActivity().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Kept in a local as well, because the volume seek bar below needs the stream's min and
        // max steps.
        val audioManager = requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val viewModelFactory = StartTestViewModelFactory(sensorManager, audioManager)
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        // Scoped to this fragment, so a recreated view gets the same viewmodel instance while the
        // fragment itself lives.
        viewModel = ViewModelProvider(this, viewModelFactory).get(StartTestViewModel::class.java)
        // Lets data-binding expressions in the layout read the viewmodel's LiveData.
        binding.viewModel = viewModel

        // Set up the preference subscription.
        prefs.registerOnSharedPreferenceChangeListener(viewModel)

        // Initialize the eye sequence from the stored preference.
        val eyeSequencePref = prefs.getString(
            "test_eye_sequence",
            viewModel.testEyeSequence.value
        )
        // Falls back to the viewmodel's current value when the preference was never stored.
        // postValue applies the value later on the main thread, and the click listeners read it
        // only when tapped.
        viewModel.testEyeSequence.postValue(eyeSequencePref)

        // Skipped entirely when the XML has no such key. The min and max are read once here and
        // shared by the change listener and the observer.
        findPreference<SeekBarPreference>("sound_volume_test")?.let { pref ->
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // getStreamMinVolume exists only from API 28 (P). Older devices use 0 as the lowest
            // step.
            val minVolume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
            } else {
                0
            }
            // Turns the seek bar's 0..100 percent into a stream step inside [minVolume, maxVolume]
            // and applies it at once with the platform's feedback sound.
            pref.setOnPreferenceChangeListener { _, newValue ->
                val audioManager = requireActivity()
                    .getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Example: min 0, max 15, newValue 50 gives 7.5, and toInt truncates this to step
                // 7. Both ends map exactly, so 0 gives min and 100 gives max.
                val newVolume =
                    minVolume + (maxVolume - minVolume) * (newValue as Int) / 100.0
                audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    newVolume.toInt(),
                    AudioManager.FLAG_PLAY_SOUND
                )
                // Returning true lets the preference store and show the new value.
                true
            }
            // Mirrors the stream volume step the viewmodel reports into the seek bar and its
            // summary as a percent of the stream's range, so step 6 of 0..15 shows as "40%".
            viewModel.musicVolumeLiveData.observe(viewLifecycleOwner) { volume ->
                val percent = ((volume - minVolume) * 100.0 / (maxVolume - minVolume)).roundToInt()
                // Setting the value here re-runs the change listener only on user interaction; a
                // programmatic assignment does not call it.
                pref.value = percent
                pref.summary = "$percent%"
            }
        }

        // Each start entry gets its own listener that pairs a strategy name with a stimulus
        // pattern. The same strategy name is reused across the 24-2, 10-2 and 30-2 patterns, and
        // the keys ending in _1 use the "-1" strategy variants.
        findPreference<Preference>("start_242_standard")
            ?.onPreferenceClickListener =
            getStartTestListener("STANDARD-2", VisualFieldTestPattern.P24D2)

        findPreference<Preference>("start_242_fast")
            ?.onPreferenceClickListener =
            getStartTestListener("FAST-2", VisualFieldTestPattern.P24D2)

        findPreference<Preference>("start_242_screen")
            ?.onPreferenceClickListener =
            getStartTestListener("SCREEN", VisualFieldTestPattern.P24D2)

        findPreference<Preference>("start_242_toronto_screen")
            ?.onPreferenceClickListener =
            getStartTestListener("TORONTO-SCREEN", VisualFieldTestPattern.P24D2)

        findPreference<Preference>("start_242_toronto_faster")
            ?.onPreferenceClickListener =
            getStartTestListener("TORONTO-FASTER", VisualFieldTestPattern.P24D2)

        findPreference<Preference>("start_102_standard")
            ?.onPreferenceClickListener =
            getStartTestListener("STANDARD-2", VisualFieldTestPattern.P10D2)

        findPreference<Preference>("start_102_fast")
            ?.onPreferenceClickListener =
            getStartTestListener("FAST-2", VisualFieldTestPattern.P10D2)

        findPreference<Preference>("start_302_standard")
            ?.onPreferenceClickListener =
            getStartTestListener("STANDARD-2", VisualFieldTestPattern.P30D2)

        findPreference<Preference>("start_302_fast")
            ?.onPreferenceClickListener =
            getStartTestListener("FAST-2", VisualFieldTestPattern.P30D2)

        findPreference<Preference>("start_242_standard_1")
            ?.onPreferenceClickListener =
            getStartTestListener("STANDARD-1", VisualFieldTestPattern.P24D2)

        findPreference<Preference>("start_242_fast_1")
            ?.onPreferenceClickListener =
            getStartTestListener("FAST-1", VisualFieldTestPattern.P24D2)

        findPreference<Preference>("start_102_standard_1")
            ?.onPreferenceClickListener =
            getStartTestListener("STANDARD-1", VisualFieldTestPattern.P10D2)

        findPreference<Preference>("start_102_fast_1")
            ?.onPreferenceClickListener =
            getStartTestListener("FAST-1", VisualFieldTestPattern.P10D2)

        findPreference<Preference>("start_302_standard_1")
            ?.onPreferenceClickListener =
            getStartTestListener("STANDARD-1", VisualFieldTestPattern.P30D2)

        findPreference<Preference>("start_302_fast_1")
            ?.onPreferenceClickListener =
            getStartTestListener("FAST-1", VisualFieldTestPattern.P30D2)

        // Unlike the per-strategy entries, this listener builds a fixed multi-test session and
        // ignores the add_training setting.
        findPreference<Preference>("toronto_screening_protocol")
            ?.onPreferenceClickListener = torontoScreenProtocolListener

        findPreference<Preference>("start_remote_mode")
            ?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // Navigates to the fragment that starts tests from the server.
            root.findNavController()
                .navigate(R.id.action_startTestFragment_to_startTestFromServerFragment)
            true
        }

        // Switch to server mode once the headset has been reported as worn more than 11 times.
        viewModel.isInHeadset.observe(
            viewLifecycleOwner,
            object : Observer<Boolean?> {
                // Lives in this observer object, so the count starts again from 0 each time
                // onCreateView builds a new observer.
                var count = 0
                override fun onChanged(isHeadsetIn: Boolean?) {
                    if (isHeadsetIn == true) {
                        // Post-increment compares the old count: reports 1 to 11 see 0..10 and
                        // pass, and the 12th true report (count 11) navigates. False and null
                        // reports are not counted.
                        if (count++ > 10) {
                            root.findNavController()
                                .navigate(R.id.action_startTestFragment_to_startTestFromServerFragment)
                            // Drops every observer this view lifecycle holds on isInHeadset, so
                            // later reports cannot trigger a second navigation from this view.
                            viewModel.isInHeadset.removeObservers(viewLifecycleOwner)
                        }
                    }
                }
            }
        )

        // Returns the binding root that now holds the preference list, not the view built by
        // super.onCreateView.
        return root
    }

    /**
     * Builds a new snackbar on each call. It stays until dismissed, its action opens the system
     * Wi-Fi settings, and it sits above binding.bottomAnchor.
     */
    private fun getNoNetworkSnackbar(): Snackbar {
        return Snackbar.make(
            binding.root,
            "No network connected.",
            Snackbar.LENGTH_INDEFINITE
        )
            .setAction("Wi-Fi Settings") {
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            }
            .setAnchorView(binding.bottomAnchor)
    }

    /**
     * The callback is registered on every resume and unregistered in onPause, so each registration
     * is paired with exactly one unregistration.
     */
    override fun onResume() {
        super.onResume()

        // Initialize the connectivity manager.
        connectivityManager =
            requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // connectivityManager is a lateinit that is first assigned just above, so onPause can only
        // use it after at least one onResume.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)

        // Checks only that a default network exists, not that it reaches the backend. The
        // heartbeat below tests the backend.
        if (connectivityManager.activeNetwork == null) {
            // No active networks.
            getNoNetworkSnackbar().show()
        } else {
            // lifecycleScope belongs to the fragment, not its view, so this coroutine may resume
            // after onDestroyView, when binding already throws.
            lifecycleScope.launch {
                try {
                    // Any failure is logged and ends the coroutine early, so "Connected." is shown
                    // only after a heartbeat that returned normally.
                    StartTestViewModel.uploadHeartbeat(requireContext())
                } catch (exception: Exception) {
                    Log.e(TAG, "Cannot connect to the backend server.", exception)
                    return@launch
                }
                try {
                    // Wrapped in try because binding throws if the view was destroyed while the
                    // heartbeat was suspended; the exception is logged instead of crashing.
                    Snackbar
                        .make(binding.root, "\u2714 Connected.", Snackbar.LENGTH_SHORT)
                        .setAnchorView(binding.bottomAnchor).show()
                } catch (exception: Exception) {
                    Log.e(TAG, "Cannot connect to the backend server.", exception)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Undoes the registration made in onResume, so toasts stop while the screen is not in the
        // foreground.
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not kept alive while the fragment
        // sits on the back stack.
        _binding = null
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Runs during the fragment's onCreate, before onCreateView, so findPreference in
        // onCreateView finds the inflated entries.
        setPreferencesFromResource(R.xml.preference_start_test, rootKey)
    }

    /**
     * Its result is fixed by the eye sequence alone: every sequence starts with a training run for
     * the first eye, followed by a screening test and a standard test on the 24-2 pattern for that
     * eye.
     */
    private val torontoScreenProtocolListener = Preference.OnPreferenceClickListener {
        // Read fresh on each click, so headset settings changed since the screen opened are used.
        val display = getDisplay(requireActivity())
        val yearsForAge65 = 65.0
        // The training runs use a placeholder patient whose date of birth gives an age of 65 at
        // the current time. All text fields are empty.
        val dobMillisForAge65 =
            VisualFieldTestPatient.yearsToDobMillis(yearsForAge65, System.currentTimeMillis())
        // Index map: 0 training right, 1 training left, 2 screening right, 3 standard right, 4
        // screening left, 5 standard left. Each copy of the display turns on the fixation flag of
        // its own eye only.
        val configs = listOf(
            VisualFieldTestConfig(
                VisualFieldTestPatient(
                    "",
                    "",
                    dobMillisForAge65,
                    "",
                    "",
                    "",
                    ""
                ),
                VisualFieldTestSide.RIGHT,
                VisualFieldTestPattern.P24D2,
                listOf(),
                "TRAIN",
                10.0,
                display.copy(fixationRightActive = true, fixationLeftActive = false)
            ),
            VisualFieldTestConfig(
                VisualFieldTestPatient(
                    "",
                    "",
                    dobMillisForAge65,
                    "",
                    "",
                    "",
                    ""
                ),
                VisualFieldTestSide.LEFT,
                VisualFieldTestPattern.P24D2,
                listOf(),
                "TRAIN",
                10.0,
                display.copy(fixationRightActive = false, fixationLeftActive = true)
            ),
            getVisualFieldTestConfigTemplate(
                pattern = VisualFieldTestPattern.P24D2,
                side = VisualFieldTestSide.RIGHT,
                strategyName = "SCREEN"
            ).copy(
                display =
                display.copy(fixationRightActive = true, fixationLeftActive = false)
            ),
            getVisualFieldTestConfigTemplate(
                pattern = VisualFieldTestPattern.P24D2,
                side = VisualFieldTestSide.RIGHT,
                strategyName = "STANDARD"
            ).copy(
                display =
                display.copy(fixationRightActive = true, fixationLeftActive = false)
            ),
            getVisualFieldTestConfigTemplate(
                pattern = VisualFieldTestPattern.P24D2,
                side = VisualFieldTestSide.LEFT,
                strategyName = "SCREEN"
            ).copy(
                display =
                display.copy(fixationRightActive = false, fixationLeftActive = true)
            ),
            getVisualFieldTestConfigTemplate(
                pattern = VisualFieldTestPattern.P24D2,
                side = VisualFieldTestSide.LEFT,
                strategyName = "STANDARD"
            ).copy(
                display =
                display.copy(fixationRightActive = false, fixationLeftActive = true)
            )
        )
        // Matching uppercases the value first, so "Left & Right" matches too. For "LEFT & RIGHT"
        // the order is 1, 4, 5, 2, 3, which means the second eye gets no training run.
        val sessionConfig = when (viewModel.testEyeSequence.value?.uppercase()) {
            "LEFT ONLY" -> VisualFieldTestSessionConfig(
                listOf(configs[1], configs[4], configs[5])
            )
            "RIGHT ONLY" -> VisualFieldTestSessionConfig(
                listOf(configs[0], configs[2], configs[3])
            )
            "LEFT & RIGHT" -> VisualFieldTestSessionConfig(
                listOf(configs[1], configs[4], configs[5], configs[2], configs[3])
            )
            "RIGHT & LEFT" -> VisualFieldTestSessionConfig(
                listOf(configs[0], configs[2], configs[3], configs[4], configs[5])
            )
            else -> null
        }
        // A null config means the stored sequence is null or matches none of the four strings.
        if (sessionConfig != null) {
            binding.root.findNavController().navigate(
                StartTestFragmentDirections
                    .actionStartTestFragmentToSelectProfileFragment(sessionConfig)
            )
        } else {
            // Thrown out of the click handler on the main thread, so an unknown sequence ends the
            // app instead of being ignored.
            throw IllegalArgumentException(
                "Cannot start test for ${viewModel.testEyeSequence.value}"
            )
        }
        // Returning true marks the click as handled.
        true
    }

    /**
     * @param strategyName Strategy name selected from the list of available strategies.
     * @param pattern Pattern of stimulus points for the test.
     * @return Returns a listener for a specific preference that initiates the test.
     */
    private fun getStartTestListener(strategyName: String, pattern: VisualFieldTestPattern) =
        Preference.OnPreferenceClickListener {
            // A training test before each eye can be enabled via the settings.
            val prefAddTrain = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean("add_training", resources.getBoolean(R.bool.add_training_default))

            // Headset geometry is read at click time. Both eyes share it and differ only in which
            // fixation flag is on.
            val display = getDisplay(requireActivity())
            // Index 0 is the right eye and index 1 the left, both with the clicked strategy and
            // pattern.
            val testConfigs = listOf(
                getVisualFieldTestConfigTemplate(
                    pattern = pattern,
                    side = VisualFieldTestSide.RIGHT,
                    strategyName = strategyName
                ).copy(
                    display = display.copy(fixationRightActive = true, fixationLeftActive = false)
                ),
                getVisualFieldTestConfigTemplate(
                    pattern = pattern,
                    side = VisualFieldTestSide.LEFT,
                    strategyName = strategyName
                ).copy(
                    display = display.copy(fixationRightActive = false, fixationLeftActive = true)
                )
            )
            val yearsForAge65 = 65.0

            // Same placeholder patient as in the screening protocol: empty text fields and an age
            // of 65 measured at click time.
            val dobMillisForAge65 =
                VisualFieldTestPatient.yearsToDobMillis(yearsForAge65, System.currentTimeMillis())
            // Always uses the 24-2 pattern and the "TRAIN" strategy, whatever pattern the clicked
            // entry has.
            val trainingConfigs = listOf(
                VisualFieldTestConfig(
                    VisualFieldTestPatient(
                        "",
                        "",
                        dobMillisForAge65,
                        "",
                        "",
                        "",
                        ""
                    ),
                    VisualFieldTestSide.RIGHT,
                    VisualFieldTestPattern.P24D2,
                    listOf(),
                    "TRAIN",
                    10.0,
                    display = display.copy(fixationRightActive = true, fixationLeftActive = false)
                ),
                VisualFieldTestConfig(
                    VisualFieldTestPatient(
                        "",
                        "",
                        dobMillisForAge65,
                        "",
                        "",
                        "",
                        ""
                    ),
                    VisualFieldTestSide.LEFT,
                    VisualFieldTestPattern.P24D2,
                    listOf(),
                    "TRAIN",
                    10.0,
                    display = display.copy(fixationRightActive = false, fixationLeftActive = true)
                )
            )
            // testConfigs holds the chosen test (0 right, 1 left) and trainingConfigs the training
            // runs (0 right, 1 left). When add_training is on, one training run goes before the
            // first eye only.
            val sessionConfig = when (viewModel.testEyeSequence.value?.uppercase()) {
                "LEFT ONLY" -> {
                    // Example: LEFT ONLY with add_training on gives two entries, training left
                    // then the test left; with it off, one entry.
                    if (prefAddTrain) {
                        VisualFieldTestSessionConfig(listOf(trainingConfigs[1], testConfigs[1]))
                    } else {
                        VisualFieldTestSessionConfig(listOf(testConfigs[1]))
                    }
                }
                "RIGHT ONLY" -> {
                    if (prefAddTrain) {
                        VisualFieldTestSessionConfig(listOf(trainingConfigs[0], testConfigs[0]))
                    } else {
                        VisualFieldTestSessionConfig(listOf(testConfigs[0]))
                    }
                }
                "LEFT & RIGHT" -> {
                    // The training run matches the first eye tested, here the left, and the
                    // right-eye test follows with no training before it.
                    if (prefAddTrain) {
                        VisualFieldTestSessionConfig(listOf(trainingConfigs[1], testConfigs[1], testConfigs[0]))
                    } else {
                        VisualFieldTestSessionConfig(listOf(testConfigs[1], testConfigs[0]))
                    }
                }
                "RIGHT & LEFT" -> {
                    if (prefAddTrain) {
                        VisualFieldTestSessionConfig(listOf(trainingConfigs[0], testConfigs[0], testConfigs[1]))
                    } else {
                        VisualFieldTestSessionConfig(listOf(testConfigs[0], testConfigs[1]))
                    }
                }
                else -> null
            }
            // Navigation carries the whole ordered list to profile selection as a navigation
            // argument.
            if (sessionConfig != null) {
                binding.root.findNavController().navigate(
                    StartTestFragmentDirections
                        .actionStartTestFragmentToSelectProfileFragment(sessionConfig)
                )
            } else {
                // Same failure path as the screening protocol: an unrecognised or null sequence
                // throws from the click handler.
                throw IllegalArgumentException(
                    "Cannot start test for ${viewModel.testEyeSequence.value}"
                )
            }
            true
        }

    companion object {
        /**
         * this inside the companion refers to the companion object, so the tag is taken from it.
         */
        private val TAG = this::class.qualifiedName

        /**
         * Used by both listeners, and it never sets a fixation eye: callers copy the result with
         * the flag for the tested eye turned on.
         */
        fun getDisplay(context: Context): VisualFieldTestDisplaySystem {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // Every numeric headset setting is stored as an integer number of thousandths and
            // divided by 1e3, so a stored 39 becomes 0.039. When nothing is stored, the default
            // comes from an integer resource.
            val screenToLensDistance = prefs
                .getInt(
                    "headset_screen_to_lens_distance",
                    context.resources.getInteger(R.integer.headset_screen_to_lens_distance_default)
                ) / 1e3
            val lensToLensDistance = prefs
                .getInt(
                    "headset_inter_lens_distance",
                    context.resources.getInteger(R.integer.headset_inter_lens_distance_default)
                ) / 1e3
            val trayToLensDistance = prefs
                .getInt(
                    "headset_tray_to_lens_distance",
                    context.resources.getInteger(R.integer.headset_tray_to_lens_distance_default)
                ) / 1e3
            // Only one coefficient per color channel is read, so each distortion list holds a
            // single value.
            val k1Red = prefs
                .getInt(
                    "headset_k1_red",
                    context.resources.getInteger(R.integer.headset_k1_red_default)
                ) / 1e3
            val k1Green = prefs
                .getInt(
                    "headset_k1_green",
                    context.resources.getInteger(R.integer.headset_k1_green_default)
                ) / 1e3
            val k1Blue = prefs
                .getInt(
                    "headset_k1_blue",
                    context.resources.getInteger(R.integer.headset_k1_blue_default)
                ) / 1e3
            // Device identity comes from Build and the secure ANDROID_ID setting, not from
            // preferences.
            val deviceManufacturer = Build.MANUFACTURER
            val deviceModel = Build.MODEL
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            // getString returns the "" default when the key is absent, so the !! holds for unset
            // vendor and model.
            return VisualFieldTestDisplaySystem(
                vendor = prefs.getString("headset_vendor", "")!!,
                model = prefs.getString("headset_model", "")!!,
                screenToLensDistance = screenToLensDistance,
                interLensDistance = lensToLensDistance,
                trayToLensDistance = trayToLensDistance,
                distortionCoefficientsRed = listOf(k1Red),
                distortionCoefficientsGreen = listOf(k1Green),
                distortionCoefficientsBlue = listOf(k1Blue),
                deviceManufacturer = deviceManufacturer,
                deviceModel = deviceModel,
                deviceId = androidId,
                fixationRightActive = false,
                fixationLeftActive = false
            )
        }
    }

    /**
     * Assigned in onResume and used in onPause.
     */
    private lateinit var connectivityManager: ConnectivityManager

    /**
     * Toasts report changes of the default network while registered, between onResume and onPause.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                // context is the fragment's nullable context, read on each callback.
                Toast.makeText(context, "Network available", Toast.LENGTH_SHORT).show()
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                Toast.makeText(context, "Network lost", Toast.LENGTH_SHORT).show()
            }

            override fun onUnavailable() {
                super.onUnavailable()
                Toast.makeText(context, "Network unavailable", Toast.LENGTH_SHORT).show()
            }
        }
}
