// Stand-in for Firebase Performance (firebase-perf, not served): traces are started and stopped, nothing is
// measured or sent.
package com.google.firebase.perf

import com.google.firebase.perf.metrics.Trace

class FirebasePerformance private constructor() {
    companion object {
        fun startTrace(traceName: String): Trace = Trace(traceName)
    }
}
