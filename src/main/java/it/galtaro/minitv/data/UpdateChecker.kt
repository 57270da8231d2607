package it.galtaro.minitv.data

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Controllo aggiornamenti: scarica un json con le informazioni sull'ultima
 * versione e ricorda nelle preferenze le scelte dell'utente.
 */
object UpdateChecker {

    const val INFO_URL =
        "https://updates.example/products/minitv/android.json"

    private const val PREFS = "minitv_prefs"
    private const val KEY_AUTO = "update_auto_check"
    private const val KEY_LAST = "update_last_check"
    private const val KEY_SKIPPED = "update_skipped_version"

    /**
     * Twelve hours: 12 * 60 * 60 * 1000 = 43,200,000 ms.
     */
    private const val MIN_INTERVAL_MS = 12 * 60 * 60 * 1000L

    /**
     * Unknown fields in the remote json are ignored instead of failing the decode.
     */
    internal val json = Json { ignoreUnknownKeys = true; isLenient = true }

    internal val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .cache(null)
        .build()

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun autoCheck(c: Context): Boolean = prefs(c).getBoolean(KEY_AUTO, true)
    fun setAutoCheck(c: Context, on: Boolean) =
        prefs(c).edit().putBoolean(KEY_AUTO, on).apply()

    /** versionCode dell'ultimo aggiornamento ignorato, 0 se nessuno. */
    fun skippedVersion(c: Context): Int = prefs(c).getInt(KEY_SKIPPED, 0)
    fun skip(c: Context, versionCode: Int) =
        prefs(c).edit().putInt(KEY_SKIPPED, versionCode).apply()

    fun isDue(c: Context): Boolean {
        if (!autoCheck(c)) return false
        val last = prefs(c).getLong(KEY_LAST, 0L)
        // A missing timestamp reads as 0, so the first check is always due. If the clock moves
        // back, the difference is negative and no check runs until it catches up.
        return System.currentTimeMillis() - last >= MIN_INTERVAL_MS
    }

    /**
     * Scarica e decodifica il json, poi salva l'ora dell'ultimo controllo.
     * Lancia in caso di errore di rete, risposta HTTP non riuscita o json non valido.
     */
    suspend fun fetch(c: Context): UpdateInfo = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            // The system property "minitv.updateUrl" points runs and tests at another server.
            .url(System.getProperty("minitv.updateUrl") ?: INFO_URL)
            .header("Cache-Control", "no-cache")
            .build()
        // use closes the response even when an exception is thrown.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw java.io.IOException("HTTP ${resp.code}")
            val body = resp.body?.string().orEmpty()
            json.decodeFromString<UpdateInfo>(body)
                .also { prefs(c).edit().putLong(KEY_LAST, System.currentTimeMillis()).apply() }
        }
    }
}
