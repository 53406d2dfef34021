/*
 * Puts the continue text in the title slot; subtitle and button stay hidden.
 */
package ru.drarano.drcu.homeactivity.buttons

import ru.drarano.drcu.R

class ContinueOnly : ButtonProvider {
	override fun createButton(): ButtonModel {
		return ButtonModel(R.string.contin)
	}
}
