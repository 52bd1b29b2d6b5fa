/*
 * Keeps cloud settings in private shared preferences, stages station CSV text as files under the
 * app's pending directory, and posts those files to an upload endpoint. A separate JSON call
 * reconciles device config with the server. stage appends text to a station's file, and uploadAll
 * later sends each non-empty file with the api key header. A file is deleted only when the server
 * accepts it, so it survives failures for the next call. Both network calls read the key and URLs
 * from preferences at call time and run on the IO dispatcher.
 */
package bio.tree.mfs

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Cloud sync. Station csv records are staged locally, one file per station, and uploaded
 * to the configured upload endpoint, authed with the ESN api key. Device config is
 * reconciled against the configured config endpoint.
 *
 * Keys and endpoints live in app-local prefs.
 */
object CloudSync {

    private const val PREFS = "mfs_cloud"

    /**
     * Unset reads as an empty string, and a blank key makes both network calls return early
     * without connecting.
     */
    var Context.apiKey: String
        get() = prefs(this).getString("api_key", "") ?: ""
        set(v) = prefs(this).edit().putString("api_key", v).apply()

    /**
     * Falls back to a built-in default until a URL is stored; apply writes in the background but
     * updates the in-memory value at once.
     */
    var Context.uploadUrl: String
        get() = prefs(this).getString("upload_url", "https://fieldsync.example/field_upload") ?: ""
        set(v) = prefs(this).edit().putString("upload_url", v).apply()

    var Context.configUrl: String
        get() = prefs(this).getString("config_url", "https://fieldsync.example/config") ?: ""
        set(v) = prefs(this).edit().putString("config_url", v).apply()

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // --- rev-config (/config) ---------------------------------------------------

    data class ConfigResult(
        val rev: Int,
        val status: String,
        val name: String,
        val sampleFrequency: String,
        val uploadFrequency: String,
        val channel1Type: String,
        val channel2Type: String,
    )

    /**
     * One rev-config reconcile: posts the device's rev, dirty flag, name and config to the
     * config endpoint and returns the config the server hands back. Null on any failure.
     */
    suspend fun reconcileConfig(
        ctx: Context, deviceId: String, rev: Int, dirty: Boolean, name: String,
        sampleFrequency: String, uploadFrequency: String, channel1Type: String, channel2Type: String,
    ): ConfigResult? = withContext(Dispatchers.IO) {
        val key = ctx.apiKey
        // Returns null before any network work when either value is blank.
        if (key.isBlank() || deviceId.isBlank()) return@withContext null
        try {
            val body = JSONObject()
                .put("device_key", deviceId).put("rev", rev)
                .put("dirty", dirty).put("name", name)
                .put("config", JSONObject().put("sample_frequency", sampleFrequency)
                    .put("upload_frequency", uploadFrequency)
                    .put("channel_1_type", channel1Type).put("channel_2_type", channel2Type))
                .toString()
            val conn = URL(ctx.configUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 15000
            conn.readTimeout = 20000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("X-Api-Key", key)
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which can be null, leaving resp empty.
            val resp = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.let { s -> InputStreamReader(s, Charsets.UTF_8).readText() } ?: ""
            conn.disconnect()
            // Only exactly 200 is accepted, so other 2xx codes such as 204 also give null.
            if (code != 200) return@withContext null
            val json = JSONObject(resp)
            // A missing "ok" reads as false; a missing "config" object makes getJSONObject throw,
            // which the catch turns into null.
            if (!json.optBoolean("ok")) return@withContext null
            val cfg = json.getJSONObject("config")
            // Missing strings become empty, except upload_frequency, which becomes "sample"; a
            // missing rev becomes 0.
            ConfigResult(
                json.optInt("rev"), json.optString("status"), json.optString("name"),
                cfg.optString("sample_frequency"), cfg.optString("upload_frequency", "sample"),
                cfg.optString("channel_1_type"), cfg.optString("channel_2_type"),
            )
        } catch (_: Exception) { null }
    }

    /** Stored offset per station. */
    fun offsetFor(ctx: Context, station: String): Long =
        prefs(ctx).getLong("off_$station", 0L)

    /**
     * The key uses the raw station name, while staging file names are sanitized.
     */
    fun setOffset(ctx: Context, station: String, off: Long) =
        prefs(ctx).edit().putLong("off_$station", off).apply()

    // --- staging ---------------------------------------------------------------

    private fun pendingDir(ctx: Context): File =
        File(ctx.filesDir, "pending").apply { mkdirs() }

    /** Append station csv records to its staging file. */
    fun stage(ctx: Context, station: String, data: String) {
        // Every character outside letters, digits, underscore and hyphen becomes an underscore, so
        // "St.1/A" becomes "St_1_A"; "a.b" and "a/b" therefore share the file "a_b.csv".
        val safe = station.replace(Regex("[^A-Za-z0-9_-]"), "_")
        // Creates the file if absent and adds no separator, so the caller supplies line endings.
        File(pendingDir(ctx), "$safe.csv").appendText(data)
    }

    /**
     * An unlistable directory counts as 0 bytes.
     */
    fun pendingBytes(ctx: Context): Long =
        pendingDir(ctx).listFiles()?.sumOf { it.length() } ?: 0L

    /**
     * Upload all staged stations to the upload endpoint. Each file is one station's
     * records; on success the file clears. Returns a human status summary.
     */
    suspend fun uploadAll(ctx: Context): String = withContext(Dispatchers.IO) {
        val key = ctx.apiKey
        if (key.isBlank()) return@withContext "Set your ESN API key first (settings)."
        // Empty files are skipped, so they are neither posted nor counted as failed.
        val files = pendingDir(ctx).listFiles()?.filter { it.length() > 0 } ?: emptyList()
        if (files.isEmpty()) return@withContext "Nothing pending."
        var stored = 0; var denied = 0; var failed = 0
        for (f in files) {
            try {
                val conn = URL(ctx.uploadUrl).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 15000
                conn.readTimeout = 20000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "text/plain")
                conn.setRequestProperty("X-Api-Key", key)
                // The whole file is read into memory and sent as the request body.
                conn.outputStream.use { it.write(f.readBytes()) }
                val code = conn.responseCode
                val resp = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.let { s -> InputStreamReader(s, Charsets.UTF_8).readText() } ?: ""
                conn.disconnect()
                // Stops the loop at once: this file and all untried files stay staged, and counts
                // gathered so far are not reported.
                if (code == 401) return@withContext "API key rejected by server."
                // Success is a plain substring match on the raw body, so it needs exactly
                // "ok":true with no space.
                if (code == 200 && "\"ok\":true" in resp) {
                    // A missing field adds 0; the body {"ok":true,"stored":12,"denied":3} adds 12
                    // stored and 3 denied.
                    stored += Regex("\"stored\":(\\d+)").find(resp)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                    denied += Regex("\"denied\":(\\d+)").find(resp)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                    f.delete()   // server accepted it; clear local staging
                } else failed++   // keep file to retry later
            } catch (e: Exception) {
                // Any exception, including a malformed URL, counts against this file alone, and
                // the loop continues.
                failed++          // keep for retry
            }
        }
        // With stored 12, denied 3 and failed 1, the result is "Uploaded 12 records. 3 denied (no
        // access to that station). 1 file(s) kept for retry."
        buildString {
            append("Uploaded $stored records.")
            if (denied > 0) append(" $denied denied (no access to that station).")
            if (failed > 0) append(" $failed file(s) kept for retry.")
        }
    }
}
