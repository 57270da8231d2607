package it.galtaro.minitv.ui.components

/**
 * Stato del layout di un logo: in caricamento ([LOADING]), a riempimento del
 * riquadro ([FILL]), adattato ([FIT]) oppure non riuscito ([FAILED]).
 */
enum class LogoPhase { LOADING, FILL, FIT, FAILED }
