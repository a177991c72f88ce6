package app.quaremex.androidbase1

import com.github.florent37.runtimepermission.PermissionResult

// invoked when the permission request fails
internal class EditorActivityAskPermissions2(private val onError: () -> Unit) : (PermissionResult) -> Unit {
    /**
     * The PermissionResult is discarded, so onError cannot tell which permission was refused.
     */
    override fun invoke(permission: PermissionResult) {
        onError()
    }
}
