/*
 * Checks SunmiPos's openPos over Robolectric: the call starts a payment activity, the test reads
 * that Intent and answers with a result broadcast, and the module's ret or err is then checked.
 * JUnit builds a new instance per test, so each test has its own module and call context. open
 * must come before answer, which idles the main looper so the broadcast is delivered before the
 * asserts.
 */
package com.dorrobex.sunmiPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.selsarix.shopPartner.Manifest;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SunmiPosTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SunmiPos pos = new SunmiPos(new UZWebView(app));
    /**
     * The amount is a decimal string; 12.34 reaches the request as 1234, and paymentType "1"
     * reaches it as int 1.
     */
    private final UZModuleContext call = new UZModuleContext(new JSONObject("{\"amount\":\"12.34\",\"paymentType\":\"1\"}"));

    /**
     * Needed because the field initializers' JSONObject constructor throws the checked
     * JSONException.
     */
    public SunmiPosTest() throws Exception {
    }

    private Intent open() {
        pos.jsmethod_openPos(call);
        // Null if openPos started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private void answer(Intent request, Intent result) {
        // The result carries back the request's transId and amount; the action is set on the
        // caller's Intent itself.
        result.setAction("sunmi.payment.L3.RESULT")
                .putExtra("transId", request.getStringExtra("transId"))
                .putExtra("amount", request.getLongExtra("amount", 0));
        app.sendBroadcast(result, Manifest.permission.INTERACT_ACROSS_USERS_FULL);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void approvedPaymentReachesSuccess() throws Exception {
        Intent request = open();
        assertEquals("sunmi.payment.L3", request.getAction());
        assertEquals(1234L, request.getLongExtra("amount", 0));
        assertEquals(1, request.getIntExtra("paymentType", -9));
        assertEquals(0, request.getIntExtra("transType", -9));
        assertEquals(app.getPackageName(), request.getStringExtra("appId"));

        answer(request, new Intent().putExtra("resultCode", 0).putExtra("voucherNo", "000123")
                .putExtra("cardNo", "6222****1234").putExtra("merchantName", "Shop"));
        JSONObject ret = call.getRet();
        assertTrue(ret.getBoolean("status"));
        assertEquals("000123", ret.getString("voucherNo"));
        assertEquals("6222****1234", ret.getString("cardNo"));
        assertEquals("Shop", ret.getString("merchantName"));
        // transId is made by the module, so it is read from the request.
        assertEquals(request.getStringExtra("transId"), ret.getString("transId"));
        assertEquals(1234L, ret.getLong("amount"));
        assertNull(call.getErr());
    }

    @Test
    public void declinedPaymentReachesError() throws Exception {
        answer(open(), new Intent().putExtra("resultCode", -1).putExtra("errorCode", 51).putExtra("errorMsg", "declined"));
        JSONObject err = call.getErr();
        assertFalse(err.getBoolean("status"));
        assertEquals(51, err.getInt("errorCode"));
        assertEquals("declined", err.getString("errorMsg"));
    }

    @Test
    public void noAnswerAfterClean() {
        Intent request = open();
        // After onClean the same approved answer must leave ret unset.
        pos.onClean();
        answer(request, new Intent().putExtra("resultCode", 0));
        assertNull(call.getRet());
    }
}
