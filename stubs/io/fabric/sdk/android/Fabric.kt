// Stand-in for Fabric (io.fabric.sdk.android, Fabric's retired repository): with() takes the kits and
// starts nothing.
package io.fabric.sdk.android

import android.content.Context

abstract class Kit

class Fabric private constructor(private val kits: List<Kit>) {
    companion object {
        fun with(context: Context, vararg kits: Kit): Fabric = Fabric(kits.toList())
    }
}
