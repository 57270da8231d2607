/*
 * Counts channels across playlist sources into TV and radio, counting each channel id only once
 * even when several sources list it.
 */
package it.galtaro.minitv.data

/**
 * Computed channel counters.
 *
 * - [total]  unique channels across all sources (deduped by id)
 * - [tv]     subset that is not radio
 * - [radio]  subset that is radio
 */
data class LibraryStats(
    val total: Int = 0,
    val tv: Int = 0,
    val radio: Int = 0,
) {
    companion object {
        /** Build from the given sources and channel index. */
        fun of(sources: List<PlaylistSource>,
               channelsIndex: Map<String, List<Channel>>): LibraryStats {
            val seen = HashSet<String>()
            var tv = 0
            var radio = 0
            for (src in sources) {
                // A source with no entry in the index adds nothing.
                val list = channelsIndex[src.id].orEmpty()
                for (c in list) {
                    // A repeated id is skipped, so its first occurrence sets its radio flag: one
                    // id in two sources gives total 1.
                    if (!seen.add(c.id)) continue
                    if (c.isRadio) radio++ else tv++
                }
            }
            return LibraryStats(total = tv + radio, tv = tv, radio = radio)
        }
    }
}
