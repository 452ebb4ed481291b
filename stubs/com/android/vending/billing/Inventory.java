/*
 * Stand-in for Google Play's in-app billing helper code (a service that is not rebuilt here): the
 * items that the user owns.
 */
package com.android.vending.billing;

import java.util.List;

/**
 * Holds SKUs alone; the sample helper's Inventory also keeps each purchase and the product
 * details.
 */
public class Inventory {
    private final List<String> m_aOwnedSkus;

    Inventory(List<String> aOwnedSkus) {
        m_aOwnedSkus = aOwnedSkus;
    }

    public List<String> getAllOwnedSkus() {
        return m_aOwnedSkus;
    }
}
