/*
 * Runs each billing scenario against both MainActivity and MainAdrActivity, driving the activity
 * through UnityGame by method name and checking the payloads it sends to Unity. Each instance
 * sells its own product id in PlayStore, so purchases left by earlier tests never match. The two
 * activities part ways after payment: MainAdrActivity consumes the purchase and reports its token,
 * while MainActivity acknowledges it and keeps it owned. ownedPurchase always buys through a
 * MainActivity, so the product is still owned when the scenario under test starts.
 */
package com.zalvirex.gemslayers.google;

import static android.os.Looper.getMainLooper;
import static com.zalvirex.gemslayers.google.UnityGame.logged;
import static com.zalvirex.gemslayers.google.UnityGame.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class BillingTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> activities() {
        return Arrays.asList(new Object[][]{{MainActivity.class}, {MainAdrActivity.class}});
    }

    private final Class<? extends Activity> activityClass;
    /**
     * True for MainAdrActivity, whose paid purchases are consumed rather than acknowledged; the
     * tests branch on it.
     */
    private final boolean adr;
    /** A product id of this test's own, so that purchases of other tests don't count. */
    private final String pid;

    public BillingTest(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
        adr = activityClass == MainAdrActivity.class;
        // The nanoTime suffix gives every test instance a distinct id, as in
        // gem_MainActivity_123456789.
        pid = "gem_" + activityClass.getSimpleName() + "_" + System.nanoTime();
        PlayStore.sell(pid, "Gem pack", "$1.99", "USD");
    }

    @Test
    public void queryProductPriceGivesZeroForUnsoldProduct() throws Exception {
        PlayStore.sell(pid + "_big", "Big gem pack", "$9.99", "USD");
        UnityGame game = UnityGame.launch(activityClass);
        // Ids are joined by &, and each comes back as id#price; the id that was never sold gets
        // the price 0.
        game.call("QueryProductPrice", pid + "&" + pid + "_big&" + pid + "_none");
        assertEquals(List.of(pid + "#$1.99&" + pid + "_big#$9.99&" + pid + "_none#0"),
                sent("queryProductPriceSuccessCallback"));
    }

    @Test
    public void billingErrorsBeforeConnection() throws Exception {
        // Only create() runs here, not the full setup() that launch uses, and both calls are
        // expected to fail with -1, the disconnected code.
        new UnityGame(Robolectric.buildActivity(activityClass).create().get()).call("QueryProductPrice", pid);
        assertEquals(List.of("-1"), sent("queryProductPriceFailCallback"));
        new UnityGame(Robolectric.buildActivity(activityClass).create().get()).call("SearchAndPurchaseById", pid);
        assertEquals(List.of("-1"), sent("payFailOnQueryCallBack"));
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        UnityGame game = UnityGame.launch(activityClass);
        game.call("SearchAndPurchaseById", pid);
        // 1 is USER_CANCELED, the result when the buyer did not pay for the purchase.
        assertEquals(List.of("1"), sent("payFailCallBack"));
        assertEquals(List.of(), sent("paySuccessCallBack"));
        assertEquals(List.of(), owned(game));
    }

    @Test
    public void paidPurchaseIsAcknowledgedOrConsumed() throws Exception {
        UnityGame game = UnityGame.launch(activityClass);
        // Without this, the next purchase goes unpaid, as in unpaidPurchaseFails.
        PlayStore.buyerPaysNextPurchase();
        game.call("SearchAndPurchaseById", pid);
        List<String> paid = sent("paySuccessCallBack");
        assertEquals(1, paid.size());
        // The payload is id:token:orderId, and the order id starts with GPA.
        String[] parts = paid.get(0).split(":");
        assertEquals(pid, parts[0]);
        assertTrue(parts[2].startsWith("GPA."));
        String token = parts[1];
        if (adr) {
            assertEquals(List.of(token), sent("consumeSuccessCallback"));
            assertEquals(List.of(), owned(game));
        } else {
            List<Purchase> owned = owned(game);
            assertEquals(token, owned.get(0).getPurchaseToken());
            assertTrue(owned.get(0).isAcknowledged());
        }
    }

    @Test
    public void alreadyOwnedProduct() throws Exception {
        String token = ownedPurchase();
        UnityGame game = UnityGame.launch(activityClass);
        game.call("SearchAndPurchaseById", pid);
        // 7 is ITEM_ALREADY_OWNED; MainAdrActivity then consumes the held purchase, while
        // MainActivity reports the product id as paid.
        assertEquals(List.of("7"), sent("payFailCallBack"));
        if (adr) {
            assertEquals(List.of(token), sent("consumeSuccessCallback"));
        } else {
            assertEquals(List.of(pid), sent("paySuccessCallBack"));
        }
    }

    @Test
    public void queryPurchasesFindsTokenInHistory() throws Exception {
        String token = ownedPurchase();
        UnityGame game = UnityGame.launch(activityClass);
        // The argument is id:token; a token found in the purchase history is reported as token:id,
        // and one that is not found gives an empty fail payload.
        game.call("QueryPurchases", pid + ":" + token);
        assertEquals(List.of(token + ":" + pid), sent("querySuccessCallBack"));
        game.call("QueryPurchases", pid + ":not-a-token");
        assertEquals(List.of(""), sent("queryFailCallBack"));
    }

    @Test
    public void consumeGoodConsumesOwnedPurchase() throws Exception {
        String token = ownedPurchase();
        UnityGame game = UnityGame.launch(activityClass);
        game.call("ConsumeGood", pid);
        assertEquals(List.of(token), sent("consumeSuccessCallback"));
        assertEquals(List.of(), owned(game));
    }

    @Test
    public void consumeGoodFailsWhenAnotherClientConsumedFirst() throws Exception {
        ownedPurchase();
        MainActivity other = (MainActivity) Robolectric.buildActivity(MainActivity.class).setup().get();
        UnityGame game = UnityGame.launch(activityClass);
        other.ConsumeGood(pid);
        game.call("ConsumeGood", pid);
        // The one success is the other client's consume, which runs when the game's call idles the
        // main looper, ahead of the game's own consume.
        assertEquals(1, sent("consumeSuccessCallback").size());
        assertEquals(List.of(""), sent("consumeFailCallback"));
        // Only MainAdrActivity logs this failure line.
        assertEquals(adr ? 1 : 0, logged("购买消耗失败 5"));
    }

    @Test
    public void searchAvailableGoodLogsTitle() throws Exception {
        UnityGame game = UnityGame.launch(activityClass);
        game.call("SearchAvailableGood", pid);
        assertEquals(1, logged(String.format("查询出物品列表 物品id: %s, title: Gem pack", pid)));
    }

    /** Buys the product through a MainActivity, which keeps it owned, and gives its token. */
    private String ownedPurchase() throws Exception {
        PlayStore.buyerPaysNextPurchase();
        UnityGame.launch(MainActivity.class).call("SearchAndPurchaseById", pid);
        // The token is the second field of id:token:orderId.
        return sent("paySuccessCallBack").get(0).split(":")[1];
    }

    /** The purchases of the product that the store still owns, as the activity's billing client sees them. */
    private List<Purchase> owned(UnityGame game) {
        // Reads the activity's private billingClient field by reflection, so the field name must
        // match the activity's.
        BillingClient client = ReflectionHelpers.getField(game.activity, "billingClient");
        List<Purchase> owned = new ArrayList<>();
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> purchases.stream().filter(p -> p.getProducts().contains(pid)).forEach(owned::add));
        // The stub client posts its answer to the main looper, so owned stays empty until the
        // looper is idled.
        shadowOf(getMainLooper()).idle();
        return owned;
    }
}
