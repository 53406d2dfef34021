/*
 * Pairs an optional title with an integer UI version number.
 */
package ru.drarano.drcu.ui.version

data class UiVersion(val title: String?, val version: Int)
