/*
 * Enum of the kinds of home screen list items: TYPE or NETWORK.
 */
package ru.drarano.drcu.homeactivity

enum class HomeItemType {
    TYPE, NETWORK
}
