/*
 * Sends a heartbeat record holding the worker id, the stored app status and the active network
 * handle, then schedules its own next run. A successful save queues the same worker again after
 * three minutes. If saving throws, the record is marked ERROR, handed to saveEventually, and the
 * next run also waits for a connected network. Both paths enqueue under the unique name
 * "HeartbeatWorker" with REPLACE, so only one pending heartbeat exists at a time.
 */
package com.rendatia.tpp22.worker

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.rendatia.tpp22.parse.HeartbeatParseObject
import java.util.concurrent.TimeUnit

class HeartbeatWorker(
    val context: Context, workerParams: WorkerParameters
): Worker(context, workerParams) {
    companion object {
        /**
         * Inside the companion, this is the companion object itself, so the tag is the companion's
         * qualified name.
         */
        private val TAG = this::class.qualifiedName
    }

    override fun doWork(): Result {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        val heartbeat = HeartbeatParseObject.build(context)
        // The source joins the class's simple name and WORKER_ID, e.g. "HeartbeatWorker_0";
        // without that input it becomes "HeartbeatWorker_null".
        heartbeat.put("source", "${this::class.simpleName}_${inputData.getString("WORKER_ID")}")
        // The "UNKNOWN" default covers a key that was never written.
        val appStatus = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("appStatus", "UNKNOWN")
        heartbeat.put("status", appStatus!!)
        if (activeNetwork == null) {
            heartbeat.put("activeNetwork", "null")
        } else {
            // The handle is written as a small JSON string; without a network the field holds the
            // literal text "null".
            heartbeat.put("activeNetwork", "{\"networkHandle\":\"${activeNetwork.networkHandle}\"}")
        }
        try {
            heartbeat.save()
            // The follow-up run is queued only after save() returns, so a throwing save lands in
            // the catch branch instead.
            val manager = WorkManager.getInstance(context)
            val heartbeatWorker = OneTimeWorkRequest.Builder(HeartbeatWorker::class.java)
                .setInitialDelay(3, TimeUnit.MINUTES)
                .setInputData(
                    Data.Builder()
                        .putString("WORKER_ID", "0")
                        .build()
                )
            // REPLACE drops any heartbeat that is still pending under this name, which keeps the
            // self-rescheduling chain single.
            manager.enqueueUniqueWork(
                "HeartbeatWorker",
                ExistingWorkPolicy.REPLACE,
                heartbeatWorker.build()
            )
            return Result.success(
                Data.Builder()
                    .putString("parseObjectId", heartbeat.objectId)
                    .build()
            )
        } catch (e: Exception) {
            Log.e(TAG, "doWork: Could not send heartbeat object right now.", e)
            // Overwrites the status read from preferences, so the record shows the failure
            // instead.
            heartbeat.put("status", "ERROR")
            heartbeat.put("error", e.toString())
            // Lets the SDK retry the record later instead of throwing here a second time.
            heartbeat.saveEventually()
            val manager = WorkManager.getInstance(context)
            val heartbeatWorker = OneTimeWorkRequest.Builder(HeartbeatWorker::class.java)
                .setInitialDelay(3, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInputData(
                    Data.Builder()
                        .putString("WORKER_ID", "0")
                        .build()
                )
            manager.enqueueUniqueWork(
                "HeartbeatWorker",
                ExistingWorkPolicy.REPLACE,
                heartbeatWorker.build()
            )
            // Returning failure only ends this run; the chain continues through the request
            // enqueued just above.
            return Result.failure(
                Data.Builder()
                    .putString("parseObjectId", heartbeat.objectId)
                    .putString("exception", e.toString())
                    .build()
            )
        }
    }
}
