/*
 * Shows a settings screen built in code rather than from XML. The activity places a
 * SettingsFragment in its settings container, and the up button closes it. The fragment inflates
 * the root preference resource, then replaces it with a screen it builds itself. That screen has a
 * send category (a preview size list read from the camera, a compression bar and an interval bar)
 * and a receive category (a search bar, a timeout bar, two checkboxes and a frame-rate bar). Each
 * value is stored under its key in the preference manager's shared preferences.
 */
package galvatix.tansug.bluetoothconnecting

import android.content.SharedPreferences
import android.hardware.Camera
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // This runs on every onCreate, including after recreation, so a new SettingsFragment
        // replaces any fragment the system restored.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, SettingsFragment())
            .commit()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Up navigation finishes the activity, and returning true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {}

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
            val context = preferenceManager.context
            // The screen starts empty and is filled below; it replaces the inflated screen only at
            // the assignment near the end.
            val screen = preferenceManager.createPreferenceScreen(context)

            // Camera.open() returns null when the device has no back-facing camera and throws when
            // the camera is in use; then the size list is left empty. The camera is released at
            // once so that SendActivity can open it.
            val camera = try { Camera.open() } catch (e: RuntimeException) { null }
            val p = camera?.parameters
            camera?.release()
            // If no camera parameters were read, entries stays empty and value stays the empty
            // string.
            var entries: Array<String> = arrayOf()
            var value = ""
            // After the loop, value holds the last size listed. For example, sizes 1920x1080 then
            // 640x480 give entries ["1920 x 1080", "640 x 480"] and the default "640 x 480".
            for(previewSize in p?.supportedPreviewSizes.orEmpty()){
                value = (previewSize.width.toString() + " x " + previewSize.height.toString())
                entries = entries.plus(value)
            }
            // Entries and entry values are the same strings, so the stored value is the "W x H"
            // text itself.
            val sendSizePreference = ListPreference(context).apply {
                title = getString(R.string.send_size)
                key = "preview_size"
                dialogTitle = getString(R.string.select_size)
                setDefaultValue(value)
                this.entries = entries
                entryValues = entries
                // The summary shows the stored size, or the computed default when nothing is
                // stored yet.
                summary = PreferenceManager.getDefaultSharedPreferences(this@SettingsFragment.context).getString("preview_size", value)

                // The summary is updated by hand on each change, and returning true lets the new
                // value be saved.
                onPreferenceChangeListener = Preference.OnPreferenceChangeListener{preference, newValue->
                    preference.summary = newValue.toString()
                    true
                }
            }
            // Compression is stored as an integer from 10 to 100 and starts at 50.
            val compressSizePreference = SeekBarPreference(context).apply {
                title = getString(R.string.compress_size)
                key = "compress_size"
                max = 100
                min = 10
                showSeekBarValue = true
                seekBarIncrement = 5
                setDefaultValue(50)
            }
            // The send interval ranges from 0 to 1000 and starts at 50.
            val sendIntervalPreference = SeekBarPreference(context).apply {
                title = getString(R.string.send_interval)
                key = "send_interval"
                max = 1000
                min = 0
                showSeekBarValue = true
                seekBarIncrement = 1
                setDefaultValue(50)
            }
            val sendCategory = PreferenceCategory(context).apply {
                key = "send_category"
                title = getString(R.string.send_setting)
            }.also {
                // The category is added to the screen before its children so that they join the
                // same preference hierarchy.
                screen.addPreference(it)
                it.addPreference(sendSizePreference)
                it.addPreference(compressSizePreference)
                it.addPreference(sendIntervalPreference)
            }

            val searchDevicePreference = SeekBarPreference(context).apply {
                title = getString(R.string.search_device)
                key = "search_send_device"
                // Ranges from 1 to 15 with a default of 5.
                max = 15
                min = 1
                showSeekBarValue = true
                seekBarIncrement = 1
                setDefaultValue(5)
            }
            // The connection timeout has the same 1 to 15 range and default of 5 as the search
            // setting.
            val connectTimeout = SeekBarPreference(context).apply {
                title = getString(R.string.connect_timeout)
                key = "connection_timeout"
                max = 15
                min = 1
                showSeekBarValue = true
                seekBarIncrement = 1
                setDefaultValue(5)
            }
            // No default is set, so the checkbox reads as unchecked until the user changes it.
            val displaySettingPreference = CheckBoxPreference(context).apply {
                title = getString(R.string.setting_display)
                key = "display_setting"
                setSummaryOn(getString(R.string.always_displayed))
                setSummaryOff(getString(R.string.touched_displayed))
            }
            // This checkbox controls whether the frame-rate bar below is enabled.
            val receiveFlexiblePreference = CheckBoxPreference(context).apply {
                title = getString(R.string.set_fps)
                key = "frame_par_second_auto"
                setSummaryOn(getString(R.string.set_fps_on))
                setSummaryOff(getString(R.string.set_fps_off))
            }
            // The frame rate is stored as an integer from 1 to 60 and starts at 30.
            val receiveRatePreference = SeekBarPreference(context).apply {
                title = getString(R.string.fps)
                key = "frame_par_second"
                max = 60
                min = 1
                showSeekBarValue = true
                seekBarIncrement = 1
                setDefaultValue(30)
            }
            val receiveCategory = PreferenceCategory(context).apply {
                key = "receive"
                title = getString(R.string.receive_setting)
            }.also {
                screen.addPreference(it)
                it.addPreference(searchDevicePreference)
                it.addPreference(connectTimeout)
                it.addPreference(displaySettingPreference)
                it.addPreference(receiveFlexiblePreference)
                it.addPreference(receiveRatePreference)
            }
            screen.isIconSpaceReserved = false
            preferenceScreen = screen

            // This lookup must come after the screen is assigned, because findPreference searches
            // the current screen. The dependency disables the bar whenever the checkbox is
            // unchecked.
            findPreference<SeekBarPreference>("frame_par_second")?.apply {
                dependency = "frame_par_second_auto"
            }
        }
    }
}
