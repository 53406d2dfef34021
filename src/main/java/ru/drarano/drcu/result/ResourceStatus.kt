/*
 * Status values for Resource; its factories set all except UNKNOWN.
 */
package ru.drarano.drcu.result

enum class ResourceStatus {
    SUCCESS,
    ERROR,
    UNKNOWN,
    LOADING
}
