package ru.drarano.drcu.result

/**
 * The comparison ignores case, so "PSK" and "Psk" also count as psk.
 */
fun isNotPsk(authMode: String): Boolean = !authMode.equals("psk", true)
