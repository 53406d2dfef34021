/*
 * Model with only a cancel-update button label; title and subtitle stay hidden.
 */
package ru.drarano.drcu.homeactivity.buttons

import ru.drarano.drcu.R

class CancelUpdate : ButtonProvider {
	override fun createButton(): ButtonModel {
		return ButtonModel(button = R.string.cancel_update)
	}
}
