/*
 * Pairs an optional payload with a status. The private constructor forces creation through
 * success, error or loading, and loading defaults its payload to null.
 */
package ru.drarano.drcu.result

class Resource<out T> private constructor(val status: ResourceStatus, val data: T?) {

    companion object {
        fun <T> success(data: T?): Resource<T> {
            return Resource(ResourceStatus.SUCCESS, data)
        }

        fun <T> error(data: T?): Resource<T> {
            return Resource(ResourceStatus.ERROR, data)
        }

        fun <T> loading(data: T? = null): Resource<T> {
            return Resource(ResourceStatus.LOADING, data)
        }
    }
}
