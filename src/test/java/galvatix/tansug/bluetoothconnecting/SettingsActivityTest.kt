package galvatix.tansug.bluetoothconnecting

import android.hardware.Camera
import android.view.SurfaceView

import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun chosenPreviewSizeIsWhatSendActivityUses() {
        grantPermissions()
        offerPictureSizes()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        assertEquals(2, fragment.preferenceScreen.preferenceCount)
        val sizes = fragment.findPreference<ListPreference>("preview_size")!!
        assertArrayEquals(arrayOf<CharSequence>("320 x 240", "640 x 480"), sizes.entries)
        assertEquals("640 x 480", sizes.summary)

        if (sizes.callChangeListener("320 x 240")) sizes.value = "320 x 240"
        assertEquals("320 x 240", sizes.summary)

        val send = Robolectric.buildActivity(SendActivity::class.java).setup().get()
        val holder = shadowOf(send.findViewById<SurfaceView>(R.id.mySurfaceView)).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        val previewSize = Camera.open().parameters.previewSize
        assertEquals(320, previewSize.width)
        assertEquals(240, previewSize.height)
    }
}
