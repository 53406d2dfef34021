package ru.drarano.drcu.homeactivity

import androidx.fragment.app.Fragment

/**
 * Gives the home screen's fragment manager and membership checks.
 */
interface HomeNavigator {
    val fragmentManager: androidx.fragment.app.DialogFragment

    fun containsFragment(fragment: Fragment): Boolean
}
