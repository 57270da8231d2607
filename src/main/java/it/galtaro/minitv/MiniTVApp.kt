/*
 * Initializes Str with the application context whenever the app process starts.
 */
package it.galtaro.minitv

import android.app.Application
import it.galtaro.minitv.data.Str

class MiniTVApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Str.init(this)
    }
}
