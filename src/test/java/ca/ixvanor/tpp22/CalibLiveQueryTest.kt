package ca.ixvanor.tpp22

import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.progressindicator.LinearProgressIndicator
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class CalibLiveQueryTest {
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun tearDown() = AppHost.stop(controller)

    @Test
    fun aMessageForThisDeviceShowsItsContentWhenCreatedAndWhenUpdated() {
        controller = AppHost.start()
        val activity = controller.get()
        AppHost.openSetting(activity, "live_query_test")
        val screen = (AppHost.currentFragment(activity) as CalibLiveQueryFragment).binding
        val root = screen.root as ViewGroup
        val content = root.getChildAt(1) as TextView
        AppHost.idleUntil { screen.liveQueryData!!.subscribed.value == true }
        assertEquals(true, (root.getChildAt(0) as LinearProgressIndicator).isIndeterminate)

        // The server side writes a Message for this device, then changes it.
        val id = AppHost.rest("POST", "classes/Message", JSONObject().put("targetDevice", AppHost.deviceId)
            .put("messageType", "INFO").put("content", "calibrate 1").toString()).getString("objectId")
        AppHost.idleUntil { content.text.toString() == "calibrate 1" }
        AppHost.rest("PUT", "classes/Message/$id", """{"content":"calibrate 2"}""")
        AppHost.idleUntil { content.text.toString() == "calibrate 2" }
    }
}
