package com.cyrano.modules.bleprinter;

import static com.cyrano.Harness.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.cyrano.Harness;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class BlePrinterModuleTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void startHandsBlePrinterToReactNativeWithItsManagerOnALooperThread() throws Exception {
        Harness host = Harness.forTest();
        assertEquals("BlePrinter", host.module.getName());
        assertNotEquals(Looper.getMainLooper(), host.manager().mHandler.getLooper());
    }

    @Test
    public void checkStateResolvesTrueWhenBluetoothAndGpsAreOn() throws Exception {
        Harness host = Harness.forTest();
        Harness.Result result = host.result("checkState");
        host.module.checkState(result);
        assertEquals(true, result.await().value);
    }

    @Test
    public void checkStateAsksToEnableBluetoothThenGoesOnToGps() throws Exception {
        Harness host = Harness.forTest();
        shadowOf(host.adapter).setEnabled(false);
        Harness.Result result = host.result("checkState");
        host.module.checkState(result);
        IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1001, request.requestCode);

        host.reactContext.onActivityResult(host.activity, 1001, Activity.RESULT_CANCELED, null);
        assertEquals(false, result.value);

        Harness.Result again = host.result("checkState");
        host.module.checkState(again);
        host.reactContext.onActivityResult(host.activity, 1001, Activity.RESULT_OK, null);
        assertEquals(true, again.value);
    }

    @Test
    public void checkStateWithGpsOffOpensLocationSettingsAndReportsTheResult() throws Exception {
        Harness host = Harness.forTest();
        host.location(false);
        Harness.Result result = host.result("checkState");
        host.module.checkState(result);
        openLocationSettings(host, 1002);

        host.reactContext.onActivityResult(host.activity, 1002, Activity.RESULT_CANCELED, null);
        WritableMap event = host.awaitEvent("ble_connect", code(0)).data;
        assertEquals("需要开启GPS定位才可以搜索到蓝牙设备", event.getString("message"));
        assertEquals(false, result.value);

        Harness.Result again = host.result("checkState");
        host.module.checkState(again);
        openLocationSettings(host, 1002);
        host.location(true);
        host.reactContext.onActivityResult(host.activity, 1002, Activity.RESULT_CANCELED, null);
        assertEquals(true, again.value);
    }

    @Test
    public void checkStateAnswersFalseWhenTheGpsDialogIsDeclined() throws Exception {
        Harness host = Harness.forTest();
        host.location(false);
        Harness.Result result = host.result("checkState");
        host.module.checkState(result);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, result.value);
    }

    @Test
    public void scanReportsNamedDevicesAndTheEndUntilStopped() throws Exception {
        Harness host = Harness.forTest();
        BluetoothDevice printer = host.printer("BT-Printer", ADDRESS);
        host.module.startScan(host.result("startScan"));
        assertTrue(host.adapter.isDiscovering());

        host.broadcast(found(printer));
        host.broadcast(found(host.adapter.getRemoteDevice("66:55:44:33:22:11")));
        host.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(2, host.events.size());
        WritableMap device = host.events.get(0).data;
        assertEquals(0, device.getInt("type"));
        assertEquals("BT-Printer", device.getString("name"));
        assertEquals(ADDRESS, device.getString("address"));
        assertEquals(1, host.events.get(1).data.getInt("type"));

        Harness.Result stopped = host.result("stopScan");
        host.module.stopScan(stopped);
        assertEquals(true, stopped.value);
        assertFalse(host.adapter.isDiscovering());
        assertTrue(shadowOf(host.app).getRegisteredReceivers().isEmpty());
        host.broadcast(found(printer));
        assertEquals(2, host.events.size());

        Harness.Result again = host.result("stopScan");
        host.module.stopScan(again);
        assertEquals(true, again.value);
    }

    @Test
    public void scanWithBluetoothOffDiscoversOnceItIsEnabled() throws Exception {
        Harness host = Harness.forTest();
        shadowOf(host.adapter).setEnabled(false);
        host.module.startScan(host.result("startScan"));
        IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1003, request.requestCode);
        assertFalse(host.adapter.isDiscovering());

        shadowOf(host.adapter).setEnabled(true);
        host.reactContext.onActivityResult(host.activity, 1003, Activity.RESULT_OK, null);
        assertTrue(host.adapter.isDiscovering());
    }

    @Test
    public void scanWithGpsOffDiscoversOnlyOnceLocationIsOn() throws Exception {
        Harness host = Harness.forTest();
        host.location(false);
        host.module.startScan(host.result("startScan"));
        openLocationSettings(host, 1004);

        host.reactContext.onActivityResult(host.activity, 1004, Activity.RESULT_CANCELED, null);
        host.awaitEvent("ble_connect", code(0));
        assertFalse(host.adapter.isDiscovering());

        host.location(true);
        host.reactContext.onActivityResult(host.activity, 1004, Activity.RESULT_CANCELED, null);
        assertTrue(host.adapter.isDiscovering());
    }

    @Test
    public void connectOpensThePrinterSavesItAndReportsIt() throws Exception {
        Harness host = Harness.forTest();
        assertEquals(ADDRESS, host.connect("BT-Printer", ADDRESS).value);
        WritableMap event = host.awaitEvent("ble_connect", code(101)).data;
        assertEquals(ADDRESS, event.getString("data"));
        assertEquals("BT-Printer连接成功", event.getString("message"));
        assertTrue(host.socket().isConnected());

        Harness.Result connected = host.result("getConnected");
        host.module.getConnected(connected);
        assertEquals("{\"name\":\"BT-Printer\",\"address\":\"00:11:22:33:44:55\"}", connected.value.toString());
        Harness.Result reconnect = host.result("autoConnect");
        host.module.autoConnect(reconnect);
        assertEquals(connected.value.toString(), reconnect.value.toString());
    }

    @Test
    public void connectRejectsAnEmptyOrMalformedAddress() throws Exception {
        Harness host = Harness.forTest();
        Harness.Result empty = host.result("connect");
        host.module.connect("", empty);
        assertEquals("-1000", empty.code);
        assertEquals("地址为空", empty.message);

        Harness.Result bad = host.result("connect");
        host.module.connect("bad", bad);
        assertEquals("-1001", bad.code);
        assertEquals("连接失败", bad.message);
    }

    @Test
    public void aFailingPrinterReports102AndForgetsTheDevice() throws Exception {
        Harness host = Harness.forTest();
        host.printer("BT-Printer", ADDRESS);
        BluetoothSocket socket = host.socket();
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();

        host.module.connect(ADDRESS, host.result("connect"));
        WritableMap event = host.awaitEvent("ble_connect", code(102)).data;
        assertEquals("BT-Printer连接失败", event.getString("message"));
        Harness.waitFor(() -> "".equals(SharedPreferencesManager.getBluetoothAddress(host.app)), "the cleared address");
        assertEquals("", SharedPreferencesManager.getBluetoothName(host.app));
        assertFalse(host.manager().isConnect());
    }

    @Test
    public void getConnectedReopensTheSavedPrinterWhenNotConnected() throws Exception {
        Harness host = Harness.forTest();
        host.printer("BT-Printer", ADDRESS);
        SharedPreferencesManager.saveBluetoothAddress(host.app, ADDRESS);
        Harness.Result result = host.result("getConnected");
        host.module.getConnected(result);
        assertEquals("{\"name\":\"BT-Printer\",\"address\":\"00:11:22:33:44:55\"}", result.await().value.toString());
        host.awaitEvent("ble_connect", code(101));
        assertTrue(host.socket().isConnected());
    }

    @Test
    public void getConnectedRejectsWhenThereIsNothingToReopen() throws Exception {
        Harness host = Harness.forTest();
        Harness.Result unsaved = host.result("getConnected");
        host.module.getConnected(unsaved);
        assertEquals("-1000", unsaved.code);

        SharedPreferencesManager.saveBluetoothAddress(host.app, "bad");
        Harness.Result malformed = host.result("getConnected");
        host.module.getConnected(malformed);
        assertEquals("-1001", malformed.code);

        shadowOf(host.adapter).setEnabled(false);
        Harness.Result bluetoothOff = host.result("getConnected");
        host.module.getConnected(bluetoothOff);
        assertEquals("-1001", bluetoothOff.code);

        BlePrinterModule fresh = (BlePrinterModule) new BlePrinterPackage().createNativeModules(host.reactContext).get(0);
        Harness.Result notReady = host.result("getConnected");
        fresh.getConnected(notReady);
        assertEquals("-1001", notReady.code);
    }

    @Test
    public void disconnectClosesTheConnectionAndForgetsTheDevice() throws Exception {
        Harness host = Harness.forTest();
        host.connect("BT-Printer", ADDRESS);
        Harness.Result result = host.result("disconnect");
        host.module.disconnect(ADDRESS, result);
        assertEquals(ADDRESS, result.value);
        Harness.waitFor(() -> !host.socket().isConnected(), "the closed socket");
        assertFalse(host.manager().isConnect());
        assertEquals("", SharedPreferencesManager.getBluetoothAddress(host.app));
    }

    @Test
    public void aDroppedPrinterReports103AndClearsTheState() throws Exception {
        Harness host = Harness.forTest();
        host.connect("BT-Printer", ADDRESS);
        shadowOf(host.socket()).getOutputStreamSink().close();
        host.printf("{\"type\":0,\"spec\":\"58\",\"title\":\"T\",\"charset\":\"GBK\"}");
        WritableMap event = host.awaitEvent("ble_connect", code(103)).data;
        assertEquals("BT-Printer蓝牙已断开", event.getString("message"));
        Harness.waitFor(() -> !host.manager().isConnect(), "isConnect false");
        assertEquals("", SharedPreferencesManager.getBluetoothAddress(host.app));
    }

    private static Intent found(BluetoothDevice device) {
        return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    /** The GPS dialog: 提示 / 需要开启GPS定位…; 去打开 starts the location settings with requestCode. */
    private static void openLocationSettings(Harness host, int requestCode) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        assertEquals("需要开启GPS定位才可以搜索到蓝牙设备", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
        assertEquals(requestCode, request.requestCode);
    }
}
