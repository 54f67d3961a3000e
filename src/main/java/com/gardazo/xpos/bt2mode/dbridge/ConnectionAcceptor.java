/*
 * Listens for incoming RFCOMM connections on DeviceConnection.SERVICE_UUID and passes each
 * accepted socket to a callback. start() replaces any previous listener thread, closing its server
 * socket first, and stop() closes the current one. The listener thread loops on accept() until
 * accept throws, and closing the server socket from cancel() causes exactly that. The secure flag
 * chooses between the insecure listener, reached by reflection, and the standard secure one.
 */
package com.gardazo.xpos.bt2mode.dbridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

final class ConnectionAcceptor {
    private BluetoothAdapter adapter;
    private AcceptCallback callback;
    private boolean secure;//判断是否启用Insecure
    public interface AcceptCallback {
        void onAccepted(BluetoothSocket socket);
    }

    //===连接监听线程
    private AcceptThread acceptor;
    public ConnectionAcceptor(AcceptCallback cb, boolean secure) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        //1.功能：一直监听某一个服务端socket
        callback = cb;
        this.secure = secure;
    }

    public void start() {
        // Cancel any thread currently running a connectionConnection
        if (acceptor != null) {
            // Closing the old server socket makes its blocked accept() throw, so the old thread
            // exits before a new listener is opened.
            acceptor.cancel();
        }
        //2.功能：创建线程，监听对面来的客户端
        acceptor = new AcceptThread();
        acceptor.start();
    }

    public void stop() {
        //结束监听线程
        if(acceptor != null){
            acceptor.cancel();
        }
    }

    //监听线程输入流数据
    private class AcceptThread extends Thread {
        //对象，创建服务端socket
        private final BluetoothServerSocket serverSocket;
        /**
         * Nothing here sets running to false, so the loop ends through the break after an accept
         * failure.
         */
        private volatile boolean running = true;

        public AcceptThread() {
            BluetoothServerSocket tmp = null;
            // Create a new listening server socket
            try {
                // The insecure listener is used only when secure is false and the SDK is at least
                // GINGERBREAD_MR1; in every other case the secure listener is opened.
                if (!secure && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1){
                    tmp = listenInsecure("gardaZo-DBridge", DeviceConnection.SERVICE_UUID);
                    DebugLog.log("InsecureRfcomm+++++++"+tmp);
                }else{
                    tmp = adapter.listenUsingRfcommWithServiceRecord("gardaZo-DBridge",
                            DeviceConnection.SERVICE_UUID);
                    DebugLog.log("SecureRfcomm+++++++"+tmp);
                }
            } catch (IOException e) {
                Log.e("ConnectionListener", "Connection listen() failed", e);
            }
            // If listening failed, serverSocket is null and run() returns at once without ever
            // calling the callback.
            serverSocket = tmp;
        }

        /**
         * Looks up and calls listenUsingInsecureRfcommWithServiceRecord by reflection. Any lookup
         * or invoke failure is printed and null is returned, which the caller treats like a failed
         * listen.
         */
        private BluetoothServerSocket listenInsecure(String name, UUID uuid)
        {
            //try to use hidden API: listenUsingInsecureRfcommWithServiceRecord, returns null if it fails
            BluetoothServerSocket tmp = null;
            Method m;
            try {
                m = BluetoothAdapter.class.getMethod("listenUsingInsecureRfcommWithServiceRecord",
                        new Class[] { String.class, UUID.class });
                tmp = (BluetoothServerSocket) m.invoke(adapter, new Object[] { name, uuid });
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return tmp;
        }

        public void cancel() {
            Log.d("ConnectionListener", "cancel " + this);
            try {
                if( serverSocket != null){
                    serverSocket.close();
                    Log.i("ConnectionListener", "mmServerSocket closed");
                }
            } catch (IOException e) {
                Log.e("ConnectionListener", "close() of server failed", e);
            }
        }

        @Override
        public void run() {
            Log.d("ConnectionListener", "BEGIN mAcceptThread"+ this);
            setName("AcceptThread");
            BluetoothSocket socket;

            //介绍：一直循环等待，直至链接
            while (running  ) {
                try {
                    if(serverSocket == null)return;
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = serverSocket.accept();//5.跟手机进行链接


                } catch (IOException e) {
                    Log.i("ConnectionListener", "accept() failed", e);
                    break;
                }
                // If a connection was accepted
                if (null != socket) {
                    if (callback != null){
                        // The callback runs on this listener thread, so the next accept() waits
                        // until it returns.
                        callback.onAccepted(socket);
                    }
                }// end if
            }// end while
            Log.i("ConnectionListener", "END mAcceptThread");
        }
    }
}
