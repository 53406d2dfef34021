package ru.drarano.drcu.homeactivity

import androidx.fragment.app.Fragment

/**
 * Gives the home screen a new dialog and checks whether a fragment is one of its kind.
 */
interface HomeNavigator {
    val dialog: androidx.fragment.app.DialogFragment

    fun containsFragment(fragment: Fragment): Boolean
}
