/*
 * Holds a fixed script prefix and a mutable JSON object. Equality and hashing use both fields.
 */
package ru.drarano.drcu.d0.webui.autoconf

import org.json.JSONObject

class JsWrapper(
    private val beginingJs: String, var endingJs: JSONObject
) {
    val script: String
        get() = "$beginingJs$endingJs"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JsWrapper) return false

        if (beginingJs != other.beginingJs) return false
        if (endingJs != other.endingJs) return false

        return true
    }

    override fun hashCode(): Int {
        var result = beginingJs.hashCode()
        result = 31 * result + endingJs.hashCode()
        return result
    }

    override fun toString(): String {
        return "LangObj(beginingJs=$beginingJs, endingJs=$endingJs)"
    }
}
