/*
 * Stand-in for Google Play's in-app billing helper code (a service that is not rebuilt here): one
 * paid item.
 */
package com.android.vending.billing;

public class Purchase {
    private final String m_sSku;

    /**
     * Takes only a SKU, whereas the sample helper's Purchase reads the SKU from signed purchase
     * JSON.
     */
    Purchase(String sSku) {
        m_sSku = sSku;
    }

    public String getSku() {
        return m_sSku;
    }
}
