// Stand-in for EasyPermissions (only its androidx build is served, whose resources clash with the
// support library's): the three calls the app makes, through the framework's permission calls.
package pub.devrel.easypermissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

object EasyPermissions {
    fun hasPermissions(context: Context, vararg perms: String): Boolean =
        perms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Ignores the rationale, which EasyPermissions shows in a dialog first if the user denied
     * before.
     */
    fun requestPermissions(host: Activity, rationale: String, requestCode: Int, vararg perms: String) {
        ActivityCompat.requestPermissions(host, perms, requestCode)
    }

    /** No callbacks are registered with it, so there is no one to tell. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}
}
