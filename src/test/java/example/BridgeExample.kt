/*
 * Runs one round trip through a DBridge under Robolectric and prints both directions. A device
 * connects, the bridge writes a line to it and the device sends one back, then all connections and
 * listening are shut down.
 */
package example

import android.os.Looper
import com.gardazo.xpos.bt2mode.dbridge.DBridge
import com.gardazo.xpos.bt2mode.dbridge.DebugLog
import com.gardazo.xpos.bt2mode.dbridge.deviceConnects
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's bridge example: Robolectric's Bluetooth shadows play the device. */
@RunWith(RobolectricTestRunner::class)
class BridgeExample {
    @Test
    fun run() {
        // the handler gets what = 1 (connected), 2 (connection lost) and 32 (write failed)
        val bridge = DBridge(DebugLog.MessageHandler(Looper.getMainLooper()) { true }, true)
        // Hands received text from the data callback to the test thread; take() blocks until a
        // line arrives.
        val lines = LinkedBlockingQueue<String>()
        // Only the first length bytes of data are decoded.
        bridge.addDataListener { _, data, length -> lines.add(String(data, 0, length)) }
        bridge.startListening()

        val socket = bridge.deviceConnects("00:11:22:33:44:55")
        val line = "hello device\n".toByteArray()
        bridge.write(bridge.getDevice("00:11:22:33:44:55"), line, line.size)
        // readLine blocks until the line, including its newline, has reached the socket's output
        // sink.
        println("device got: " + shadowOf(socket).outputStreamSink.bufferedReader().readLine())
        shadowOf(socket).inputStreamFeeder.write("hello bridge\n".toByteArray())
        println("bridge got: " + lines.take().trim())
        bridge.disconnectAll()
        bridge.stopListening()
    }
}
