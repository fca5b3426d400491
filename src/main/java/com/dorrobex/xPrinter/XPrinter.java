/*
 * Drives a Bluetooth receipt printer from a web page over one RFCOMM socket held in a field. list
 * reports bonded devices with their addresses, connect opens a socket to the chosen address, and
 * sendPrintData, openCash and cutPaper write to that socket's output stream, so connect must
 * succeed before any of them. Each call first checks that an adapter exists and is enabled, then
 * answers with a JSON object that carries status and message. onClean closes the socket, and
 * connect closes the previous one once the address lookup succeeds.
 */
package com.dorrobex.xPrinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XPrinter extends UZModule {
    /**
     * Service UUID given to createRfcommSocketToServiceRecord, so the printer must offer a service
     * record with this ID.
     */
    private final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Null on hardware without Bluetooth; every method checks for that before using it.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice mBluetoothDevice = null;
    /**
     * The single open connection; null means not connected, which the write methods test before
     * sending.
     */
    private BluetoothSocket mBluetoothSocket = null;
    Set<BluetoothDevice> pairedDevices =null;
    /**
     * Reassigned from the current socket before every write, so a reconnect is picked up on the
     * next call.
     */
    OutputStream mOutputStream = null;
    public XPrinter(UZWebView webView) {
       super(webView);
    }

    public void jsmethod_list(UZModuleContext moduleContext) throws JSONException {
         JSONObject ret= new JSONObject();
         JSONArray peripherals=new JSONArray();
         JSONObject err = new JSONObject();
         if(mBluetoothAdapter==null){
             err.put("status",false);
             err.put("message","设备没有蓝牙适配器");
             moduleContext.error(null, err, true);
         }else{
             // Only paired devices are listed, not devices found by discovery; the set is fetched
             // before the enabled check.
             pairedDevices= mBluetoothAdapter.getBondedDevices();
             if(mBluetoothAdapter.isEnabled()){
                 ret.put("status",true);
                 for(BluetoothDevice bt : pairedDevices) {
                     JSONObject peripheral = new JSONObject();
                     peripheral.put("name",bt.getName());//获取设备名称
                     // The MAC address is stored under the key uuid, and connect reads that same
                     // key, so a value from list can be passed straight back.
                     peripheral.put("uuid",bt.getAddress());//获取设备的MAC地址
                     peripherals.put(peripheral);
                 }
                 ret.put("peripherals",peripherals);
                 moduleContext.success(ret, true);
             }else{
                 err.put("status",false);
                 err.put("message","蓝牙适配器没有开启");
                 moduleContext.error(null, err, true);
             }
         }
    }
    public void jsmethod_connect(UZModuleContext moduleContext) throws JSONException {
        // Expects a MAC address in the form list returns it under the same key.
        String address=moduleContext.optString("uuid");
        JSONObject ret= new JSONObject();
        JSONObject err = new JSONObject();
        if(mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled()){
            try{
                // An invalid address makes getRemoteDevice throw into the catch below before
                // closeSocket runs, so an earlier socket stays open in that case.
                mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
                closeSocket();//关闭之前的连接
                mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks until the connection is made or fails; a failure lands in the catch.
                mBluetoothSocket.connect();
                ret.put("status",true);
                ret.put("message","");
                moduleContext.success(ret, true);
            }catch(Exception e){
                // Closes a socket left unconnected, so the write methods see null and report an
                // error instead of writing to it.
                if(mBluetoothSocket!=null && !mBluetoothSocket.isConnected()){
                    closeSocket();//关闭连接失败的socket
                }
                err.put("status",false);
                err.put("message","");
                moduleContext.error(null, err, true);
            }
        }else{
            err.put("status",false);
            err.put("message","蓝牙适配器没有开启！");
            moduleContext.error(null, err, true);
        }
    }
    public void jsmethod_sendPrintData(UZModuleContext moduleContext) throws JSONException {
        String data=moduleContext.optString("data");//获取打印数据
        JSONObject ret= new JSONObject();
        JSONObject err = new JSONObject();
        if(mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled()){
            // Only null is tested, so a link dropped by the printer passes here and fails in the
            // write, where the catch reports it.
            if(mBluetoothSocket==null){
                err.put("status",false);
                err.put("message","");
                moduleContext.error(null, err, true);
            }else{
                try{
                    mOutputStream = mBluetoothSocket.getOutputStream();
                    // getBytes throws if the platform lacks the GBK charset, and the catch below
                    // reports it; one 0x0A byte is sent after the text.
                    mOutputStream.write(data.getBytes("GBK"));//要发送的数据
                    mOutputStream.write(new byte[]{0x0A});
                    mOutputStream.flush();
                    ret.put("status",true);
                    ret.put("message","数据打印成功！");
                    moduleContext.success(ret, true);
                }catch(Exception e){
                    err.put("status",false);
                    err.put("message","");
                    moduleContext.error(null, err, true);
                }
            }
        }else{
            err.put("status",false);
            err.put("message","蓝牙适配器没有开启！");
            moduleContext.error(null, err, true);
        }
    }
    public void jsmethod_openCash(UZModuleContext moduleContext) throws JSONException {
        JSONObject ret= new JSONObject();
        JSONObject err = new JSONObject();
        if(mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled()){
            if(mBluetoothSocket==null){
                err.put("status",false);
                err.put("message","");
                moduleContext.error(null, err, true);
            }else{
                try{
                    mOutputStream = mBluetoothSocket.getOutputStream();
                    // Fixed five-byte command written as is; only IOException is caught, so a
                    // JSONException from the puts reaches the caller.
                    mOutputStream.write(new byte[]{0x1B, 0x70, 0x00, 0x3C, (byte) 0xFF});
                    mOutputStream.flush();
                    ret.put("status",true);
                    ret.put("message","打开钱箱成功！");
                    moduleContext.success(ret, true);
                }catch(IOException e){
                    e.printStackTrace();
                    err.put("status",false);
                    err.put("message","打开钱箱失败！");
                    moduleContext.error(null, err, true);
                }
            }
        }else{
            err.put("status",false);
            err.put("message","蓝牙适配器没有开启！");
            moduleContext.error(null, err, true);
        }
    }
    public void jsmethod_cutPaper(UZModuleContext moduleContext) throws JSONException {
            JSONObject ret= new JSONObject();
            JSONObject err = new JSONObject();
            if(mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled()){
                if(mBluetoothSocket==null){
                    err.put("status",false);
                    err.put("message","");
                    moduleContext.error(null, err, true);
                }else{
                    try{
                        mOutputStream = mBluetoothSocket.getOutputStream();
                        // Fixed four-byte command written as is, with no text.
                        mOutputStream.write(new byte[]{0x1D, 0x56, 0x42, 0x00});
                        mOutputStream.flush();
                        ret.put("status",true);
                        ret.put("message","");
                        moduleContext.success(ret, true);
                    }catch(IOException e){
                        e.printStackTrace();
                        err.put("status",false);
                        err.put("message","");
                        moduleContext.error(null, err, true);
                    }
                }
            }else{
                err.put("status",false);
                err.put("message","蓝牙适配器没有开启！");
                moduleContext.error(null, err, true);
            }
    }
    private void closeSocket(){
        try{
            if(mBluetoothSocket!=null){
                mBluetoothSocket.close();//同时关闭其输出流
            }
        }catch(IOException e){
            e.printStackTrace();
        }
        // Cleared even when close throws, so later calls treat the module as disconnected.
        mBluetoothSocket=null;
    }
    @Override
    protected void onClean() {
        // Releases the connection on cleanup; printing afterwards needs a new connect.
        closeSocket();
    }
}
