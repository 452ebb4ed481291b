/*
 * Stand-in for Google Play's in-app billing helper (a billing service that is not rebuilt here),
 * with only what jp.obreto.giri.Purchase calls. Setup always succeeds, reported on the main thread
 * as the store's is. The buy screen is an activity started for a result, and its result ends the
 * flow. It answers unpaid: no SKU is paid unless a test's own setPaid() call says so.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class IabHelper {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ERROR = 6;

    private static final Set<String> s_aPaidSkus = new LinkedHashSet<String>();

    private int m_nRequestCode = -1;
    private String m_sPendingSku = null;
    private OnIabPurchaseFinishedListener m_oPurchaseListener = null;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /** For tests only: the store takes sSku as paid, or no longer as paid. */
    public static void setPaid(String sSku, boolean bPaid) {
        if (bPaid) {
            s_aPaidSkus.add(sSku);
        } else {
            s_aPaidSkus.remove(sSku);
        }
    }

    /**
     * The context and key are ignored here; Google's sample billing helper keeps the key to check
     * purchase signatures.
     */
    public IabHelper(Activity oActivity, String sLicenseKey) {
    }

    /**
     * Does nothing here; the sample helper turns its debug logging on or off.
     */
    public void enableDebugLogging(boolean bEnable) {
    }

    public void startSetup(final OnIabSetupFinishedListener oListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                oListener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
            }
        });
    }

    public void launchPurchaseFlow(Activity oActivity, String sSku, int nRequestCode,
                                   OnIabPurchaseFinishedListener oListener, String sExtraData) {
        m_nRequestCode = nRequestCode;
        m_sPendingSku = sSku;
        m_oPurchaseListener = oListener;
        oActivity.startActivityForResult(new Intent("com.android.vending.billing.BUY").putExtra("sku", sSku), nRequestCode);
    }

    public boolean handleActivityResult(int nRequestCode, int nResultCode, Intent oData) {
        if (m_oPurchaseListener == null || nRequestCode != m_nRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener oListener = m_oPurchaseListener;
        String sSku = m_sPendingSku;
        m_oPurchaseListener = null;
        m_sPendingSku = null;

        if (nResultCode != Activity.RESULT_OK) {
            oListener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELED, "User canceled."), null);
        } else if (!s_aPaidSkus.contains(sSku)) {
            oListener.onIabPurchaseFinished(new IabResult(RESULT_ERROR, "Not paid: " + sSku), null);
        } else {
            oListener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success"), new Purchase(sSku));
        }
        return true;
    }

    /**
     * Calls back at once on the caller's thread, whereas the sample helper queries on a background
     * thread and posts the result back.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener oListener) {
        oListener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."),
                new Inventory(new ArrayList<String>(s_aPaidSkus)));
    }

    public void dispose() {
        m_oPurchaseListener = null;
        m_sPendingSku = null;
    }
}
