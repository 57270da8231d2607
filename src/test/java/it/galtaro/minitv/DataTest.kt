/*
 * Checks the data layer by calling it directly. It covers the M3U and JSON parsers, the remote
 * resolver against a local mock server, deep-link decoding, header and note encoding, palette,
 * ordering, aggregation, overrides, header profiles and playback error texts. Each test feeds
 * literal input and compares exact output, so the Italian messages asserted here must match the
 * production strings character for character. Only the resolver test runs a Server, and it blocks
 * on the suspending call with runBlocking.
 */
package it.galtaro.minitv

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.galtaro.minitv.data.Channel
import it.galtaro.minitv.data.ChannelAggregator
import it.galtaro.minitv.data.ChannelHeaders
import it.galtaro.minitv.data.ChannelLayout
import it.galtaro.minitv.data.ChannelOrdering
import it.galtaro.minitv.data.ChannelOverride
import it.galtaro.minitv.data.ChannelPalette
import it.galtaro.minitv.data.ChannelSortMode
import it.galtaro.minitv.data.DeepLink
import it.galtaro.minitv.data.HttpProfiles
import it.galtaro.minitv.data.JsonPlaylistParser
import it.galtaro.minitv.data.LibraryStats
import it.galtaro.minitv.data.M3uParser
import it.galtaro.minitv.data.NaturalOrder
import it.galtaro.minitv.data.PlaylistError
import it.galtaro.minitv.data.PlaylistResolver
import it.galtaro.minitv.data.PlaylistSource
import it.galtaro.minitv.data.PlaylistSourceType
import it.galtaro.minitv.data.SourceNotes
import it.galtaro.minitv.player.PlaybackManager
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules of the data layer that the jobs rest on, each called as a caller of the app would. */
@RunWith(AndroidJUnit4::class)
class DataTest {
    private fun ch(name: String, group: String = "", id: String = name) = Channel(name, group, "http://h/$id")

    @Test fun m3uReadsAttributesHeadersAndNumbersSkippedLines() {
        // A byte-order mark, mixed CRLF and LF endings, an upper-case GROUP-TITLE and a
        // three-digit tvg-color must all be tolerated for the first entry to read as asserted.
        val result = M3uParser.parse(
            "\uFEFF#EXTM3U\r\n#EXTINF:-1 tvg-name=\"Rai 1 HD\" GROUP-TITLE=\"News, Italia\" tvg-logo=\"logo.png\" tvg-color=\"f0a\",Rai 1\r\n" +
                "#EXTVLCOPT:http-referrer=http://ref/\n#EXTVLCOPT:http-foo=bar\nvideo/rai1.m3u8?t=1\n" +
                "#EXTINF:-1,Rotto\n<html>\n#EXTINF:-1,\nhttp://h/b.ts?x=1\n",
            "http://h/list/index.m3u",
        )
        val first = result.entries[0]
        assertEquals("Rai 1 HD" to "http://h/list/video/rai1.m3u8?t=1", first.name to first.url)
        assertEquals("News, Italia" to "http://h/list/logo.png", first.group to first.logoUrl)
        // EXTVLCOPT http-referrer becomes Referer, while http-foo is not kept.
        assertEquals(mapOf("Referer" to "http://ref/"), first.httpHeaders)
        // Three hex digits widen by doubling each one: f0a becomes #FF00AA.
        assertEquals("#FF00AA", first.toChannel().backgroundHex)
        // An empty title falls back to the last path segment without its query, and the first
        // entry's options do not carry over.
        assertEquals("b.ts" to emptyMap<String, String>(), result.entries[1].name to result.entries[1].httpHeaders)
        // Numbering counts skipped entries: the Rotto entry is the second #EXTINF, which is why
        // the good third entry sits at index 1.
        assertEquals("voce 2 (Rotto): URL non valido (<html>)", result.skipped.single().summary)
    }

    @Test fun jsonAcceptsTrailingCommasFiltersHeadersAndSkipsBadEntries() {
        // Trailing commas after the last member and the last element must be accepted.
        val result = JsonPlaylistParser.parse(
            """{"channels": [{"streamURL": "http://h/a.m3u8", "headers": {"referrer": "http://r/", "X-No": "1"},
               "hideTitle": "sì", "logoURL": "ftp://h/l.png", "audioURL": "a.aac",}, 42, {"name": "Senza"},
               {"name": "Rel", "url": "rel.m3u8"},]}""".toByteArray(),
            "http://h/list.json",
        )
        val entry = result.entries[0]
        assertEquals("Rel" to "http://h/rel.m3u8", result.entries[1].name to result.entries[1].url)
        // With no name, the host of the stream URL is used. referrer is renamed Referer and X-No
        // is dropped.
        assertEquals("h" to mapOf("Referer" to "http://r/"), entry.name to entry.httpHeaders)
        assertTrue(entry.hideTitle)
        assertNull(entry.logoUrl)
        // audioURL is resolved against the list URL, and the ftp logo on the line above is
        // discarded.
        assertEquals("http://h/a.aac", entry.audioUrl)
        // Reasons follow input order: 42 is not an object, and the object with only a name has no
        // URL.
        assertEquals(listOf("non è un oggetto", "URL mancante"), result.skipped.map { it.reason })
    }

    @Test fun jsonErrorsNameWhatIsWrong() {
        // The !! makes the test fail if parsing succeeds. No base URL is passed here.
        fun message(text: String) = runCatching { JsonPlaylistParser.parse(text.toByteArray()) }.exceptionOrNull()!!.message
        assertEquals("JSON non valido: la risposta è una pagina web, non un file JSON.", message("<html></html>"))
        // Valid JSON whose entries key holds an object instead of a list gives the
        // UnrecognizedJson message.
        assertEquals(PlaylistError.UnrecognizedJson().message, message("""{"entries": {}}"""))
        assertTrue(message("{\"entries\": [")!!.startsWith("JSON non valido: "))
        assertEquals(0, JsonPlaylistParser.parse("[]".toByteArray()).entries.size)
    }

    @Test fun resolverReportsHttpStatusPagesAndEmptyPlaylists() = Server().use { server ->
        val resolver = PlaylistResolver()
        fun remote(path: String) = PlaylistSource(title = path, type = PlaylistSourceType.remote(path), url = server.url(path))
        // runCatching turns a throw from the blocking resolve into the returned exception, and
        // success into null.
        fun error(path: String) = runCatching { runBlocking { resolver.resolve(remote(path)) } }.exceptionOrNull()
        server.routes["/gone.m3u"] = MockResponse().setResponseCode(404)
        assertEquals("Il server ha risposto con errore HTTP 404.", error("/gone.m3u")!!.message)
        server.serve("/page.m3u", "  <!doctype html><p>login</p>")
        // Leading spaces and a doctype still mark an HTML page, which is refused as NotAPlaylist,
        // as is a text made only of a comment.
        assertTrue(error("/page.m3u") is PlaylistError.NotAPlaylist)
        server.serve("/text.m3u", "# solo un commento")
        assertTrue(error("/text.m3u") is PlaylistError.NotAPlaylist)
        server.serve("/empty.m3u", "#EXTM3U\n")
        // A header with no entries resolves to an empty list instead of failing.
        assertEquals(0, runBlocking { resolver.resolve(remote("/empty.m3u")) }.entries.size)
        server.serve("/list.JSON?x=1", """[{"url": "http://h/a"}]""")
        // Despite the upper-case .JSON extension and the query, the array body must yield exactly
        // one entry.
        assertEquals(1, runBlocking { resolver.resolve(remote("/list.JSON?x=1")) }.entries.size)
    }

    @Test fun deepLinksDecodeUpToThreeTimesAndRefuseTheRest() {
        assertEquals("http://h/a%20b.m3u", DeepLink.playlistUrl("minitv:open?url=http%3A%2F%2Fh%2Fa%2520b.m3u"))
        assertEquals("https://h/l.m3u?a=1", DeepLink.playlistUrl("MINITV:open?x=1&URL=https%253A%252F%252Fh%252Fl.m3u%253Fa%253D1"))
        assertEquals("http://h/l.m3u", DeepLink.playlistUrl("minitv://url=http://h/l.m3u"))
        // Another scheme, an ftp target or a missing url parameter all give null.
        assertNull(DeepLink.playlistUrl("http://h/l.m3u"))
        assertNull(DeepLink.playlistUrl("minitv:open?url=ftp%3A%2F%2Fh"))
        assertNull(DeepLink.playlistUrl("minitv:open"))
    }

    @Test fun headersAndNotesRoundTrip() {
        // Each line splits at its first colon, so the referrer URL keeps its own colons. Host, the
        // empty Origin and the line without a colon are dropped.
        val headers = ChannelHeaders.parse("referrer: http://r/?a=b\nCookie: a b+c\nHost: x\nOrigin:\nsenza due punti")
        assertEquals(mapOf("Referer" to "http://r/?a=b", "Cookie" to "a b+c"), headers)
        assertEquals("Referer: http://r/?a=b\nCookie: a b+c", ChannelHeaders.format(headers))
        val notes = linkedMapOf("name" to "Uno", "zz" to "1", "group" to "Sport") + ChannelHeaders.noteEntries(headers)
        val encoded = SourceNotes.encode(notes)!!
        // name and group are written first, and spaces and plus signs are percent-encoded as %20
        // and %2B. Sorted maps check the round trip without relying on order.
        assertTrue(encoded.startsWith("name=Uno;group=Sport;hdr.Cookie=a%20b%2Bc;"))
        assertEquals(headers.toSortedMap(), ChannelHeaders.headersFromNotes(SourceNotes.decode(encoded)).toSortedMap())
        assertNull(SourceNotes.encode(mapOf("a" to "")))
        // Each pair splits at its first =, and a pair with an empty key or no = is dropped.
        assertEquals(mapOf("k" to "v=w"), SourceNotes.decode("k=v=w;=x;senza"))
    }

    @Test fun paletteNormalizesPicksAndReadsColours() {
        // Six digits are upper-cased, and eight keep only the first six. Too-short or non-hex
        // input gives null.
        assertEquals(listOf("#FF00AA", "#112233", "#AABBCC", null, null),
            listOf("f0a", "#112233", "#aabbccdd", "#12", "zzzzzz").map(ChannelPalette::normalizedHex))
        assertEquals(ChannelPalette.index("Rai 1"), ChannelPalette.index(" RAI 1 "))
        assertTrue(listOf("Città", "Ω", "").all { ChannelPalette.index(it) in ChannelPalette.gradients.indices })
        // Initials take the first letters of two words and ignore punctuation, two letters of a
        // single word, or ? when no letter remains.
        assertEquals(listOf("R1", "CA", "?"), listOf("Rai - 1", "canale", "--").map(ChannelPalette::initials))
        assertTrue(ChannelPalette.prefersDarkText("#FFFFFF") && !ChannelPalette.prefersDarkText("#000000"))
    }

    @Test fun orderingIsNaturalManualAndSectioned() {
        // Digits compare by value (2 before 10), case is ignored, and È sorts as e, before z.
        assertEquals(listOf("ch 2", "Ch 10", "Èlite", "zeta"), listOf("zeta", "Ch 10", "Èlite", "ch 2").sortedWith(NaturalOrder))
        val channels = listOf(ch("b", "Y"), ch("a", ""), ch("c", "X"))
        val manual = ChannelLayout(sortMode = ChannelSortMode.MANUAL, manualOrder = listOf("http://h/c", "x", "http://h/b", "http://h/c"))
        // Listed channels come first in list order. The unknown x and the repeated c change
        // nothing, and the unlisted a goes last.
        assertEquals(listOf("c", "b", "a"), ChannelOrdering.sorted(channels, manual).map { it.name })
        // Named groups are sorted, and the empty group forms the last section.
        assertEquals(listOf("X", "Y", ""), ChannelOrdering.sections(channels).map { it.title })
    }

    @Test fun aggregatorKeepsActiveFirstSeenVisibleChannelsWithOverrides() {
        val s1 = PlaylistSource(id = "1", title = "1", type = PlaylistSourceType.REMOTE_M3U)
        val s2 = PlaylistSource(id = "2", title = "2", type = PlaylistSourceType.REMOTE_M3U)
        val s3 = PlaylistSource(id = "3", title = "3", type = PlaylistSourceType.REMOTE_M3U)
        val index = mapOf("1" to listOf(ch("Uno", "B", "u"), ch("Due", "", "d")), "2" to listOf(ch("Altro", "A", "u"), ch("Tre", "A", "t")),
            "3" to listOf(ch("Spento", "Z", "s")))
        val layout = ChannelLayout(hidden = setOf("http://h/d"), overrides = mapOf("http://h/t" to ChannelOverride(name = "Zero", group = "")))
        val result = ChannelAggregator.aggregate(listOf(s1, s2, s3), setOf("1", "2"), index, layout)
        // Altro shares Uno's URL and loses to the earlier source. Due is hidden, Tre shows as
        // Zero, and source 3 is inactive.
        assertEquals(listOf("Uno", "Zero"), result.channels.map { it.name })
        // Group A vanishes because its only survivor's group was cleared, and the empty group is
        // not listed.
        assertEquals(listOf("B"), result.groups)
        // Stats span all three sources, active or not, and count each URL once: five channels over
        // u, d, t and s give 4.
        assertEquals(LibraryStats(total = 4, tv = 4, radio = 0), LibraryStats.of(listOf(s1, s2, s3), index))
    }

    @Test fun channelOverridesDailymotionAndPlaybackHeaders() {
        val base = Channel("Rai", "News", "https://dai.ly/x7abc", logoUrl = "http://l", backgroundHex = "#111111")
        // A blank name is ignored, while a blank logo and an empty colour clear the channel's
        // values.
        val edited = base.applying(ChannelOverride(name = "  ", logoUrl = " ", backgroundHex = "", hideTitle = true))
        assertEquals(listOf<Any?>("Rai", null, null, true), listOf(edited.name, edited.logoUrl, edited.backgroundHex, edited.hideTitle))
        // Setting hideTitle, even to false, makes an override non-empty.
        assertTrue(ChannelOverride().isEmpty() && !ChannelOverride(hideTitle = false).isEmpty())
        assertEquals("x7abc", base.dailymotionVideoId)
        assertEquals("x9", base.copy(streamUrl = "https://www.dailymotion.com/embed?video=x9").dailymotionVideoId)
        // The id comes from a dai.ly path or a video query parameter, and x-1 is not accepted.
        assertNull(base.copy(streamUrl = "https://www.dailymotion.com/video/x-1").dailymotionVideoId)
        val geo = "https://geo.dailymotion.com/player/abc.html?video=x1"
        assertEquals(geo, base.copy(streamUrl = geo).dailymotionEmbedUrl)
        val withHeaders = base.copy(httpHeaders = mapOf("User-Agent" to "Mio"))
        assertEquals(mapOf("User-Agent" to "Mio", "Cookie" to "c=1"), withHeaders.playbackHeaders(" c=1 "))
        // The trimmed global cookie joins the channel's headers as Cookie. With neither headers
        // nor a cookie, only the default User-Agent remains.
        assertEquals(mapOf("User-Agent" to "MiniTV"), base.playbackHeaders("  "))
    }

    @Test fun headerProfilesAndPlaybackMessages() {
        val profiles = HttpProfiles.candidates(mapOf("Cookie" to "p=1", "User-Agent" to "Mio"), "g=2")
        assertEquals(listOf("Mio", HttpProfiles.SAFARI_UA, HttpProfiles.VLC_UA), profiles.map { it["User-Agent"] })
        // The channel's own profile comes first and keeps its cookie p=1 over the global g=2. The
        // two fixed profiles carry only the global cookie.
        assertEquals(listOf("p=1", "g=2", "g=2"), profiles.map { it["Cookie"] })
        // Without channel headers there is no own profile, and a blank cookie adds none.
        assertEquals(2, HttpProfiles.candidates(emptyMap(), " ").size)
        fun http(code: Int) = PlaybackException("x", HttpDataSource.InvalidResponseCodeException(
            code, null, null, emptyMap(), DataSpec.Builder().setUri("http://h").build(), ByteArray(0)),
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        assertEquals("[Riproduzione] Permessi richiesti dal server (403): potrebbero servire header o cookie.",
            PlaybackManager.friendlyMessage(http(403), "http://h/s"))
        assertEquals("[Riproduzione] Il server ha risposto con errore HTTP 500.", PlaybackManager.friendlyMessage(http(500), null))
        // A connection failure names the host taken from the URL.
        assertEquals("[Riproduzione] Server non raggiungibile (h).", PlaybackManager.friendlyMessage(
            PlaybackException("x", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED), "http://h/s"))
    }
}
