package app.quaremex.androidbase1.network

import app.quaremex.androidbase1.utils.ApiParams

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Holds no state, so one shared object serves every call.
 */
internal object NetworkRepositoryGetUpdatedUserBody1 : Lambda(1), Function1<ApiParams, Unit> {
    override fun invoke(params: ApiParams) {
        params.put("action", "get-user")
    }
}
