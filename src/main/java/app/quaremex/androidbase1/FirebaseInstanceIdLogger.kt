/*
 * Logs, at debug level through Timber, the token of a completed instance ID task; a null result
 * prints as null.
 */
package app.quaremex.androidbase1

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult

import timber.log.Timber

private object FirebaseInstanceIdLogger : OnCompleteListener<InstanceIdResult> {
    override fun onComplete(task: Task<InstanceIdResult>) {
        Timber.d("FFID ${task.result?.token}")
    }
}
