// Stands in for the hybrid-app engine that loads these modules, run under Robolectric (Android's host here):
// it creates one module over a UZWebView, calls its jsmethod_<name> for each JS call, prints what the JS
// callback gets, and cleans the module up as the page closes. The phone's Bluetooth and the printer are
// Robolectric's shadows; the Sunmi payment app is a stand-in below. Not a test: run it as the README says.
package com.dorrobex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.selsarix.shopPartner.Manifest;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class ModuleHost {
    /**
     * The context the web view hands the module, so shadowOf(app) sees the activities the module
     * starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        // paired holds name=MAC entries split by commas, e.g.
        // Printer58=00:11:22:33:44:55,Bar=66:77:88:99:AA:BB; an entry without = is skipped, so
        // leaving the property unset gives no printers.
        for (String printer : System.getProperty("paired", "").split(",")) {
            String[] nameAndMac = printer.trim().split("=", 2);
            if (nameAndMac.length == 2) {
                BluetoothDevice device = adapter.getRemoteDevice(nameAndMac[1]);
                shadowOf(device).setName(nameAndMac[0]);
                paired.add(device);
            }
        }
        shadowOf(adapter).setBondedDevices(paired);
        // Bluetooth is on unless the bluetooth property is exactly off; unset leaves it on.
        shadowOf(adapter).setEnabled(!"off".equals(System.getProperty("bluetooth")));

        // api.require(name): the module's class, created over the page's web view
        String name = System.getProperty("module");
        // sunmiPos gives com.dorrobex.sunmiPos.SunmiPos, and xPrinter gives
        // com.dorrobex.xPrinter.XPrinter.
        Class<?> type = Class.forName("com.dorrobex." + name + "." + Character.toUpperCase(name.charAt(0)) + name.substring(1));
        // One instance serves every call, so state such as an open socket carries from call to
        // call.
        UZModule module = (UZModule) type.getConstructor(UZWebView.class).newInstance(new UZWebView(app));

        // A semicolon splits calls only when a word follows it and then {, ; or the end, so
        // connect {...}; sendPrintData {"data":"a;b"}; cutPaper gives three calls and keeps a;b
        // whole.
        for (String call : System.getProperty("calls", "").split(";\\s*(?=\\w+\\s*([{;]|$))")) {
            // The method name comes first, then its JSON params; a call with no params gets {}.
            String[] methodAndParams = call.trim().split("\\s+", 2);
            ShadowBluetoothDevice.reset(); // a new socket for each connect, as on a phone
            UZModuleContext context = new UZModuleContext(new JSONObject(methodAndParams.length > 1 ? methodAndParams[1] : "{}"));
            // An exception from the module comes back wrapped in InvocationTargetException and
            // ends the run.
            type.getMethod("jsmethod_" + methodAndParams[0], UZModuleContext.class).invoke(module, context);
            // This runs before the print below, so a payment call shows the answer that the result
            // broadcast brought.
            answerPayment();
            System.out.println(methodAndParams[0] + " -> ret " + context.getRet() + " err " + context.getErr());
            // Drains the socket after each call, so each line shows only that call's bytes.
            printPrinterBytes(module);
        }
        // onClean is protected, so reflection reaches it; invoking UZModule's method still runs
        // the module's override.
        Method onClean = UZModule.class.getDeclaredMethod("onClean");
        onClean.setAccessible(true);
        onClean.invoke(module);
    }

    // The Sunmi payment app stand-in: answers a payment request as that app does.
    private void answerPayment() {
        // Takes the next started activity off the queue; any activity that is not a payment
        // request is dropped here.
        Intent request = shadowOf(app).getNextStartedActivity();
        if (request == null || !"sunmi.payment.L3".equals(request.getAction())) {
            return;
        }
        System.out.println("payment app got: " + request.getAction() + " " + request.getExtras());
        // resultCode 0, the default, answers approved; -1 also sends errorCode 1 and errorMsg
        // declined; any other number sends neither.
        int resultCode = Integer.parseInt(System.getProperty("resultCode", "0"));
        Intent result = new Intent("sunmi.payment.L3.RESULT")
                .putExtra("resultCode", resultCode)
                .putExtra("transId", request.getStringExtra("transId"))
                .putExtra("amount", request.getLongExtra("amount", 0));
        if (resultCode == -1) {
            result.putExtra("errorCode", 1).putExtra("errorMsg", "declined");
        }
        app.sendBroadcast(result, Manifest.permission.INTERACT_ACROSS_USERS_FULL);
        // Delivery waits on the main looper, so idling it delivers the broadcast before the ret is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void printPrinterBytes(UZModule module) throws Exception {
        // Scans the module class's own fields for any BluetoothSocket, so no field name is needed;
        // a null field fails instanceof.
        for (Field field : module.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            Object socket = field.get(module);
            if (socket instanceof BluetoothSocket) {
                InputStream sink = shadowOf((BluetoothSocket) socket).getOutputStreamSink();
                byte[] bytes = new byte[sink.available()];
                sink.read(bytes);
                if (bytes.length > 0) {
                    StringBuilder hex = new StringBuilder();
                    for (byte b : bytes) {
                        // A negative byte still prints as two digits: (byte) 0xC4 gives c4.
                        hex.append(String.format("%02x ", b));
                    }
                    // GBK shows Chinese text as written; command bytes come out as control
                    // characters.
                    System.out.println("printer got: " + hex + "| " + new String(bytes, Charset.forName("GBK")));
                }
            }
        }
    }
}
