/*
 * Holds the playlist library behind a Compose UI: the sources, which of them are active, each
 * source's indexed channels and a layout of sort mode, manual order, hidden ids and per-channel
 * overrides. Each change first updates the in-memory state. It then calls persist, which saves a
 * snapshot in the background, and usually rebuild, which recomputes the visible channels, groups
 * and hidden list through ChannelAggregator. Channel data enters only through reload, which
 * resolves one source with the current cookie and records its status. The stored library is read
 * once by loadLibrary, which the import and deep-link paths await first, and an update check also
 * runs at start.
 */
package it.galtaro.minitv.viewmodel

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.galtaro.minitv.data.Channel
import it.galtaro.minitv.data.ChannelAggregator
import it.galtaro.minitv.data.ChannelHeaders
import it.galtaro.minitv.data.ChannelOverride
import it.galtaro.minitv.data.ChannelSortMode
import it.galtaro.minitv.data.DeepLink
import it.galtaro.minitv.data.ImportedPlaylistFiles
import it.galtaro.minitv.data.Library
import it.galtaro.minitv.data.LibraryStore
import it.galtaro.minitv.data.PlaylistResolver
import it.galtaro.minitv.data.PlaylistSource
import it.galtaro.minitv.data.PlaylistSourceType
import it.galtaro.minitv.data.SourceNotes
import it.galtaro.minitv.data.SourceStatus
import it.galtaro.minitv.data.UpdateChecker
import it.galtaro.minitv.data.UpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PlaylistViewModel(app: Application) : AndroidViewModel(app) {
    internal val store = LibraryStore(app)
    internal val importedFiles = ImportedPlaylistFiles(app)
    private val resolver = PlaylistResolver()
    /**
     * Only channelsIndex and layout are current here; sources and activeSourceIds live in the
     * Compose state below and are copied back into this value by persist.
     */
    private var library = Library()
    private val saveMutex = Mutex()
    /**
     * A single-thread view of IO, so queued saves never run in parallel even before the mutex is
     * reached.
     */
    private val saveDispatcher = Dispatchers.IO.limitedParallelism(1)
    private val loadMutex = Mutex()
    /**
     * Set only after a successful load, so a failed load can be retried by the next call to
     * loadLibrary.
     */
    private var loaded = false

    var channels by mutableStateOf<List<Channel>>(emptyList()); private set
    var groups by mutableStateOf<List<String>>(emptyList()); private set
    var sortMode by mutableStateOf(ChannelSortMode.ALPHABETICAL); private set
    var sources by mutableStateOf<List<PlaylistSource>>(emptyList()); private set
    var activeSourceIds by mutableStateOf<Set<String>>(emptySet()); private set
    var hiddenChannels by mutableStateOf<List<Channel>>(emptyList()); private set
    var isLoading by mutableStateOf(false); private set
    var errorMessage by mutableStateOf<String?>(null)
    /**
     * Sent to the resolver on every reload; changing it affects only later loads.
     */
    var cookie by mutableStateOf("")
    var deepLink by mutableStateOf<DeepLinkRequest?>(null)

    var updateAvailable by mutableStateOf<UpdateInfo?>(null)
    var updateStatus by mutableStateOf<String?>(null); private set
    var isCheckingUpdate by mutableStateOf(false); private set
    var autoCheckUpdates by mutableStateOf(UpdateChecker.autoCheck(app)); private set

    init {
        // The load and the update check start as separate coroutines, so neither waits for the
        // other.
        viewModelScope.launch { loadLibrary() }
        // Controllo silenzioso all'avvio: si propone solo se l'utente non
        // ha ignorato proprio questa versione.
        viewModelScope.launch { checkForUpdates(manual = false) }
    }

    fun changeAutoCheckUpdates(on: Boolean) {
        UpdateChecker.setAutoCheck(getApplication(), on)
        autoCheckUpdates = on
    }

    suspend fun checkForUpdates(manual: Boolean) {
        val ctx = getApplication<Application>()
        // Automatic checks give way to UpdateChecker's own schedule, while a manual check always
        // goes ahead.
        if (!manual && !UpdateChecker.isDue(ctx)) return
        // The flag is read and set before the first suspension, so a second call made while a
        // check is pending returns at once.
        if (isCheckingUpdate) return
        isCheckingUpdate = true
        if (manual) updateStatus = null
        try {
            val info = UpdateChecker.fetch(ctx)
            val minVersionCode = info.minVersionCode
            // Example: with minVersionCode 3 the test 2 >= 3 fails, so supported is false and the
            // skip branch below cannot hide that version; it is offered even if it was skipped.
            val supported = minVersionCode == null ||
                2 >= minVersionCode
            when {
                // A fetched versionCode of 2 or lower ends here; only a manual check reports it,
                // while an automatic one stays silent.
                info.versionCode <= 2 ->
                    if (manual) updateStatus = "L'app è aggiornata (versione 2.0)."
                !manual && supported &&
                    UpdateChecker.skippedVersion(ctx) == info.versionCode -> {
                    // Versione saltata dall'utente: nessun avviso automatico.
                }
                else -> updateAvailable = info
            }
        } catch (e: Exception) {
            // Failures surface only for manual checks; an automatic check fails silently.
            if (manual) updateStatus =
                "Impossibile controllare gli aggiornamenti: ${e.message ?: "errore di rete"}."
        } finally {
            isCheckingUpdate = false
        }
    }

    /** Chiude il dialog; con [skip] quella versione non verrà più proposta automaticamente. */
    fun dismissUpdate(skip: Boolean) {
        val info = updateAvailable ?: return
        if (skip) UpdateChecker.skip(getApplication(), info.versionCode)
        updateAvailable = null
    }

    private fun persist() {
        // The snapshot is taken on the calling thread, so later state changes cannot alter what
        // this save writes.
        val snapshot = library.copy(sources = sources, activeSourceIds = activeSourceIds)
        library = snapshot
        viewModelScope.launch(saveDispatcher) {
            // Writes run one at a time, in call order, under the mutex; each saves the whole library.
            saveMutex.withLock {
                // Una scrittura fallita viene ignorata: l'aggiornamento è già
                // applicato alla UI.
                runCatching { store.save(snapshot) }
            }
        }
    }
    private fun persistAndRebuild() { persist(); rebuild() }
    /**
     * Reads sources, activeSourceIds and library, so every caller must have updated all three
     * before calling it.
     */
    private fun rebuild() {
        val aggregated = ChannelAggregator.aggregate(
            sources = sources,
            activeIds = activeSourceIds,
            channelsIndex = library.channelsIndex,
            layout = library.layout
        )
        sortMode = library.layout.sortMode
        channels = aggregated.channels
        groups = aggregated.groups
        // Canali nascosti dall'utente, anche di sorgenti spente, senza duplicati:
        // restano recuperabili anche quando non appaiono nella lista principale.
        val hidden = library.layout.hidden
        val seen = HashSet<String>()
        // Walks all sources in list order, not only the active ones. Example: if two sources both
        // index the hidden id "a", only the first occurrence is kept.
        hiddenChannels = sources
            .flatMap { source -> library.channelsIndex[source.id].orEmpty() }
            .filter { it.id in hidden && seen.add(it.id) }
    }

    suspend fun loadLibrary() {
        // Concurrent callers queue on the mutex; once one has loaded, the rest return at the check
        // below without touching state.
        loadMutex.withLock {
            if (loaded) return
            errorMessage = null
            isLoading = true
            try {
                // loadLibraryFromStore runs on IO, and the result is applied on the caller's
                // context afterwards.
                val loadedLibrary = withContext(Dispatchers.IO) { loadLibraryFromStore() }
                library = loadedLibrary
                sources = loadedLibrary.sources
                activeSourceIds = loadedLibrary.activeSourceIds
                loaded = true
                rebuild()
            } catch (e: Exception) {
                // Se la libreria non si carica, l'interfaccia parte comunque
                // con una libreria vuota.
                errorMessage = "Impossibile caricare la libreria: ${e.message}"
                library = Library()
                sources = emptyList()
                activeSourceIds = emptySet()
                // Nothing is persisted here, so the stored library is left as it was after a
                // failed read.
                rebuild()
            } finally {
                isLoading = false
            }
        }
    }

    fun clearLibraryData() {
        // The empty library is then saved by persistAndRebuild, replacing the stored one; the
        // imported files are removed on the calling thread.
        library = Library()
        sources = emptyList()
        activeSourceIds = emptySet()
        importedFiles.removeAll()
        persistAndRebuild()
    }

    private fun updateStatus(id: String, status: SourceStatus) {
        // Changes only the Compose list; the new status reaches storage only when a caller later
        // runs persist.
        sources = sources.map { if (it.id == id) it.copy(lastStatus = status) else it }
    }

    /**
     * Returns null on success or a user-facing error text. Either way the outcome is recorded in
     * the source's lastStatus.
     */
    private suspend fun reload(source: PlaylistSource): String? {
        return try {
            val result = resolver.resolve(source, cookie)
            // The channel list for this source is replaced wholesale, so channels missing from the
            // new result disappear.
            library = library.copy(
                channelsIndex = library.channelsIndex + (source.id to result.entries.map { it.toChannel() })
            )
            val message = when {
                result.entries.isEmpty() -> "La playlist non contiene canali."
                // Example: with 5 skipped entries the message is "5 voci scartate. " followed by
                // the summaries of the first two, joined by "; ".
                result.skipped.isNotEmpty() ->
                    "${result.skipped.size} voci scartate. " +
                        result.skipped.take(2).joinToString("; ") { it.summary }
                else -> null
            }
            updateStatus(source.id, SourceStatus(
                channelCount = result.entries.size,
                skippedCount = result.skipped.size,
                message = message
            ))
            null
        } catch (exception: Exception) {
            val previous = sources.find { it.id == source.id }?.lastStatus
            // The old channel index is kept on failure, so the count falls back to the previous
            // status, then to the indexed list size, then to 0.
            val count = previous?.channelCount ?: library.channelsIndex[source.id]?.size ?: 0
            val error = exception.message ?: exception::class.java.simpleName
            updateStatus(source.id, SourceStatus(
                channelCount = count,
                message = error,
                isError = true
            ))
            "Errore su «${source.title}»: $error"
        }
    }

    suspend fun setSource(source: PlaylistSource, enabled: Boolean) {
        errorMessage = null
        isLoading = true
        try {
            if (!enabled) {
                // Disabling keeps the source's indexed channels; only the active id is removed, so
                // aggregation skips them.
                activeSourceIds = activeSourceIds - source.id
            } else {
                activeSourceIds = activeSourceIds + source.id
                // A failed reload still leaves the source active and is persisted below with its
                // error status.
                reload(source)?.let { errorMessage = it }
            }
            persistAndRebuild()
        } finally {
            isLoading = false
        }
    }

    fun refreshActiveSources() = viewModelScope.launch {
        errorMessage = null
        isLoading = true
        try {
            var firstError: String? = null
            // The ids are copied first because reload suspends, and the active set may change in
            // the meantime; ids with no matching source are skipped.
            activeSourceIds.toList().forEach { id ->
                val source = sources.firstOrNull { it.id == id } ?: return@forEach
                reload(source)?.let { error -> if (firstError == null) firstError = error }
            }
            // Only the first failing source's message is shown, but every source gets its own
            // status.
            firstError?.let { errorMessage = it }
            persistAndRebuild()
        } finally {
            isLoading = false
        }
    }

    fun refreshSource(id: String) = viewModelScope.launch {
        val source = sources.firstOrNull { it.id == id } ?: return@launch
        errorMessage = null
        isLoading = true
        try {
            reload(source)?.let { errorMessage = it }
            persistAndRebuild()
        } finally {
            isLoading = false
        }
    }

    fun changeSortMode(mode: ChannelSortMode) {
        var layout = library.layout
        // Switching to manual with no stored order seeds it from the list now on screen, so the
        // visible order does not jump.
        if (mode == ChannelSortMode.MANUAL && layout.manualOrder.isEmpty()) {
            layout = layout.copy(manualOrder = channels.map { it.id })
        }
        library = library.copy(layout = layout.copy(sortMode = mode))
        persistAndRebuild()
    }

    fun moveChannel(id: String, targetId: String) {
        if (id == targetId) return
        val ids = channels.map { it.id }.toMutableList()
        val from = ids.indexOf(id)
        val to = ids.indexOf(targetId)
        if (from < 0 || to < 0) return
        // Example: with ids [a,b,c,d], moving a onto c gives from 0 and to 2; after removal
        // [b,c,d], inserting at 2 gives [b,c,a,d]. Moving d onto b gives [a,d,b,c].
        ids.add(to, ids.removeAt(from))
        // Any drag switches the layout to manual and stores the full visible order.
        library = library.copy(layout = library.layout.copy(
            sortMode = ChannelSortMode.MANUAL,
            manualOrder = ids
        ))
        persistAndRebuild()
    }

    /** Canale così come indicizzato per la sua sorgente. */
    fun originalChannel(id: String): Channel? = sources.firstNotNullOfOrNull { source ->
        library.channelsIndex[source.id]?.firstOrNull { it.id == id }
    }

    fun hideChannel(id: String) {
        library = library.copy(layout = library.layout.copy(
            hidden = library.layout.hidden + id
        ))
        persistAndRebuild()
    }

    fun restoreChannel(id: String) {
        library = library.copy(layout = library.layout.copy(
            hidden = library.layout.hidden - id
        ))
        persistAndRebuild()
    }

    fun restoreHiddenChannels() {
        library = library.copy(layout = library.layout.copy(hidden = emptySet()))
        persistAndRebuild()
    }

    fun overrideFor(id: String): ChannelOverride? = library.layout.overrides[id]

    fun setOverride(override: ChannelOverride, id: String) {
        // An override that reports isEmpty is removed instead of stored, so clearing every field
        // drops the entry.
        val overrides = if (override.isEmpty()) library.layout.overrides - id
        else library.layout.overrides + (id to override)
        library = library.copy(layout = library.layout.copy(overrides = overrides))
        persistAndRebuild()
    }

    private suspend fun addAndActivate(source: PlaylistSource) {
        sources = sources + source
        activeSourceIds = activeSourceIds + source.id
        // The source is saved before the reload inside setSource, so it is kept even if loading
        // fails or takes long; re-adding the id there is harmless because it is a set.
        persist()
        setSource(source, true)
    }

    fun addPlaylistUrl(title: String?, url: String) = viewModelScope.launch {
        errorMessage = null
        addAndActivate(
            PlaylistSource(title = title?.ifBlank { null} ?: url, type = PlaylistSourceType.remote(url), url = url)
        )
    }

    fun importLocalPlaylist(uri: Uri, title: String? = null) = viewModelScope.launch {
        // A file opened at start arrives before the library has loaded, and the load would drop it.
        loadLibrary()
        errorMessage = null
        // La copia del file avviene sul dispatcher IO per non bloccare la UI.
        try {
            val file = withContext(Dispatchers.IO) {
                copyLocalPlaylistFile(uri)
            }
            val cleanTitle = title?.takeIf { it.isNotBlank() } ?: file.nameWithoutExtension
            // Sources are matched by the copied file's absolute path, so only a copy written to
            // the same path reuses an existing source.
            val existing = sources.find { it.url == file.absolutePath }
            if (existing != null) {
                // Reimportare lo stesso file riutilizza la sorgente esistente
                // invece di creare un duplicato.
                val updated = existing.copy(title = cleanTitle, updatedAt = System.currentTimeMillis())
                sources = sources.map { if (it.id == existing.id) updated else it }
                activeSourceIds = activeSourceIds + existing.id
                persist()
                setSource(updated, true)
            } else {
                addAndActivate(PlaylistSource(
                    title = cleanTitle,
                    type = PlaylistSourceType.local(file.name),
                    url = file.absolutePath
                ))
            }
        } catch (exception: Exception) {
            errorMessage = "Import fallito: ${exception.message}"
        }
    }

    fun addSingleChannel(
        name: String,
        url: String,
        group: String?,
        logoUrl: String?,
        audioUrl: String?,
        httpHeaders: Map<String, String> = emptyMap()
    ) = viewModelScope.launch {
        errorMessage = null
        // I metadati opzionali vengono codificati nelle note della sorgente.
        val notes = linkedMapOf<String, String>()
        // name is written first, so it comes first in the insertion-ordered note map.
        notes["name"] = name
        SourceNotes.set(group, "group", notes)
        SourceNotes.set(logoUrl, "logo", notes)
        SourceNotes.set(audioUrl, "audio", notes)
        notes.putAll(ChannelHeaders.noteEntries(httpHeaders))
        addAndActivate(PlaylistSource(
            title = name.ifBlank { url },
            type = PlaylistSourceType.SINGLE_CHANNEL,
            url = url,
            notes = SourceNotes.encode(notes)
        ))
    }

    fun updateSource(
        id: String,
        title: String,
        url: String?,
        group: String?,
        logoUrl: String?,
        audioUrl: String?,
        // null = conserva le intestazioni attuali. Una mappa - anche vuota -
        // le sostituisce interamente.
        httpHeaders: Map<String, String>? = null
    ) = viewModelScope.launch {
        // I campi modificabili dipendono dal tipo di sorgente.
        errorMessage = null
        // The source may have been deleted while the edit form was open; this case is reported
        // instead of ignored.
        val source = sources.find { it.id == id } ?: run {
            errorMessage = "La sorgente da modificare non esiste più."
            return@launch
        }
        // A blank title falls back to the source URL, or to the current title when there is no
        // URL.
        var edited = source.copy(title = title.trim().ifBlank { source.url ?: source.title })
        when (source.type) {
            PlaylistSourceType.REMOTE_M3U, PlaylistSourceType.REMOTE_JSON -> {
                if (url == null) {
                    errorMessage = "Inserisci un URL playlist valido."
                    return@launch
                }
                // Il tipo remoto viene rideterminato dall'URL (M3U o JSON).
                edited = edited.copy(type = PlaylistSourceType.remote(url), url = url)
            }
            PlaylistSourceType.SINGLE_CHANNEL -> {
                if (url == null) {
                    errorMessage = "Inserisci un URL stream valido."
                    return@launch
                }
                // The existing notes are decoded and modified, so keys not set here survive the
                // edit.
                val notes = SourceNotes.decode(source.notes).toMutableMap()
                notes["name"] = edited.title
                SourceNotes.set(group, "group", notes)
                SourceNotes.set(logoUrl, "logo", notes)
                SourceNotes.set(audioUrl, "audio", notes)
                if (httpHeaders != null) {
                    // Le vecchie chiavi hdr.* vengono sostituite, non unite
                    // ai nuovi valori.
                    notes.keys.filter { it.startsWith(ChannelHeaders.NOTE_PREFIX) }.forEach(notes::remove)
                    notes.putAll(ChannelHeaders.noteEntries(httpHeaders))
                }
                edited = edited.copy(url = url, notes = SourceNotes.encode(notes))
            }
            PlaylistSourceType.LOCAL_M3U, PlaylistSourceType.LOCAL_JSON -> {
                // I file importati cambiano solo nome: URL e note restano invariati.
            }
        }
        // updatedAt is set for every type, including local files whose only change is the title.
        edited = edited.copy(updatedAt = System.currentTimeMillis())
        sources = sources.map { if (it.id == id) edited else it }
        persist()
        // An active source is reloaded at once with the edited data, while an inactive one has its
        // stale channels dropped.
        if (id in activeSourceIds) setSource(edited, true) else {
            // Una sorgente spenta perde i canali già caricati; verranno
            // ricaricati alla riattivazione.
            library = library.copy(channelsIndex = library.channelsIndex - id)
            persistAndRebuild()
        }
    }

    fun deleteSource(id: String) {
        val source = sources.find { it.id == id } ?: return
        errorMessage = null
        // The source's channels are removed from the index too, so it leaves no hidden or
        // aggregated entries.
        sources = sources.filterNot { it.id == id }
        activeSourceIds = activeSourceIds - id
        library = library.copy(channelsIndex = library.channelsIndex - id)
        if (source.type == PlaylistSourceType.LOCAL_M3U ||
            source.type == PlaylistSourceType.LOCAL_JSON) {
                // The file removal runs on IO without being awaited; the library save below does
                // not wait for it.
                source.url?.let { url ->
                    viewModelScope.launch(Dispatchers.IO) {
                    // Il file importato viene rimosso in background.
                    importedFiles.removeIfManaged(url)
                }
            }
        }
        persistAndRebuild()
    }

    fun importDemoPlaylist() = viewModelScope.launch {
        errorMessage = null
        try {
            val file = withContext(Dispatchers.IO) {
                copyDemoPlaylistFile()
            }
            // La demo diventa una sorgente locale; se esiste già viene
            // solo riattivata.
            val existing = sources.find { it.url == file.absolutePath }
            // An existing demo source is only reactivated and reloaded, keeping its title and
            // notes.
            if (existing != null) {
                setSource(existing, true)
            } else {
                addAndActivate(PlaylistSource(
                    title = "Playlist Demo",
                    type = PlaylistSourceType.LOCAL_M3U,
                    url = file.absolutePath,
                    notes = "Contenuti liberi per test/review"
                ))
            }
        } catch (exception: Exception) {
            errorMessage = "Demo playlist non disponibile: ${exception.message}"
        }
    }

    fun handleDeepLink(link: String) = viewModelScope.launch {
        // Awaits the load so the duplicate check below sees the stored sources.
        loadLibrary()
        val url = DeepLink.playlistUrl(link)
        deepLink = if (url == null) DeepLinkRequest(
            url = null,
            error = "Link non valido. Assicurati che l'URL sia http/https e correttamente codificato."
        ) else DeepLinkRequest(
            url = url,
            error = if (sources.any { it.type.isRemote && it.url == url })
                "Questa playlist è già presente." else null
        )
    }
}
