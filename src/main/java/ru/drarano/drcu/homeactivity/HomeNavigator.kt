package ru.drarano.drcu.homeactivity

import androidx.fragment.app.Fragment

/**
 * Gives the home screen's fragment manager and membership checks.
 */
interface HomeNavigator {
    val fragmentManager: androidx.fragment.app.d_2

    fun containsFragment(fragment: Fragment): Boolean
}
