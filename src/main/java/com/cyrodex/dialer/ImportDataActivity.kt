/*
 * Lets the user pick an offline bundle file, checks it and shows a summary, then imports it only
 * after a second button press. The picker callback reads the file on the IO dispatcher and checks
 * its size, schema tag and a SHA-256 digest of the decoded payload. If every check passes, it
 * keeps the raw file bytes in preview. The import button takes those bytes once and passes them to
 * DataImporter. Both status and preview are Compose state, so each change redraws the screen.
 */
package com.cyrodex.dialer

import android.os.Bundle
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.cyrodex.dialer.data.DataImporter
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ImportDataActivity : ComponentActivity() {
    /**
     * Each picking or importing step overwrites this text, so it always shows the latest outcome.
     */
    private var status by mutableStateOf("Choose a Cyrodex offline bundle. Existing local notes stay unchanged.")
    /**
     * Holds the whole envelope bytes, not the decoded payload, once checks pass; null hides the
     * import button.
     */
    private var preview: ByteArray? by mutableStateOf(null)
    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            lifecycleScope.launch {
                try {
                    val bytes = withContext(Dispatchers.IO) {
                        // Read one byte past the limit so oversized bundles are rejected below
                        contentResolver.openInputStream(it)?.use { input -> input.readNBytes(16_000_001) }
                            ?: error("Unavailable file")
                    }
                    // readNBytes returns at most 16_000_001 bytes, so reaching that count means
                    // the file is too large; require then throws and the catch below reports it.
                    require(bytes.size <= 16_000_000)
                    val envelope = JSONObject(String(bytes))
                    require(envelope.getString("schemaVersion") == "cyrodex.offline-bundle.v1")
                    val payload = Base64.decode(envelope.getString("payloadBase64"), Base64.NO_WRAP)
                    // Each byte becomes two lowercase hex digits, so the stored sha256 must be 64
                    // lowercase hex characters to match.
                    val digest = MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }
                    require(digest == envelope.getString("sha256"))
                    val data = JSONObject(String(payload))
                    // getJSONArray and getString throw on missing keys, so a payload lacking
                    // contacts, calls or snapshotAt counts as invalid.
                    status = "${data.getJSONArray("contacts").length()} contacts · ${data.getJSONArray("calls").length()} calls · Snapshot ${data.getString("snapshotAt")}"
                    preview = bytes
                } catch (e: Exception) {
                    // Clearing preview here means a failed pick also drops any bundle checked
                    // earlier, so it cannot be imported afterwards.
                    preview = null
                    status = "Invalid or unavailable bundle · Nothing imported"
                }
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFFBC9CF4))) {
                Surface(Modifier.fillMaxSize()) {
                    Column(Modifier.windowInsetsPadding(WindowInsets.safeDrawing).fillMaxSize()) {
                        TopBackHeader(onBack = ::finish, title = "Import data", modifier = Modifier.padding(horizontal = 12.dp))
                        Column(Modifier.fillMaxWidth().weight(1f).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(status)
            Button({ picker.launch(arrayOf("application/json", "application/octet-stream")) }) { Text("Choose bundle") }
            if (preview != null) {
                Button({
                    // Taking and clearing preview before launching hides the button, so a second
                    // tap cannot start a second import of the same bytes.
                    val bytes = preview ?: return@Button
                    preview = null
                    lifecycleScope.launch {
                        status = "Importing…"
                        try {
                            // The importer receives the full envelope as read, not the decoded
                            // payload. On failure preview stays null, so the user must pick the
                            // bundle again.
                            val receipt = withContext(Dispatchers.IO) { DataImporter(this@ImportDataActivity).import(bytes) }
                            status = "Imported ${receipt.getInt("contacts")} contacts and ${receipt.getInt("calls")} calls"
                        } catch (e: Exception) {
                            status = "Import failed · Check the bundle and try again"
                        }
                    }
                }) { Text("Import data") }
            }
                        }
                    }
                }
            }
        }
    }
}
