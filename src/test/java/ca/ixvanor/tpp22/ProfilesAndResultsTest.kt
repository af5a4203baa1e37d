package ca.ixvanor.tpp22

import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintJobInfo
import android.print.PrintManager
import android.view.View
import android.webkit.WebView
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputLayout
import com.rendatia.ktvflib.core.config.VisualFieldTestPatient
import com.rendatia.ktvflib.core.config.VisualFieldTestPattern
import com.rendatia.ktvflib.core.config.VisualFieldTestResult
import com.rendatia.ktvflib.core.config.VisualFieldTestSide
import com.rendatia.ktvflib.test.strategy.getVisualFieldTestConfigTemplate
import com.rendatia.tpp22.parse.VisualFieldTestRecordParseObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The device's print service, which Robolectric has none of: it takes each job. */
@Implements(PrintManager::class)
class PrintManagerShadow {
    companion object {
        val jobs = mutableListOf<String>()
    }

    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob {
        jobs += name
        return ReflectionHelpers.callConstructor(
            PrintJob::class.java,
            ClassParameter.from(PrintJobInfo::class.java, PrintJobInfo.Builder(null).build()),
            ClassParameter.from(PrintManager::class.java, null)
        )
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintManagerShadow::class])
class ProfilesAndResultsTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @After
    fun tearDown() = AppHost.stop(controller)

    private fun rows(list: Int) = activity.findViewById<RecyclerView>(list).let { recycler ->
        (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun profileRows() = rows(R.id.profiles_recycler_view).map { (it as TextView).text.toString() }

    private fun createProfile(id: String, first: String, last: String) {
        activity.findViewById<View>(R.id.create_new_profile).performClick()
        AppHost.idle()
        for ((field, text) in listOf(R.id.id_field to id, R.id.first_name_field to first, R.id.last_name_field to last)) {
            activity.findViewById<TextInputLayout>(field).editText!!.setText(text)
        }
        activity.findViewById<View>(R.id.dob_field).performClick()
        AppHost.idle()
        val picker = AppHost.currentFragment(activity)!!.parentFragmentManager.fragments
            .filterIsInstance<MaterialDatePicker<*>>().single()
        picker.requireDialog().findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        AppHost.idle()
        // The picker opened on 1 January 1970 (UTC), the unset date of birth.
        assertTrue(activity.findViewById<TextInputLayout>(R.id.dob_field_layout).helperText.toString().endsWith(" yr"))
        activity.findViewById<View>(R.id.save_button).performClick()
        AppHost.idleUntil { AppHost.navController(activity).currentDestination?.id == R.id.selectProfileFragment }
        AppHost.idleUntil { profileRows().any { it.startsWith("$id ") } }
    }

    private fun search(query: String, submit: Boolean = true) {
        activity.findViewById<SearchView>(R.id.search_view).setQuery(query, submit)
        AppHost.idle()
    }

    @Test
    fun createdProfilesAreListedFoundBySearchAndPickingOneStartsTheTestForThatPatient() {
        controller = AppHost.start()
        AppHost.clickEntry(activity, "start_242_screen")
        val stamp = System.nanoTime().toString()
        createProfile("A$stamp", "Ada", "Lovelace")
        createProfile("B$stamp", "Blaise", "Pascal")
        assertTrue(profileRows().indexOfFirst { it.startsWith("B$stamp ") } < profileRows().indexOfFirst { it.startsWith("A$stamp ") })

        search("a$stamp")
        AppHost.idleUntil { profileRows() == listOf("A$stamp Ada Lovelace (%.1f yr)".format(VisualFieldTestPatient(dobMillis = 0).ageYears)) }
        search("pASCAL")
        AppHost.idleUntil { profileRows().size == 1 && profileRows()[0].startsWith("B$stamp ") }
        search("", submit = false)
        AppHost.idleUntil { profileRows().count { it.contains(stamp) } == 2 }

        activity.findViewById<RecyclerView>(R.id.profiles_recycler_view).getChildAt(0).performClick()
        AppHost.idle()
        val nav = AppHost.navController(activity)
        assertEquals(R.id.visualFieldTestFragment, nav.currentDestination?.id)
        val tests = VisualFieldTestFragmentArgs.fromBundle(nav.currentBackStackEntry!!.arguments!!).testSession.tests
        assertEquals(listOf("B$stamp", "B$stamp"), tests.map { it.patient.id })
        assertEquals(listOf(VisualFieldTestSide.RIGHT, VisualFieldTestSide.LEFT), tests.map { it.side })
        assertTrue(tests.all { it.strategyName == "SCREEN" && it.testPoints.isNotEmpty() })
    }

    private fun record(first: String, side: VisualFieldTestSide, strategy: String, start: Long) =
        VisualFieldTestRecordParseObject.fromTest(
            getVisualFieldTestConfigTemplate(
                patient = VisualFieldTestPatient(id = "ID-$first", firstName = first, lastName = "Test"),
                pattern = VisualFieldTestPattern.P24D2, side = side, strategyName = strategy
            ),
            VisualFieldTestResult(isTerminated = true, startTimestampMillis = start, thresholds = listOf(31.0), pointSummaries = listOf(), trials = listOf())
        ).also { it.pin("TEST_RECORD") }

    @Test
    fun resultsListNewestFirstWithoutTrainingAndARowOpensItsPrintableReport() {
        controller = AppHost.start()
        val now = System.currentTimeMillis()
        val older = record("Older", VisualFieldTestSide.LEFT, "STANDARD-2", now - 86_400_000)
        record("Training", VisualFieldTestSide.RIGHT, "TRAIN", now)
        record("Newer", VisualFieldTestSide.RIGHT, "SCREEN", now - 1000)

        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.viewResultsFragment
        AppHost.idle()
        AppHost.idleUntil { rows(R.id.results_recycler_view).size >= 2 }
        val shown = rows(R.id.results_recycler_view).map { row ->
            listOf(R.id.title, R.id.summary, R.id.indicator_od, R.id.indicator_os).map { id ->
                row.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "-" }
            }
        }
        assertEquals(
            listOf(listOf("Newer Test", "ID-Newer", "OD", "-"), listOf("Older Test", "ID-Older", "-", "OS")),
            shown.filter { it[0] in listOf("Newer Test", "Older Test", "Training Test") }
        )

        rows(R.id.results_recycler_view).first { it.findViewById<TextView>(R.id.title).text == "Older Test" }.performClick()
        AppHost.idle()
        val nav = AppHost.navController(activity)
        assertEquals(R.id.viewReportFragment, nav.currentDestination?.id)
        val web = activity.findViewById<WebView>(R.id.web_view)
        val page = "https://appassets.androidplatform.net/assets/report/index.html"
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        val served = shadowOf(web).webViewClient.shouldInterceptRequest(web, object : android.webkit.WebResourceRequest {
            override fun getUrl() = Uri.parse(page)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        })!!
        assertTrue(served.data.bufferedReader().readText().contains("rawData"))

        shadowOf(web).webViewClient.onPageFinished(web, page)
        assertEquals("javascript:window.app.rawData = ${older.data};", shadowOf(web).lastLoadedUrl)
        val print = shadowOf(web).getJavascriptInterface("customPrint")!!
        print.javaClass.getMethod("print").invoke(print)
        AppHost.idle()
        assertEquals(listOf("TPP Document"), PrintManagerShadow.jobs)
    }
}
