package it.galtaro.minitv.data

import android.content.Context

/** Tiene il contesto dell'applicazione, impostato da MiniTVApp all'avvio del processo. */
object Str {
    private var app: Context? = null

    fun init(context: Context) {
        app = context.applicationContext
    }
}
