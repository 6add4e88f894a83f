package com.quadanix.server.access

import android.os.Bundle
import android.os.ParcelFileDescriptor

/**
 * The Shizuku user service: Shizuku creates it with the no-argument constructor and hands its
 * binder to ShizukuAccess. Each call runs DeviceOperations over local processes and answers with
 * AccessRules.result, e.g. a failed launch gives ok=false, code="NO_LAUNCH_ACTIVITY".
 */
class DeviceService : IDeviceService.Stub() {
    private val operations = DeviceOperations(LocalTransport())

    /**
     * An AccessFailure keeps its code and unknown flag; any other exception is OPERATION_FAILED,
     * unknown for a mutation since it may have taken effect.
     */
    private fun answer(mutation: Boolean = false, block: () -> Unit): Bundle = try {
        block()
        AccessRules.result()
    } catch (failure: AccessFailure) {
        AccessRules.result(failure.code, failure.unknown)
    } catch (error: Exception) {
        AccessRules.result("OPERATION_FAILED", mutation)
    }

    override fun info(): Bundle {
        var info = ""
        return answer { info = operations.info().toString() }.apply { putString("info", info) }
    }

    override fun launch(packageName: String?) = answer(true) { operations.launch(packageName.orEmpty()) }
    override fun tap(x: Int, y: Int) = answer(true) { operations.tap(x, y) }
    override fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Int) = answer(true) { operations.swipe(x1, y1, x2, y2, durationMs) }
    override fun key(keyCode: Int) = answer(true) { operations.key(keyCode) }

    // The descriptors are this side's own copies: each is closed here once the call ends.
    override fun capture(output: ParcelFileDescriptor?) = answer {
        ParcelFileDescriptor.AutoCloseOutputStream(output ?: throw AccessFailure("INVALID_INPUT")).use(operations::captureTo)
    }

    override fun snapshot(output: ParcelFileDescriptor?) = answer {
        ParcelFileDescriptor.AutoCloseOutputStream(output ?: throw AccessFailure("INVALID_INPUT")).use(operations::snapshotTo)
    }

    override fun install(input: ParcelFileDescriptor?, size: Long, sourceSha256: String?, packageName: String?, versionCode: Long) = answer(true) {
        ParcelFileDescriptor.AutoCloseInputStream(input ?: throw AccessFailure("INVALID_APK")).use {
            operations.installStream(it, size, sourceSha256.orEmpty(), packageName.orEmpty(), versionCode)
        }
    }

    /**
     * Shizuku's remove call (transaction LAST_CALL_TRANSACTION - 100). Only the transport is
     * released: the service may share the app's process, which must go on running.
     */
    override fun destroy() = operations.close()
}
