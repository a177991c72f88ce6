package app.quaremex.androidbase1.space.quaremex.utils.context

import android.content.Context

/**
 * Gives access to a [Context].
 */
class ContextHolderImpl(override val context: Context) : ContextHolder<Context>
