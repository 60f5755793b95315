package com.android.print.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Stand-in for the printer vendor's SDK, which no registry serves: a small working replacement,
 * written from its callers, that talks ESC/POS to the printer over Bluetooth's serial profile.
 * Connection results go to the handler as 101 (connected), 102 (connect failed) and 103 (dropped).
 */
public class PrinterInstance {
    public static final int CONNECT_SUCCESS = 101;
    public static final int CONNECT_FAILED = 102;
    public static final int CONNECT_CLOSED = 103;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice mDevice;
    private final Handler mHandler;
    private volatile BluetoothSocket mSocket;
    private volatile OutputStream mOutputStream;
    private String mEncoding = "GBK";

    public PrinterInstance(Context context, BluetoothDevice device, Handler handler) {
        mDevice = device;
        mHandler = handler;
    }

    public void openConnection() {
        try {
            mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            mSocket.connect();
            mOutputStream = mSocket.getOutputStream();
            mHandler.obtainMessage(CONNECT_SUCCESS).sendToTarget();
        } catch (IOException e) {
            closeConnection();
            mHandler.obtainMessage(CONNECT_FAILED).sendToTarget();
        }
    }

    public void closeConnection() {
        mOutputStream = null;
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
            mSocket = null;
        }
    }

    public void setEncoding(String encoding) {
        mEncoding = encoding;
    }

    public String getEncoding() {
        return mEncoding;
    }

    public void printText(String text) {
        sendByteData(text.getBytes(Charset.forName(mEncoding)));
    }

    /** Writes the bytes as they are; nothing is written once the connection is closed or dropped. */
    public void sendByteData(byte[] data) {
        OutputStream out = mOutputStream;
        if (out == null) {
            return;
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            closeConnection();
            mHandler.obtainMessage(CONNECT_CLOSED).sendToTarget();
        }
    }
}
