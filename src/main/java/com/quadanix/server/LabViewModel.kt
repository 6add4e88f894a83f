/*
 * Keeps all lab state in one StateFlow, seeded from LabStore, and runs user operations through
 * `work`, which allows only one operation at a time. Wireless connections live in a concurrent map
 * keyed by target id. The on-device Shizuku provider is reached under the fixed `LOCAL` id and
 * shares the same `statuses` map. `perform` fans an action out to each selected device through
 * `job`, which writes every run to a journal capped at 200 entries. Remote leases borrow the same
 * `busy` flag, so local work is dropped while a lease is held. Persistent lists are written to the
 * store before they are published to state.
 */
package com.quadanix.server

import android.app.Application
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Xml
import android.view.KeyEvent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quadanix.server.access.AccessFailure
import com.quadanix.server.access.AccessPhase
import com.quadanix.server.access.AccessRules
import com.quadanix.server.access.AccessStatus
import com.quadanix.server.access.Capture
import com.quadanix.server.access.DeviceAccess
import com.quadanix.server.access.JobRecord
import com.quadanix.server.access.PngEvidence
import com.quadanix.server.access.ShizukuAccess
import com.quadanix.server.access.Target
import com.quadanix.server.access.WirelessDiscovery
import com.quadanix.server.access.WirelessIdentity
import com.quadanix.server.access.copyBounded
import com.quadanix.server.data.LabStore
import com.quadanix.server.remote.RemoteDeviceLease
import com.quadanix.server.remote.RemoteTarget
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.xmlpull.v1.XmlPullParser

class LabViewModel(application: Application) : AndroidViewModel(application) {
  companion object {
    /**
     * Id for the Shizuku provider; `provider`, `disconnect` and `remoteTargets` treat it as a
     * special case instead of looking it up in `access`.
     */
    const val LOCAL = "local-shizuku"
  }

  private val store = LabStore(application)
  /**
   * Only `connect` inserts entries, and only after the identity check; `connect`, `disconnect` and
   * `remove` close an entry before dropping it. It is concurrent because the polling loop iterates
   * while IO work mutates it.
   */
  private val access = ConcurrentHashMap<String, DeviceAccess>()
  /**
   * Created on first use by `pair` or `connect`.
   */
  private val identity by lazy { WirelessIdentity(application) }
  val shizuku = ShizukuAccess(application)
  val discovery = WirelessDiscovery(application)
  private val mutableState = MutableStateFlow(
    LabState(targets = store.targets(), captures = store.captures(), jobs = store.recoverJobs()),
  )
  val state: StateFlow<LabState> = mutableState.asStateFlow()

  init {
    // Drop temporary files left behind by an earlier run.
    application.cacheDir.listFiles()
      ?.filter { (it.name.startsWith("install-") && it.extension == "apk") || (it.name.startsWith("ui-") && it.extension == "xml") }
      ?.forEach { it.delete() }
    // `.part` files are captures that never passed validation, since `capture` renames to `.png`
    // only at the end.
    store.captureDir.listFiles()?.filter { it.extension == "part" }?.forEach { it.delete() }
    viewModelScope.launch {
      // Mirrors every Shizuku status into the shared map under `LOCAL`.
      shizuku.status.collect { status -> mutableState.update { it.copy(statuses = it.statuses + (LOCAL to status)) } }
    }
    // Every two seconds, mark wireless devices that lost their connection and refresh Shizuku.
    viewModelScope.launch {
      while (isActive) {
        delay(2_000)
        // Only providers still shown as READY are downgraded, so FAILED or PAIRED entries stay.
        // The `ACCESS_DISCONNECTED` detail separates a lost link from a user `disconnect`, which
        // sets no code.
        access.forEach { (id, provider) ->
          if (!provider.ready && state.value.statuses[id]?.phase == AccessPhase.READY) {
            mutableState.update { it.copy(statuses = it.statuses + (id to AccessStatus(AccessPhase.DISCONNECTED, "ACCESS_DISCONNECTED"))) }
          }
        }
        shizuku.refresh()
      }
    }
  }

  fun clearError() = mutableState.update { it.copy(error = "") }
  fun requestShizuku() {
    // Dropped while busy, matching `work`.
    if (state.value.busy) return
    try {
      shizuku.requestAccess()
    } catch (_: Exception) {
      mutableState.update { it.copy(error = "SHIZUKU_PERMISSION_REQUEST_FAILED") }
    }
  }

  /**
   * Single-flight: `busy` is checked and set on the caller's thread before launching, so a second
   * call made while busy is silently ignored. Failures become the `AccessFailure` code or
   * `OPERATION_FAILED`. `busy` is cleared in `finally` on every path.
   */
  private fun work(block: suspend () -> Unit) {
    if (state.value.busy) return
    mutableState.update { it.copy(busy = true, error = "") }
    viewModelScope.launch {
      try {
        withContext(Dispatchers.IO) { block() }
      } catch (error: Exception) {
        mutableState.update { it.copy(error = (error as? AccessFailure)?.code ?: "OPERATION_FAILED") }
      } finally {
        mutableState.update { it.copy(busy = false) }
      }
    }
  }

  fun addTarget(label: String, host: String, port: String) = work {
    // At most 20 targets.
    if (state.value.targets.size >= 20) throw AccessFailure("TARGET_LIMIT")
    val portNumber = port.toIntOrNull() ?: throw AccessFailure("INVALID_PORT")
    val endpoint = AccessRules.endpoint(host.trim(), portNumber)
    // The label is trimmed and cut to 80 characters. A blank label such as "  " falls back to the
    // endpoint string returned by `AccessRules.endpoint`.
    val target = Target(UUID.randomUUID().toString(), label.trim().take(80).ifEmpty { endpoint }, endpoint, portNumber)
    val targets = state.value.targets + target
    // Saved before publishing, so if the save throws, the state keeps the old list.
    store.saveTargets(targets)
    mutableState.update { it.copy(targets = targets) }
  }

  fun pair(target: Target, port: String, code: String) = work {
    // Pairing is refused while a live connection exists for this target.
    if (access[target.id]?.ready == true) throw AccessFailure("DISCONNECT_BEFORE_PAIRING")
    identity.pair(target.host, port.toIntOrNull() ?: throw AccessFailure("INVALID_PORT"), code)
    // The `paired` flag is set only after `identity.pair` returns without throwing.
    val targets = state.value.targets.map { if (it.id == target.id) it.copy(paired = true) else it }
    store.saveTargets(targets)
    mutableState.update { it.copy(targets = targets, statuses = it.statuses + (target.id to AccessStatus(AccessPhase.PAIRED))) }
  }

  fun connect(target: Target, port: String) = work {
    val portNumber = port.toIntOrNull() ?: throw AccessFailure("INVALID_PORT")
    // The port is parsed first, so a bad port reports `INVALID_PORT` even for an unpaired target.
    if (!target.paired) throw AccessFailure("PAIR_DEVICE_FIRST")
    // Any earlier connection is closed before dialing, so the map never holds two for one id.
    access.remove(target.id)?.close()
    mutableState.update { it.copy(statuses = it.statuses + (target.id to AccessStatus(AccessPhase.CONNECTING))) }
    var provider: DeviceAccess? = null
    try {
      provider = identity.connect(target.copy(port = portNumber))
      val deviceInfo = provider.info()
      val serial = deviceInfo.optString("serial").ifBlank { throw AccessFailure("DEVICE_IDENTITY_UNAVAILABLE") }
      // Identity pinning: an empty identity means the target has never connected. Once a serial is
      // stored, later connections must report the same serial.
      if (target.identity.isNotEmpty() && target.identity != serial) throw AccessFailure("DEVICE_IDENTITY_MISMATCH")
      val targets = state.value.targets.map {
        if (it.id == target.id) it.copy(port = portNumber, identity = serial) else it
      }
      store.saveTargets(targets)
      // Published only after the serial check and save, so a failed attempt never leaves the
      // provider reachable through `provider()`.
      access[target.id] = provider
      mutableState.update {
        it.copy(
          targets = targets,
          statuses = it.statuses + (target.id to AccessStatus(AccessPhase.READY)),
          info = it.info + (target.id to deviceInfo.toString()),
        )
      }
    } catch (error: Exception) {
      // Closes the half-open provider and marks FAILED, then rethrows so `work` also sets the
      // error.
      provider?.close()
      mutableState.update {
        it.copy(
          statuses = it.statuses +
            (target.id to AccessStatus(AccessPhase.FAILED, (error as? AccessFailure)?.code ?: "CONNECT_FAILED")),
        )
      }
      throw error
    }
  }

  fun disconnect(id: String) = work {
    if (id == LOCAL) {
      // Shizuku disconnect runs on the main thread.
      withContext(Dispatchers.Main) { shizuku.disconnect() }
    } else {
      access.remove(id)?.close()
      mutableState.update { it.copy(statuses = it.statuses + (id to AccessStatus(AccessPhase.DISCONNECTED))) }
    }
  }

  fun remove(target: Target) = work {
    access.remove(target.id)?.close()
    val targets = state.value.targets.filter { it.id != target.id }
    store.saveTargets(targets)
    mutableState.update {
      it.copy(targets = targets, statuses = it.statuses - target.id, info = it.info - target.id)
    }
  }

  /**
   * Resolves `LOCAL` to Shizuku and other ids through the map. A provider that is not ready is
   * treated the same as a missing one.
   */
  private fun provider(id: String) =
    ((if (id == LOCAL) shizuku else access[id])?.takeIf { it.ready }) ?: throw AccessFailure("ACCESS_DISCONNECTED")

  /**
   * Returns an empty list while busy, so a lease cannot start during local work or another lease.
   * A wireless target qualifies only when it is READY and has a recorded serial. Shizuku is listed
   * first when READY.
   */
  fun remoteTargets(): List<RemoteTarget> {
    if (state.value.busy) return emptyList()
    val devices = state.value.targets
      .filter { state.value.statuses[it.id]?.phase == AccessPhase.READY && it.identity.isNotEmpty() }
      .map { RemoteTarget(it.id, it.label) }
    val local = state.value.statuses[LOCAL]?.phase
    return if (local == AccessPhase.READY) {
      listOf(RemoteTarget(LOCAL, "Shizuku · ${getApplication<Application>().getString(R.string.this_device)}")) + devices
    } else {
      devices
    }
  }

  fun reserveRemote(id: String): RemoteDeviceLease {
    // Fails when the id is not currently offered by `remoteTargets`.
    val target = remoteTargets().firstOrNull { it.id == id } ?: throw AccessFailure("ACCESS_DISCONNECTED")
    val provider = provider(id)
    // The serial is empty for `LOCAL`, because that id is not in `targets`.
    val serial = state.value.targets.firstOrNull { it.id == id }?.identity.orEmpty()
    // `busy` stays set until the lease invokes the callback below. Until then, `work`, `perform`
    // and `remoteTargets` refuse to start anything.
    mutableState.update { it.copy(busy = true) }
    return RemoteDeviceLease(target, provider, serial, id == LOCAL) {
      mutableState.update { it.copy(busy = false) }
    }
  }

  fun recordRemote(id: String, targetId: String, action: String, status: String, code: String = "") =
    journal(JobRecord(id, targetId, action, System.currentTimeMillis(), action != "device.status", status, code))

  private fun journal(record: JobRecord) {
    // Replaces any record with the same id, so a "running" entry turns into "passed" in place.
    // Only the 200 newest records are kept: with 200 stored, a new id drops the oldest.
    val jobs = (state.value.jobs.filterNot { it.id == record.id } + record).takeLast(200)
    store.saveJobs(jobs)
    mutableState.update { it.copy(jobs = jobs) }
  }

  private suspend fun job(id: String, action: String, mutation: Boolean, block: (DeviceAccess) -> Unit) {
    val record = JobRecord(UUID.randomUUID().toString(), id, action, System.currentTimeMillis(), mutation, "running")
    journal(record)
    try {
      // The provider is resolved inside the try, so a device that dropped before its turn is
      // journaled as failed, not thrown.
      block(provider(id))
      journal(record.copy(state = "passed"))
    } catch (error: Exception) {
      // A mutation that failed without a known cause may still have taken effect on the device.
      val unknown = (error as? AccessFailure)?.unknown == true || mutation && error !is AccessFailure
      journal(record.copy(state = if (unknown) "unknown" else "failed", code = (error as? AccessFailure)?.code ?: "OPERATION_FAILED"))
      // Cancellation is journaled, then rethrown. Other errors are swallowed, so the loop in
      // `perform` continues to the next device and `work` sets no error.
      if (error is CancellationException) throw error
      // If `provider(id)` throws, `runCatching` yields false and the device is marked
      // DISCONNECTED.
      if (runCatching { provider(id).ready }.getOrDefault(false).not()) {
        mutableState.update { it.copy(statuses = it.statuses + (id to AccessStatus(AccessPhase.DISCONNECTED))) }
      }
    }
  }

  fun perform(action: String, packageName: String = "", x: String = "", y: String = "", expectedTargets: Set<String>? = null) {
    val targets = state.value.readyTargets
    // Guards against the selection changing between what the caller saw and now; a mismatch aborts
    // the whole action.
    if (expectedTargets != null && targets != expectedTargets) {
      mutableState.update { it.copy(error = "ACCESS_DISCONNECTED") }
      return
    }
    // Ids are copied before launching; the devices then run one after another, in this order.
    val ids = targets.toList()
    if (ids.isEmpty()) {
      mutableState.update { it.copy(error = "SELECT_DEVICE") }
      return
    }
    work {
      // Mutations are `launch`, `tap`, `home`, `back` and `install`; this flag decides the
      // unknown-versus-failed outcome in `job`.
      ids.forEach { id ->
        job(id, action, action in setOf("launch", "tap", "home", "back", "install")) { provider ->
          when (action) {
          "launch" -> provider.launch(packageName.trim())
          "status" -> {
            val deviceInfo = provider.info().toString()
            mutableState.update { it.copy(info = it.info + (id to deviceInfo)) }
          }
          "tap" -> provider.tap(x.toIntOrNull() ?: throw AccessFailure("INVALID_INPUT"), y.toIntOrNull() ?: throw AccessFailure("INVALID_INPUT"))
          "back" -> provider.key(KeyEvent.KEYCODE_BACK)
          "home" -> provider.key(KeyEvent.KEYCODE_HOME)
          "snapshot" -> {
            // A unique cache file, deleted in `finally` whether or not validation passes.
            // Leftovers from a crash are removed by `init`.
            val snapshot = File(getApplication<Application>().cacheDir, "ui-${UUID.randomUUID()}.xml")
            try { provider.snapshot(snapshot); validateTree(snapshot) } finally { snapshot.delete() }
          }
          "capture" -> capture(id, provider)
          "install" -> {
            // The APK is read when the job runs, and the same candidate goes to every device.
            val candidate = state.value.apk ?: throw AccessFailure("SELECT_APK")
            provider.install(candidate.file, candidate.sha256, candidate.packageName, candidate.versionCode)
          }
          else -> throw AccessFailure("UNSUPPORTED_OPERATION")
          }
        }
      }
    }
  }

  /**
   * Refuses at 200 captures, or when stored bytes plus one maximum capture would exceed
   * 268,435,456. For example, with 250 MiB stored, 250 + 16 exceeds 256, so the capture is
   * refused.
   */
  private fun capture(id: String, provider: DeviceAccess) {
    val existing = state.value.captures
    val storage = existing.sumOf { File(store.captureDir, it.filename).length() }
    // Keep room for one more 16 MiB capture within 256 MiB of stored captures.
    if (existing.size >= 200 || storage + AccessRules.MAX_CAPTURE > 268_435_456L) throw AccessFailure("CAPTURE_STORAGE_LIMIT")
    val captureId = UUID.randomUUID().toString()
    val partial = File(store.captureDir, "$captureId.part")
    val file = File(store.captureDir, "$captureId.png")
    try {
      provider.capture(partial)
      // The dimensions parsed from the PNG must equal what BitmapFactory reads from the bounds. A
      // 1/8 sample decode then proves the pixel data decodes; that bitmap is recycled at once. A
      // null decode means failure.
      val (width, height) = PngEvidence.validate(partial)
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(partial.path, bounds)
      if (bounds.outWidth != width || bounds.outHeight != height) throw AccessFailure("INVALID_CAPTURE")
      val sample = BitmapFactory.Options().apply { inSampleSize = 8 }
      BitmapFactory.decodeFile(partial.path, sample)?.recycle() ?: throw AccessFailure("INVALID_CAPTURE")
      // Renamed only after validation, so every `.png` in `captureDir` has passed these checks.
      if (!partial.renameTo(file)) throw AccessFailure("CAPTURE_STORAGE_FAILED")
      // Falls back to "Shizuku" for `LOCAL`, which is not in `targets`.
      val label = state.value.targets.firstOrNull { it.id == id }?.label ?: "Shizuku"
      val captures = existing + Capture(captureId, id, label, file.name, System.currentTimeMillis(), bounds.outWidth, bounds.outHeight)
      store.saveCaptures(captures)
      mutableState.update { it.copy(captures = captures) }
    } catch (error: Exception) {
      // Both files are deleted, so a failure after the rename, such as a failed save, leaves no
      // orphan.
      partial.delete()
      file.delete()
      throw error
    }
  }

  // Accepts a non-empty dump of at most 1 MiB with a "hierarchy" root, no DOCTYPE, bounded depth and node count.
  private fun validateTree(file: File) {
    // Rejects an empty file or one larger than `MAX_TREE` before parsing.
    if (file.length() !in 1L..AccessRules.MAX_TREE) throw AccessFailure("INVALID_UI_TREE")
    val parser = Xml.newPullParser()
    var nodes = 0
    file.inputStream().use { input ->
      parser.setInput(input, "UTF-8")
      while (true) {
        // `nextToken` also reports DOCDECL, which the check below rejects.
        val event = parser.nextToken()
        if (event == XmlPullParser.END_DOCUMENT) break
        if (event == XmlPullParser.DOCDECL || parser.depth > 128) throw AccessFailure("INVALID_UI_TREE")
        // Counts START_TAG events: the first must be `hierarchy`, and the 50,001st fails.
        if (event == XmlPullParser.START_TAG && (++nodes > 50_000 || nodes == 1 && parser.name != "hierarchy")) {
          throw AccessFailure("INVALID_UI_TREE")
        }
      }
      // A document with no element at all is rejected.
      if (nodes == 0) throw AccessFailure("INVALID_UI_TREE")
    }
  }

  fun importApk(uri: Uri) = work {
    val context = getApplication<Application>()
    val temp = File(context.cacheDir, "install-${UUID.randomUUID()}.apk")
    try {
      // A null stream from the resolver is treated as an invalid APK.
      context.contentResolver.openInputStream(uri)?.use { input ->
        temp.outputStream().use { output -> copyBounded(input, output, AccessRules.MAX_APK) }
      } ?: throw AccessFailure("INVALID_APK")
      val packageInfo = context.packageManager.getPackageArchiveInfo(
        temp.path,
        PackageManager.GET_SIGNING_CERTIFICATES,
      ) ?: throw AccessFailure("INVALID_APK")
      // At least one signer is required.
      if (packageInfo.signingInfo?.apkContentsSigners.isNullOrEmpty()) throw AccessFailure("UNSIGNED_APK")
      // Its return value is unused.
      AccessRules.packageName(packageInfo.packageName)
      val candidate = ApkCandidate(
        temp,
        packageInfo.packageName,
        packageInfo.longVersionCode,
        AccessRules.sha256(temp),
      )
      // The previous candidate's file is deleted only after the new candidate is fully built. If
      // the import fails, the old candidate stays.
      state.value.apk?.file?.delete()
      mutableState.update { it.copy(apk = candidate) }
    } catch (error: Exception) {
      temp.delete()
      throw error
    }
  }

  /**
   * Builds the path from the stored filename without checking that the file exists.
   */
  fun captureFile(capture: Capture): File = File(store.captureDir, capture.filename)

  fun deleteCapture(capture: Capture) = work {
    val captures = state.value.captures.filterNot { it.id == capture.id }
    // The list is saved before the file is deleted.
    store.saveCaptures(captures)
    captureFile(capture).delete()
    mutableState.update { it.copy(captures = captures) }
  }

  override fun onCleared() {
    discovery.stop()
    shizuku.close()
    // Close errors are ignored per connection, so one failure does not stop the rest from closing.
    access.values.forEach { runCatching { it.close() } }
  }
}
