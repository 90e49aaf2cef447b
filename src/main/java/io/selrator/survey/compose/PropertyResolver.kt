/*
 * Reads optional JSON property values as Double, Int, String or a list of Strings. A null element
 * gives null. Each scalar read goes through jsonPrimitive, which throws for arrays and objects.
 */
package io.selrator.survey.compose

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Resolves JSON property values into typed values.
 */
internal object PropertyResolver {

    /** Resolve a property value as a Double (for comparisons and math) */
    fun toNumber(element: JsonElement?): Double? {
        if (element == null) return null
        // First reads the primitive as a number. If that fails, it parses the primitive's text
        // content, so "3.5" gives 3.5.
        return element.jsonPrimitive.doubleOrNull
            ?: element.jsonPrimitive.contentOrNull?.toDoubleOrNull()
    }

    /** Resolve a property value as an Int */
    fun toInt(element: JsonElement?): Int? {
        if (element == null) return null
        // "7" parses to 7, while "7.5" gives null.
        return element.jsonPrimitive.intOrNull
            ?: element.jsonPrimitive.contentOrNull?.toIntOrNull()
    }

    /** Resolve a property value as a String */
    fun toString(element: JsonElement?): String? {
        // A JsonNull yields null, not the text "null".
        return element?.jsonPrimitive?.contentOrNull
    }

    /** Resolve a property value as a list of Strings */
    fun toStringList(element: JsonElement?): List<String>? {
        // Any element that is not a JsonArray gives null. An empty array gives an empty list.
        val array = element as? JsonArray ?: return null
        // Null entries are dropped, so [a, null] becomes [a].
        return array.mapNotNull { it.jsonPrimitive.contentOrNull }
    }
}
