/*
 * Function object holding an ActivityActivationNewOld; each call throws NullPointerException.
 */
package tools.activity.buy

class ActivityActivationNewOldOneYear1(activityActivationNewOld: ActivityActivationNewOld): () -> Unit {
    override fun invoke() {
        throw NullPointerException()
    }
}
