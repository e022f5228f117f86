package ir.zallemex.supermarket.marketer

/** The older screens' name for clearing the stored marketer permissions. */
object MarketerManager {
    fun clearData() = MarketerPermissions.resetPermissions()
}
