package com.cyrano;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.cyrano.modules.bleprinter.BlePrinterModule;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the app under Robolectric and calls "BlePrinter" as the app's JS does.
 * mvn -B test -Dtest=BlePrinterExample [-Dprinter.name=..] [-Dprinter.address=..] [-Dreceipt=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class BlePrinterExample {

    @Test
    public void run() throws Exception {
        String name = System.getProperty("printer.name", "BT-Printer");
        String address = System.getProperty("printer.address", "00:11:22:33:44:55");
        String receiptFile = System.getProperty("receipt");
        JSONObject receipt = receiptFile == null
                ? new JSONObject("{\"type\":0,\"spec\":\"58\",\"title\":\"测试小票\",\"charset\":\"GBK\"}")
                : new JSONObject(new String(Files.readAllBytes(Paths.get(receiptFile)), StandardCharsets.UTF_8));

        Harness host = new Harness(true);
        BlePrinterModule blePrinter = host.module;
        BluetoothDevice printer = host.printer(name, address);
        host.readPrinter();

        blePrinter.checkState(host.result("checkState"));
        blePrinter.startScan(host.result("startScan"));
        host.broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        host.broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, host.adapter.getRemoteDevice("66:55:44:33:22:11")));
        host.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        blePrinter.stopScan(host.result("stopScan"));

        blePrinter.connect(address, host.result("connect"));
        host.awaitEvent("ble_connect", Harness.code(101));
        blePrinter.getConnected(host.result("getConnected"));

        blePrinter.printf(new ReadableMap(receipt), host.result("printf"));
        String charset = receipt.optString("charset", "GBK");
        System.out.println("the printer received:\n" + host.awaitReceipt(charset.isEmpty() ? "GBK" : charset));

        blePrinter.disconnect(address, host.result("disconnect"));
    }
}
