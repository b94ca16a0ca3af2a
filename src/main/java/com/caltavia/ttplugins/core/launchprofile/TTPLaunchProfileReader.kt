/*
 * Reduces the host package's signing certificate to a short hex reference. buildRef asks
 * currentSigner for the first signer, using signing certificates on Android P and later and the
 * older signatures field before that. It hashes that signer's bytes with sha256 and keeps the
 * first twelve hex characters, and a missing signer or any exception yields UNKNOWN.
 */
package com.caltavia.ttplugins.core.launchprofile

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Log
import java.security.MessageDigest

/*
 *  TTPLaunchProfileReader builds a short reference from the signing certificate of the host app package.
 */

class TTPLaunchProfileReader(
    private val packageManager: PackageManager,
    private val packageName: String,
    private val sdkInt: Int = Build.VERSION.SDK_INT
) {
    companion object {
        private const val TAG = "TTPLaunchProfileReader"

        const val UNKNOWN = "unknown"
        private const val REF_LENGTH = 12

        /**
         * Each digest byte becomes two lowercase hex digits, so the 32-byte SHA-256 result gives
         * 64 characters.
         */
        fun sha256(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)

            return digest.joinToString(separator = "") { byte ->
                "%02x".format(byte)
            }
        }
    }

    fun buildRef(): String {
        return try {
            val signatureHash =
                currentSigner()
                    ?.toByteArray()
                    ?.let { bytes -> sha256(bytes).take(REF_LENGTH) }

            signatureHash ?: UNKNOWN
        } catch (e: Exception) {
            Log.e(TAG, "buildRef:: failed: $e")
            UNKNOWN
        }
    }

    // Return the primary resolved signature for the host APK when available.
    private fun currentSigner(): Signature? {
        // The branch follows sdkInt, which defaults to the device's SDK level but can be passed
        // in.
        return if (sdkInt >= Build.VERSION_CODES.P) {
            val packageInfo =
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )

            // Absent signing info gives null here, which buildRef turns into UNKNOWN.
            val signingInfo = packageInfo.signingInfo ?: return null

            signingInfo.apkContentsSigners?.firstOrNull()
        } else {
            val packageInfo =
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNATURES
                )

            packageInfo.signatures?.firstOrNull()
        }
    }
}
