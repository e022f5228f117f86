package tools

import android.app.Activity

/**
 * Runs work on a worker thread as soon as it is built, then the finish callback set through
 * execute/start/whenDone/then on the activity's UI thread (on the worker when no activity is
 * given). A callback set after the work has ended runs at once; cancel() skips what has not run.
 */
class BackgroundTask(work: Runnable, private val activity: Activity?) {
    private var finishWork: Runnable? = null
    private var workDone = false
    private var finished = false
    @Volatile
    private var cancelled = false

    /** The Kotlin form: the work and the finish callback in one call. */
    constructor(activity: Activity?, heavyWork: () -> Unit, finishWork: () -> Unit) : this(Runnable { heavyWork() }, activity) {
        execute(finishWork)
    }

    init {
        Thread {
            if (!cancelled) work.run()
            var callback: Runnable?
            synchronized(this) {
                workDone = true
                callback = finishWork
            }
            if (callback != null) deliver(callback!!)
        }.start()
    }

    fun execute(finish: () -> Unit): BackgroundTask = whenDone(Runnable { finish() })
    fun start(finish: () -> Unit): BackgroundTask = whenDone(Runnable { finish() })
    fun then(finish: Runnable): BackgroundTask = whenDone(finish)

    fun whenDone(finish: Runnable): BackgroundTask {
        var runNow: Boolean
        synchronized(this) {
            finishWork = finish
            runNow = workDone
        }
        if (runNow) deliver(finish)
        return this
    }

    private fun deliver(callback: Runnable) {
        synchronized(this) {
            if (finished || cancelled) return
            finished = true
        }
        if (activity != null) {
            activity.runOnUiThread { if (!cancelled) callback.run() }
        } else {
            callback.run()
        }
    }

    fun cancel() {
        cancelled = true
    }

    fun isCancelled(): Boolean = cancelled
}
