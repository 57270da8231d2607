package it.galtaro.minitv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Observable picture-in-picture state. */
object PipState {
    var eligible by mutableStateOf(false)   // PiP may be entered when the user leaves the activity
    /**
     * Set only from onPictureInPictureModeChanged; Compose readers recompose when it flips.
     */
    var inPip by mutableStateOf(false)      // the activity is in PiP mode
}
