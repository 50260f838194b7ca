package galvatix.tansug.bluetoothconnecting

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context

import java.io.IOException
import java.util.UUID

/**
 * Waits for the receiving device to connect over RFCOMM, then sends it frames through a
 * [WriteModel].
 *
 * @param context the [SendActivity] that shows the connection state
 * @param bluetoothAdapter the adapter to listen on
 */
class BluetoothServerThread(private val context: Context, bluetoothAdapter: BluetoothAdapter) : Thread() {

    companion object {
        /** Service record UUID, shared with [BluetoothClientThread]. */
        val SERVICE_UUID: UUID = UUID.fromString("6f2a2784-fbb7-46b2-b726-15e65c3ce3e0")
        private const val SERVICE_NAME = "BluetoothConnecting"
    }

    private var serverSocket: BluetoothServerSocket? = null
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var writeModel: WriteModel? = null

    init {
        // Listening starts here, so that cancel() always has the server socket to close.
        try {
            serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun run() {
        val activity = context as SendActivity
        try {
            activity.setWaitText()
            val accepted = serverSocket?.accept() ?: return
            socket = accepted
            activity.setConnectText()
            writeModel = WriteModel(context, accepted).also { it.start() }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /** Sends one frame. Before a client has connected, the frame is dropped. */
    fun write(buf: ByteArray) {
        writeModel?.write(buf)
    }

    fun cancel() {
        writeModel?.halt()
        try {
            serverSocket?.close()
            socket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
