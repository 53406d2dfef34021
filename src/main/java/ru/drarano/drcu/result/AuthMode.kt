/*
 * Reports whether a string differs from "psk", ignoring letter case.
 */
package ru.drarano.drcu.result

fun String.isNotPsk(): Boolean = !equals("psk", true)
