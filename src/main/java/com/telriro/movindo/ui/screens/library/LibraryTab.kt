/*
 * Names three fixed choices as enum constants: bookmarks, history and downloads.
 */
package com.telriro.movindo.ui.screens.library

enum class LibraryTab { BOOKMARKS, HISTORY, DOWNLOADS }
