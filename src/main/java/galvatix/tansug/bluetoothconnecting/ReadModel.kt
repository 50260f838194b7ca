/*
 * Runs as a thread that reads serialized objects from a Bluetooth socket, decodes each Picture's
 * bytes into a Bitmap and passes it to the ReceiveActivity. The streams sit in the companion
 * object, so all instances share one pair. A failure during construction sets halt_, so run()
 * exits without reading.
 */
package galvatix.tansug.bluetoothconnecting

import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.IOException
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass

@Suppress("unused", "LocalVariableName")
class ReadModel(mContext: Context, socket: BluetoothSocket?):Thread(){

    companion object {
        lateinit var inputStream: ObjectInputStream
        lateinit var outputStream: ObjectOutputStream
    }

    private var activity: ReceiveActivity? = null
    var halt_ = false
    var checkNum = 0

    init{
        try{
            inputStream = object : ObjectInputStream(socket?.inputStream) {
                override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                    // Only Picture and byte-array classes are accepted; any other class throws
                    // InvalidClassException, an IOException, which makes run() leave its loop.
                    if (desc.name != Picture::class.java.name && desc.name != ByteArray::class.java.name) {
                        throw InvalidClassException(desc.name, "Unexpected class in stream")
                    }
                    return super.resolveClass(desc)
                }
            }
            outputStream = ObjectOutputStream(socket?.outputStream)
            // If the streams cannot be opened, or the context is not a ReceiveActivity, the
            // exception is caught here and the thread halts before it reads.
            activity = mContext as ReceiveActivity
        }
        catch(e: Exception){e.printStackTrace(); halt_ = true }
    }

    override fun run() {
        while(!halt_){
            try{
                // Because checkNum is incremented before and after the blocking read, an odd value
                // means the thread is waiting in readObject.
                checkNum++
                var receivedObject = inputStream.readObject()
                checkNum++
                if(receivedObject is Picture){
                    val bitmap: Bitmap? = BitmapFactory.decodeByteArray(receivedObject.b, 0, receivedObject.b.size)
                    activity?.setPicture(bitmap)
                }
                if(checkNum > 9999){ checkNum = 0}
            }catch (e: IOException){ e.printStackTrace(); break }
        }
    }

    fun halt(){
        // halt_ is checked only between reads, so the loop ends once the current readObject
        // returns or throws.
        halt_ = true
        interrupt()
    }

}
