/*
 * Wraps one BluetoothDevice with connection state, which other bridge classes set through the
 * package-private setters and fields. Two objects refer to the same device when their addresses
 * match, as matches shows.
 */
package com.gardazo.xpos.bt2mode.dbridge;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/** A remote device known to the bridge, with the state of its connection and the last data it sent. */
public class DeviceConnection {
    /** The standard Serial Port Profile UUID. */
    static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public enum ConnectionStatus {
        STATUS_CONNECTED, STATUS_DISCONNECTED, STATUS_DISCONNECTTING
    }

    private final BluetoothDevice device;
    /**
     * Both fields are volatile, so a value set on one thread, such as a connection's reading
     * thread, is seen by other threads. Connected and status are set separately, and nothing here
     * keeps them in step.
     */
    private volatile boolean connected;
    private volatile ConnectionStatus status = ConnectionStatus.STATUS_DISCONNECTED;
    byte[] lastData;
    int lastLength;

    DeviceConnection(BluetoothDevice device) {
        this.device = device;
    }

    public String getName() {
        return device.getName();
    }

    boolean matches(BluetoothDevice other) {
        return device.getAddress().equals(other.getAddress());
    }

    public boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    void setStatus(ConnectionStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "DeviceConnection[" + device.getAddress() + ", " + status + "]";
    }
}
