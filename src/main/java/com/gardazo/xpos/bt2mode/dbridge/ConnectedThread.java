/*
 * Runs one Bluetooth socket's session on its own thread. The constructor takes the socket's two
 * streams, run() blocks on reads until closed and hands each chunk to a shared listener list, and
 * write() sends bytes on the caller's thread. The closed flag is shared by cancel(),
 * onConnectionLost() and the read loop. Once it is set, the loop exits after its current read.
 * State changes and failures go to the handler as messages with the DeviceConnection as obj and,
 * for failures, an "exception" string in the bundle.
 */
package com.gardazo.xpos.bt2mode.dbridge;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

class ConnectedThread extends Thread {
    private final BluetoothSocket socket;  //手机与设备蓝牙连接达成，对应一个socket
    private final InputStream inputStream;  //输入流(接收数据)，对应socket的流
    private final OutputStream outputStream;  //输出流（发送数据）
    /**
     * Send staging buffer: it starts at 64 KiB and is swapped for a larger array when a write asks
     * for more, and only write() uses it.
     */
    private byte[] buffer;   //发送数据使用的缓存
    private boolean closed = false;

    private DebugLog.MessageHandler handler;
    private ArrayList<DebugLog.DataListener> listeners;
    private final DeviceConnection connection;


    public ConnectedThread(BluetoothSocket socket, DeviceConnection connection,
                           DebugLog.MessageHandler handler,
                           ArrayList<DebugLog.DataListener> listeners) {

        Log.d("DBridgeConnectedThread", "create ConnectedThread: " + connection.getName());
        this.socket = socket;  //连接达成（socket有等价物理蓝牙）
        this.connection = connection;
        this.handler = handler;
        this.listeners = listeners;
        buffer = new byte[65536];


        InputStream tmpIn = null;  //准备等待设备（对应tmp）输入值（岩板输出值），
        OutputStream tmpOut = null; //准备等待向设备（对应tmp）发送值（key值），
        try {
            tmpIn = socket.getInputStream();  //获取SPP socket数据接收流
            tmpOut = socket.getOutputStream();   //获取SPP发送输入流
        } catch (IOException e) {
            // The failure is only logged; the stream field that could not be obtained stays null
            // and the thread is still built.
            Log.e("DBridgeConnectedThread", "temp sockets not created", e);
        }
        //绑定类成员 一个线程 一路SPP socket通讯
        inputStream = tmpIn;
        outputStream = tmpOut;

        closed = false;
    }

    /**
     * Indicate that the connection was lost and notify the handler.
     */
    private void onConnectionLost(String message) {
        // The closed check skips a second close when cancel() already closed the socket, but the
        // status update and the message below still run either way.
        if (!closed) {
            closed = true;
            closeSocket(socket);
        }

        if (this.connection != null) {
            this.connection.setConnected(false);
            this.connection.setStatus(DeviceConnection.ConnectionStatus.STATUS_DISCONNECTED);
        }
        // Message what 2 carries the connection as obj and the exception text under "exception";
        // what it means is up to the handler.
        Message msg = handler.obtainMessage(2);
        msg.obj = this.connection;
        Bundle bundle = new Bundle();
        bundle.putString("exception", message);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Closes the input stream, the output stream and the socket in that order, each in its own try
     * so that one failure does not stop the later closes; null is ignored.
     */
    static void closeSocket(BluetoothSocket b) {
        //关闭连接
        if (b == null) return;
        try {
            InputStream is = b.getInputStream();
            if( is != null ) is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            OutputStream os = b.getOutputStream();
            if( os != null ) os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            b.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    //cancel()：关闭socket （重点）
    public void cancel() {
        // Setting closed before closing makes the read loop stop after the read that the close
        // interrupts, and makes onConnectionLost() skip a second close.
        closed = true;
        ConnectedThread.closeSocket(socket);
    }

    public DeviceConnection getConnection(){
        return this.connection;
    }

    /**
     * Write to the connected OutStream.
     *
     * @param buffer The bytes to write
     */
    public void write(byte[] buffer, int size) {
        try {
            // Example: a 70000-byte write replaces the 65536-byte buffer with a 70000-byte one, so
            // num equals size and the whole payload is copied and sent.
            if (size > this.buffer.length) this.buffer = new byte[size];
            int num = Math.min(size, this.buffer.length);
            System.arraycopy(buffer,0,this.buffer,0,num);
            DebugLog.log("write data in Connections's ConnectionThread:"+size);
            outputStream.write(this.buffer,0,size);
            outputStream.flush();
        } catch (IOException e) {
            // Send a failure message back to the handler
            Message msg = handler.obtainMessage(32);
            msg.obj = connection;
            Bundle bundle = new Bundle();
            bundle.putString("exception", e.getMessage());
            msg.setData(bundle);

            handler.sendMessage(msg);
            DebugLog.log("Exception during write");
            Log.e("DBridgeConnectedThread", "Exception during write", e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null)return false;
        if(!(obj instanceof ConnectedThread))return false;
        ConnectedThread another = (ConnectedThread)obj;
        // Two threads are equal when their DeviceConnection objects are equal; the sockets are not
        // compared.
        return another.connection.equals(this.connection);
    }


    //run()：循环读取数据，直到连接关闭，并把数据交给监听器
    @Override
    public void run() {
        Log.i("DBridgeConnectedThread", "BEGIN mConnectedThread");
        int bytes = 0;  //本次读取的字节数

        byte buffer[] = new byte[1024];  //读取缓存
        // Keep listening to the InputStream while connected
        //读去数据流中的数据（与write 流向不一致）
        while (!closed) {  //block
            //把缓存数据（对面设备输出数据）放进缓存区，并计算偏移量
            try {
                //a. 从其InputStream(输入流)读取值
                bytes = inputStream.read(buffer);
                // lastData points at this same 1024-byte array on every pass, so the next read
                // overwrites it, and a listener that keeps the bytes must copy them.
                this.connection.lastData = buffer;
                this.connection.lastLength = bytes;

                //b、若监听器不为空，发送给监听器
                if (listeners == null) {
                    continue;
                }

                ArrayList<DebugLog.DataListener> list;
                // The copy is made under the same lock that addListener and removeListener hold,
                // so listeners can change during dispatch without affecting this loop.
                synchronized (listeners) {
                    list = (ArrayList<DebugLog.DataListener>) listeners.clone();
                }
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    DebugLog.DataListener listener = list.get(i);
                    // Data reaches listeners only while the connection is marked connected, which
                    // ConnectionManager sets before it starts the thread.
                    if (this.connection.isConnected() && listener != null) {
                        listener.onDataReceived(this.connection, this.connection.lastData, this.connection.lastLength);
                    }
                }
            } catch (IOException e) {
                Log.i("DBridgeConnectedThread", "disconnected", e);
                // closed is now true, so the loop ends. This is also the path after cancel(),
                // because closing the socket makes the blocked read throw.
                onConnectionLost(e.getMessage());
            }
        }
    }
}
