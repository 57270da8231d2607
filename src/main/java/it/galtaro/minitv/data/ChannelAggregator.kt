package it.galtaro.minitv.data

object ChannelAggregator {

    /**
     * Pure: applies enable/disable filters to the per-source channel map and dedups by id.
     * @param channelsIndex map of playlistId -> channels already parsed.
     * @param layout hidden ids are dropped, overrides applied, then channels are ordered
     */
    fun aggregate(
        sources: List<PlaylistSource>,
        activeIds: Set<String>,
        channelsIndex: Map<String, List<Channel>>,
        layout: ChannelLayout = ChannelLayout(),
    ): Result {
        // Sources are read in list order and distinctBy keeps the first channel per id, so an
        // earlier source wins duplicates. A source with no index entry adds nothing.
        val all = sources.filter { it.id in activeIds }
            .flatMap { channelsIndex[it.id] ?: emptyList() }
            .distinctBy { it.id }

        // Hidden ids are matched before overrides are applied.
        val visible = all.filter { it.id !in layout.hidden }
        val withOverrides = visible.map { ch ->
            layout.overrides[ch.id]?.let { ch.applying(it) } ?: ch
        }
        val ordered = ChannelOrdering.sorted(withOverrides, layout)
        // Empty group names are left out, and the sorted set also removes repeated names.
        val groups = ordered.map { it.group }.filter { it.isNotEmpty() }.toSortedSet(NaturalOrder).toList()
        return Result(ordered, groups)
    }

    data class Result(val channels: List<Channel>, val groups: List<String>)
}
