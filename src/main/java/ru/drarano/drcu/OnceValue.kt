package ru.drarano.drcu

open class OnceValue<T> constructor(private val value: T) {
    private var consumed: Boolean = false

    // Hands out the value on the first call only; later calls get null.
    fun take() : T? {
        // The first call flips the flag, so the value is handed out at most once per instance.
        if (consumed) return null else consumed = true
        return value
    }

    val isConsumed get() = consumed
}
