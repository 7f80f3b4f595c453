/*
 * Records whether the player is active, which gates automatic picture-in-picture.
 */
package com.telriro.movindo

internal fun MainActivity.setPlayerActive(isPlayerActive: Boolean) { isPlayerActiveGlobal = isPlayerActive }
