/*
 * Creates one MfsBle per Activity instance, passes it to the Compose root AppRoot, and disconnects
 * it when the Activity is destroyed.
 */
package bio.tree.mfs

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {

    private lateinit var ble: MfsBle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context is passed rather than this Activity, so the BLE object holds no
        // reference to the Activity.
        ble = MfsBle(applicationContext)
        setContent {
            MaterialTheme {
                AppRoot(ble)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ble.disconnect()
    }
}
