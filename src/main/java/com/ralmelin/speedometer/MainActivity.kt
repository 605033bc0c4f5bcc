/*
 * Hosts the Compose speedometer and connects Android concerns to the activity-scoped
 * SpeedViewModel: location permission, the keep-screen-on window flag and the lifecycle. onCreate
 * swaps the theme, reports a permission that is already held, starts a settings collector that
 * sets or clears the flag, then sets a Scaffold around SpeedometerScreen. Permission requests go
 * through a launcher created with the activity, and its answer goes back to the view model.
 * onResume and onPause are forwarded unchanged.
 */
package com.ralmelin.speedometer

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.ralmelin.speedometer.ui.screens.SpeedometerScreen
import com.ralmelin.speedometer.ui.theme.AppTheme
import com.ralmelin.speedometer.ui.theme.MidnightBg
import com.ralmelin.speedometer.ui.viewmodel.SpeedViewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private val viewModel: SpeedViewModel by viewModels()

    /**
     * Fine and coarse are always requested together, and holding either one counts as permission,
     * both in the launcher callback and in onCreate.
     */
    private val locationPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * Registered as a property initializer because result launchers must exist before the activity
     * is started. Example: allowing only approximate location returns {fine=false, coarse=true},
     * and any() reports true.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        viewModel.setLocationPermissionGranted(results.values.any { it })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest starts on the splash theme; the app's own theme replaces it here.
        setTheme(R.style.Theme_App)
        // setTheme runs before super.onCreate so the window is built with the app theme.
        super.onCreate(savedInstanceState)

        // Only ever reports true; with neither permission held, the view model's state stays as it
        // is until the user answers a request.
        if (locationPermissions.any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            viewModel.setLocationPermissionGranted(true)
        }

        // The collector lives in lifecycleScope, so it ends when the activity is destroyed, and
        // each settings emission applies the flag again.
        lifecycleScope.launch {
            viewModel.settings.collect { settings ->
                if (settings.keepScreenAwake) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }

        setContent {
            AppTheme {
                val snackbarHostState = remember { SnackbarHostState() }
                // The snackbar host state is remembered across recompositions and passed to the
                // screen, which shows its messages in this Scaffold.
                Scaffold(
                    snackbarHost = { SnackbarHost(snackbarHostState) },
                    containerColor = MidnightBg
                ) { padding ->
                    SpeedometerScreen(
                        viewModel = viewModel,
                        onRequestPermission = { permissionLauncher.launch(locationPermissions) },
                        snackbarHostState = snackbarHostState,
                        modifier = Modifier.padding(padding)
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume()
    }

    override fun onPause() {
        super.onPause()
        viewModel.onPause()
    }
}
