/*
 * Keeps an animator looping by posting start() again after each natural end. A canceled flag,
 * cleared on every start and set on cancel, blocks both the end callback and any restart still
 * pending.
 */
package tools

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Handler

// Restarts the animation 1.6 seconds after it ends, unless it was cancelled
class AnimatorLoopListener: AnimatorListenerAdapter() {
    private var canceled = false

    override fun onAnimationStart(animation: Animator) {
        canceled = false
    }

    override fun onAnimationCancel(animation: Animator) {
        canceled = true
    }
    override fun onAnimationEnd(animation: Animator) {
        if (canceled) return
        try {
            val handler = Handler()
            handler.postDelayed({ if (!canceled) animation.start() },1600)
        }catch (ex:Exception){

        }

    }
}
