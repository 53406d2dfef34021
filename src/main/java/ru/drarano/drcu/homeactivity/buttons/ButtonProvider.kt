/*
 * Contract for objects that build the labels one button shows.
 */
package ru.drarano.drcu.homeactivity.buttons

interface ButtonProvider {
	fun createButton(): ButtonModel

	companion object Sentinel
}
