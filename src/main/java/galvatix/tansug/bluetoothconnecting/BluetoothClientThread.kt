package galvatix.tansug.bluetoothconnecting

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context

import androidx.preference.PreferenceManager

import java.io.IOException

/**
 * Connects to the sending device over RFCOMM and receives its frames through a [ReadModel].
 *
 * It keeps trying to connect for "search_send_device" seconds, then reports the sender as not
 * found. Once connected, the link counts as lost when the reader's checkNum has not moved for
 * "connection_timeout" seconds.
 *
 * @param context the [ReceiveActivity] that shows the frames
 * @param device the paired sending device
 * @param bluetoothAdapter the local adapter
 */
class BluetoothClientThread(
    private val context: Context,
    private val device: BluetoothDevice,
    private val bluetoothAdapter: BluetoothAdapter
) : Thread() {

    companion object {
        private const val RETRY_MILLIS = 500L
        private const val CHECK_MILLIS = 100L
    }

    @Volatile private var halt_ = false
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var readModel: ReadModel? = null

    override fun run() {
        val activity = context as ReceiveActivity
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val searchMillis = pref.getInt("search_send_device", 5) * 1000L
        val timeoutMillis = pref.getInt("connection_timeout", 5) * 1000L
        try {
            bluetoothAdapter.cancelDiscovery()
            val searchEnd = System.currentTimeMillis() + searchMillis
            var connected: BluetoothSocket? = null
            while (connected == null) {
                val attempt = device.createRfcommSocketToServiceRecord(BluetoothServerThread.SERVICE_UUID)
                socket = attempt
                try {
                    attempt.connect()
                    connected = attempt
                } catch (e: IOException) {
                    attempt.close()
                    if (halt_) return
                    if (System.currentTimeMillis() >= searchEnd) {
                        activity.notFoundSend()
                        return
                    }
                    sleep(RETRY_MILLIS)
                }
            }
            val reader = ReadModel(context, connected).also { readModel = it }
            reader.start()

            var lastCheck = reader.checkNum
            var lastChange = System.currentTimeMillis()
            while (!halt_) {
                sleep(CHECK_MILLIS)
                val now = System.currentTimeMillis()
                if (reader.checkNum != lastCheck) {
                    lastCheck = reader.checkNum
                    lastChange = now
                } else if (now - lastChange >= timeoutMillis) {
                    activity.stopThread()
                    return
                }
            }
        } catch (e: InterruptedException) {
            // cancel() interrupts the waits.
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun cancel() {
        halt_ = true
        interrupt()
        readModel?.halt()
        try {
            socket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
