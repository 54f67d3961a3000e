package com.gardazo.xpos.bt2mode.dbridge;

/**
 * The bridge's public entry: accepts Bluetooth SPP connections (secure or insecure), hands each to the
 * connection manager, which reads it on its own thread for the data listeners, writes and disconnects.
 */
public final class DBridge {
    final ConnectionManager manager;
    final ConnectionAcceptor acceptor;

    /**
     * secure picks secure or insecure SPP listening; handler receives the connected, lost and
     * write-failed messages.
     */
    public DBridge(DebugLog.MessageHandler handler, boolean secure) {
        manager = new ConnectionManager(handler);
        // Each accepted socket goes to the manager with the registry's DeviceConnection for the
        // socket's remote device.
        acceptor = new ConnectionAcceptor(socket -> manager.onConnected(socket,
                DeviceRegistry.getInstance().obtain(socket.getRemoteDevice())), secure);
    }

    public void startListening() {
        acceptor.start();
    }

    public void stopListening() {
        acceptor.stop();
    }

    public void addDataListener(DebugLog.DataListener listener) {
        manager.addListener(listener);
    }

    public void removeDataListener(DebugLog.DataListener listener) {
        manager.removeListener(listener);
    }

    public DeviceConnection getDevice(String address) {
        return DeviceRegistry.getInstance().getDevice(address);
    }

    /**
     * length is the number of bytes of data to write.
     */
    public void write(DeviceConnection connection, byte[] data, int length) {
        manager.write(connection, data, length);
    }

    public void disconnect(DeviceConnection connection) {
        manager.disconnect(connection);
    }

    public void disconnectAll() {
        manager.disconnectAll();
    }
}
