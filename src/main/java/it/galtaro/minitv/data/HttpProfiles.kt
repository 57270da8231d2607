package it.galtaro.minitv.data

// Profili di intestazioni HTTP da provare in ordine.
object HttpProfiles {

    const val SAFARI_UA =
        "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"
    const val VLC_UA = "VLC/3.0.0 LibVLC/3.0.0"

    // In cima le intestazioni personalizzate (se presenti), poi il profilo
    // browser e quello VLC. Il cookie, se non vuoto, si aggiunge dove manca.
    fun candidates(custom: Map<String, String>, cookie: String): List<Map<String, String>> {
        val list = mutableListOf<Map<String, String>>()
        if (custom.isNotEmpty()) {
            // The defaults go in first so that playlist headers override Accept and User-Agent.
            // The map keeps insertion order.
            val fromPlaylist = linkedMapOf("Accept" to "*/*", "User-Agent" to ChannelHeaders.DEFAULT_USER_AGENT)
            fromPlaylist.putAll(custom)
            list.add(fromPlaylist)
        }

        list.add(mapOf("User-Agent" to SAFARI_UA, "Accept" to "*/*"))
        list.add(mapOf("User-Agent" to VLC_UA, "Accept" to "*/*"))

        // A cookie made only of whitespace adds nothing.
        val c = cookie.trim()
        if (c.isEmpty()) return list
        // A Cookie header set by the playlist wins over the cookie argument.
        return list.map { headers ->
            if (headers.containsKey("Cookie")) headers else headers + ("Cookie" to c)
        }
    }
}
