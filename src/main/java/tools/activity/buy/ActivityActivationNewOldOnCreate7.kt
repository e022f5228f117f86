/*
 * Double-taking function object built from ActivityActivationNewOld; each call throws
 * NullPointerException.
 */
package tools.activity.buy

class ActivityActivationNewOldOnCreate7(activityActivationNewOld: ActivityActivationNewOld): (Double) -> Unit {
    override fun invoke(it: Double) {
        throw NullPointerException()
    }
}
