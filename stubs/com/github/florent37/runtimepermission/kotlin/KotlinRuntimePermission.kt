// Replacement for florent37 runtime-permission-kotlin (JitPack only), over Android's permission API: asks for
// the permissions not yet granted through a headless fragment, then runs the accepted or the declined blocks.
package com.github.florent37.runtimepermission.kotlin

import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.github.florent37.runtimepermission.PermissionResult

/** [acceptedblock] runs once all [permissions] are granted (at once when they already are). */
fun FragmentActivity.askPermission(vararg permissions: String, acceptedblock: (PermissionResult) -> Unit) =
    KotlinRuntimePermission(acceptedblock).also { request ->
        val missing = permissions.filter { ContextCompat.checkSelfPermission(this, it) != PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            acceptedblock(PermissionResult())
        } else {
            val fragment = PermissionFragment().apply { this.request = request; this.missing = missing }
            supportFragmentManager.beginTransaction().add(fragment, PermissionFragment.TAG).commitAllowingStateLoss()
        }
    }

class KotlinRuntimePermission internal constructor(private val acceptedBlock: (PermissionResult) -> Unit) {
    private val declinedBlocks = mutableListOf<(PermissionResult) -> Unit>()

    fun onDeclined(block: (PermissionResult) -> Unit): KotlinRuntimePermission = apply { declinedBlocks.add(block) }

    internal fun onResult(allGranted: Boolean) {
        if (allGranted) acceptedBlock(PermissionResult()) else declinedBlocks.forEach { it(PermissionResult()) }
    }
}

/** Owns one request and removes itself once answered (or when re-created without its caller). */
class PermissionFragment : Fragment() {
    internal var request: KotlinRuntimePermission? = null
    internal var missing: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        if (request == null) removeSelf() else requestPermissions(missing.toTypedArray(), REQUEST_CODE)
    }

    @Suppress("OverridingDeprecatedMember", "DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        val r = request ?: return
        request = null
        removeSelf()
        r.onResult(grantResults.isNotEmpty() && grantResults.all { it == PERMISSION_GRANTED })
    }

    private fun removeSelf() {
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    internal companion object {
        const val TAG = "runtime-permission-stand-in"
        const val REQUEST_CODE = 23000
    }
}
