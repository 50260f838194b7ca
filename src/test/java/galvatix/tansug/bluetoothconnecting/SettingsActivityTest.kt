package galvatix.tansug.bluetoothconnecting

import android.hardware.Camera

import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SettingsActivityTest.ShadowSingleClientCamera::class])
class SettingsActivityTest {

    /** A phone's camera serves one client at a time: open() fails until that client releases it. */
    @Implements(Camera::class)
    class ShadowSingleClientCamera : ShadowCamera() {
        @Implementation
        override fun release() {
            super.release()
            inUse = false
        }

        companion object {
            var inUse = false

            @JvmStatic
            @Implementation(methodName = "open")
            fun openOnce(): Camera {
                if (inUse) throw RuntimeException("Fail to connect to camera service")
                inUse = true
                return Camera.open(0)
            }
        }
    }

    @Before
    fun setUp() {
        grantPermissions()
        ShadowSingleClientCamera.inUse = false
    }

    private fun fragment(): PreferenceFragmentCompat {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        return settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
    }

    /** Opens SendActivity's preview and returns the camera that it configured. */
    private fun sendCamera(): Camera = ReflectionHelpers.getField(startWithSurface(), "myCamera")

    @Test
    fun chosenPreviewSizeIsWhatSendActivityUses() {
        val fragment = fragment()
        assertEquals(2, fragment.preferenceScreen.preferenceCount)
        val sizes = fragment.findPreference<ListPreference>("preview_size")!!
        assertArrayEquals(arrayOf<CharSequence>("320 x 240", "640 x 480"), sizes.entries)
        assertEquals("640 x 480", sizes.summary)

        if (sizes.callChangeListener("320 x 240")) sizes.value = "320 x 240"
        assertEquals("320 x 240", sizes.summary)

        val previewSize = sendCamera().parameters.previewSize
        assertEquals(320, previewSize.width)
        assertEquals(240, previewSize.height)
    }

    @Test
    fun settingsOpenWhileTheCameraIsBusyAndTheSenderLaterTakesTheLastSize() {
        val busy = Camera.open()
        assertNotNull(fragment().findPreference<SeekBarPreference>("frame_par_second"))
        busy.release()

        val camera = sendCamera()
        assertEquals(640 * 480 * 3 / 2, shadowOf(camera).addedCallbackBuffers.single().size)
    }
}
