package it.galtaro.minitv.ui.theme

import androidx.compose.material3.Typography

/** Tipografia dell'app: i valori di base di Material 3. */
val Typography = Typography()
