// Stand-in for Firebase Performance's Trace: stop() does nothing.
package com.google.firebase.perf.metrics

class Trace internal constructor(private val name: String) {
    fun stop() {}
}
