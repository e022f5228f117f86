/*
 * Runs heavyWork on an AsyncTask background thread at top priority, then finishWork on completion
 * only while running is still true. start must be called first; clearing running beforehand skips
 * finishWork.
 */
package tools

import android.os.AsyncTask

class MyAsynTaskNew2(
    val heavyWork: () -> Unit,
    var finishWork: () -> Unit = {}
) {
    private var task: AsyncTask<*, *, *> = BackgroundTask()
    var running = false
    fun start() {
        running = true
        task = BackgroundTask().execute("")
    }
    private inner class BackgroundTask : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String): String? {
            Thread.currentThread().priority = Thread.MAX_PRIORITY
            heavyWork()
            return ""
        }


        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            if(running) {
                finishWork()
            }
            running = false
        }
    }
}
