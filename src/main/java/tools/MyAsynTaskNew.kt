package tools

import android.os.Handler
import android.os.Looper

/**
 * Starts heavyWork on a worker thread when built; finishWork then runs on the main thread unless
 * stop() was called before the work ended.
 */
class MyAsynTaskNew(val heavyWork: () -> Unit, var finishWork: () -> Unit = {}) {
    @Volatile
    var running = true
        private set

    init {
        Thread {
            heavyWork()
            Handler(Looper.getMainLooper()).post {
                if (running) finishWork()
                running = false
            }
        }.start()
    }

    fun stop() {
        running = false
    }
}
