/*
 * Checks XPrinter's list, connect, sendPrintData, openCash and cutPaper against Robolectric's
 * Bluetooth shadows. Before each test two devices are bonded, the adapter is turned on and a new
 * XPrinter is made; each test connects first where bytes must flow, since sending without a
 * connection answers an error. The bytes the module writes are read back from the shadow socket's
 * output sink, found through the private field mBluetoothSocket.
 */
package com.dorrobex.xPrinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class XPrinterTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private XPrinter printer;

    @Before
    public void pairPrinters() {
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        // LinkedHashSet keeps this order, which the list test relies on: Printer58 first, then
        // Bar.
        paired.add(device("Printer58", MAC));
        paired.add(device("Bar", "66:77:88:99:AA:BB"));
        shadowOf(adapter).setBondedDevices(paired);
        shadowOf(adapter).setEnabled(true);
        printer = new XPrinter(new UZWebView(RuntimeEnvironment.getApplication()));
    }

    private BluetoothDevice device(String name, String mac) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Params are JSON text; a malformed string throws JSONException before the module runs.
     */
    private UZModuleContext call(String params) throws Exception {
        return new UZModuleContext(new JSONObject(params));
    }

    private UZModuleContext connect(String mac) throws Exception {
        UZModuleContext call = call("{\"uuid\":\"" + mac + "\"}");
        printer.jsmethod_connect(call);
        return call;
    }

    private byte[] received() throws Exception {
        // Reading drains the sink, so a later read sees only bytes written since.
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return bytes;
    }

    private BluetoothSocket socket() throws Exception {
        // Bound to the private field name; renaming it in XPrinter breaks every byte check.
        Field field = XPrinter.class.getDeclaredField("mBluetoothSocket");
        field.setAccessible(true);
        return (BluetoothSocket) field.get(printer);
    }

    @Test
    public void listAnswersPairedPrintersOrAdapterOff() throws Exception {
        UZModuleContext call = call("{}");
        printer.jsmethod_list(call);
        JSONArray peripherals = call.getRet().getJSONArray("peripherals");
        assertEquals(2, peripherals.length());
        assertEquals("Printer58", peripherals.getJSONObject(0).getString("name"));
        assertEquals(MAC, peripherals.getJSONObject(0).getString("uuid"));
        assertEquals("66:77:88:99:AA:BB", peripherals.getJSONObject(1).getString("uuid"));

        // Turning the adapter off makes list answer err with ret left null.
        shadowOf(adapter).setEnabled(false);
        call = call("{}");
        printer.jsmethod_list(call);
        assertNull(call.getRet());
        assertFalse(call.getErr().getBoolean("status"));
        // The message means the Bluetooth adapter is not on.
        assertEquals("蓝牙适配器没有开启", call.getErr().getString("message"));
    }

    @Test
    public void connectOpensSocketClosesOldOrRefusesBadAddress() throws Exception {
        assertTrue(connect(MAC).getRet().getBoolean("status"));
        BluetoothSocket first = socket();
        ShadowBluetoothDevice.reset(); // a phone gives each connect a new socket
        assertTrue(connect("66:77:88:99:AA:BB").getRet().getBoolean("status"));
        // Connecting anew closes the previous socket; onClean closes the current one.
        assertFalse(first.isConnected());
        BluetoothSocket second = socket();
        printer.onClean();
        assertFalse(second.isConnected());

        UZModuleContext bad = connect("not-a-mac");
        assertNull(bad.getRet());
        assertFalse(bad.getErr().getBoolean("status"));
    }

    @Test
    public void sendPrintDataSendsGbkTextAndLineFeed() throws Exception {
        // Sending before any connect answers err, not ret.
        UZModuleContext early = call("{\"data\":\"x\"}");
        printer.jsmethod_sendPrintData(early);
        assertFalse(early.getErr().getBoolean("status"));

        connect(MAC);
        UZModuleContext call = call("{\"data\":\"你好 12.50\"}");
        printer.jsmethod_sendPrintData(call);
        assertTrue(call.getRet().getBoolean("status"));
        // 你 and 好 take two GBK bytes each (C4 E3, BA C3), the ASCII text one byte each, and a line
        // feed 0x0A ends the data.
        byte[] expected = {(byte) 0xC4, (byte) 0xE3, (byte) 0xBA, (byte) 0xC3, ' ', '1', '2', '.', '5', '0', 0x0A};
        assertArrayEquals(expected, received());
    }

    @Test
    public void openCashSendsDrawerPulse() throws Exception {
        connect(MAC);
        UZModuleContext call = call("{}");
        printer.jsmethod_openCash(call);
        assertTrue(call.getRet().getBoolean("status"));
        // ESC p 0 60 255: drawer pulse on pin setting 0, on for 60×2 = 120 ms and off for 255×2 =
        // 510 ms.
        assertArrayEquals(new byte[]{0x1B, 0x70, 0x00, 0x3C, (byte) 0xFF}, received());
    }

    @Test
    public void cutPaperSendsFeedAndCut() throws Exception {
        connect(MAC);
        UZModuleContext call = call("{}");
        printer.jsmethod_cutPaper(call);
        assertTrue(call.getRet().getBoolean("status"));
        // GS V 66 0: feed to the cutting position plus 0 lines' worth, then a partial cut.
        assertArrayEquals(new byte[]{0x1D, 0x56, 0x42, 0x00}, received());
    }
}
