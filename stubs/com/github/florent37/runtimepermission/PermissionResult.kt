// Stand-in for florent37 runtime-permission's PermissionResult (JitPack only): the answer to one permission request.
package com.github.florent37.runtimepermission

class PermissionResult internal constructor()
