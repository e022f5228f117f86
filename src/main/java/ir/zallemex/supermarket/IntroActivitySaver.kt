/*
 * Saves the chosen position as intro_activity, which ActivitySplash.openStartActivity turns into a
 * start screen. Positions 0 to 3 are stored as they are, and any other position leaves the earlier
 * value unchanged.
 */
package ir.zallemex.supermarket

object IntroActivitySaver : (Int) -> Unit {
    override fun invoke(position: Int) {
        when(position){
            0-> SupermarketApp.preferences.edit().putInt("intro_activity",0).apply()
            1-> SupermarketApp.preferences.edit().putInt("intro_activity",1).apply()
            2-> SupermarketApp.preferences.edit().putInt("intro_activity",2).apply()
            3-> SupermarketApp.preferences.edit().putInt("intro_activity",3).apply()
        }
    }
}
