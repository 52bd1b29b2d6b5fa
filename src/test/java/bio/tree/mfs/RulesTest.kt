/*
 * Checks, below the UI, the rules the jobs rest on: MfsBle's parsing of status, config and Wi-Fi
 * scan, CloudSync's staging names and byte counts, and how uploadAll and reconcileConfig handle a
 * missing or rejected key, denied records, an unserved path and a reply of the wrong shape. Each
 * test gets its own Cloud with key k for MFS-0001, the settings are pointed at it before the test,
 * and the server is stopped after it.
 */
package bio.tree.mfs

import android.os.Looper
import bio.tree.mfs.CloudSync.apiKey
import bio.tree.mfs.CloudSync.configUrl
import bio.tree.mfs.CloudSync.uploadUrl
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Cloud
import stubs.Station

/** The rules that the jobs rest on: parsing what the station sends, staging and the cloud's error paths. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val cloud = Cloud(mapOf("k" to setOf("MFS-0001")))
    /**
     * The server has no handler for this path, so requests to it get an error reply.
     */
    private val nowhere = cloud.configUrl.replace("config", "nowhere")

    @Before
    fun pointAtTheCloud() {
        ctx.uploadUrl = cloud.uploadUrl
        ctx.configUrl = cloud.configUrl
    }

    @After
    fun stop() = cloud.stop()

    private suspend fun reconcile(device: String) =
        CloudSync.reconcileConfig(ctx, device, 1, false, "n", "600", "3600", "temp", "rain")

    @Test
    fun parsesStatusWithMissingAndMalformedFields() {
        assertEquals(MfsStatus("3.92", "12.5", "0.8", 3, 2048, true, -61, "1.4.2"),
            MfsBle.parseStatus("batt=3.92;ch1=12.5;ch2=0.8;queue=3;mirror=2048;wifi=1;rssi=-61;fw=1.4.2"))
        // Unparsable numbers and empty values keep their defaults, a pair without = is skipped, a
        // value is split at its first = only, and only 1 turns Wi-Fi on.
        assertEquals(MfsStatus(battery = "3.9", ch2 = "a=b", wifi = false),
            MfsBle.parseStatus("batt=3.9;queue=x;junk;ch2=a=b;mirror=;wifi=on;rssi=-"))
    }

    @Test
    fun parsesConfigAndWifiScanFromTheStation() {
        // The config lacks its rev and upload frequency but must still parse, with rev 0.
        val station = Station().apply { cfg.remove(""); cfg.remove("upload_frequency"); advertise() }
        val ble = MfsBle(ctx)
        ble.connect(Station.ADDRESS)
        shadowOf(Looper.getMainLooper()).idle()
        ble.authenticate(station.code)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(DeviceCfg("MFS-0001", "North 1", 0, false, "600", "sample", "temp", "moisture"), ble.deviceCfg.value)
        // The line without a tab is skipped, and a non-numeric RSSI becomes 0.
        station.notify(MfsUuids.SCAN, "a\t-40\nbroken\nb\tweak\n".toByteArray())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("a" to -40, "b" to 0), ble.wifiNetworks.value)
    }

    @Test
    fun stagesUnderAFileSafeName() {
        // The slash and the space both become underscores, and 15 is the byte length of the one
        // staged line.
        CloudSync.stage(ctx, "North/1 B", "MFS-0001,t,1,2\n")
        assertTrue(File(ctx.filesDir, "pending/North_1_B.csv").exists())
        assertEquals(15L, CloudSync.pendingBytes(ctx))
    }

    @Test
    fun uploadNeedsAKeyAndSomethingPending() = runBlocking {
        CloudSync.stage(ctx, "A", "MFS-0001,t,1,2\n")
        assertEquals("Set your ESN API key first (settings).", CloudSync.uploadAll(ctx))
        // Without a key, the config sync gives null before any request is made.
        assertNull(reconcile("MFS-0001"))
        ctx.apiKey = "k"
        CloudSync.uploadAll(ctx)
        // The first upload with the key empties the staging area, so the second finds nothing.
        assertEquals("Nothing pending.", CloudSync.uploadAll(ctx))
    }

    @Test
    fun rejectedKeyEndsTheRunAndKeepsEveryFile() = runBlocking {
        ctx.apiKey = "wrong"
        CloudSync.stage(ctx, "A", "MFS-0001,t,1,2\n")
        CloudSync.stage(ctx, "B", "MFS-0001,t,1,2\n")
        assertEquals("API key rejected by server.", CloudSync.uploadAll(ctx))
        // Two files of 15 bytes each are both kept, giving 30.
        assertEquals(30L, CloudSync.pendingBytes(ctx))
    }

    @Test
    fun deniesOtherStationsRecordsAndKeepsFilesOnABadReply() = runBlocking {
        ctx.apiKey = "k"
        CloudSync.stage(ctx, "A", "MFS-0001,t,1,2\nMFS-0002,t,1,2\n")
        // The cloud denies MFS-0002 for key k, so only the MFS-0001 line is stored.
        assertEquals("Uploaded 1 records. 1 denied (no access to that station).", CloudSync.uploadAll(ctx))
        assertEquals(listOf("MFS-0001,t,1,2"), cloud.records)
        CloudSync.stage(ctx, "A", "MFS-0001,t,1,2\n")
        ctx.uploadUrl = nowhere
        // Both an unserved path and a config-shaped reply keep the file for retry.
        assertEquals("Uploaded 0 records. 1 file(s) kept for retry.", CloudSync.uploadAll(ctx))
        ctx.uploadUrl = cloud.configUrl
        assertEquals("Uploaded 0 records. 1 file(s) kept for retry.", CloudSync.uploadAll(ctx))
        assertEquals(15L, CloudSync.pendingBytes(ctx))
    }

    @Test
    fun configSyncFailsOnAForbiddenDeviceOrABadReply() = runBlocking {
        ctx.apiKey = "k"
        // The cloud refuses a device outside the key's set, and that refusal gives null.
        assertNull(reconcile("MFS-0002"))
        ctx.configUrl = nowhere
        assertNull(reconcile("MFS-0001"))
        ctx.configUrl = cloud.uploadUrl
        assertNull(reconcile("MFS-0001"))
        ctx.configUrl = cloud.configUrl
        assertEquals("created", reconcile("MFS-0001")?.status)
    }
}
