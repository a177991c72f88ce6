package app.quaremex.androidbase1.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * A function object, so callers can pass it as a preference getter.
 */
internal object QuaremexConfigurationGetPrefLambda : (Context) -> SharedPreferences {
    override fun invoke(context: Context): SharedPreferences {
        return context.getSharedPreferences("quaremex_config", Context.MODE_PRIVATE)
    }
}
