/*
 * Bridges a web page and an external payment app over intents. openPos sends a payment request
 * with a cents amount, a payment type and a time-based transaction ID, and registers a broadcast
 * receiver once. The receiver turns the app's result broadcast into a JSON object and answers the
 * context saved by the most recent openPos call. onClean unregisters the receiver and clears the
 * flag, so the next openPos registers it again.
 */
package com.dorrobex.sunmiPos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.selsarix.shopPartner.Manifest;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class SunmiPos extends UZModule {
    /**
     * Guards against a second registration; set after the first registerReceiver and cleared by
     * onClean.
     */
    private Boolean isReceiver=false;
    /**
     * Overwritten on every openPos call, so a result goes to the latest caller, not necessarily
     * the one that started that payment.
     */
    private UZModuleContext posJsCallback;

    public SunmiPos(UZWebView webView) {
       super(webView);
    }

    public void jsmethod_openPos(UZModuleContext moduleContext) {
        posJsCallback=moduleContext;
        // amount is passed to the payment app in cents
        Long amount= Math.round(Double.parseDouble(moduleContext.optString("amount"))*100);
        Intent i = new Intent("sunmi.payment.L3");
        // Millisecond timestamp as text, so two calls in the same millisecond would share an ID.
        String transId=""+ System.currentTimeMillis();
        Integer paymentType=Integer.parseInt(moduleContext.optString("paymentType"));
        i.putExtra("transId",transId);
        i.putExtra("transType", 0);
        i.putExtra("paymentType", paymentType);
        i.putExtra("amount", amount);
        i.putExtra("appId",mContext.getPackageName());
        startActivity(i);
        if(!isReceiver){
            IntentFilter myFilter = new IntentFilter();
            myFilter.addAction("sunmi.payment.L3.RESULT");
            // Only broadcasts from senders holding this permission are delivered; the null handler
            // runs onReceive on the main thread.
            mContext.registerReceiver(receiver, myFilter, Manifest.permission.INTERACT_ACROSS_USERS_FULL, null);
            isReceiver=true;
        }
    }
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            JSONObject ret = new JSONObject();
            String action = data.getAction();
            if(action.equals("sunmi.payment.L3.RESULT")) {
                // With the -1 default, a broadcast that lacks resultCode is reported through the
                // failure branch.
                int resultCode = data.getIntExtra("resultCode", -1);
                String voucherNo = data.getStringExtra("voucherNo");
                String cardType = data.getStringExtra("cardType");
                String cardNo = data.getStringExtra("cardNo");
                String transId = data.getStringExtra("transId");
                long amount = data.getLongExtra("amount",0);
                String merchantId = data.getStringExtra("merchantId");
                String merchantName = data.getStringExtra("merchantName");
                long balance = data.getLongExtra("balance", 0);
                switch (resultCode) {
                    case -1:
                        String errorMsg = data.getStringExtra("errorMsg");
                        int errorCode = data.getIntExtra("errorCode", 0);
                        try {
                            ret.put("status", false);
                            ret.put("code", resultCode);
                            ret.put("errorCode", errorCode);
                            ret.put("errorMsg", errorMsg);
                        } catch (JSONException e) {
                            // A JSON failure is only logged; the callback below still fires with
                            // whatever keys were already put.
                            e.printStackTrace();
                        }
                        // The same object is passed as both the result and the error argument.
                        posJsCallback.error(ret, ret, true);
                        break;
                    case 0:
                        try {
                            ret.put("status", true);
                            ret.put("code", resultCode);
                            ret.put("voucherNo", voucherNo);
                            ret.put("cardType", cardType);
                            ret.put("cardNo", cardNo);
                            ret.put("transId", transId);
                            ret.put("amount", amount);
                            ret.put("merchantId", merchantId);
                            ret.put("merchantName", merchantName);
                            ret.put("balance", balance);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        posJsCallback.success(ret, true);
                        break;
                    // Result codes other than -1 and 0 produce no callback at all.
                    default:
                        break;
                }
            }
        }
    };

    @Override
    protected void onClean() {
        // Unregistering a receiver that was never registered throws, so the flag is checked first.
        if(isReceiver && receiver != null) {
            mContext.unregisterReceiver(receiver);
        }
        isReceiver = false;
    }
}
