/*
 * Stores the draft texts that are edited in the draft screen. Each String property reads from and
 * writes to SettingTable under the current SessionManager.userName joined to a fixed suffix, so
 * every user keeps separate values. When nothing is stored, a getter returns its localized string
 * resource, except extensionName, which returns an empty string. insertPersonName is kept in the
 * app preferences under one fixed key, so all users share it. No property caches anything; each
 * read or write goes to storage.
 */
package ir.zallemex.supermarket.draft

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.SettingTable
import tools.activity.login.SessionManager

object DraftSettings {
    /**
     * The key has no separator: for user name "user1" it is "user1payDebit".
     */
    var payDebit: String
        get() = SettingTable.getLargeString(SessionManager.userName + "payDebit", SupermarketApp.context.getString(R.string.title_debit))
        set(value) {
            SettingTable.putString(SessionManager.userName + "payDebit", value)
        }

    var receiveDebit: String
        get() = SettingTable.getLargeString(SessionManager.userName + "reciveDebit", SupermarketApp.context.getString(R.string.title_credit))
        set(value) {
            SettingTable.putString(SessionManager.userName + "reciveDebit", value)
        }

    var sellDebit: String
        get() = SettingTable.getLargeString(SessionManager.userName + "sellDebit", SupermarketApp.context.getString(R.string.title_sell))
        set(value) {
            SettingTable.putString(SessionManager.userName + "sellDebit", value)
        }

    var personDebitDraft: String
        get() = SettingTable.getLargeString(SessionManager.userName + "personDebitDraft", SupermarketApp.context.getString(R.string.msg_person_debit))
        set(value) {
            SettingTable.putString(SessionManager.userName + "personDebitDraft", value)
        }

    var buyDebit: String
        get() = SettingTable.getLargeString(SessionManager.userName + "buyDebit", SupermarketApp.context.getString(R.string.msg_buy_debit2))
        set(value) {
            SettingTable.putString(SessionManager.userName + "buyDebit", value)
        }

    var extensionName: String
        get() = SettingTable.getLargeString(SessionManager.userName + "extensionName", "")
        set(value) {
            SettingTable.putString(SessionManager.userName + "extensionName", value)
        }

    var insertPersonName:Boolean
        get() = SupermarketApp.getPreferences().getBoolean("insertPersonName", false)
        set(value) {
            SupermarketApp.getPreferences().edit().putBoolean("insertPersonName",value).apply()
        }
}
