/*
 * Callback, passed as endWork, that reloads the given ActivitySessions' list.
 */
package tools.activity.login

internal class CreateRowAction(private val sessions: ActivitySessions) : () -> Unit {
    override fun invoke() {
        sessions.loadSessions()
    }
}
