/*
 * Checks that each entry on the Start test screen builds the intended test session. startWith
 * saves the given preferences, starts the app with one stored profile through startWithProfile,
 * and takes the screen's current fragment as StartTestFragment. click performs a preference click
 * and confirms the app reached Select profile. It then reads the session from that destination's
 * arguments and pops back, so the same fragment can be clicked again in a loop. Preferences
 * changed partway through a test are committed and followed by AppHost.idle before the next click,
 * so the fragment reads the new eye order and training flag.
 */
package ca.ixvanor.tpp22

import android.content.Context
import android.media.AudioManager
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference
import androidx.test.core.app.ApplicationProvider
import com.rendatia.ktvflib.core.config.VisualFieldTestPattern.P10D2
import com.rendatia.ktvflib.core.config.VisualFieldTestPattern.P24D2
import com.rendatia.ktvflib.core.config.VisualFieldTestPattern.P30D2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class StartTestFragmentTest {
    /**
     * Assigned in startWith. Every test calls startWith first, because tearDown reads this
     * property unconditionally.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun tearDown() = AppHost.stop(controller)

    /**
     * The cast assumes startWithProfile leaves the app on the Start test tab. Any other current
     * fragment throws ClassCastException here.
     */
    private fun startWith(vararg prefs: Pair<String, Any>): StartTestFragment {
        controller = startWithProfile(*prefs)
        return AppHost.currentFragment(controller.get()) as StartTestFragment
    }

    /** Clicks the entry and returns the session that reached Select profile, as "SIDE STRATEGY PATTERN" lines. */
    private fun click(fragment: StartTestFragment, key: String): List<String> {
        // The nav controller is taken before the click so it reports wherever the click leads.
        val nav = AppHost.navController(controller.get())
        fragment.findPreference<Preference>(key)!!.performClick()
        // Idling runs any work the click posted before the destination is checked.
        AppHost.idle()
        assertEquals(R.id.selectProfileFragment, nav.currentDestination?.id)
        // Each !! requires the destination to carry arguments and a session. A null fails the test
        // with a NullPointerException rather than an assertion message.
        val session = SelectProfileFragmentArgs.fromBundle(nav.currentBackStackEntry!!.arguments!!).testSession!!
        // Popping back returns to the same StartTestFragment, so the next call can click another
        // entry on it.
        nav.popBackStack()
        AppHost.idle()
        // Each test becomes, for example, "RIGHT FAST-2 P10D2 R". The final letter is R when
        // fixationRightActive is set and L otherwise, so the strings also check that each eye's
        // test lights its own fixation.
        return session.tests.map { "${it.side} ${it.strategyName} ${it.pattern}" + if (it.display.fixationRightActive) " R" else " L" }
    }

    /**
     * With default preferences every entry yields two tests, right eye then left, with the mapped
     * strategy and pattern. The key is the assertion message, so a failure names the entry.
     */
    @Test
    fun eachStartEntryBuildsItsStrategyAndPatternForBothEyesRightFirst() {
        val fragment = startWith()
        // Keys map to (strategy name, pattern). Entries ending in _1 expect the -1 strategies, and
        // the other standard and fast entries expect -2.
        val entries = mapOf(
            "start_242_standard" to ("STANDARD-2" to P24D2), "start_242_fast" to ("FAST-2" to P24D2),
            "start_242_screen" to ("SCREEN" to P24D2), "start_242_toronto_screen" to ("TORONTO-SCREEN" to P24D2),
            "start_242_toronto_faster" to ("TORONTO-FASTER" to P24D2), "start_102_standard" to ("STANDARD-2" to P10D2),
            "start_102_fast" to ("FAST-2" to P10D2), "start_302_standard" to ("STANDARD-2" to P30D2),
            "start_302_fast" to ("FAST-2" to P30D2), "start_242_standard_1" to ("STANDARD-1" to P24D2),
            "start_242_fast_1" to ("FAST-1" to P24D2), "start_102_standard_1" to ("STANDARD-1" to P10D2),
            "start_102_fast_1" to ("FAST-1" to P10D2), "start_302_standard_1" to ("STANDARD-1" to P30D2),
            "start_302_fast_1" to ("FAST-1" to P30D2),
        )
        for ((key, expected) in entries) {
            val (strategy, pattern) = expected
            assertEquals(key, listOf("RIGHT $strategy $pattern R", "LEFT $strategy $pattern L"), click(fragment, key))
        }
    }

    @Test
    fun eyeOrderAndTrainingShapeTheSession() {
        // With training on and the left eye first, a TRAIN test on P24D2 comes before both eyes
        // and uses the first eye. This holds even though the clicked entry tests on P10D2.
        val fragment = startWith("add_training" to true, "test_eye_sequence" to "Left & Right")
        assertEquals(listOf("LEFT TRAIN P24D2 L", "LEFT FAST-2 P10D2 L", "RIGHT FAST-2 P10D2 R"), click(fragment, "start_102_fast"))
        val prefs = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
        // commit writes synchronously, so the new values are stored before the next click reads
        // them.
        prefs.edit().putString("test_eye_sequence", "Right only").putBoolean("add_training", false).commit()
        AppHost.idle()
        // Right only with training off leaves a single right-eye test.
        assertEquals(listOf("RIGHT SCREEN P24D2 R"), click(fragment, "start_242_screen"))
        prefs.edit().putString("test_eye_sequence", "Both").commit()
        AppHost.idle()
        // "Both" is not an accepted eye order for this screen. The click throws
        // IllegalArgumentException instead of navigating.
        assertThrows(IllegalArgumentException::class.java) {
            fragment.findPreference<Preference>("start_242_screen")!!.performClick()
        }
    }

    @Test
    fun torontoProtocolTrainsTheFirstEyeThenScreensAndTestsEachEyeInOrder() {
        // With Left only, the Toronto protocol gives training, screening and a STANDARD test, all
        // on P24D2 and all on the left eye.
        val fragment = startWith("test_eye_sequence" to "Left only")
        assertEquals(listOf("LEFT TRAIN P24D2 L", "LEFT SCREEN P24D2 L", "LEFT STANDARD P24D2 L"), click(fragment, "toronto_screening_protocol"))
        PreferenceManager.getDefaultSharedPreferences(fragment.requireContext()).edit().putString("test_eye_sequence", "Right & Left").commit()
        AppHost.idle()
        // With two eyes, only the first eye gets TRAIN. Each eye then gets SCREEN followed by
        // STANDARD, in the order the preference gives.
        assertEquals(
            listOf("RIGHT TRAIN P24D2 R", "RIGHT SCREEN P24D2 R", "RIGHT STANDARD P24D2 R", "LEFT SCREEN P24D2 L", "LEFT STANDARD P24D2 L"),
            click(fragment, "toronto_screening_protocol")
        )
    }

    @Test
    fun volumeBarSetsTheStreamStepAndShowsTheStreamVolumeAsPercent() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The music stream is set to half its maximum before the app starts, so the bar's initial
        // value comes from a known volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0)
        val fragment = startWith()
        val bar = fragment.findPreference<SeekBarPreference>("sound_volume_test")!!
        val min = audio.getStreamMinVolume(AudioManager.STREAM_MUSIC)
        // The bar shows the volume as a rounded percent of the min..max range. For example, with
        // min 0 and max 15, index 15 / 2 = 7 gives round(700 / 15) = 47.
        val percent = Math.round((max / 2 - min) * 100.0 / (max - min)).toInt()
        assertEquals(percent, bar.value)
        assertEquals("$percent%", bar.summary)

        // callChangeListener returns true, meaning the listener accepts the value. 100 sets the
        // stream to its maximum and 0 to its minimum, the two ends of the same mapping.
        assertTrue(bar.callChangeListener(100))
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(bar.callChangeListener(0))
        assertEquals(min, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
