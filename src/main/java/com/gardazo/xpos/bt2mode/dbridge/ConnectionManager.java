/*
 * Keeps a ConnectedThread per DeviceConnection and shares one listener list with all of them.
 * onConnected() builds a thread for a new socket, stores it in the pool, marks the connection
 * connected, starts the thread and posts message 1. write() and disconnect() look the thread up by
 * connection equality. The pool guards its list with a private lock, while the listener list is
 * locked on itself, the same object ConnectedThread locks when copying it.
 */
package com.gardazo.xpos.bt2mode.dbridge;

import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

final class ConnectionManager {

    private ConnectionPool pool;
    private final ArrayList<DebugLog.DataListener> listeners = new ArrayList<>();

    private class ConnectionPool {
        private List<ConnectedThread> threads = new ArrayList<>();
        private byte[] lock =new byte[0];
        private ConnectedThread findThread(DeviceConnection connection){
            synchronized (lock) {
                for(ConnectedThread t : threads){
                    if(connection.equals(t.getConnection())){
                        return t;
                    }
                }
                return null;
            }
        }

        /**
         * Any stored thread for an equal connection is taken out of the list before the new one is
         * added, so a reconnect replaces the earlier entry.
         */
        public void addThread(ConnectedThread thread){
            ConnectedThread t = findThread(thread.getConnection());
            if(t != null){
                synchronized (lock){
                    threads.remove(t);
                }
            }
            synchronized (lock){
                threads.add(thread);
            }
        }

        public void write(DeviceConnection connection, byte[] b, int len){
            DebugLog.log("write data in Connections:"+len);
            // A null connection, null data or a length of zero or less is dropped without notice,
            // and so is a connection with no stored thread.
            if(connection == null || b == null || len <= 0)return;
            ConnectedThread t = findThread(connection);
            if(t != null){
                t.write(b,len);
            }
        }

        public void clear(){
            synchronized (lock) {
                threads.clear();
            }
        }

        public void cancelAll(){
            synchronized (lock) {
                for (ConnectedThread t : threads) {
                    if (t != null) {
                        t.cancel();
                    }
                }
                threads.clear();
            }
        }
    }

    private DebugLog.MessageHandler handler;
    public ConnectionManager(DebugLog.MessageHandler handler){
        this.handler = handler;
        this.pool = new ConnectionPool();
        this.pool.clear();
    }

    //当链接已经建立，连接线程自动创建
    void onConnected(BluetoothSocket sock, DeviceConnection connection) {
        DebugLog.log("connected:"+connection+"socket:"+sock);
        ConnectedThread thread = new ConnectedThread(sock, connection, handler, listeners);
        pool.addThread(thread);
        // This must happen before start(), because the read loop passes data to listeners only
        // while isConnected() is true.
        if (connection != null) {
            connection.setConnected(true);
            connection.setStatus(DeviceConnection.ConnectionStatus.STATUS_CONNECTED);
        }
        thread.start();    //连接信息建立，线程将启动




        Message msg = handler.obtainMessage(1);
        msg.obj = connection;
        handler.sendMessage(msg);
        DebugLog.log("connected, after send message.");
    }

    void addListener( DebugLog.DataListener listener ) {
        synchronized (listeners) {
            // Duplicates are skipped, so a listener registered twice still receives each chunk
            // once.
            if( !listeners.contains(listener) ) listeners.add(listener);
        }
    }

    void removeListener( DebugLog.DataListener listener ) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
    //调用write ，如果线程不为空，直接进入下一步（连接线程的write方法）
    void write(DeviceConnection connection, byte[] data, int len) {
        pool.write(connection, data, len);
    }

    void disconnect(DeviceConnection connection){

        ConnectedThread thread = pool.findThread(connection);
        DebugLog.log("try to release connection:"+thread);
        if( thread == null ) {
            DebugLog.log("The device["+connection+"] may has been closed.");
            return;
        }
        if (connection != null) {
            // The thread's read then fails on the closed socket, and onConnectionLost() sets the
            // status to disconnected and posts message 2. The thread stays in the pool until it is
            // replaced or cleared.
            connection.setStatus(DeviceConnection.ConnectionStatus.STATUS_DISCONNECTTING);
        }
        thread.cancel();
    }

    void disconnectAll() {
        pool.cancelAll();
    }
}
