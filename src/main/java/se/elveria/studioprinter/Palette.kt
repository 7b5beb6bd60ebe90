/*
 * Defines fixed, fully opaque Compose colors as constants on one singleton, so every caller reads
 * the same values.
 */
package se.elveria.studioprinter

import androidx.compose.ui.graphics.Color

/**
 * Core color tokens.
 */
object Palette {
    val Paper = Color(0xFFFFFFFF)
    val PaperRaised = Color(0xFFF1F5F3)
    val Line = Color(0xFFD3DDD9)
    val LineStrong = Color(0xFF7F918C)
    val Ink = Color(0xFF142321)
    val InkSoft = Color(0xFF4B5D59)
    val Home = Color(0xFF0D6A5C)
    val Sun = Color(0xFFFFB21F)
    val Danger = Color(0xFFB42A36)
}
