/*
 * Drives the app through MainActivity's real UI under Robolectric, with the Station model
 * advertising on Robolectric's Bluetooth adapter and, for cloud jobs, a local Cloud HTTP server.
 * Each test taps and types by visible text as a user would, then checks both the screen and the
 * state held by the station or server. setUp grants the Bluetooth permissions and advertises the
 * default station before every test. The helpers scroll each node into view and wait for idle
 * after each click, so that posted GATT callbacks and state changes land before the assertions.
 */
package bio.tree.mfs

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import bio.tree.mfs.CloudSync.apiKey
import bio.tree.mfs.CloudSync.configUrl
import bio.tree.mfs.CloudSync.uploadUrl
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Cloud
import stubs.Station

/** One test a job, through MainActivity, AppRoot and MfsBle against the station and cloud stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * This is a fresh station per test. advertise() makes it Station.current, the one the GATT
     * shadow answers from.
     */
    private val station = Station()
    private val app get() = rule.activity.application

    private val permissions = listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    @Before
    fun setUp() {
        // The compose rule launches the activity before @Before runs, so the launch itself still
        // sees the permissions missing and requests them.
        shadowOf(app).grantPermissions(*permissions.toTypedArray())
        station.advertise()
    }

    /**
     * With part set, the text may be a substring, which is needed for the scan row that holds
     * name, address and RSSI together.
     */
    private fun node(text: String, part: Boolean = false) = rule.onNodeWithText(text, part).performScrollTo()
    private fun click(text: String, part: Boolean = false) = node(text, part).performClick().also { rule.waitForIdle() }
    private fun type(label: String, text: String) = node(label).performTextReplacement(text)
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Cloud jobs run in a coroutine off the click, so this polls for up to 5000 ms instead of
     * relying on idle.
     */
    private fun await(text: String) = rule.waitUntil(5000) { shows(text) }

    /**
     * Key k may reach only MFS-0001, and the app's settings are pointed at this server's two
     * paths.
     */
    private fun cloud() = Cloud(mapOf("k" to setOf("MFS-0001"))).also {
        app.apiKey = "k"
        app.uploadUrl = it.uploadUrl
        app.configUrl = it.configUrl
    }

    private fun unlock() {
        click("Scan")
        click(Station.ADDRESS, true)
        type("Code", station.code)
        click("Unlock")
    }

    @Test
    fun asksForPermissionsScanListsStationsStrongestFirstDropsUnseenOnesAndStops() {
        Station().advertise("F0:00:00:00:00:02", "South", -40)
        click("Scan")
        // This records the request made at launch (see setUp), not one made by the Scan tap.
        assertEquals(permissions, shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())
        // The station at −40 dBm must be listed above the one at −60 dBm.
        assertEquals(listOf("South  F0:00:00:00:00:02  -40 dBm", "North 1  ${Station.ADDRESS}  -60 dBm"),
            rule.onAllNodesWithText("dBm", substring = true).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text][0].text })
        // With no fresh advertisement, a station seen 4 s ago must still be listed and must be
        // gone by 8 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(shows("North 1"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertFalse(shows("North 1"))
        click("Stop")
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).activeScans.isEmpty())
    }

    @Test
    fun connectsDisconnectsAndConnectsAgainAfterTheLinkDropsMidRead() {
        click("Scan")
        click(Station.ADDRESS, true)
        assertTrue(shows("Station ${Station.ADDRESS}"))
        click("Disconnect")
        assertTrue(shows("Settings"))
        unlock()
        // Out of range, the shadow answers nothing, so the refresh read hangs until the test fires
        // a disconnect on the newest GATT by hand.
        station.inRange = false
        click("Refresh")
        val gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Station.ADDRESS)).bluetoothGatts
        gatts.last().let { shadowOf(it).gattCallback.onConnectionStateChange(it, 8, BluetoothProfile.STATE_DISCONNECTED) }
        station.inRange = true
        click("Scan")
        click(Station.ADDRESS, true)
        assertTrue(shows("Rename"))
        // Reconnecting must land already unlocked, and every earlier GATT must have been closed.
        assertTrue(gatts.dropLast(1).all { shadowOf(it).isClosed })
    }

    @Test
    fun wrongCodeIsRefusedRightOneUnlocksAndIsTriedOnTheNextConnection() {
        click("Scan")
        click(Station.ADDRESS, true)
        type("Code", "ZZ-99")
        click("Unlock")
        assertTrue(shows("Code refused"))
        // Surrounding spaces, lower case and a Unicode hyphen must still match AB-12.
        type("Code", " ab\u201012 ")
        click("Unlock")
        assertTrue(shows("Rename"))
        click("Disconnect")
        click("Scan")
        click(Station.ADDRESS, true)
        // The accepted code is tried again on reconnect without any typing.
        assertTrue(shows("Rename"))
    }

    @Test
    fun showsAndRefreshesStatus() {
        unlock()
        assertTrue(shows("Battery 3.92 V, ch1 12.5, ch2 0.8"))
        // The default mirror size is the three 35-byte records, 105 bytes.
        assertTrue(shows("Queue 3, mirror ${station.records.length} bytes"))
        assertTrue(shows("Wi-Fi on, RSSI -61, firmware 1.4.2"))
        station.battery = "3.71"
        click("Refresh")
        assertTrue(shows("Battery 3.71 V"))
    }

    @Test
    fun setsTheStationClockToThePhones() {
        unlock()
        assertTrue(shows("Station time 2026-01-01 00:00:00"))
        click("Set time")
        val set = LocalDateTime.parse(station.time, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        // The clock must be within 5 s of the phone, with the same offset in minutes.
        assertTrue(Duration.between(set, LocalDateTime.now()).abs().seconds < 5)
        assertEquals(ZonedDateTime.now().offset.totalSeconds / 60, station.tz)
        assertTrue(shows("Station time ${station.time}"))
    }

    @Test
    fun scansSavesAndSwitchesWifi() {
        // Wi-Fi starts off so that Save Wi-Fi, with its default enable flag, visibly turns it on.
        station.wifi = false
        unlock()
        click("Scan Wi-Fi")
        click("barn  -71 dBm")
        type("Password", "secret")
        click("Save Wi-Fi")
        assertEquals(listOf("barn", "secret", true), listOf(station.ssid, station.pass, station.wifi))
        rule.onNodeWithTag("wifi").performScrollTo().performClick()
        rule.waitForIdle()
        assertFalse(station.wifi)
        // The switch must show off only because the station's notified status says so.
        rule.onNodeWithTag("wifi").assertIsOff()
    }

    @Test
    fun renamesTheStation() {
        unlock()
        type("Station name", "Ridge 2")
        click("Rename")
        assertEquals("Ridge 2", station.name)
    }

    @Test
    fun savesAndReloadsConfig() {
        unlock()
        type("Sample frequency", "300")
        click("Save config")
        assertEquals("300", station.cfg.getString("sample_frequency"))
        assertTrue(station.cfg.getBoolean("dirty"))
        // The rev is unchanged, so the station marks the write as an edit.
        assertTrue(shows("rev 3, edited"))
        // The change is made on the station side, so only Reload can bring it to the screen.
        station.cfg.put("channel_1_type", "rain")
        click("Reload")
        assertTrue(shows("rain"))
    }

    @Test
    fun downloadsRecordsAndGoesOnFromTheStoredOffset() {
        unlock()
        click("Download")
        assertTrue(shows("Pending upload ${station.records.length} bytes"))
        station.log("MFS-0001,2026-01-01T04:00,12.4,0.4")
        click("Download")
        // "North 1" stages as North_1.csv. All four records appear exactly once and the offset
        // ends at 140, so the second download resumed rather than starting over.
        assertEquals(station.records.toString(), File(app.filesDir, "pending/North_1.csv").readText())
        assertEquals(station.records.length.toLong(), CloudSync.offsetFor(app, "North 1"))
    }

    @Test
    fun uploadsStagedRecords() {
        val cloud = cloud()
        unlock()
        click("Download")
        click("Upload")
        await("Uploaded 3 records.")
        assertEquals(3, cloud.records.size)
        assertTrue(shows("Pending upload 0 bytes"))
        cloud.stop()
    }

    @Test
    fun syncsConfigBothWays() {
        val cloud = cloud()
        unlock()
        // The cloud holds no MFS-0001 yet, so the first sync stores the station's config as
        // created.
        click("Sync config")
        await("Config created")
        type("Sample frequency", "300")
        click("Save config")
        click("Sync config")
        // A dirty config is accepted and the cloud bumps its rev from 3 to 4. The waitForIdle lets
        // the push of rev 4 reach the station.
        await("Config accepted")
        rule.waitForIdle()
        assertEquals(4, station.cfg.getInt(""))
        assertEquals("300", cloud.devices.getValue("MFS-0001").getJSONObject("config").getString("sample_frequency"))
        // The admin edit raises the cloud's rev to 5, so the next sync reports updated and pushes
        // rev 5 with rain. That rev differs from the station's, so dirty goes false.
        cloud.adminEdit("MFS-0001", "channel_2_type", "rain")
        click("Sync config")
        await("Config updated")
        rule.waitForIdle()
        assertEquals(listOf(5, "rain", false),
            listOf(station.cfg.getInt(""), station.cfg.getString("channel_2_type"), station.cfg.getBoolean("dirty")))
        // The upload path answers with a reply of the wrong shape, so the sync must fail.
        app.configUrl = cloud.uploadUrl
        click("Sync config")
        await("Config sync failed")
        cloud.stop()
    }

    @Test
    fun keepsSettings() {
        type("API key", "key-1")
        type("Upload URL", "http://127.0.0.1:9/up")
        type("Config URL", "http://127.0.0.1:9/cfg")
        assertEquals(listOf("key-1", "http://127.0.0.1:9/up", "http://127.0.0.1:9/cfg"), listOf(app.apiKey, app.uploadUrl, app.configUrl))
        // Recreating the activity shows that the values come back from stored settings, not from
        // composition state.
        rule.activityRule.scenario.recreate()
        assertTrue(shows("key-1") && shows("http://127.0.0.1:9/cfg"))
    }
}
