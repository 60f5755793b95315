/*
 * Exposes Bluetooth printer control to React Native: checking Bluetooth and GPS state, scanning
 * for nearby devices, connecting, disconnecting and printing through a PrintfManager.
 * Bluetooth-enable and location-settings screens are started with request codes, and their results
 * come back through mActivityEventListener, which either settles the pending checkState promise or
 * starts discovery. Scan results and GPS warnings reach JS as "ble_scan" and "ble_connect" events
 * through sendEvent. The manager is created on a background thread about two seconds after
 * construction, so until then autoConnect rejects and connect, disconnect and printf fail inside
 * their catch blocks.
 */
package com.cyrano.modules.bleprinter;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.cyrano.utils.Utils;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nullable;

public class BlePrinterModule extends ReactContextBaseJavaModule {
    /**
     * Holds the promise of the most recent checkState call; each call replaces it, so later
     * activity results and dialog cancels settle only the newest one.
     */
    private static Promise statePromise;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Stays null until the constructor's background thread assigns it; every method that uses it
     * has to allow for that.
     */
    private PrintfManager printfManager = null;
    /**
     * Each code tells onActivityResult which flow opened a screen: START and LOCATION belong to
     * checkState, SCAN and SCAN_LOCATION belong to startScan.
     */
    private static int REQUEST_ENABLE_START = 1001;
    private static int REQUEST_ENABLE_LOCATION = 1002;
    private static int REQUEST_ENABLE_SCAN = 1003;
    private static int REQUEST_ENABLE_SCAN_LOCATION = 1004;
    private final ReactApplicationContext reactContext;
    /**
     * True while mReceiver is registered, so stopScan and invalidate unregister it only once.
     */
    private boolean isRegister;

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // On RESULT_OK a GPS check follows. Any other result resolves statePromise false.
            if (requestCode == REQUEST_ENABLE_START) {
                if (resultCode == Activity.RESULT_OK) {
                    if (Utils.isOpenGps(reactContext)) {
                        if (statePromise != null) {
                            statePromise.resolve(true);
                        }
                    } else {
                        openGPSSetting(REQUEST_ENABLE_LOCATION);
                    }
                } else if (statePromise != null) {
                    statePromise.resolve(false);
                }
            } else if (requestCode == REQUEST_ENABLE_SCAN) {
                if (resultCode == Activity.RESULT_OK) {
                    mBluetoothAdapter.startDiscovery();
                }
            } else if (requestCode == REQUEST_ENABLE_LOCATION) {
                if (Utils.isOpenGps(reactContext)) {
                    if (statePromise != null) {
                        statePromise.resolve(true);
                    }
                } else {
                    // Alongside the false result, JS also gets a "ble_connect" event with code 0
                    // and the dialog's message.
                    WritableMap map = Arguments.createMap();
                    map.putInt("code", 0);
                    map.putString("message", "需要开启GPS定位才可以搜索到蓝牙设备");
                    sendEvent(reactContext, "ble_connect", map);
                    if (statePromise != null) {
                        statePromise.resolve(false);
                    }
                }
            } else if (requestCode == REQUEST_ENABLE_SCAN_LOCATION) {
                if (Utils.isOpenGps(reactContext)) {
                    mBluetoothAdapter.startDiscovery();
                } else {
                    WritableMap map = Arguments.createMap();
                    map.putInt("code", 0);
                    map.putString("message", "需要开启GPS定位才可以搜索到蓝牙设备");
                    sendEvent(reactContext, "ble_connect", map);
                }
            }
        }
    };

    /**
     * Registered by startScan. A found device becomes a "ble_scan" event of type 0 with its name
     * and address, and the end of discovery sends type 1 with no other fields.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //找到设备
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices that report no name or an empty name are dropped and never reach JS.
                if (device != null && device.getName() != null && !device.getName().isEmpty()) {
                    WritableMap map = Arguments.createMap();
                    map.putInt("type", 0);
                    map.putString("name", device.getName());
                    map.putString("address", device.getAddress());
                    sendEvent(reactContext, "ble_scan", map);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                //扫描结束
                WritableMap map = Arguments.createMap();
                map.putInt("type", 1);
                sendEvent(reactContext, "ble_scan", map);
            }
        }
    };

    public BlePrinterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without this listener, results from the Bluetooth-enable and settings screens would not
        // reach this module.
        reactContext.addActivityEventListener(mActivityEventListener);
        // The manager is built on a thread that has a Looper; loop() then keeps the thread running
        // instead of letting it end after setup.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2*1000);
                    Looper.prepare();
                    BlePrinterModule.this.printfManager = PrintfManager.getInstance(reactContext);
                    Looper.loop();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @ReactMethod
    public void checkState(Promise promise) {
        statePromise = promise;
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (Utils.isOpenGps(reactContext)) {
                statePromise.resolve(true);
            } else {
                openGPSSetting(REQUEST_ENABLE_LOCATION);
            }
        } else {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            reactContext.startActivityForResult(intent, REQUEST_ENABLE_START, null);
        }
    }

    @ReactMethod
    public void getConnected(Promise promise) {
        if (printfManager != null && printfManager.isConnect()) {
            WritableMap map = Arguments.createMap();
            map.putString("name", SharedPreferencesManager.getBluetoothName(reactContext));
            map.putString("address", SharedPreferencesManager.getBluetoothAddress(reactContext));
            promise.resolve(map);
        } else {
            autoConnect(promise);
        }
    }

    /**
     * Resolves only after openPrinter returns for the saved address, and with the saved printer
     * when a connection already exists. No saved address rejects -1000; Bluetooth off, the manager
     * not ready, or opening throwing rejects -1001.
     */
    @ReactMethod
    public void autoConnect(Promise promise) {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && printfManager != null && !printfManager.isConnect()) {
            String address = SharedPreferencesManager.getBluetoothAddress(reactContext);
            if (address != null && !address.isEmpty()) {
                try {
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    printfManager.openPrinter(device);
                    WritableMap map = Arguments.createMap();
                    map.putString("name", device.getName());
                    map.putString("address", device.getAddress());
                    promise.resolve(map);
                } catch (Exception e) {
                    e.printStackTrace();
                    promise.reject("-1001", "连接失败");
                }
            } else {
                promise.reject("-1000", "地址为空");
            }
        } else if (printfManager != null && printfManager.isConnect()) {
            // isConnect was just true, so getConnected resolves directly instead of calling back
            // into autoConnect.
            getConnected(promise);
        } else {
            promise.reject("-1001", "连接失败");
        }
    }

    @ReactMethod
    public void startScan(Promise promise) {
        // Set before registering so that stopScan or invalidate will unregister the receiver.
        isRegister = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // On API 26 and later the overload that takes flags is used, with RECEIVER_EXPORTED.
        if (Build.VERSION.SDK_INT >= 26) {
            reactContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            reactContext.registerReceiver(mReceiver, filter);
        }

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (Utils.isOpenGps(reactContext)) {
                mBluetoothAdapter.startDiscovery();
            } else {
                openGPSSetting(REQUEST_ENABLE_SCAN_LOCATION);
            }
        } else {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            reactContext.startActivityForResult(intent, REQUEST_ENABLE_SCAN, null);
        }
        promise.resolve(true);
    }

    @ReactMethod
    public void stopScan(Promise promise) {
        // Errors from unregistering are swallowed, so stopScan still cancels discovery and
        // resolves true.
        if (mReceiver != null && isRegister) {
            try {
                isRegister = false;
                reactContext.unregisterReceiver(mReceiver);
            } catch (Exception e) {
            }

        }
        // Discovery is cancelled even when no receiver was registered.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        promise.resolve(true);
    }

    @ReactMethod
    public void connect(String address, Promise promise) {
        if (address == null || address.isEmpty()) {
            promise.reject("-1000", "地址为空");
            return;
        }
        try {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            printfManager.openPrinter(device);
            promise.resolve(address);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("-1001", "连接失败");
        }
    }

    /**
     * requestCode passes through to the settings screen so onActivityResult can pick the
     * follow-up. "取消" or back cancels the dialog, which resolves checkState's promise false.
     */
    private void openGPSSetting(int requestCode) {
        // The dialog needs the current Activity; requestCode is carried into the settings launch
        // and into the cancel listener.
        new AlertDialog.Builder(getCurrentActivity())
                .setMessage("需要开启GPS定位才可以搜索到蓝牙设备")
                .setPositiveButton("去打开", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        Intent i1 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Launched through reactContext so that its result comes back to
                        // mActivityEventListener with the same requestCode.
                        reactContext.startActivityForResult(i1, requestCode, null);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only checkState's flow has a promise to settle; cancelling during a scan
                        // does nothing.
                        if (requestCode == REQUEST_ENABLE_LOCATION && statePromise != null) {
                            statePromise.resolve(false);
                        }
                    }
                })
                .setTitle("提示")
                .show();
    }

    @ReactMethod
    public void disconnect(String address, Promise promise) {
        try {
            printfManager.disConnect();
            promise.resolve(address);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("-1002", "断开连接失败");
        }
    }

    @ReactMethod
    public void printf(ReadableMap map, Promise promise) {
        try {
            if (printfManager.isConnect()) {
                if (map.getInt("type") == 0) {
                    printfManager.printfTest(map);
                } else {
                    printfManager.printfPage(map);
                }
                promise.resolve(true);
            } else {
                promise.reject("-1003", "请先连接打印机");
            }
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("-1004", "打印失败");
        }


    }

    @Override
    public String getName() {
        return "BlePrinter";
    }

    /**
     * React Native calls this when the module is destroyed, as on a JS reload. A scan left
     * running without stopScan releases its receiver here.
     */
    @Override
    public void invalidate() {
        if (isRegister) {
            isRegister = false;
            reactContext.unregisterReceiver(mReceiver);
        }
    }

    public static void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        // Emits through RCTDeviceEventEmitter, so JS listens on the device event emitter. Both the
        // scan receiver and the GPS checks use it.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
