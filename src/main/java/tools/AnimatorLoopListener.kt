package tools

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Handler

// Restarts the animation 1.6 seconds after it ends
class AnimatorLoopListener: AnimatorListenerAdapter() {
    /**
     * Handler() binds to the looper of whichever thread ends the animation here.
     */
    override fun onAnimationEnd(animation: Animator) {
        try {
            val handler = Handler()
            handler.postDelayed({ animation.start() },1600)
        }catch (ex:Exception){

        }

    }
}
