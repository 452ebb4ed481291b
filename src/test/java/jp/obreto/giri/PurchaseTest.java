/*
 * Exercises Purchase against a billing helper that counts a SKU as bought only once setPaid marks
 * it. Setup builds the activity, delegates a Recorder and checks that buy and restore are refused
 * before billing setup. It then runs the main looper so that the posted setup completes. Each test
 * then buys or restores and compares the recorded callback sequence. Paid state is static, so it
 * is cleared after every test.
 */
package jp.obreto.giri;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The test stands for the C++ side: it records what reaches the four native callbacks. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Overrides the four native callbacks so that each call becomes a string in call order, e.g.
     * "purchased gem" or "restore failed".
     */
    static class Recorder extends Purchase {
        final List<String> calls = new ArrayList<String>();

        @Override public void onPurchaseFailed() { calls.add("failed"); }
        @Override public void onPurchased(String productID) { calls.add("purchased " + productID); }
        @Override public void onPurchaseRestoreFailed() { calls.add("restore failed"); }
        @Override public void onPurchaseRestored(String productID) { calls.add("restored " + productID); }
    }

    private Giri giri;
    private Recorder purchase;

    @Before
    public void startAndSetUpBilling() {
        giri = Robolectric.buildActivity(Giri.class).setup().get();
        purchase = new Recorder();
        purchase.delegate(42);
        assertFalse(purchase.buy("gem"));
        assertFalse(purchase.restore());
        // Runs the setup callback that startSetup posted to the main looper; the later assertions
        // that buy and restore return true depend on it having run.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void unpay() {
        // The paid set is static, so a paid "gem" would otherwise carry over into another test's
        // unpaid cases.
        IabHelper.setPaid("gem", false);
    }

    private void answerBuyScreen(int resultCode) {
        IntentForResult buyScreen = shadowOf(giri).getNextStartedActivityForResult();
        // Checks that the buy screen was started with Purchase's request code; receiveResult then
        // routes the answer back through the activity's onActivityResult.
        assertEquals(Purchase.s_nResultCode, buyScreen.requestCode);
        shadowOf(giri).receiveResult(buyScreen.intent, resultCode, null);
    }

    @Test
    public void buyingAPaidItemReportsItsSku() {
        // Paid plus RESULT_OK is the only combination that the helper turns into a success
        // carrying the SKU.
        IabHelper.setPaid("gem", true);
        assertTrue(purchase.buy("gem"));
        answerBuyScreen(Activity.RESULT_OK);
        assertEquals(Arrays.asList("purchased gem"), purchase.calls);
    }

    @Test
    public void unpaidOrCancelledBuyFails() {
        // Two failures: first the SKU is unpaid although the screen returns OK, then it is paid
        // but the screen is cancelled; each gives one "failed".
        assertTrue(purchase.buy("gem"));
        answerBuyScreen(Activity.RESULT_OK);

        IabHelper.setPaid("gem", true);
        assertTrue(purchase.buy("gem"));
        answerBuyScreen(Activity.RESULT_CANCELED);

        assertEquals(Arrays.asList("failed", "failed"), purchase.calls);
    }

    @Test
    public void restoreReportsEachOwnedSkuThenNullOrFails() {
        // With nothing owned, the first restore is expected to report a failure; once "gem" is
        // paid, the second reports it and then a final null, which marks the end of the list.
        assertTrue(purchase.restore());
        IabHelper.setPaid("gem", true);
        assertTrue(purchase.restore());
        assertEquals(Arrays.asList("restore failed", "restored gem", "restored null"), purchase.calls);
    }

    @Test
    public void afterDestroyResultsAreDropped() {
        IabHelper.setPaid("gem", true);
        assertTrue(purchase.buy("gem"));
        // destroy is expected to clear the shared helper, so the buy result that still arrives
        // afterwards reaches no callback.
        purchase.destroy();
        assertNull(Purchase.s_oHelper);

        answerBuyScreen(Activity.RESULT_OK);
        assertEquals(Arrays.asList(), purchase.calls);
    }
}
