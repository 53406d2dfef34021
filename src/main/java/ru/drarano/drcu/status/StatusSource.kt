/*
 * Contract for a source that loads status in a coroutine, may throw ApiException, and publishes
 * the result as an observable Int.
 */
package ru.drarano.drcu.status

import androidx.lifecycle.LiveData
import ru.drarano.drcu.data.webui.api.ApiException

interface StatusSource {
    @Throws(ApiException::class)
    suspend fun load()
    val state: LiveData<Int>
}
