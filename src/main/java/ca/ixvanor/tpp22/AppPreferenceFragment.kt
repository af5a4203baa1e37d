/*
 * Builds a settings and diagnostics screen. It wraps an XML preference list in a data-bound layout
 * and adds live sensor readouts, navigation to calibration and pattern-preview screens, brightness
 * controls, system Settings shortcuts and device information. onCreatePreferences inflates the
 * preference tree before onCreateView runs, so the findPreference lookups there can find the
 * entries they wire, and absent keys are skipped by the safe calls. Sensor values flow from the
 * view model's LiveData into preference summaries, observed with the view lifecycle. Click
 * handlers either navigate through the bound root view's nav controller or start system
 * activities, and the binding is usable only between onCreateView and onDestroyView.
 */
package ca.ixvanor.tpp22

import android.content.Context
import android.content.Intent
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavDirections
import androidx.navigation.findNavController
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import ca.ixvanor.tpp22.databinding.FragmentAppPreferenceBinding
import com.google.android.material.snackbar.Snackbar
import com.rendatia.ktvflib.core.config.VisualFieldTestDisplaySystem
import com.rendatia.ktvflib.core.config.VisualFieldTestPattern
import com.rendatia.ktvflib.core.config.VisualFieldTestPointConfig
import com.rendatia.ktvflib.core.config.VisualFieldTestSide
import com.rendatia.ktvflib.test.strategy.getVisualFieldTestConfigTemplate
import kotlin.math.cos
import kotlin.math.sin

class AppPreferenceFragment : PreferenceFragmentCompat() {
    companion object {
        private val TAG = this::class.qualifiedName
    }

    /**
     * Set in onCreateView and cleared in onDestroyView, so the binding getter below throws if it
     * is read outside that window, for example by a click arriving after the view is gone.
     */
    private var _binding: FragmentAppPreferenceBinding? = null
    private val binding get() = _binding!!

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Runs from the fragment's onCreate, before onCreateView, so every preference key looked
        // up later already exists in the hierarchy.
        setPreferencesFromResource(R.xml.preference_app_preference, rootKey)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The list view built by PreferenceFragmentCompat is added into innerPreferenceView, so
        // the returned root holds the custom layout with the preference list nested inside it.
        val superView = super.onCreateView(inflater, container, savedInstanceState)
        _binding = FragmentAppPreferenceBinding.inflate(inflater, container, false).apply {
            // Lets data-binding expressions in the layout observe LiveData on the view model for
            // as long as the view lives.
            lifecycleOwner = viewLifecycleOwner
            innerPreferenceView.addView(superView)
        }
        val root = binding.root

        // viewModel
        val viewModel = ViewModelProvider(
            this,
            AppPreferenceViewModelFactory(
                requireActivity().getSystemService(Context.SENSOR_SERVICE) as SensorManager
            )
        )[AppPreferenceViewModel::class.java]
        // The factory passes in the activity's SensorManager, and ViewModelProvider keeps one
        // instance per fragment, so sensor sources survive view recreation.
        binding.viewModel = viewModel

        // Get shared preferences
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext())

        // View model Live Data
        viewModel.run {
            // Each call shows every component of the reading in the preference summary,
            // comma-separated, with two decimals unless a transform is given.
            bindSensorDataToPreference("gravity_sensor", getGravitySensorData())
            // Rotation-vector components are shown with four decimals, e.g. 0.12345 becomes
            // "0.1235" (the decimal separator follows the default locale).
            bindSensorDataToPreference(
                "rotation_vector_sensor", getRotationVectorSensorData(), transform = { String.format("%.4f", it) }
            )
            bindSensorDataToPreference("proximity_sensor", getProximitySensorData())
            bindSensorDataToPreference("light_sensor", getLightSensorData())
            bindSensorDataToPreference("geomagnetic_sensor", getMagneticFieldSensorData())
            // Components are taken as radians and shown as whole degrees, e.g. 1.5708 becomes
            // "90°".
            bindSensorDataToPreference(
                "orientation_sensor", getOrientationSensorData(), transform = { String.format("%.0f°", Math.toDegrees(it.toDouble())) }
            )
        }

        // Actions
        bindActionToPreference(
            "live_query_test",
            R.id.action_appPreferenceFragment_to_calibLiveQueryFragment
        )
        bindActionToPreference(
            "luminance_calibration",
            R.id.action_appPreferenceFragment_to_brightnessFragment
        )
        bindActionToPreference(
            "binocular_calibration",
            R.id.action_appPreferenceFragment_to_visualFieldCalibrationFragment
        )

        // setBrightnessOverride is called with 1F on click and with -1F when the snackbar goes
        // away, so the override lasts only while the message is shown.
        findPreference<Preference>("max_brightness_window")?.setOnPreferenceClickListener {
            setBrightnessOverride(requireActivity(), 1F)

            Snackbar.make(root, R.string.brightness_test_on, Snackbar.LENGTH_LONG)
                .addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        // The fragment may be detached by the time the snackbar is dismissed; then
                        // activity is null and the reset is skipped.
                        activity?.let { activity -> setBrightnessOverride(activity, -1F) }
                    }
                }).show()
            true
        }

        findPreference<Preference>("max_brightness_system")?.setOnPreferenceClickListener {
            // Writing system settings requires the WRITE_SETTINGS grant, and putInt throws
            // SecurityException without it, so without the grant the system screen that gives it
            // is opened instead.
            if (!Settings.System.canWrite(requireContext())) {
                startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:${requireContext().packageName}")))
                return@setOnPreferenceClickListener true
            }
            // Manual mode is set first because in automatic mode the stored SCREEN_BRIGHTNESS
            // value does not drive the display.
            Settings.System.putInt(
                requireContext().contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
            )
            // 255 is the top of the SCREEN_BRIGHTNESS range.
            Settings.System.putInt(
                requireContext().contentResolver,
                Settings.System.SCREEN_BRIGHTNESS,
                255
            )

            // The value is read back from Settings rather than echoing 255, so the message shows
            // what the system actually stored.
            Snackbar.make(
                root,
                "Manual brightness set to: ${
                    Settings.System.getInt(
                        requireContext().contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS
                    )
                }. You need to change the settings back manually.",
                Snackbar.LENGTH_LONG
            )
                .setAction(R.string.settings) {
                    // The action opens the display settings screen, where the user must restore
                    // brightness and mode by hand.
                    startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS))
                }.show()
            true
        }

        // test of visual field pattern
        findPreference<Preference>("view_pattern_242_right")?.setOnPreferenceClickListener {
            // Starts from the device display description and turns on only the right-eye fixation;
            // the left-eye handler below mirrors this.
            val display = StartTestFragment.getDisplay(requireActivity())
                .copy(fixationRightActive = true, fixationLeftActive = false)
            val config =
                getVisualFieldTestConfigTemplate(
                    pattern = VisualFieldTestPattern.P24D2,
                    side = VisualFieldTestSide.RIGHT,
                    strategyName = "STANDARD"
                ).copy(display = display)
            // The Safe Args direction carries the whole config as a navigation argument to the
            // pattern preview screen.
            val action =
                AppPreferenceFragmentDirections.actionAppPreferenceFragmentToVisualFieldViewPatternFragment(
                    config
                )
            root.findNavController().navigate(action)

            true
        }

        findPreference<Preference>("view_pattern_242_left")?.setOnPreferenceClickListener {
            val display = StartTestFragment.getDisplay(requireActivity())
                .copy(fixationRightActive = false, fixationLeftActive = true)
            val config =
                getVisualFieldTestConfigTemplate(
                    pattern = VisualFieldTestPattern.P24D2,
                    side = VisualFieldTestSide.LEFT,
                    strategyName = "STANDARD"
                )
                .copy(display = display)
            val action =
                AppPreferenceFragmentDirections.actionAppPreferenceFragmentToVisualFieldViewPatternFragment(
                    config
                )
            root.findNavController().navigate(action)

            true
        }

        findPreference<Preference>("view_pattern_grid")?.setOnPreferenceClickListener {
            // Builds 67 azimuth steps times 12 altitude lines times two orientations, 1608 points
            // indexed 0 to 1607. A point where both coordinates fall on the 6-degree lines, such
            // as (-27, -33), is added twice under different indices.
            val points = mutableListOf<VisualFieldTestPointConfig>()
            var index = 0
            // Horizontal and vertical lines every 6 degrees
            for (azimuth in -33..33) {
                for (altitude in -33..33 step 6) {
                    // Point on a horizontal line: azimuth varies in 1-degree steps while altitude
                    // stays on a line.
                    points += VisualFieldTestPointConfig(
                        index++,
                        azimuth.toDouble(),
                        altitude.toDouble(),
                        0.0,
                        isOutput = false,
                        isBlindspot = false,
                        side = VisualFieldTestSide.LEFT
                    )
                    // The same pair with coordinates swapped, giving the matching point on a
                    // vertical line.
                    points += VisualFieldTestPointConfig(
                        index++,
                        altitude.toDouble(),
                        azimuth.toDouble(),
                        0.0,
                        isOutput = false,
                        isBlindspot = false,
                        side = VisualFieldTestSide.LEFT
                    )
                }
            }

            // Headset coefficients are stored as integers scaled by 1000, e.g. 250 becomes 0.25,
            // and a missing key reads as 0, giving 0.0. Both fixations are active because the
            // points are not tied to one eye.
            val display = VisualFieldTestDisplaySystem(
                screenToLensDistance = 0.037,
                interLensDistance = 0.062,
                trayToLensDistance = 0.035,
                distortionCoefficientsRed = listOf(sharedPref.getInt("headset_k1_red", 0) / 1000.0),
                distortionCoefficientsGreen = listOf(sharedPref.getInt("headset_k1_green", 0) / 1000.0),
                distortionCoefficientsBlue = listOf(sharedPref.getInt("headset_k1_blue", 0) / 1000.0),
                deviceManufacturer = Build.MANUFACTURER,
                deviceModel = Build.MODEL,
                fixationRightActive = true,
                fixationLeftActive = true
            )
            // The template supplies everything but the points and display, which are replaced by
            // the generated grid and the display built above.
            val config =
                getVisualFieldTestConfigTemplate(
                    ageYears = 100.0,
                    pattern = VisualFieldTestPattern.P24D2,
                    side = VisualFieldTestSide.LEFT
                )
                .copy(
                    testPoints = points,
                    display = display
                )
            val action =
                AppPreferenceFragmentDirections.actionAppPreferenceFragmentToVisualFieldViewPatternFragment(
                    config
                )
            root.findNavController().navigate(action)

            true
        }

        findPreference<Preference>("view_pattern_circular")?.setOnPreferenceClickListener {
            val points = mutableListOf<VisualFieldTestPointConfig>()
            var index = 0
            // Concentric circles every 6 degrees, one point every 5 degrees of angle
            for (radius in 3..33 step 6) {
                for (angle in 0 until 360 step 5) {
                    // Six radii (3, 9, 15, 21, 27, 33) times 72 angles give 432 points; e.g.
                    // radius 9 at 90 degrees lands at about (0, 9).
                    points += VisualFieldTestPointConfig(
                        index++,
                        radius * cos(Math.toRadians(angle.toDouble())),
                        radius * sin(Math.toRadians(angle.toDouble())),
                        0.0,
                        isOutput = false,
                        isBlindspot = false,
                        side = VisualFieldTestSide.LEFT
                    )
                }
            }

            // Built the same way as the grid preview's display, from the same stored coefficients.
            val display = VisualFieldTestDisplaySystem(
                screenToLensDistance = 0.037,
                interLensDistance = 0.062,
                trayToLensDistance = 0.035,
                distortionCoefficientsRed = listOf(sharedPref.getInt("headset_k1_red", 0) / 1000.0),
                distortionCoefficientsGreen = listOf(sharedPref.getInt("headset_k1_green", 0) / 1000.0),
                distortionCoefficientsBlue = listOf(sharedPref.getInt("headset_k1_blue", 0) / 1000.0),
                deviceManufacturer = Build.MANUFACTURER,
                deviceModel = Build.MODEL,
                fixationRightActive = true,
                fixationLeftActive = true
            )
            val config =
                getVisualFieldTestConfigTemplate(
                    ageYears = 100.0,
                    pattern = VisualFieldTestPattern.P24D2,
                    side = VisualFieldTestSide.LEFT
                )
                .copy(
                    testPoints = points,
                    display = display
                )
            val action =
                AppPreferenceFragmentDirections.actionAppPreferenceFragmentToVisualFieldViewPatternFragment(
                    config
                )
            root.findNavController().navigate(action)

            true
        }

        // Settings
        findPreference<Preference>("system_wifi_settings")?.setOnPreferenceClickListener {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            true
        }

        findPreference<Preference>("system_bluetooth_settings")?.setOnPreferenceClickListener {
            startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
            true
        }

        findPreference<Preference>("system_settings")?.setOnPreferenceClickListener {
            startActivity(Intent(Settings.ACTION_SETTINGS))
            true
        }

        // Opens the update page in whichever app handles ACTION_VIEW for web addresses.
        findPreference<Preference>("update_tpp")?.setOnPreferenceClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://updates.example")
                )
            )
            true
        }

        // System Info
        bindSystemInfo()

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Drops the binding so the destroyed view hierarchy is not held by the fragment.
        _binding = null
    }

    /**
     * Observers are tied to viewLifecycleOwner, so they are removed when the view is destroyed and
     * re-added on the next onCreateView.
     */
    private fun bindSensorDataToPreference(
        key: CharSequence,
        liveData: LiveData<FloatArray>,
        transform: (Float) -> CharSequence = { String.format("%.2f", it) }
    ) {
        // If the key is missing, the LiveData is never observed.
        findPreference<Preference>(key)?.let { preference ->
            liveData.observe(viewLifecycleOwner) { data ->
                preference.summary =
                    data.joinToString(separator = ", ", transform = transform)
            }
        }
    }

    /**
     * Navigates by action resource ID; returning true marks the click as handled.
     */
    private fun bindActionToPreference(key: CharSequence, resId: Int) {
        findPreference<Preference>(key)?.setOnPreferenceClickListener {
            binding.root.findNavController().navigate(resId)
            true
        }
    }

    /**
     * Overload for Safe Args directions whose arguments are fixed when the listener is bound, not
     * when it is clicked.
     */
    private fun bindActionToPreference(key: CharSequence, directions: NavDirections) {
        findPreference<Preference>(key)?.setOnPreferenceClickListener {
            binding.root.findNavController().navigate(directions)
            true
        }
    }

    /**
     * Summaries are filled once when the view is created and are not refreshed afterwards.
     */
    private fun bindSystemInfo() {
        findPreference<Preference>("system_dpi")?.summary =
            "${resources.displayMetrics.xdpi}, ${resources.displayMetrics.ydpi}"

        findPreference<Preference>("android_version")?.summary = Build.VERSION.RELEASE

        findPreference<Preference>("app_version")?.summary = BuildConfig.VERSION_NAME
        findPreference<Preference>("device_model")?.summary = "${Build.MANUFACTURER} ${Build.MODEL}"
        // Shows the device's ANDROID_ID from secure settings.
        findPreference<Preference>("android_id")?.summary = Settings.Secure.getString(
            requireContext().contentResolver,
            Settings.Secure.ANDROID_ID
        )
        // The licence text is resolved now and passed as a navigation argument, so the text screen
        // needs no resource lookup of its own.
        val text = resources.getString(R.string.open_source_licenses)
        bindActionToPreference(
            "open_source_licenses",
            AppPreferenceFragmentDirections.actionAppPreferenceFragmentToTextFragment(text)
        )
    }
}
