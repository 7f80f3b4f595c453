package com.telriro.movindo.ui.theme

import androidx.compose.ui.graphics.Color

// Brand: a cinema crimson, with a warm amber as the accent.
val MovindoRed = Color(0xFFC62828)
val MovindoRedLight = Color(0xFFFFB4AB)
val MovindoRedContainer = Color(0xFFFFDAD5)
val MovindoRedContainerDark = Color(0xFF8C1D18)
val MovindoAmber = Color(0xFF8B5000)
val MovindoAmberLight = Color(0xFFFFB868)

val SurfaceLight = Color(0xFFFFF8F7)
val OnSurfaceLight = Color(0xFF231918)
val SurfaceDark = Color(0xFF1A1111)
val OnSurfaceDark = Color(0xFFF1DEDC)
