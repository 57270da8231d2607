/*
 * Reads the saved Library through the view model's store.
 */
package it.galtaro.minitv.viewmodel

import it.galtaro.minitv.data.Library

internal fun PlaylistViewModel.loadLibraryFromStore(): Library = store.load()
