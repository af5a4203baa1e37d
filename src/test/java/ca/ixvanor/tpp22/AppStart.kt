package ca.ixvanor.tpp22

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's start in its host (README): `mvn -B -q test-compile exec:exec@start`, on a phone-sized
 * screen. Not one of the tests (its name is outside Surefire's patterns): it starts App and
 * MainActivity, prints what the start screen shows, and exits.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @Test
    fun start() {
        val controller = AppHost.start()
        val activity = controller.get()
        val tabs = activity.findViewById<BottomNavigationView>(R.id.bottom_nav).menu
        val list = activity.findViewById<RecyclerView>(androidx.preference.R.id.recycler_view)
        println("== ${activity.getString(R.string.app_name)} started ==")
        println("Toolbar: ${activity.findViewById<MaterialToolbar>(R.id.toolbar).title}")
        println("Tabs: " + (0 until tabs.size()).joinToString(" | ") { tabs.getItem(it).title })
        println("Entries:")
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            val title = row.findViewById<TextView>(android.R.id.title)?.text ?: continue
            val summary = row.findViewById<TextView>(android.R.id.summary)?.text
            println("  $title" + if (summary.isNullOrEmpty()) "" else " ($summary)")
        }
        AppHost.stop(controller)
    }
}
