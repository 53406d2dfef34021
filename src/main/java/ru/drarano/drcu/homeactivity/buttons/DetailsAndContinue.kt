/*
 * Details as title and continue as subtitle; no button label is shown.
 */
package ru.drarano.drcu.homeactivity.buttons

import ru.drarano.drcu.R

class DetailsAndContinue : ButtonProvider {
	override fun createButton(): ButtonModel {
		return ButtonModel(R.string.details, R.string.contin)
	}
}
