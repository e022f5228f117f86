package tools

import android.app.Activity

// Runs heavyWork on a worker thread, then finishWork on the activity's UI thread,
// or on the worker thread when no activity is given; cancel() skips what has not started.
class BackgroundTask2(parent: Activity?, heavyWork: () -> Unit, finishWork: () -> Unit) {
    private var heavyWork: () -> Unit
    private var finishWork: () -> Unit
    @Volatile
    private var cancelled = false

    init {
        this.heavyWork = heavyWork
        this.finishWork = finishWork
        Thread(Runnable { runWork(this, parent) }).start()
    }

    private fun runWork(backgroundTask2: BackgroundTask2, parent: Activity?) {
        if (!backgroundTask2.cancelled) {
            backgroundTask2.heavyWork.invoke()
        }
        if (!backgroundTask2.cancelled) {
            if (parent != null) {
                parent.runOnUiThread(Runnable { runFinish(backgroundTask2) })
            } else {
                try {
                    backgroundTask2.finishWork.invoke()
                } catch (unused: Exception) {
                }
            }
        }
    }

    private fun runFinish(backgroundTask2: BackgroundTask2) {
        if (backgroundTask2.cancelled) {
            return
        }
        backgroundTask2.finishWork.invoke()
    }

    fun cancel() {
        cancelled = true
    }
}
