/*
 * Saves the given checked state as isAskPassOnOpenApp, which ActivitySplash reads when deciding
 * whether to ask for a password.
 */
package ir.zallemex.supermarket

class AskPassSaveAction(private val isChecked: Boolean) : () -> Unit {
    override fun invoke() {
        SupermarketApp.preferences.edit().putBoolean("isAskPassOnOpenApp",isChecked).apply()
    }
}
