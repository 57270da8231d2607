package it.galtaro.minitv.data

import kotlinx.serialization.Serializable

/** Informazioni sull'ultima versione, lette dal json di [UpdateChecker.INFO_URL]. */
@Serializable
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    /** Versione minima ancora supportata: sotto di essa l'aggiornamento è obbligatorio. */
    val minVersionCode: Int? = null,
    val apkUrl: String,
    val notes: List<String> = emptyList(),
)
