/*
 * Four timing values as compile-time Int constants, rising from press to redPacket.
 */
package app.deli.intelligence.ui.theme

object FcDuration {
    const val press = 120
    const val state = 200
    const val sheet = 280
    const val redPacket = 900
}
