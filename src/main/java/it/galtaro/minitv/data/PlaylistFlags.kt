/*
 * Only true, 1, yes, si or sì, ignoring case and surrounding spaces, count as true; null is false.
 */
package it.galtaro.minitv.data

object PlaylistFlags {

    fun isTrue(value: String?): Boolean {
        val v = value?.trim()?.lowercase() ?: return false
        return v in setOf("true", "1", "yes", "si", "sì")
    }
}
