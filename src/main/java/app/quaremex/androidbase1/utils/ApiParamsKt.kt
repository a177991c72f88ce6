/*
 * Creates an ApiParams, runs init on it as receiver, returns it.
 */
@file:JvmName("ApiParamsKt")

package app.quaremex.androidbase1.utils

fun apiParams(init: ApiParams.() -> Unit) = ApiParams().apply(init)
