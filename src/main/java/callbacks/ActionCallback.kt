package callbacks

/** A piece of work handed to a view or helper to run later (a click, a text change, a clear). */
fun interface ActionCallback {
    operator fun invoke()
}
