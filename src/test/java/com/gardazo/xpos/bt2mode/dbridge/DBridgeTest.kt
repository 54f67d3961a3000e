/*
 * Robolectric tests of DBridge against simulated Bluetooth sockets. Each test builds bridges with
 * bridge(), lets a device connect, then feeds or drains the socket shadow's streams. The handler
 * in bridge() records every message's what and obj in messages, and the data listener records each
 * read in received. The tests wait on conditions over those lists with idleUntil. After each test,
 * stop() disconnects and stops every bridge built, then calls wakeReaders.
 */
package com.gardazo.xpos.bt2mode.dbridge

import android.os.Looper
import com.gardazo.xpos.bt2mode.dbridge.DeviceConnection.ConnectionStatus.STATUS_DISCONNECTED
import com.pelrorio.superapp.idleUntil
import java.io.DataInputStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DBridgeTest {
    /**
     * Thread-safe lists, because entries may be added from threads other than the test's.
     */
    private val messages = CopyOnWriteArrayList<Pair<Int, Any?>>()
    private val received = CopyOnWriteArrayList<Triple<DeviceConnection, String, Int>>()
    /**
     * Keeps every bridge built, so stop() can shut each one down.
     */
    private val bridges = ArrayList<DBridge>()

    private fun bridge(secure: Boolean = true, listening: Boolean = true) = DBridge(DebugLog.MessageHandler(Looper.getMainLooper()) {
        messages.add(it.what to it.obj)
        true
    }, secure).also {
        // With listening false, no data listener is added here, so a test can add one after a
        // device connects.
        if (listening) listen(it)
        it.startListening()
        bridges.add(it)
    }

    /**
     * Records the bytes as text up to length only, so anything past length in the buffer is
     * ignored.
     */
    private fun listen(bridge: DBridge) =
        bridge.addDataListener { c, data, length -> received.add(Triple(c, String(data, 0, length), length)) }

    @After
    fun stop() {
        bridges.forEach { it.disconnectAll(); it.stopListening() }
        wakeReaders()
    }

    @Test
    fun acceptsAndReadsSecureOrInsecure() {
        // Runs the same checks twice, once on a secure bridge and once on an insecure one, each
        // with its own address.
        for ((secure, address) in listOf(true to "00:00:00:00:00:01", false to "00:00:00:00:00:02")) {
            val bridge = bridge(secure)
            val socket = bridge.deviceConnects(address)
            val connection = bridge.getDevice(address)
            // Waits for the message with what 1 and this connection as obj before checking the
            // connection.
            idleUntil { messages.contains(1 to connection) }
            assertTrue(connection.isConnected)

            // The feeder writes into the socket's input, as if the device had sent the bytes.
            shadowOf(socket).inputStreamFeeder.write("ping\n".toByteArray())
            idleUntil { received.isNotEmpty() }
            // removeAt(0) empties received, so the next round's isNotEmpty waits for fresh data.
            assertEquals(Triple(connection, "ping\n", 5), received.removeAt(0))
        }
    }

    @Test
    fun aListenerAddedAfterTheDeviceConnectedGetsItsData() {
        val bridge = bridge(listening = false)
        // The device connects before any listener exists; its data must still arrive once a
        // listener is added.
        val socket = bridge.deviceConnects("00:00:00:00:00:06")
        listen(bridge)
        shadowOf(socket).inputStreamFeeder.write("late\n".toByteArray())
        idleUntil { received.isNotEmpty() }
        assertEquals("late\n", received[0].second)
    }

    @Test
    fun writesUnchangedAndNothingOnceDisconnected() {
        val bridge = bridge()
        val sink = shadowOf(bridge.deviceConnects("00:00:00:00:00:03")).outputStreamSink
        val device = bridge.getDevice("00:00:00:00:00:03")
        // Three sizes: a short line, 3000 bytes and 70000 bytes, filled with non-zero repeating
        // values so that lost or shifted bytes change the content.
        val data = listOf("hello\n".toByteArray(), ByteArray(3000) { (it % 251 + 1).toByte() },
            ByteArray(70000) { (it % 239 + 1).toByte() })
        // the socket's pipe holds 1024 bytes: the device reads while another thread writes
        val writer = thread { data.forEach { bridge.write(device, it, it.size) } }
        for (sent in data) {
            // readFully blocks until exactly sent.size bytes arrive, so each chunk is compared
            // whole.
            val got = ByteArray(sent.size).also { DataInputStream(sink).readFully(it) }
            assertArrayEquals(sent, got)
        }
        // join ensures that every write has returned before the disconnect part starts.
        writer.join()

        bridge.disconnect(device)
        // A write after disconnect must put nothing on the sink; the test waits for message 32 for
        // this device, then checks that nothing is available.
        bridge.write(device, data[0], data[0].size)
        idleUntil { messages.contains(32 to device) }
        assertEquals(0, sink.available())
    }

    @Test
    fun disconnectsOneOrAllAndReconnectsTheSameDevice() {
        val bridge = bridge()
        val sockets = listOf(bridge.deviceConnects("00:00:00:00:00:04"), bridge.deviceConnects("00:00:00:00:00:05"))
        val device = bridge.getDevice("00:00:00:00:00:04")
        bridge.disconnect(device)
        wakeReaders(device)
        idleUntil { messages.contains(2 to device) }
        assertEquals(STATUS_DISCONNECTED, device.status)
        assertFalse(device.isConnected)
        // Only the first device's socket is closed; the second stays connected.
        assertEquals(listOf(false, true), sockets.map { it.isConnected })

        val again = bridge.deviceConnects("00:00:00:00:00:04")
        // The same connection object receives a second what-1 message, so reconnecting reuses the
        // object that getDevice returned.
        idleUntil { messages.count { it == 1 to device } == 2 }
        bridge.disconnectAll()
        // disconnectAll closes both the reconnected socket and the untouched one.
        assertEquals(listOf(false, false), listOf(again, sockets[1]).map { it.isConnected })
    }
}
