package it.galtaro.minitv.data

/**
 * Codifica/decodifica i metadati di una sorgente in una stringa di coppie
 * `chiave=valore` separate da `;`: es. `group=Sport;logo=http://...;audio=ac3`.
 * Se un dato non è valorizzato, lo si omette.
 */
object SourceNotes {

    private val PREFERRED_ORDER = listOf("name", "group", "logo", "audio")

    /** Rompe la stringa `k=v;k=v` in una mappa, scartando pezzi senza `=` o con chiave vuota. */
    fun decode(notes: String?): Map<String, String> {
        if (notes.isNullOrEmpty()) return emptyMap()
        val out = linkedMapOf<String, String>()
        notes.split(";").forEach { part ->
            val i = part.indexOf('=')
            if (i < 0) return@forEach
            // The split happens at the first '=', so values may contain '='. A ';' inside a value
            // would split it, because encode does not escape it.
            val k = part.substring(0, i).trim()
            val v = part.substring(i + 1).trim()
            // With a duplicate key, the last occurrence wins.
            if (k.isNotEmpty()) out[k] = v
        }
        return out
    }

    /**
     * Serializza una mappa `metadata` in una stringa, partendo dall'ordine
     * preferito e appendendo in coda, in ordine alfabetico, le altre chiavi.
     * Ritorna null se la mappa è vuota o contiene solo valori vuoti.
     */
    fun encode(metadata: Map<String, String>): String? {
        // Preferred keys come first even when absent, then the rest alphabetically; missing or
        // empty values are dropped. Example: {audio=ac3, zz=1, group=Sport} gives
        // "group=Sport;audio=ac3;zz=1".
        val ordered = (PREFERRED_ORDER + metadata.keys.filter { it !in PREFERRED_ORDER }.sorted())
            .mapNotNull { k -> metadata[k]?.takeIf { it.isNotEmpty() }?.let { "$k=$it" } }
        if (ordered.isEmpty()) return null
        return ordered.joinToString(";")
    }

    /** Aggiunge/sostituisce un campo nella mappa. `null` o un valore vuoto lo rimuove. */
    fun set(value: String?, key: String, metadata: MutableMap<String, String>) {
        val v = value?.trim()
        if (!v.isNullOrEmpty()) metadata[key] = v else metadata.remove(key)
    }
}
