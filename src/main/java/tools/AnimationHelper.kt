/*
 * Starts short view animations: tween rotations and scales that hold their end state, a loaded
 * resource animation, a looping three-phase bounce built from property animators, and a text
 * change that shrinks a TextView, swaps its text and grows it back. The helpers keep no state of
 * their own. Only the two nested listeners carry state: one restarts the bounce set after a pause
 * unless the set was cancelled, the other holds the new text and the grow animation until the
 * shrink ends.
 */
package tools

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.widget.TextView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

object AnimationHelper {

    /**
     * The pivot is the view's centre, at 0.5 of its own width and height. fillAfter keeps the end
     * angle after the 400 ms run, so rotate(v, 0f, 180f) leaves v upside down until another
     * animation replaces this one.
     */
    fun rotate(view: View, from: Float, to: Float) {
        val rotation = RotateAnimation(
            from,
            to,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        rotation.duration = 400L
        rotation.fillAfter = true
        view.startAnimation(rotation)
    }

    /**
     * Both axes scale by the same factors about the centre. delay becomes the start offset, so
     * several views can be staggered, for example with delays of 0, 100 and 200 ms.
     */
    fun scale(view: View, from: Float, to: Float, delay: Long = 0L) {
        val transform = ScaleAnimation(
            from,
            to,
            from,
            to,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        transform.fillAfter = true
        transform.duration = 400L
        transform.startOffset = delay
        view.startAnimation(transform)
    }

    fun playLoadedAnimation(activity: Activity?, view: View) {
        val animation = AnimationUtils.loadAnimation(activity, R.anim.anim_fast)
        view.startAnimation(animation)
    }

    /**
     * The unit is action_bar_height converted from pixels to dp and truncated. With 56 dp on a
     * density-2 screen it is 112 / 2 = 56, which gives leftOut -14, downOut 14, rightReturn 56 and
     * upReturn -56. The "x" and "y" properties are positions within the parent, so the view jumps
     * to those coordinates rather than moving relative to where it was laid out.
     */
    fun playBounce(activity: Activity, view: View?): AnimatorSet {
        val densityCorrection = (activity.resources.getDimension(R.dimen.action_bar_height) /
            activity.resources.displayMetrics.density).toInt()
        val leftOut = (-densityCorrection / 4).toFloat()
        val animXOff = ObjectAnimator.ofFloat(view, "x", 0f, leftOut)
        val downOut = (densityCorrection / 4).toFloat()
        val animYOff = ObjectAnimator.ofFloat(view, "y", 0f, downOut)
        val rightReturn = densityCorrection.toFloat()
        val animXBack = ObjectAnimator.ofFloat(view, "x", leftOut, rightReturn)
        val upReturn = -rightReturn
        val animYBack = ObjectAnimator.ofFloat(view, "y", downOut, upReturn)
        val settleX = ObjectAnimator.ofFloat(view, "x", rightReturn, 0f)
        val settleY = ObjectAnimator.ofFloat(view, "y", upReturn, 0f)
        animXOff.interpolator = OvershootInterpolator()
        animYOff.interpolator = OvershootInterpolator()
        settleX.interpolator = OvershootInterpolator()
        settleY.interpolator = OvershootInterpolator()
        val set = AnimatorSet()
        // There are three phases, each an x animator and a y animator played together. After a 500
        // ms pause the view goes to (leftOut, downOut), then to (rightReturn, upReturn), then back
        // to (0, 0). The overshoot on the first and last phases makes the bounce.
        set.play(animXOff).with(animYOff).after(500L)
        set.play(animXBack).with(animYBack).after(animXOff)
        set.play(settleX).with(settleY).after(animXBack)
        // This sets 400 ms on every child animator of the set, replacing the children's own
        // durations.
        set.duration = 400L
        // The caller keeps the returned set. Cancelling it ends the loop, because the listener
        // restarts the set only after an end that was not preceded by a cancel.
        set.addListener(DelayedRestartListener())
        set.start()
        return set
    }

    /**
     * Tags the view "icon", switches it to the app's icon font, shows the coin glyph from
     * resources and starts the spin animation on it.
     */
    fun setIconText(activity: Activity, view: TextView) {
        view.tag = "icon"
        view.typeface = SupermarketApp.getIconFont()
        view.text = activity.getString(R.string.icon_coin)
        view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.spin))
    }

    fun changeTextWithAnimation(textView: TextView, text: String?) {
        val fadeOut = ScaleAnimation(
            1f,
            0f,
            1f,
            0f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        fadeOut.interpolator = AccelerateDecelerateInterpolator()
        fadeOut.duration = 150L
        // startAnimation only schedules the shrink for the next drawn frame, so the listener
        // attached a few lines below still receives its end.
        textView.startAnimation(fadeOut)

        val fadeIn = ScaleAnimation(
            0f,
            1f,
            0f,
            1f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        fadeIn.interpolator = DecelerateInterpolator()
        fadeIn.duration = 150L

        // The text is swapped once the shrink finishes, then it grows back.
        fadeOut.setAnimationListener(TextSwapListener(textView, text, fadeIn))
    }

    // Replays the animation 1.4 s after it ends, so it keeps looping.
    private class DelayedRestartListener : AnimatorListenerAdapter() {

        /**
         * Set by a cancel and cleared on each start. AnimatorSet calls onAnimationEnd after
         * onAnimationCancel as well, so this flag is what stops a cancelled set from being
         * restarted.
         */
        private var canceled = false

        private fun restartAnimation(animation: Animator) {
            animation.start()
        }

        override fun onAnimationStart(animation: Animator) {
            canceled = false
        }

        override fun onAnimationCancel(animation: Animator) {
            canceled = true
        }

        override fun onAnimationEnd(animation: Animator) {
            if (canceled) return
            try {
                // Handler() binds to the calling thread's looper and throws when that thread has
                // none. That failure is swallowed here, which leaves the animation stopped instead
                // of looping.
                Handler().postDelayed({ restartAnimation(animation) }, 1400L)
            } catch (ignored: Exception) {
            }
        }
    }

    private class TextSwapListener(
        private val target: TextView,
        private val text: String?,
        private val nextAnimation: Animation
    ) : Animation.AnimationListener {

        /**
         * Runs when the shrink finishes. The text is set while the view is scaled to zero, so the
         * change is never seen at full size, and then the grow animation starts.
         */
        override fun onAnimationEnd(animation: Animation) {
            target.text = text
            target.startAnimation(nextAnimation)
        }

        override fun onAnimationRepeat(animation: Animation) {}

        override fun onAnimationStart(animation: Animation) {}
    }
}
