/*
 * Persists targets, captures and job records as whole JSON arrays in separate files under
 * noBackupFilesDir, and provides a captures directory under filesDir. Each list is read completely
 * and rewritten completely; there are no per-row updates. Every public list method is synchronized
 * on the store instance, so reads and rewrites from different threads do not interleave.
 * recoverJobs rewrites job records left in the running state.
 */
package com.quadanix.server.data

import android.content.Context
import android.util.AtomicFile
import com.quadanix.server.access.Capture
import com.quadanix.server.access.JobRecord
import com.quadanix.server.access.Target
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class LabStore(context: Context) {
    private val root = context.noBackupFilesDir
    /**
     * The directory is created at construction, and the result of mkdirs is not checked.
     */
    val captureDir = File(context.filesDir, "captures").apply { mkdirs() }
    private fun file(name: String) = AtomicFile(File(root, name))
    /**
     * A missing file reads as an empty list. The bytes are decoded with the default charset,
     * matching the encoding used by write.
     */
    private fun read(name: String): JSONArray = if (!file(name).baseFile.exists()) JSONArray()
        else JSONArray(String(file(name).readFully()))
    /**
     * The file is replaced atomically. On failure the side file is discarded and the error
     * rethrown, so the previous contents remain.
     */
    private fun write(name: String, value: JSONArray) {
        val target = file(name)
        val output = target.startWrite()
        try {
            output.write(value.toString().toByteArray())
            target.finishWrite(output)
        } catch (error: Exception) {
            target.failWrite(output)
            throw error
        }
    }

    @Synchronized fun targets() = read("targets.json").let { rows ->
        (0 until rows.length()).map { rows.getJSONObject(it).let {
            // Fields read with getString or getInt throw a JSONException when absent. paired
            // defaults to false and identity to an empty value.
            Target(it.getString(""), it.getString("label"), it.getString("host"), it.getInt("port"), it.optBoolean("paired"), it.optString("identity"))
        }}
    }
    @Synchronized fun saveTargets(targets: List<Target>) = write("targets.json", JSONArray().also { rows ->
        targets.forEach { target -> rows.put(JSONObject().put("", target.id).put("label", target.label).put("host", target.host)
            .put("port", target.port).put("paired", target.paired).put("identity", target.identity)) }
    })
    @Synchronized fun captures() = read("captures.json").let { rows ->
        (0 until rows.length()).map { rows.getJSONObject(it).let {
            Capture(it.getString(""), it.getString("targetId"), it.getString("label"), it.getString("filename"), it.getLong("createdAt"), it.getInt("width"), it.getInt("height"))
        }}
    }
    @Synchronized fun saveCaptures(captures: List<Capture>) = write("captures.json", JSONArray().also { rows ->
        captures.forEach { capture -> rows.put(JSONObject().put("", capture.id).put("targetId", capture.targetId)
            .put("label", capture.label).put("filename", capture.filename).put("createdAt", capture.createdAt)
            .put("width", capture.width).put("height", capture.height)) }
    })
    @Synchronized fun jobs() = read("jobs.json").let { rows ->
        (0 until rows.length()).map { rows.getJSONObject(it).let {
            JobRecord(it.getString(""), it.getString("targetId"), it.getString("action"), it.getLong("startedAt"), it.getBoolean("mutation"), it.getString("state"), it.optString("code"))
        }}
    }
    @Synchronized fun saveJobs(jobs: List<JobRecord>) = write("jobs.json", JSONArray().also { rows ->
        jobs.takeLast(200).forEach { job -> rows.put(JSONObject().put("", job.id).put("targetId", job.targetId)
            .put("action", job.action).put("startedAt", job.startedAt).put("mutation", job.mutation)
            .put("state", job.state).put("code", job.code)) }
    })
    @Synchronized fun recoverJobs(): List<JobRecord> {
        val recovered = jobs().map { job ->
            if (job.state == "running") job.copy(
                state = if (job.mutation) "unknown" else "interrupted",
                code = "APP_RESTARTED"
            ) else job
        }
        // The nested calls re-enter the same monitor, which is reentrant. The rewrite also applies
        // the 200-job cap, while the returned list is not capped.
        saveJobs(recovered)
        return recovered
    }
}
