/*
 * Carries data over a Bluetooth socket using Java object streams. write wraps each buffer in a new
 * Picture and sends it. The thread's run loop reads and discards incoming objects until a read
 * fails, then asks the SendActivity to restart and ends. The streams live in the companion object,
 * so all instances share them and each new instance replaces them.
 */
package galvatix.tansug.bluetoothconnecting

import android.bluetooth.BluetoothSocket
import android.content.Context

import java.io.IOException
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass

/**
 *デバイスへデータを送信し、デバイスからの応答を受け取るスレッドクラス
 *
 * @param mContext Contextを継承したActivityクラス
 * @param socket　BluetoothSocket型のソケット
 */
class WriteModel(mContext : Context, socket: BluetoothSocket) : Thread() {
    companion object {
        lateinit var outputStream : ObjectOutputStream
        lateinit var inputStream : ObjectInputStream

        /**
         * resolveClass refuses any class whose name is not in this set, so a read fails on other
         * types.
         */
        private val acceptedClassNames = setOf(
            Picture::class.java.name,
            ByteArray::class.java.name,
            String::class.java.name,
            Number::class.java.name,
            Int::class.javaObjectType.name,
            Long::class.javaObjectType.name,
            Boolean::class.javaObjectType.name
        )
    }
    var halt_ : Boolean = false
    var pack = Picture()
    private var activity : SendActivity? = null


    init {
        try {
            outputStream = ObjectOutputStream(socket.outputStream)
            // The ObjectInputStream constructor blocks until the peer's stream header arrives.
            inputStream = object : ObjectInputStream(socket.inputStream) {
                override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                    if (desc.name !in acceptedClassNames) {
                        throw InvalidClassException(desc.name, "Unexpected class in stream")
                    }
                    return super.resolveClass(desc)
                }
            }
            activity = (mContext as SendActivity?)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun write(buf : ByteArray) {
        try {
            // A fresh Picture on each call makes writeObject send a full object rather than a
            // back-reference to one it has already written.
            pack = Picture()
            pack.b = buf
            outputStream.writeObject(pack)
        } catch (e : Exception){
            e.printStackTrace()
        }
    }

    override fun run() {
        // The flag is checked only between reads, and every object read is dropped.
        while (!halt_) {
            try {
                inputStream.readObject()
                continue
            } catch (e : Exception) {
                try {
                    activity?.restartThread()
                } catch (e2 : Exception){

                }
                break
            }
        }
    }

    fun halt(){
        halt_ = true
        interrupt()
    }
}
