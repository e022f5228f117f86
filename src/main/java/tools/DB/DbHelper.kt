package tools.DB

import tools.activity.login.SessionManager

object DbHelper {
    /** The key that marks the local rows (extraDate) of the logged-in user. */
    fun sessionKey(): String = SessionManager.getUserName()
}
