package com.cyrano.modules.bleprinter;

import static com.cyrano.Harness.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import com.cyrano.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PrintfManagerTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void defaultConnectionOpensOnlyTheBondedPrinterWithTheSavedAddress() throws Exception {
        Harness host = Harness.forTest();
        PrintfManager manager = host.manager();
        BluetoothDevice printer = host.printer("BT-Printer", ADDRESS);
        BluetoothDevice other = host.printer("Other", "66:55:44:33:22:11");
        shadowOf(host.adapter).setBondedDevices(new HashSet<>(Arrays.asList(other)));
        manager.defaultConnection();
        SharedPreferencesManager.saveBluetoothName(host.app, "BT-Printer");
        SharedPreferencesManager.saveBluetoothAddress(host.app, ADDRESS);
        manager.defaultConnection();
        assertFalse(host.socket().isConnected());

        shadowOf(host.adapter).setBondedDevices(new HashSet<>(Arrays.asList(other, printer)));
        manager.defaultConnection();
        assertEquals(ADDRESS, host.awaitEvent("ble_connect", code(101)).data.getString("data"));
        assertEquals(1, host.events.size());
        assertTrue(host.socket().isConnected());
    }

    @Test
    public void listenersHearEveryResultAndConnectSuccessOnly101() throws Exception {
        Harness host = Harness.forTest();
        PrintfManager manager = host.manager();
        List<String> heard = new CopyOnWriteArrayList<>();
        PrintfManager.BluetoothChangLister listener = (name, address) -> heard.add(name + " " + address);
        AtomicInteger successes = new AtomicInteger();
        manager.addBluetoothChangLister(listener);
        manager.removeBluetoothChangLister(null);
        manager.setConnectSuccess(successes::incrementAndGet);

        manager.mHandler.sendEmptyMessage(104);
        assertEquals("{\"code\":104}", host.awaitEvent("ble_connect", code(104)).data.toString());
        assertEquals("null 未连接蓝牙", heard.get(0));

        host.connect("BT-Printer", ADDRESS);
        Harness.waitFor(() -> heard.size() == 2, "the listener");
        assertEquals("BT-Printer " + ADDRESS, heard.get(1));
        assertEquals(1, successes.get());

        host.socket().close();
        host.module.connect(ADDRESS, host.result("connect"));
        host.awaitEvent("ble_connect", code(102));
        Harness.waitFor(() -> heard.size() == 3, "the listener");
        assertEquals("BT-Printer " + ADDRESS, heard.get(2));
        assertEquals(1, successes.get());

        manager.removeBluetoothChangLister(listener);
        List<String> heardByOther = new CopyOnWriteArrayList<>();
        manager.addBluetoothChangLister((name, address) -> heardByOther.add(name));
        manager.mHandler.sendEmptyMessage(104);
        Harness.waitFor(() -> heardByOther.size() == 1, "the other listener");
        assertEquals(3, heard.size());
    }
}
