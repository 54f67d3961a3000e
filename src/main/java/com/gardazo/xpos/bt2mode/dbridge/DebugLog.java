package com.gardazo.xpos.bt2mode.dbridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** The bridge's log, and the two ways it reports to its caller: data listeners and a message handler. */
public final class DebugLog {
    /**
     * Holds only static members and nested types, so it is never instantiated.
     */
    private DebugLog() {
    }

    static void log(String message) {
        // Every bridge message is logged at debug level under the tag DBridge.
        Log.d("DBridge", message);
    }

    /** Gets the bytes that a connected device sent; called on that connection's reading thread. */
    public interface DataListener {
        void onDataReceived(DeviceConnection connection, byte[] data, int length);
    }

    /**
     * Gets the bridge's messages, each with the DeviceConnection as {@code obj}: what = 1 connected,
     * 2 connection lost and 32 write failed (for 2 and 32 the data's "exception" holds the cause).
     */
    public static class MessageHandler extends Handler {
        /**
         * Messages are delivered on looper's thread to callback, which sees them before
         * handleMessage does.
         */
        public MessageHandler(Looper looper, Callback callback) {
            super(looper, callback);
        }
    }
}
