/*
 * Compares strings so that runs of digits are ordered by numeric value and other runs by an
 * Italian collator at primary strength, ignoring case and accents. For example, "Canale 2" sorts
 * before "Canale 10".
 */
package it.galtaro.minitv.data

import java.text.Collator
import java.util.Locale

object NaturalOrder : Comparator<String> {

    private val collator = Collator.getInstance(Locale.ITALIAN).apply { strength = Collator.PRIMARY }

    override fun compare(a: String, b: String): Int {
        val ta = tokens(a)
        val tb = tokens(b)
        for (i in 0 until minOf(ta.size, tb.size)) {
            val sa = ta[i]
            val sb = tb[i]
            // A digit run too long for a Long, or a digit run paired with text, is compared by the
            // collator instead.
            val ia = sa.toLongOrNull()
            val ib = sb.toLongOrNull()
            val c = if (ia != null && ib != null) ia.compareTo(ib) else collator.compare(sa, sb)
            if (c != 0) return c
        }
        return ta.size.compareTo(tb.size)
    }

    private fun tokens(s: String): List<String> = Regex("\\d+|\\D+").findAll(s.trim()).map { it.value }.toList()
}
