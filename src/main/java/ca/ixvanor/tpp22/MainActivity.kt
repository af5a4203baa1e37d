/*
 * Hosts the app's navigation: the layout's NavHostFragment supplies a controller that drives both
 * the bottom navigation bar and the toolbar, which also acts as the action bar. The activity also
 * passes the application's text-to-speech wrapper on to its fragments.
 */
package ca.ixvanor.tpp22

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.rendatia.tts.TextToSpeechWrapper

class MainActivity : AppCompatActivity() {

    /**
     * Null when the application object is not an App.
     */
    val tts: TextToSpeechWrapper?
        get() = (application as? App)?.tts

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val navController =
            (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        findViewById<BottomNavigationView>(R.id.bottom_nav).apply {
            setupWithNavController(navController)
            // Removes the bar's window-insets listener, so the bar gets no insets padding from it.
            setOnApplyWindowInsetsListener(null)
        }
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            setSupportActionBar(this)
            // Only the graph's start destination counts as top level, so every other destination
            // shows an Up arrow.
            val appBarConfiguration = AppBarConfiguration.Builder(navController.graph).build()
            setupWithNavController(navController, appBarConfiguration)
        }
    }
}
