package galvatix.tansug.bluetoothconnecting

import java.io.Serializable

/**
 * One camera frame as it crosses the Bluetooth link: the JPEG bytes of the frame in [b].
 */
class Picture : Serializable {
    var b: ByteArray = ByteArray(0)
}
