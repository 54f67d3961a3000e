/*
 * Process-wide cache of DeviceConnection objects, so repeated lookups of a matching device return
 * the same instance instead of a new one. getInstance() creates the single registry lazily under a
 * static lock.
 */
package com.gardazo.xpos.bt2mode.dbridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

final class DeviceRegistry {

    private List<DeviceConnection> devices;

    private static DeviceRegistry instance;
    private DeviceRegistry (){
        devices = new ArrayList<>();
    }
    private static byte[] lock = new byte[0];
    public static DeviceRegistry getInstance(){
        synchronized (lock){
            if(instance == null){
                instance = new DeviceRegistry();
            }
        }
        return  instance;
    }


    public DeviceConnection getDevice(String address){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter != null){
            // getRemoteDevice builds a BluetoothDevice object from the address without contacting
            // it, and obtain() then reuses or creates the cached entry.
            BluetoothDevice device = adapter.getRemoteDevice(address);
            return obtain(device);
        }else{
            return null;
        }
    }

    public DeviceConnection obtain(BluetoothDevice device){
        if(device != null) {
            for(DeviceConnection dev : devices){
                if(dev!=null && dev.matches(device)){
                    return dev;
                }
            }
            // A new connection is created and kept only when no cached entry matches, and nothing
            // here ever removes entries.
            DeviceConnection d = new DeviceConnection(device);
            devices.add(d);
            return d;
        }else{
            return null;
        }
    }
}
