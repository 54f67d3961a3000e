package com.gardazo.xpos.bt2mode.dbridge

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import com.pelrorio.superapp.idleUntil
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField

/** A device at [address] connects to the listening bridge; returns its socket once the bridge reads it. */
fun DBridge.deviceConnects(address: String): BluetoothSocket {
    // Reaches the listening socket through the private fields "acceptor" and "serverSocket";
    // renaming either breaks this at run time.
    val server = getField<BluetoothServerSocket>(getField<Any>(acceptor, "acceptor"), "serverSocket")
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    val socket = shadowOf(server).deviceConnected(device)
    // Returns only once the device's reading thread sits in a timed wait, so the caller does not
    // race the bridge's first read.
    idleUntil { readers().any { it.connection.matches(device) && it.state == Thread.State.TIMED_WAITING } }
    return socket
}

/**
 * Wakes the reading threads (of [connection], or all) as a real socket's close wakes its blocked read;
 * the piped streams of Robolectric's sockets do not.
 */
fun wakeReaders(connection: DeviceConnection? = null) =
    readers().filter { connection == null || it.connection === connection }.forEach { it.interrupt() }

private fun readers() = Thread.getAllStackTraces().keys.filterIsInstance<ConnectedThread>()
