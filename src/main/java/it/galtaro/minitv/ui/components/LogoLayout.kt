package it.galtaro.minitv.ui.components

import kotlin.math.abs

/**
 * Layout per i loghi nei riquadri.
 *
 * Il riquadro è più largo che alto ([TILE_ASPECT]). Un logo che sia già (quasi)
 * alla stessa proporzione può riempire il riquadro; tutti gli altri si adattano.
 */
object LogoLayout {
    /** Proporzione (larghezza / altezza) del riquadro: più largo che alto. */
    const val TILE_ASPECT = 1.6f

    /**
     * Tolleranza attorno a [TILE_ASPECT]: i loghi la cui proporzione rientra in
     * questo intervallo possono riempire il riquadro senza deformarsi troppo.
     */
    private const val TOLERANCE = 0.03

    /**
     * `true` se un logo di [width] x [height] riempie il riquadro senza deformarlo
     * troppo (proporzione vicina a [TILE_ASPECT] entro [TOLERANCE]); altrimenti si
     * adatta. Dimensioni non positive danno sempre `false`.
     */
    fun fillsTile(width: Int, height: Int): Boolean {
        // A zero height would divide by zero, and a non-positive side has no usable proportion.
        if (width <= 0 || height <= 0) return false
        val aspect = width.toDouble() / height.toDouble()
        // The tolerance is relative to TILE_ASPECT. For example, 164x100 gives 1.64/1.6 = 1.025
        // and fills, while 165x100 gives 1.03125 and fits.
        return abs(aspect / TILE_ASPECT - 1.0) <= TOLERANCE
    }
}
