/*
 * Forwards each launch to OrderedPhoneActivity and then closes itself. It also defines a
 * dark-themed Compose screen with a logo, three lines of status text and a button that opens
 * AccountActivity. The composable sets its own theme colours rather than relying on any app-wide
 * theme.
 */
package com.cyrodex.dialer

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

class PreparationActivity : ComponentActivity() {
    @Composable private fun PreparationContent() {
        // Background and surface share one colour, so surfaces drawn on the column blend into it.
        // Roles not passed here, such as onBackground, keep the darkColorScheme defaults.
        MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFFBC9CF4), background = Color(0xFF242329), surface = Color(0xFF242329))) {
            Column(
                Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(24.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Fit scales the drawable to sit inside the full-width, 104dp-high box while
                // keeping its aspect ratio.
                Image(
                    painter = painterResource(R.drawable.cyrodex_original_logo),
                    contentDescription = "Cyrodex Dialer",
                    modifier = Modifier.fillMaxWidth().height(104.dp),
                    contentScale = ContentScale.Fit
                )
                Text("Cyrodex Dialer", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.headlineMedium)
                Text("Preparation build", color = MaterialTheme.colorScheme.onBackground)
                Text("Mobile design approval and device enrollment required.", color = MaterialTheme.colorScheme.onBackground)
                // AccountActivity is started on top of this activity without finishing it, so
                // pressing back returns here.
                Button(onClick = { startActivity(Intent(this@PreparationActivity, AccountActivity::class.java)) }) { Text("Account & New Device Setup") }
            }
        }
    }

    /**
     * finish runs straight after startActivity, so pressing back from OrderedPhoneActivity does
     * not return to this activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); startActivity(Intent(this, OrderedPhoneActivity::class.java)); finish() }
}
