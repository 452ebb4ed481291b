/*
 * Stand-in for Google Play's in-app billing helper code (a service that is not rebuilt here): the
 * outcome of a billing operation, with only what jp.obreto.giri.Purchase reads of it.
 */
package com.android.vending.billing;

/**
 * This stub offers no getResponse() or getMessage(), both of which are public in the sample
 * helper's IabResult.
 */
public class IabResult {
    private final int m_nResponse;
    private final String m_sMessage;

    IabResult(int nResponse, String sMessage) {
        m_nResponse = nResponse;
        m_sMessage = sMessage;
    }

    public boolean isSuccess() {
        return m_nResponse == IabHelper.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + m_sMessage + " (response " + m_nResponse + ")";
    }
}
