/*
 * Hosts the Compose Lab UI in an edge-to-edge activity, using the lab and registration owned by
 * the application object. It tells registration when the activity becomes visible or hidden, and
 * it halts discovery once the activity is stopped.
 */
package com.quadanix.server

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.quadanix.server.ui.ServerTheme

class MainActivity : ComponentActivity() {
  /**
   * Each read casts the application, so it must be a ServerApplication or a ClassCastException is
   * thrown.
   */
  internal val lab get() = (application as ServerApplication).lab
  internal val registration get() = (application as ServerApplication).registration

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
    setContent {
      ServerTheme { Lab(lab, registration) }
    }
  }

  override fun onStart() {
    super.onStart()
    // Registration runs only while the activity is visible.
    registration.setVisible(true, lab)
  }

  override fun onStop() {
    registration.setVisible(false, lab)
    // Stopping discovery here means it does not keep running after the activity is hidden.
    lab.discovery.stop()
    super.onStop()
  }
}
