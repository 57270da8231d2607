package it.galtaro.minitv.data

/**
 * Logica pura dell'organizzatore di canali (modalità gestione): ordinamento
 * alfabetico "naturale" e raggruppamento per categoria.
 */
object ChannelOrdering {

    /**
     * Ordine visibile dei canali secondo la modalità attiva. Gli id assenti
     * dall'ordine manuale (nuovi canali) finiscono in coda, nell'ordine originale.
     */
    fun sorted(
        channels: List<Channel>,
        layout: ChannelLayout,
    ): List<Channel> = when (layout.sortMode) {
        // BY_GROUP also sorts alphabetically here, so channels inside each section come out in
        // natural name order.
        ChannelSortMode.ALPHABETICAL, ChannelSortMode.BY_GROUP -> alphabetical(channels)
        ChannelSortMode.MANUAL -> {
            // Per gli id ripetuti vale la prima posizione
            val position = HashMap<String, Int>()
            // With ["b","a","b"], b keeps position 0 and a gets 1.
            layout.manualOrder.forEachIndexed { i, id ->
                if (id !in position) position[id] = i
            }
            val ordered = channels.filter { it.id in position }
                .sortedBy { position.getValue(it.id) }
            // Channels missing from the manual order keep their input order. Manual ids with no
            // matching channel are ignored.
            ordered + channels.filter { it.id !in position }
        }
    }

    /** Ordine alfabetico naturale per nome. */
    fun alphabetical(channels: List<Channel>): List<Channel> =
        channels.sortedWith { a, b -> NaturalOrder.compare(a.name, b.name) }

    /**
     * Raggruppamento per categoria (group-title): gruppi in ordine alfabetico
     * naturale, i canali dentro un gruppo mantengono l'ordine della lista in ingresso.
     */
    fun sections(channels: List<Channel>): List<ChannelSection> {
        val byGroup = LinkedHashMap<String, MutableList<Channel>>()
        for (channel in channels) {
            byGroup.getOrPut(channel.group) { mutableListOf() }.add(channel)
        }
        // I canali senza categoria finiscono in fondo, sotto un'etichetta vuota
        val groups = byGroup.keys.filter { it.isNotEmpty() }.sortedWith(NaturalOrder) +
            listOfNotNull("".takeIf { it in byGroup })
        return groups.map { group ->
            ChannelSection(group, byGroup[group].orEmpty())
        }
    }
}
