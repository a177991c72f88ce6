package app.quaremex.androidbase1

import com.github.florent37.runtimepermission.PermissionResult

// invoked when the permission request succeeds
internal class EditorActivityAskPermissions1(private val onSuccess: () -> Unit) : (PermissionResult) -> Unit {
    /**
     * The PermissionResult is ignored; onSuccess receives no details about it.
     */
    override fun invoke(permission: PermissionResult) {
        onSuccess()
    }
}
