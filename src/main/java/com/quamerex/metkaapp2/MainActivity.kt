/*
 * Entry activity: asks for the media permissions that the session video work relies on, then shows
 * the sessions list inside the Material theme. The list obtains its own view model, so the
 * activity keeps no state of its own.
 */
package com.quamerex.metkaapp2

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.quamerex.metkaapp2.ui.screen.SessionsScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // VideoUtils sees the camera's recordings only with this permission; writing the clips to
        // Movies needs the storage permission on older Android.
        requestPermissions(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(Manifest.permission.READ_MEDIA_VIDEO)
            } else {
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            },
            0
        )
        // The permission request does not block. The screen is composed at once, whatever the user
        // later answers.
        setContent {
            MaterialTheme {
                SessionsScreen()
            }
        }
    }
}
