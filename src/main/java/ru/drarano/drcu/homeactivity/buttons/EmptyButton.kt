/*
 * All three labels stay at -1, so nothing is shown.
 */
package ru.drarano.drcu.homeactivity.buttons

class EmptyButton : ButtonProvider {
	override fun createButton(): ButtonModel {
		return ButtonModel()
	}

}
