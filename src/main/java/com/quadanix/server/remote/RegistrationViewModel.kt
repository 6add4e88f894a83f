package com.quadanix.server.remote

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.AtomicFile
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quadanix.server.BuildConfig
import com.quadanix.server.LabViewModel
import com.quadanix.server.access.AccessFailure
import com.quadanix.server.access.AccessRules
import com.quadanix.server.access.DeviceAccess
import com.quadanix.server.access.PngEvidence
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * The registration with a panel, kept in registration.json (noBackupFilesDir): origin, names,
 * label and credential; code while the claim is pending; organization_id, server_id and
 * device_id once claimed; enabled; and the unsent check_response and job_result.
 */
class RegistrationViewModel(application: Application) : AndroidViewModel(application) {
    private val api = RegistrationApi()
    private val file = AtomicFile(File(application.noBackupFilesDir, "registration.json"))
    @Volatile private var saved = JSONObject()
    private val mutableState = MutableStateFlow(RegistrationState())
    val state: StateFlow<RegistrationState> = mutableState.asStateFlow()
    private var visible = false
    private var lab: LabViewModel? = null
    private var polling: Job? = null
    private var fetching = false
    private var serviceRunning = false
    @Volatile private var previewCode = ""
    @Volatile private var previewLabel = ""
    // Ids of checks and jobs already offered (answered or refused), so no poll offers them again.
    private val offered = java.util.Collections.synchronizedSet(mutableSetOf<String>())

    init {
        try {
            if (file.baseFile.exists()) saved = JSONObject(String(file.readFully()))
            publish()
        } catch (_: Exception) {
            // An unreadable store is never overwritten: every change is refused while it is locked.
            mutableState.update { it.copy(storageLocked = true, error = "REGISTRATION_STORAGE_ERROR") }
        }
    }

    private fun publish() = mutableState.update {
        it.copy(
            registered = saved.has("device_id"), pending = saved.has("code"), enabled = saved.optBoolean("enabled"),
            origin = saved.optString("origin"), organization = saved.optString("organization"),
            server = saved.optString("server"), label = saved.optString("label"),
            resultPending = saved.has("check_response"), remoteResultPending = saved.has("job_result"),
        )
    }

    @Synchronized private fun edit(change: JSONObject.() -> Unit) {
        if (state.value.storageLocked) throw RegistrationFailure("REGISTRATION_STORAGE_ERROR")
        val next = JSONObject(saved.toString()).apply(change)
        val output = file.startWrite()
        try {
            output.write(next.toString().toByteArray())
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
        saved = next
        publish()
    }

    private fun forget() = edit { keys().asSequence().toList().forEach { remove(it) } }

    private fun request(path: String, body: JSONObject? = null) =
        api.request(saved.getString("origin"), path, body, saved.getString("credential"))

    // An answer lost on the way (network, server error, rate limit) may still have been acted on,
    // so what was sent is kept for another try; any other refusal is final.
    private fun lost(code: String) = code in setOf("REGISTRATION_NETWORK_ERROR", "REGISTRATION_SERVER_ERROR", "REGISTRATION_RATE_LIMIT")

    private fun code(error: Exception) =
        (error as? RegistrationFailure)?.code ?: (error as? AccessFailure)?.code ?: "OPERATION_FAILED"

    /**
     * Runs block on the IO dispatcher with busy set, like LabViewModel.work; a call made while busy
     * is dropped.
     */
    private fun work(block: suspend () -> Unit) {
        if (state.value.busy) return
        mutableState.update { it.copy(busy = true, error = "") }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { block() }
            } catch (error: Exception) {
                mutableState.update { it.copy(error = code(error)) }
            } finally {
                mutableState.update { it.copy(busy = false) }
            }
        }
    }

    fun inspect(origin: String, code: String, label: String) = work {
        val panel = panelOrigin(origin)
        val typed = registrationCode(code)
        val answer = api.request(panel, "/enrollment/preview", JSONObject().put("code", typed))
        previewCode = typed
        previewLabel = label.trim().take(80)
        mutableState.update { it.copy(preview = EnrollmentPreview(panel, answer.getString("organization"), answer.getString("server"))) }
    }

    fun cancelPreview() = mutableState.update { it.copy(preview = null) }

    fun confirm() = work {
        val preview = state.value.preview ?: return@work
        mutableState.update { it.copy(preview = null) }
        // Saved before it is sent, so a claim whose answer is lost stays pending across restarts.
        forget()
        edit {
            put("origin", preview.origin).put("organization", preview.organization).put("server", preview.server)
            put("label", previewLabel).put("code", previewCode).put("credential", newDeviceCredential())
        }
        claim()
    }

    fun retryPending() = work { if (saved.has("code")) claim() }

    fun discardPending() = work { forget() }

    // The panel answers a repeated claim of one code with the same credential with the same device.
    private fun claim() {
        val answer = try {
            request("/enrollment/claim", JSONObject().put("code", saved.getString("code")).put("label", saved.getString("label")))
        } catch (error: Exception) {
            if (!lost(code(error))) forget()
            throw error
        }
        edit {
            remove("code")
            listOf("organization_id", "server_id", "device_id", "organization", "server").forEach { put(it, answer.getString(it)) }
        }
        status(answer)
    }

    /**
     * Every device answer carries the device's status at the panel (pending_approval, approved or
     * revoked) and whether the panel sees it online; a revoked device forgets its registration.
     */
    private fun status(answer: JSONObject) {
        if (answer.optString("status") == "revoked") {
            endPresence()
            forget()
            throw RegistrationFailure("REGISTRATION_REVOKED")
        }
        mutableState.update { it.copy(online = answer.optBoolean("online"), approvalPending = answer.optString("status") == "pending_approval") }
    }

    fun refreshRegistration() = work {
        val answer = request("/device")
        edit { put("organization", answer.getString("organization")).put("server", answer.getString("server")) }
        status(answer)
    }

    fun revoke() = work {
        try {
            request("/device/revoke", JSONObject())
        } catch (error: RegistrationFailure) {
            // A credential the panel no longer accepts is revoked there already.
            if (error.code != "DEVICE_CREDENTIAL_REJECTED") throw error
        }
        endPresence()
        forget()
        mutableState.update { it.copy(online = false, approvalPending = false, check = null, remoteJob = null) }
    }

    private fun enable(enabled: Boolean) = try {
        edit { put("enabled", enabled) }
        true
    } catch (error: Exception) {
        mutableState.update { it.copy(error = code(error)) }
        false
    }

    private fun startService() {
        val context = getApplication<Application>()
        try {
            ContextCompat.startForegroundService(context, Intent(context, PresenceService::class.java))
        } catch (_: Exception) {
            serviceStartFailed()
        }
    }

    private fun endPresence() {
        polling?.cancel()
        polling = null
        val context = getApplication<Application>()
        context.stopService(Intent(context, PresenceService::class.java))
    }

    fun start() {
        if (!state.value.registered || state.value.busy || !enable(true)) return
        mutableState.update { it.copy(error = "") }
        startService()
        poll()
    }

    // Stopping tells the panel; its answer to /device/disconnect sets online.
    fun stop() {
        if (!saved.has("device_id")) return
        enable(false)
        endPresence()
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { status(request("/device/disconnect", JSONObject())) }
            } catch (error: Exception) {
                mutableState.update { it.copy(online = false, error = code(error)) }
            }
        }
    }

    // Pausing only stops presence on this phone; the panel learns nothing until it misses presence.
    fun pauseLocally() {
        enable(false)
        endPresence()
        mutableState.update { it.copy(online = false) }
    }

    fun serviceStarted() {
        serviceRunning = true
        mutableState.update { it.copy(error = if (it.error == "REGISTRATION_SERVICE_START_FAILED") "" else it.error) }
    }

    // A service ended while presence is still enabled was stopped from outside: presence ends too.
    fun serviceEnded() {
        serviceRunning = false
        if (state.value.enabled) pauseLocally()
    }

    fun serviceStartFailed() {
        serviceRunning = false
        pauseLocally()
        mutableState.update { it.copy(error = "REGISTRATION_SERVICE_START_FAILED") }
    }

    fun notificationPermissionDenied() = mutableState.update { it.copy(error = "REGISTRATION_NOTIFICATION_PERMISSION") }

    /**
     * Presence, checks and jobs are polled only while the app is visible and presence is enabled;
     * the lab is where remote jobs find their devices.
     */
    fun setVisible(visible: Boolean, lab: LabViewModel) {
        this.visible = visible
        this.lab = lab
        if (!visible) {
            polling?.cancel()
            polling = null
        } else if (state.value.enabled && state.value.registered) {
            if (!serviceRunning) startService()
            poll()
        }
    }

    // One round every five seconds: presence, then the checks and jobs waiting for this device.
    private fun poll() {
        if (!visible || polling?.isActive == true) return
        polling = viewModelScope.launch {
            while (isActive && state.value.enabled && state.value.registered) {
                try {
                    withContext(Dispatchers.IO) { status(request("/device/presence", JSONObject())) }
                    // An answer clears the error an earlier lost answer left.
                    mutableState.update { it.copy(error = if (lost(it.error)) "" else it.error) }
                    fetchPending()
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    mutableState.update { it.copy(online = false, error = code(error)) }
                }
                delay(5_000)
            }
        }
    }

    fun checkPending() {
        viewModelScope.launch { fetchPending() }
    }

    private suspend fun fetchPending() {
        val now = System.currentTimeMillis()
        // An offer left unanswered past its deadline is withdrawn.
        mutableState.update { it.copy(check = it.check?.takeIf { c -> c.expiresAt > now }, remoteJob = it.remoteJob?.takeIf { j -> j.expiresAt > now }) }
        val current = state.value
        if (fetching || !visible || !current.enabled || !current.registered || current.approvalPending) return
        fetching = true
        try {
            withContext(Dispatchers.IO) {
                if (state.value.check == null) offers(request("/device/checks"), "checks") { value ->
                    val check = ConnectionCheckRules.offer(value, saved)
                    mutableState.update { it.copy(check = check) }
                }
                if (state.value.remoteJob == null && !state.value.remoteExecuting) offers(request("/device/jobs"), "jobs") { value ->
                    val job = offer(value)
                    mutableState.update { it.copy(remoteJob = job) }
                }
            }
        } catch (error: Exception) {
            mutableState.update { it.copy(error = code(error)) }
        } finally {
            fetching = false
        }
    }

    // Offers the first acceptable entry of the answer's list; each refused one shows its code once.
    private fun offers(answer: JSONObject, name: String, show: (JSONObject) -> Unit) {
        val list = answer.getJSONArray(name)
        for (index in 0 until list.length()) {
            val value = list.getJSONObject(index)
            if (!offered.add(value.optString("id"))) continue
            try {
                return show(value)
            } catch (error: Exception) {
                val fallback = if (name == "checks") "CHECK_IDENTITY_REJECTED" else "JOB_INVALID_FIELDS"
                mutableState.update { it.copy(error = (error as? RegistrationFailure)?.code ?: fallback) }
            }
        }
    }

    /**
     * A job must name this registration's organization, server and device with a canonical UUID id
     * (else JOB_IDENTITY_REJECTED), carry exactly its operation's parameters within their ranges
     * (else JOB_INVALID_FIELDS), and wait for approval for at most the next 125 seconds (else
     * JOB_UNAVAILABLE), e.g. input.tap needs {"x": 10, "y": 20} and nothing more.
     */
    private fun offer(value: JSONObject, now: Long = System.currentTimeMillis()): RemoteJob {
        val id = value.optString("id")
        if (listOf("organization_id", "server_id", "device_id").any { value.optString(it) != saved.getString(it) } ||
            runCatching { UUID.fromString(id).toString() }.getOrNull() != id
        ) throw RegistrationFailure("JOB_IDENTITY_REJECTED")
        val operation = value.optString("operation")
        val params = value.optJSONObject("params")
        if (params == null || params.keys().asSequence().toSet() != OPERATIONS[operation]) throw RegistrationFailure("JOB_INVALID_FIELDS")
        try {
            when (operation) {
                "app.install" -> {
                    AccessRules.packageName(params.getString("package_name"))
                    require(params.getLong("version_code") >= 0 && params.getString("sha256").matches(Regex("[a-f0-9]{64}")))
                }
                "app.launch" -> AccessRules.packageName(params.getString("package_name"))
                "input.swipe" -> {
                    AccessRules.point(params.getInt("x1"), params.getInt("y1"))
                    AccessRules.point(params.getInt("x2"), params.getInt("y2"))
                    require(params.getInt("milliseconds") in 50..5_000)
                }
                "input.tap" -> AccessRules.point(params.getInt("x"), params.getInt("y"))
                "input.key" -> AccessRules.key(params.getInt("key_code"))
                "screen.stream" -> require(params.getInt("seconds") in 1..60)
                "logcat.read" -> require(params.getInt("lines") in 1..500)
            }
        } catch (_: Exception) {
            throw RegistrationFailure("JOB_INVALID_FIELDS")
        }
        val deadline = runCatching { Instant.parse(value.getString("expires_at")).toEpochMilli() }.getOrDefault(0L)
        if (value.optString("status") != "pending_approval" || deadline <= now || deadline > now + 125_000) {
            throw RegistrationFailure("JOB_UNAVAILABLE")
        }
        return RemoteJob(id, operation, params.toString(), deadline)
    }

    // An approval carries a snapshot of this device; a refusal carries none.
    fun answerCheck(approved: Boolean) = work {
        val check = state.value.check ?: return@work
        mutableState.update { it.copy(check = null) }
        val snapshot = if (!approved) null else JSONObject().put("label", saved.getString("label"))
            .put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL).put("sdk", Build.VERSION.SDK_INT)
            .put("app_version", BuildConfig.VERSION_NAME)
        val response = ConnectionCheckRules.response(check, approved, snapshot)
        edit { put("check_response", response) }
        send("check_response", "/device/check-response")
    }

    fun resendCheckResponse() = work { send("check_response", "/device/check-response") }

    fun resendRemoteResult() = work { send("job_result", "/device/job-result") }

    // Sends the saved answer under key; it stays saved only while its answer may have been lost.
    private fun send(key: String, path: String) {
        val body = saved.optJSONObject(key) ?: return
        try {
            request(path, body)
        } catch (error: Exception) {
            if (!lost(code(error))) edit { remove(key) }
            throw error
        }
        edit { remove(key) }
    }

    /**
     * null rejects the job; a target id runs it on that device of the lab, which stays reserved
     * until the result is saved. The result goes to the panel and into the lab's history.
     */
    fun answerRemoteJob(targetId: String?) = work {
        val job = state.value.remoteJob ?: return@work
        mutableState.update { it.copy(remoteJob = null) }
        if (targetId == null) {
            edit { put("job_result", JSONObject().put("id", job.id).put("status", "rejected")) }
            return@work send("job_result", "/device/job-result")
        }
        val lab = lab ?: throw RegistrationFailure("JOB_UNAVAILABLE")
        val lease = lab.reserveRemote(targetId)
        try {
            request("/device/job-start", JSONObject().put("id", job.id).put("target", lease.target.label).put("serial", lease.serial).put("local", lease.local))
            mutableState.update { it.copy(remoteExecuting = true) }
            val result = JSONObject().put("id", job.id)
            try {
                result.put("output", run(job, lease.provider)).put("status", "succeeded")
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                result.put("status", if ((error as? AccessFailure)?.unknown == true) "unknown" else "failed").put("code", code(error))
            }
            edit { put("job_result", result) }
            lab.recordRemote(job.id, targetId, job.operation, result.getString("status").replace("succeeded", "passed"), result.optString("code"))
        } finally {
            lease.release()
            mutableState.update { it.copy(remoteExecuting = false) }
        }
        send("job_result", "/device/job-result")
    }

    private suspend fun run(job: RemoteJob, provider: DeviceAccess): JSONObject {
        val params = JSONObject(job.paramsJson)
        val output = JSONObject()
        when (job.operation) {
            "screen.capture" -> capture(provider).let { (png, size) ->
                output.put("png", Base64.getEncoder().encodeToString(png)).put("width", size.first).put("height", size.second)
            }
            "app.install" -> install(job.id, params, provider)
            "app.launch" -> provider.launch(params.getString("package_name"))
            "input.swipe" -> provider.swipe(params.getInt("x1"), params.getInt("y1"), params.getInt("x2"), params.getInt("y2"), params.getInt("milliseconds"))
            "input.tap" -> provider.tap(params.getInt("x"), params.getInt("y"))
            "input.key" -> provider.key(params.getInt("key_code"))
            "screen.stream" -> output.put("frames", stream(job.id, params.getInt("seconds"), provider))
            "device.status" -> output.put("info", provider.info())
            "logcat.read" -> output.put("log", provider.logcat(params.getInt("lines")))
        }
        return output
    }

    private fun capture(provider: DeviceAccess): Pair<ByteArray, Pair<Int, Int>> {
        val file = File(getApplication<Application>().cacheDir, "remote-${UUID.randomUUID()}.png")
        try {
            provider.capture(file)
            val (width, height) = PngEvidence.validate(file)
            return file.readBytes() to (width to height)
        } finally {
            file.delete()
        }
    }

    // The download must be the APK the job names: its SHA-256, package name and version code.
    private fun install(id: String, params: JSONObject, provider: DeviceAccess) {
        val context = getApplication<Application>()
        val apk = File(context.cacheDir, "install-${UUID.randomUUID()}.apk")
        try {
            api.downloadApk(saved.getString("origin"), "/device/apk/$id", apk, saved.getString("credential"))
            val sha256 = params.getString("sha256")
            if (AccessRules.sha256(apk) != sha256) throw AccessFailure("APK_HASH_MISMATCH")
            val info = context.packageManager.getPackageArchiveInfo(apk.path, 0) ?: throw AccessFailure("INVALID_APK")
            if (info.packageName != params.getString("package_name") || info.longVersionCode != params.getLong("version_code")) {
                throw AccessFailure("APK_MISMATCH")
            }
            provider.install(apk, sha256, info.packageName, info.longVersionCode)
        } finally {
            apk.delete()
        }
    }

    // One frame a second for the given seconds; returns how many were sent.
    private suspend fun stream(id: String, seconds: Int, provider: DeviceAccess): Int {
        val end = System.currentTimeMillis() + seconds * 1_000L
        var sequence = 0
        while (System.currentTimeMillis() < end) {
            val started = System.currentTimeMillis()
            val png = Base64.getEncoder().encodeToString(fit(capture(provider).first))
            request("/device/job-frame", JSONObject().put("id", id).put("sequence", sequence++).put("png", png))
            delay((1_000 - (System.currentTimeMillis() - started)).coerceAtLeast(0))
        }
        return sequence
    }

    /**
     * A frame whose base64 would not fit /device/job-frame's 1,400,000 bytes (200 kept for the
     * other fields) is sent at half the size, then a quarter, and so on until it fits.
     */
    private fun fit(png: ByteArray): ByteArray {
        var bytes = png
        var sample = 1
        while ((bytes.size + 2) / 3 * 4 > 1_399_800) {
            sample *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size, options) ?: throw AccessFailure("INVALID_CAPTURE")
            bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            bitmap.recycle()
        }
        return bytes
    }

    companion object {
        // The parameters each operation takes, no more and no fewer.
        private val OPERATIONS = mapOf(
            "screen.capture" to emptySet(),
            "app.install" to setOf("package_name", "version_code", "sha256"),
            "app.launch" to setOf("package_name"),
            "input.swipe" to setOf("x1", "y1", "x2", "y2", "milliseconds"),
            "input.tap" to setOf("x", "y"),
            "input.key" to setOf("key_code"),
            "screen.stream" to setOf("seconds"),
            "device.status" to emptySet(),
            "logcat.read" to setOf("lines"),
        )
    }
}
