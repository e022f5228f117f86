/*
 * Tests sync between the app and the test server. Rows the app stores are sent up and marked sent,
 * rows posted for the same account from outside come down when the settings sync button is
 * pressed, and a free account, a session ended elsewhere and a re-download after the database is
 * emptied are also covered. Every test signs up through AppRobot, and every test except
 * aFreeUsersRowsStayOnTheDevice then writes a server plan into PremiumManager's preferences. Rows
 * are read back with raw queries on person and, on the server side, with syncRows. Because sync
 * runs in the background, most checks wait both for the row state and for
 * SupermarketApp.sync.isRunning() to return false.
 */
package ir.zallemex.supermarket

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.View
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tools.DB.DB
import tools.DB.KeyValue
import tools.activity.buy.PremiumManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Sync with the server replacement: changed rows go up, another device's changes come down. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class SyncTest {
    /**
     * Runs before each test so that the server's baseUrl and syncRows are available.
     */
    @Before
    fun server() {
        AppRobot.server()
    }

    @After
    fun reset() = AppRobot.reset()

    /** A plan that includes the server, written as the stored account answer PremiumManager reads. */
    private fun serverPlan(user: String) {
        // The key is the user name joined directly to premium_status, as in
        // tsync_imgpremium_status below. commit writes synchronously, so the plan is already in
        // place when the next sync asks for it.
        PremiumManager.getPreferences().edit().putString(user + "premium_status", "{\"day_end_server\":30}").commit()
    }

    /**
     * Returns name and send_to_server for one person_id, or an empty map when the row does not
     * exist; the re-download test uses the empty map to prove the row is gone.
     */
    private fun person(id: String): Map<String, String?> =
        SupermarketApp.database.rawQuery("SELECT name, send_to_server FROM person WHERE person_id = ?", arrayOf(id)).use {
            if (!it.moveToFirst()) emptyMap() else mapOf("name" to it.getString(0), "send_to_server" to it.getString(1))
        }

    /** What another device of the same account sends to the server replacement. */
    private fun post(path: String, form: Map<String, String>): String {
        // Posts a url-encoded form to baseUrl plus path and returns the response body as text.
        // Only values are encoded, so keys must be plain.
        val connection = URL(AppRobot.server().baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { out ->
            out.write(form.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray())
        }
        // HttpURLConnection throws here on an error status, which fails the test.
        return connection.inputStream.bufferedReader().readText()
    }

    private fun uploadFromOtherDevice(user: String, id: String, name: String, time: Long, remove: String = "0") {
        // One person row with both time stamps set to time as strings and remove defaulting to 0.
        // It is posted with the account password secret1, and the answer must contain result 1.
        val row = JSONObject().put("table", "person").put("person_id", id).put("name", name).put("remove", remove)
            .put("update_time_milli", "$time").put("insert_time_milli", "$time")
        val answer = post("/app/supermarket/add_to_server.php", mapOf("action" to "add_date_to_server", "username" to user,
            "password" to "secret1", "data" to JSONArray().put(row).toString()))
        assertTrue(answer.contains("\"result\":1"))
    }

    @Test
    fun aChangedRowReachesTheServerAndIsMarkedSent() {
        AppRobot.signUpToDashboard("tsync_up")
        serverPlan("tsync_up")
        // Waits until the local row is marked 1 and the sync has stopped before reading the
        // server's copy; single fails if the server holds no such row or more than one.
        DB.insert("person", arrayListOf(KeyValue("person_id", "5151"), KeyValue("name", "Hasan")), true)
        AppRobot.waitUntil { person("5151")["send_to_server"] == "1" }
        AppRobot.waitUntil { !SupermarketApp.sync.isRunning() }
        val stored = AppRobot.server().syncRows("tsync_up", "person").single { it["person_id"] == "5151" }
        assertEquals("Hasan", stored["name"])
    }

    /** A caller that asks while a sync runs (a sale waiting for the server) is answered, and so is the first. */
    @Test
    fun aSyncAskedForWhileOneRunsAnswersBothCallers() {
        val dashboard = AppRobot.signUpToDashboard("tsync_two")
        serverPlan("tsync_two")
        // Waits until no sync is running, so the run started below is the one active when
        // checkServer is called.
        AppRobot.waitUntil { !SupermarketApp.sync.isRunning() }
        var first = false
        var second = false
        SupermarketApp.sync.start(dashboard) { first = true }
        assertTrue(SupermarketApp.sync.isRunning())
        // checkServer arrives while start's run is still going; both callbacks have to fire.
        SupermarketApp.sync.checkServer(dashboard, false) { second = true }
        AppRobot.waitUntil { first && second }
    }

    @Test
    fun anotherDevicesChangesComeDownWithTheSettingsSyncButton() {
        val counter = AppRobot.signUpToDashboard("tsync_down")
        serverPlan("tsync_down")
        // The first upload uses 1000 as an old time stamp. The second uses the current time, so
        // the edit is newer than the copy already on the device and has to replace its name.
        uploadFromOtherDevice("tsync_down", "6161", "From the tablet", 1000)
        counter.findViewById<View>(R.id.actionSetting).performClick()
        val setting = AppRobot.next(ActivitySetting::class.java)
        setting.findViewById<View>(R.id.btnSync).performClick()
        AppRobot.waitUntil { person("6161")["name"] == "From the tablet" && !SupermarketApp.sync.isRunning() }

        uploadFromOtherDevice("tsync_down", "6161", "Edited on the tablet", System.currentTimeMillis())
        setting.findViewById<View>(R.id.btnSync).performClick()
        AppRobot.waitUntil { person("6161")["name"] == "Edited on the tablet" && !SupermarketApp.sync.isRunning() }
    }

    @Test
    fun aFreeUsersRowsStayOnTheDevice() {
        AppRobot.signUpToDashboard("tsync_free")
        DB.insert("person", arrayListOf(KeyValue("person_id", "7171"), KeyValue("name", "Local only")), true)
        // There is no serverPlan here, so after idling the main looper no sync may run, the row
        // stays marked 0 and the server has no copy of it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, SupermarketApp.sync.isRunning())
        assertEquals("0", person("7171")["send_to_server"])
        assertTrue(AppRobot.server().syncRows("tsync_free", "person").none { it["person_id"] == "7171" })
    }

    @Test
    fun aSessionEndedByAnotherDeviceStopsTheSyncWithTheAppsMessage() {
        val counter = AppRobot.signUpToDashboard("tsync_kicked")
        serverPlan("tsync_kicked")
        // removeAllSessions ends the account's sessions on the server. Opening the persons list
        // then has to show logged_with_other_device, with no sync left running.
        post("/app/supermarket/login/action.php", mapOf("action" to "removeAllSessions", "userName" to "tsync_kicked", "password" to "secret1"))
        counter.findViewById<View>(R.id.lytPersons).performClick()
        val persons = AppRobot.next(ActivityListPerson::class.java)
        val message = persons.getString(R.string.logged_with_other_device)
        AppRobot.waitUntil { AppRobot.findByText(persons.window.decorView, message) != null }
        assertFalse(SupermarketApp.sync.isRunning())
    }

    /**
     * The server's copy of one person row, or null when there is none; singleOrNull also returns
     * null when more than one row matches.
     */
    private fun stored(user: String, id: String) = AppRobot.server().syncRows(user, "person").singleOrNull { it["person_id"] == id }

    /**
     * Opens settings from the dashboard, presses btnSync, and waits until done holds and the sync
     * has stopped.
     */
    private fun syncFromSettings(counter: android.app.Activity, done: () -> Boolean) {
        counter.findViewById<View>(R.id.actionSetting).performClick()
        val setting = AppRobot.next(ActivitySetting::class.java)
        setting.findViewById<View>(R.id.btnSync).performClick()
        AppRobot.waitUntil { done() && !SupermarketApp.sync.isRunning() }
    }

    @Test
    fun aRowWithItsImageGoesUpAndComesDownIntoAFreshDatabase() {
        val counter = AppRobot.signUpToDashboard("tsync_img")
        serverPlan("tsync_img")
        // The person's picture where the image picker leaves it.
        val picture = File(SupermarketApp.getImageDirectory() + "person_8181.jpg")
        // mkdirs creates the image directory when it is missing. The picture is a 16x16 red JPEG,
        // so its width can be checked after it comes back down.
        picture.parentFile!!.mkdirs()
        picture.outputStream().use {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        DB.insert("person", arrayListOf(KeyValue("person_id", "8181"), KeyValue("name", "With photo")), true)
        AppRobot.waitUntil { person("8181")["send_to_server"] == "1" && !SupermarketApp.sync.isRunning() }
        assertEquals("With photo", stored("tsync_img", "8181")!!["name"])

        // The same account on a device without the row or its picture: junk in the database file
        // opens the corrupt-database screen at the next start, which empties the database, and
        // everything comes down again.
        picture.delete()
        // The activity returned here carries the reDownload button of the corrupt-database screen.
        val fresh = AppRobot.launchOnJunkDatabase()
        AppRobot.click(fresh, fresh.getString(R.string.reDownload))
        // The restart the screen asks for opens the database anew.
        SupermarketApp.setDatabase(null)
        // The emptied database must not hold the person row any more.
        assertTrue(person("8181").isEmpty())
        // The sync is started from the counter activity that was opened at sign-up.
        syncFromSettings(counter) { person("8181")["name"] == "With photo" }

        counter.findViewById<View>(R.id.lytPersons).performClick()
        val persons = AppRobot.next(ActivityListPerson::class.java)
        AppRobot.waitUntil { AppRobot.findByText(persons.window.decorView, "With photo") != null }
        // The list reads the plan from the server (free there); the paid plan is written again after it.
        AppRobot.waitUntil { PremiumManager.getPreferences().getString("tsync_imgpremium_status", "")!!.contains("userName") }
        serverPlan("tsync_img")
        AppRobot.click(persons, "With photo")
        AppRobot.next(ActivityViewPerson::class.java)
        // Opening the person's view must bring the picture back. The wait ends once the file has
        // content, and a width of 16 matches the bitmap written above.
        AppRobot.waitUntil { picture.length() > 0 }
        assertEquals(16, BitmapFactory.decodeFile(picture.path).width)
    }

    @Test
    fun anEditAndASoftDeleteGoUpAndAnotherDevicesSoftDeleteComesDown() {
        val counter = AppRobot.signUpToDashboard("tsync_edit")
        serverPlan("tsync_edit")
        DB.insert("person", arrayListOf(KeyValue("person_id", "8282"), KeyValue("name", "Before")), true)
        DB.insert("person", arrayListOf(KeyValue("person_id", "8383"), KeyValue("name", "Kept here")), true)
        // Waits for the server to hold 8383, and for the sync to stop, before the local edits
        // begin.
        AppRobot.waitUntil { stored("tsync_edit", "8383") != null && !SupermarketApp.sync.isRunning() }

        // Each change is confirmed on the server before the next one is made, so the edit and the
        // soft delete are checked as separate uploads. After markDeletedOne, the server row has to
        // show remove 1.
        DB.updateOneWhere("person", arrayListOf(KeyValue("name", "After")), KeyValue("person_id", "8282"), true)
        AppRobot.waitUntil { stored("tsync_edit", "8282")!!["name"] == "After" && !SupermarketApp.sync.isRunning() }
        DB.markDeletedOne("person", KeyValue("person_id", "8282"), true)
        AppRobot.waitUntil { stored("tsync_edit", "8282")!!["remove"] == "1" && !SupermarketApp.sync.isRunning() }

        // Another device marks 8383 as removed with the current time; the sync has to set remove
        // to 1 in the local row.
        uploadFromOtherDevice("tsync_edit", "8383", "Kept here", System.currentTimeMillis(), remove = "1")
        syncFromSettings(counter) {
            SupermarketApp.database.rawQuery("SELECT remove FROM person WHERE person_id = ?", arrayOf("8383")).use { it.moveToFirst() && it.getInt(0) == 1 }
        }
    }
}
