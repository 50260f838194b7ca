package galvatix.tansug.bluetoothconnecting

import android.Manifest
import android.widget.Button

import androidx.appcompat.app.AlertDialog

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun buttonsOpenTheScreensAndReceiveHandsOnThePairedDevice() {
        grantPermissions()
        pairSender("Sender phone")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shadow = shadowOf(activity)
        // Only what has not been granted yet is asked for.
        assertArrayEquals(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadow.lastRequestedPermission.requestedPermissions
        )

        activity.findViewById<Button>(R.id.send_button).performClick()
        assertEquals(SendActivity::class.java.name, shadow.nextStartedActivity.component?.className)
        activity.findViewById<Button>(R.id.settings_button).performClick()
        assertEquals(SettingsActivity::class.java.name, shadow.nextStartedActivity.component?.className)

        activity.findViewById<Button>(R.id.receive_button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Sender phone", dialog.listView.adapter.getItem(0))
        dialog.listView.performItemClick(null, 0, 0)
        val started = shadow.nextStartedActivity
        assertEquals(ReceiveActivity::class.java.name, started.component?.className)
        assertEquals("Sender phone", started.getStringExtra(DEVICE_NAME_EXTRA))
    }
}
