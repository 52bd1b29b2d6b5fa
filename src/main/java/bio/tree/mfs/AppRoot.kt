/*
 * Draws the app as one scrolling column whose content follows MfsBle's connection state. Idle
 * shows the scan list and the three cloud settings, connecting and error show one line of text,
 * and a connected link shows the code entry until the link is authenticated, then the station
 * controls. The screens read MfsBle's StateFlows through collectAsState, so a new value recomposes
 * them, and they send commands by calling MfsBle from button handlers. The station screen also
 * ties MfsBle's download to CloudSync's per-station staging and offset, and runs CloudSync's
 * suspend upload and config sync in a coroutine scope tied to the composition.
 */
package bio.tree.mfs

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import bio.tree.mfs.CloudSync.apiKey
import bio.tree.mfs.CloudSync.configUrl
import bio.tree.mfs.CloudSync.uploadUrl
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * One screen per connection state: scan with settings, connecting, unlock, and the station.
 */
@Composable
fun AppRoot(ble: MfsBle) {
    val ctx = LocalContext.current
    // LaunchedEffect(Unit) runs once when AppRoot enters composition, not on each recomposition.
    // It asks for both Bluetooth permissions together when either is missing. The cast requires
    // the composition's context to be the Activity itself.
    LaunchedEffect(Unit) {
        val perms = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        if (perms.any { ctx.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            (ctx as Activity).requestPermissions(perms, 1)
        }
    }
    val conn by ble.connState.collectAsState()
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        // Copying the delegated value into s lets the Error and Connected branches smart-cast it
        // and read message and authed.
        when (val s = conn) {
            ConnState.Idle -> ScanScreen(ble)
            ConnState.Connecting -> Text("Connecting to ${ble.currentAddress}")
            is ConnState.Error -> Text("Error: ${s.message}")
            is ConnState.Connected -> {
                Text("Station ${ble.currentAddress}")
                if (s.authed) StationScreen(ble) else UnlockScreen(ble)
            }
        }
        // Disconnect also shows in the Error state, so an error can be left; the tests expect the
        // scan screen to come back afterwards.
        if (conn != ConnState.Idle) Button(ble::disconnect) { Text("Disconnect") }
    }
}

@Composable
private fun Heading(text: String) = Text(text, Modifier.padding(top = 16.dp), fontWeight = FontWeight.Bold)

/**
 * Tests find fields by their label text, so a renamed label breaks lookups such as type("Code",
 * ...).
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true)

/** A text field that writes each change straight through to a setting. */
@Composable
private fun Setting(label: String, initial: String, save: (String) -> Unit) {
    // The initial value is read once per composition lifetime, not keyed, so a setting changed
    // elsewhere is not shown here. Each keystroke is saved at once, with no debounce.
    var v by remember { mutableStateOf(initial) }
    Field(label, v) { v = it; save(it) }
}

@Composable
private fun ScanScreen(ble: MfsBle) {
    val ctx = LocalContext.current
    val found by ble.scanResults.collectAsState()
    Row {
        Button(ble::startScan) { Text("Scan") }
        Button(ble::stopScan) { Text("Stop") }
    }
    // Rows appear in the order that scanResults holds, and a tap connects by address.
    found.forEach { d ->
        Text("${d.name}  ${d.address}  ${d.rssi} dBm", Modifier.clickable { ble.connect(d.address) }.padding(8.dp))
    }
    Heading("Settings")
    // These are CloudSync's extension properties on Context, so the values are written straight
    // into the app's settings; keepsSettings shows that they survive a recreated activity.
    Setting("API key", ctx.apiKey) { ctx.apiKey = it }
    Setting("Upload URL", ctx.uploadUrl) { ctx.uploadUrl = it }
    Setting("Config URL", ctx.configUrl) { ctx.configUrl = it }
}

@Composable
private fun UnlockScreen(ble: MfsBle) {
    val failed by ble.authFailed.collectAsState()
    // The typed code stays after a refusal, so it can be corrected instead of retyped.
    var code by remember { mutableStateOf("") }
    Field("Code", code) { code = it }
    Button({ ble.authenticate(code) }) { Text("Unlock") }
    if (failed) Text("Code refused")
}

@Composable
private fun StationScreen(ble: MfsBle) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val st by ble.status.collectAsState()
    val time by ble.espTime.collectAsState()
    val stationSsid by ble.stationSsid.collectAsState()
    val networks by ble.wifiNetworks.collectAsState()
    val stationName by ble.stationName.collectAsState()
    val cfg by ble.deviceCfg.collectAsState()
    var message by remember { mutableStateOf("") }
    // Read once when the screen enters composition, then refreshed only after each downloaded
    // chunk and after an upload.
    var pending by remember { mutableStateOf(CloudSync.pendingBytes(ctx)) }

    Heading("Status")
    Text("Battery ${st.battery} V, ch1 ${st.ch1}, ch2 ${st.ch2}")
    Text("Queue ${st.queue}, mirror ${st.mirrorBytes} bytes")
    Text("Wi-Fi ${if (st.wifi) "on" else "off"}, RSSI ${st.rssi}, firmware ${st.fw}")
    Button(ble::refreshStatus) { Text("Refresh") }

    Heading("Clock")
    Text("Station time ${time ?: "-"}")
    Row {
        Button({
            val now = ZonedDateTime.now()
            // Sends local wall-clock time and the UTC offset in minutes. For example, +02:00 is
            // 7200 s, giving 120, and −03:30 gives −210.
            ble.setTime(now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), now.offset.totalSeconds / 60)
        }) { Text("Set time") }
        Button(ble::refreshTime) { Text("Read time") }
    }

    Heading("Wi-Fi")
    // Keyed on stationSsid, so a new SSID reported by the station resets the field and discards
    // any typing. Tapping a scanned network fills it in.
    var ssid by remember(stationSsid) { mutableStateOf(stationSsid) }
    var pass by remember { mutableStateOf("") }
    // This flag only travels with Save Wi-Fi; the live switch below follows the station's status
    // instead.
    var enabled by remember { mutableStateOf(true) }
    Text("Station network $stationSsid")
    Button(ble::scanWifi) { Text("Scan Wi-Fi") }
    networks.forEach { (n, rssi) -> Text("$n  $rssi dBm", Modifier.clickable { ssid = n }.padding(8.dp)) }
    Field("SSID", ssid) { ssid = it }
    Field("Password", pass) { pass = it }
    Row {
        Text("Enable")
        Switch(enabled, { enabled = it })
    }
    Button({ ble.setWifi(ssid, pass, enabled) }) { Text("Save Wi-Fi") }
    Row {
        Text("Wi-Fi on")
        // The switch shows st.wifi from the status, not local state, so it flips only after the
        // station reports a new status. In the tests' station model, a WIFI write triggers that
        // status notify.
        Switch(st.wifi, ble::setWifiEnabled, Modifier.testTag("wifi"))
    }

    Heading("Name")
    // This uses the same reset pattern as ssid: a new name from the station replaces any edit in
    // progress.
    var name by remember(stationName) { mutableStateOf(stationName) }
    Field("Station name", name) { name = it }
    Button({ ble.setStationName(name) }) { Text("Rename") }

    Heading("Config")
    // The section stays hidden until MfsBle holds a config. Inside it, e is a working copy keyed
    // on c, so any fresh DeviceCfg from the station throws away unsaved edits.
    cfg?.let { c ->
        var e by remember(c) { mutableStateOf(c) }
        Text("Device ${c.deviceId}, rev ${c.rev}${if (c.dirty) ", edited" else ""}")
        Field("Config name", e.name) { e = e.copy(name = it) }
        Field("Sample frequency", e.sampleFrequency) { e = e.copy(sampleFrequency = it) }
        Field("Upload frequency", e.uploadFrequency) { e = e.copy(uploadFrequency = it) }
        Field("Channel 1 type", e.channel1Type) { e = e.copy(channel1Type = it) }
        Field("Channel 2 type", e.channel2Type) { e = e.copy(channel2Type = it) }
        Row {
            Button({
                // The station's own rev is sent back unchanged with the edited fields. The tests'
                // station model treats a write with the same rev as a phone edit and marks the
                // config dirty.
                ble.pushConfig(c.rev, e.name, e.sampleFrequency, e.uploadFrequency, e.channel1Type, e.channel2Type)
            }) { Text("Save config") }
            Button(ble::refreshConfig) { Text("Reload") }
        }
    }

    Heading("Records and cloud")
    Text("Pending upload $pending bytes")
    Row {
        Button({
            // Each chunk is staged before the offset moves, so if stage throws, the offset is not
            // advanced. The offset grows by the chunk's byte length. For example, three 35-byte
            // records take it from 0 to 105, and a later fourth record resumes at 105 and ends at
            // 140. Offset and staging file are keyed by the station's current name, not its
            // address.
            ble.downloadData(CloudSync.offsetFor(ctx, stationName), { chunk ->
                CloudSync.stage(ctx, stationName, chunk)
                CloudSync.setOffset(ctx, stationName, CloudSync.offsetFor(ctx, stationName) + chunk.toByteArray().size)
                pending = CloudSync.pendingBytes(ctx)
            }, { message = "Download done" })
        }) { Text("Download") }
        Button(ble::cancelDownload) { Text("Cancel") }
    }
    Row {
        Button({
            scope.launch {
                // uploadAll suspends and returns the text to show; pending is re-read only after
                // it finishes.
                message = CloudSync.uploadAll(ctx)
                pending = CloudSync.pendingBytes(ctx)
            }
        }) { Text("Upload") }
        Button({
            // Without a config there is nothing to reconcile, so the click does nothing.
            val c = cfg ?: return@Button
            scope.launch {
                val r = CloudSync.reconcileConfig(ctx, c.deviceId, c.rev, c.dirty, c.name,
                    c.sampleFrequency, c.uploadFrequency, c.channel1Type, c.channel2Type)
                // A null result means the sync failed; the tests show this for a missing key, a
                // forbidden device, an unserved path and a wrong-shaped reply. Any other result is
                // pushed to the station with the cloud's rev, even when the status is created or
                // unchanged. The station model then sees a different rev and clears dirty.
                if (r != null) {
                    ble.pushConfig(r.rev, r.name, r.sampleFrequency, r.uploadFrequency, r.channel1Type, r.channel2Type)
                }
                message = if (r == null) "Config sync failed" else "Config ${r.status}"
            }
        }) { Text("Sync config") }
    }
    // A message stays until the next download, upload or sync replaces it.
    if (message.isNotEmpty()) Text(message)
}
