package tools

/** Set when an edit screen saved a change, so the screen below reloads on return. */
object ChangeTracker {
    @JvmField
    var changed = false
}
