/*
 * Sets up the application process: at creation it registers Parse subclasses, initializes Parse
 * against one of two server configurations chosen from a stored preference, then starts the
 * text-to-speech wrapper. A process-lifecycle observer, registered at construction, records each
 * foreground and background transition twice: as an "appStatus" preference and as a heartbeat
 * object saved in the background. Going to the background schedules a delayed one-time
 * HeartbeatWorker, and returning to the foreground cancels it along with two other unique
 * heartbeat work names. Parse is configured once in onCreate, so a changed server preference takes
 * effect only in a new process.
 */
package ca.ixvanor.tpp22

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.preference.PreferenceManager
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.parse.Parse
import com.parse.ParseObject
import com.rendatia.tpp22.parse.HeartbeatParseObject
import com.rendatia.tpp22.parse.MessageParseObject
import com.rendatia.tpp22.parse.PatientProfileParseObject
import com.rendatia.tpp22.parse.VisualFieldTestRecordParseObject
import com.rendatia.tpp22.worker.HeartbeatWorker
import com.rendatia.tts.TextToSpeechWrapper
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class App : Application() {
    private val TAG = this::class.qualifiedName ?: ""

    /**
     * Tied to the process lifecycle rather than to any activity, so it outlives individual
     * screens; it is initialized in onCreate, once a Context exists.
     */
    val tts = TextToSpeechWrapper(ProcessLifecycleOwner.get().lifecycle)

    init {
        // Runs during construction, before onCreate; process ON_START is dispatched only once an
        // activity starts, which is after Parse has been initialized in onCreate.
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleListener(this))
    }

    class AppLifecycleListener(context: Context) : DefaultLifecycleObserver {
        /**
         * A weak reference keeps the observer from holding the Application reachable; if it has
         * been cleared, both callbacks do nothing.
         */
        private val context = WeakReference(context)

        override fun onStart(owner: LifecycleOwner) {
            context.get()?.let { appContext ->
                PreferenceManager.getDefaultSharedPreferences(appContext)
                    .edit()
                    .putString(APP_STATUS, "START")
                    .apply()
                HeartbeatParseObject.build(appContext).let {
                    it.put("source", "AppLifecycleListener")
                    it.put("status", "START")
                    it.saveInBackground()
                }
                // Cancels the pending background heartbeat; the _1 and _2 names are cancelled too,
                // so work enqueued under them elsewhere also stops while the app is in the
                // foreground.
                WorkManager.getInstance(appContext).cancelUniqueWork("HeartbeatWorker")
                WorkManager.getInstance(appContext).cancelUniqueWork("HeartbeatWorker_1")
                WorkManager.getInstance(appContext).cancelUniqueWork("HeartbeatWorker_2")
            }
        }

        override fun onStop(owner: LifecycleOwner) {
            context.get()?.let { appContext ->
                PreferenceManager.getDefaultSharedPreferences(appContext)
                    .edit()
                    .putString(APP_STATUS, "STOP")
                    .apply()
                HeartbeatParseObject.build(appContext).let {
                    it.put("source", "AppLifecycleListener")
                    it.put("status", "STOP")
                    it.saveInBackground()
                }
                // REPLACE restarts the three-minute delay on every stop, so rapid
                // background/foreground switching leaves at most one pending request under this
                // name, and onStart cancels it if the app returns first.
                WorkManager.getInstance(appContext).enqueueUniqueWork(
                    "HeartbeatWorker",
                    ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequest.Builder(HeartbeatWorker::class.java)
                        .setInitialDelay(3L, TimeUnit.MINUTES)
                        .setInputData(Data.Builder().putString("WORKER_ID", "0").build())
                        .build()
                )
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        Log.d(TAG, "onCreate: Initializing Parse server")
        parseInit()

        // Initialize TextToSpeech

        tts.init(this)
    }

    private fun parseInit() {
        // The subclasses are registered before Parse.initialize, as the Parse SDK requires.
        ParseObject.registerSubclass(VisualFieldTestRecordParseObject::class.java)
        ParseObject.registerSubclass(PatientProfileParseObject::class.java)
        ParseObject.registerSubclass(MessageParseObject::class.java)
        ParseObject.registerSubclass(HeartbeatParseObject::class.java)

        val parseConfigBuilder = Parse.Configuration.Builder(this)
        val serverName = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("server_name", "CANADIAN SERVER")
        // Matching is case-insensitive, so a stored "us server" selects the US configuration; a
        // missing preference yields the default, and any other value falls to the else branch.
        when (serverName!!.uppercase()) {
            "US SERVER" -> {
                parseConfigBuilder
                    .applicationId(getString(R.string.parse_app_id_us_b4a))
                    .clientKey(getString(R.string.parse_client_key_us_b4a))
                    .server(getString(R.string.parse_server_url_us_b4a))
            }
            else -> {
                parseConfigBuilder
                    .applicationId(getString(R.string.parse_app_id_ca_sashido))
                    .clientKey(getString(R.string.parse_client_key_ca_sashido))
                    .server(getString(R.string.parse_server_url_ca_sashido))
            }
        }
        parseConfigBuilder.enableLocalDataStore()
        Parse.initialize(parseConfigBuilder.build())

        Log.d(TAG, "parseInit: Parse initialized with server = $serverName")
    }

    companion object {
        private const val APP_STATUS = "appStatus"
    }
}
