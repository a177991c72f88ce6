/*
 * Suspending wrapper that fetches the initial templates from the network repository.
 */
package app.quaremex.androidbase1

import app.quaremex.androidbase1.network.NetworkRepository

class InitTemplatesLoader(private val networkRepository : NetworkRepository) {
    suspend fun load() = networkRepository.getInitTemplates()
}
