package ca.ixvanor.tpp22

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnStartTestWithThreeTabsEachOpeningItsScreenAndUpElsewhere() {
        val controller = AppHost.start()
        val activity = controller.get()
        val nav = AppHost.navController(activity)
        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
        val tabs = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)

        assertEquals(App::class.java, activity.application.javaClass)
        assertEquals(R.id.startTestFragment, nav.currentDestination?.id)
        assertEquals("TPP", toolbar.title.toString())
        assertEquals(listOf("Start test", "Results", "Settings"), (0 until tabs.menu.size()).map { tabs.menu.getItem(it).title.toString() })
        assertNull(toolbar.navigationIcon)

        for ((tab, title) in listOf(R.id.viewResultsFragment to "Results", R.id.appPreferenceFragment to "Settings", R.id.startTestFragment to "TPP")) {
            tabs.selectedItemId = tab
            AppHost.idle()
            assertEquals(tab, nav.currentDestination?.id)
            assertEquals(title, toolbar.title.toString())
        }

        nav.navigate(R.id.action_startTestFragment_to_selectProfileFragment)
        AppHost.idle()
        assertEquals("Select profile", toolbar.title.toString())
        assertNotNull(toolbar.navigationIcon)
        AppHost.stop(controller)
    }
}
