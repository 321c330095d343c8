package c.e.a.errors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the in-app billing helper (the store is a host service): a store that answers unpaid.
 * Item details come from the SKUs the caller names; nothing is owned and a purchase flow ends unpaid,
 * unless a test's own call to recordPurchase has recorded that SKU as paid.
 */
public class BillingHelper {
    private static final Set<String> paidSkus = new HashSet<>();
    private boolean disposed;

    /** Test only: records that the user has paid for the SKU at the store. */
    public static void recordPurchase(String sku) {
        paidSkus.add(sku);
    }

    /** Test only: forgets the purchases that recordPurchase recorded. */
    public static void clearPurchases() {
        paidSkus.clear();
    }

    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(SetupFinishedListener listener) {
        listener.onIabSetupFinished(new BillingResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
            QueryInventoryListener listener) throws BillingException {
        checkNotDisposed();
        Inventory inventory = new Inventory();
        for (String sku : moreItemSkus) {
            inventory.details.put(sku, new SkuDetails(sku));
            if (paidSkus.contains(sku)) {
                inventory.purchases.put(sku, new Purchase(sku));
            }
        }
        listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener,
            String extraData) throws BillingException {
        checkNotDisposed();
        if (paidSkus.contains(sku)) {
            listener.onIabPurchaseFinished(new BillingResult(0, "Success"), new Purchase(sku));
        } else {
            listener.onIabPurchaseFinished(new BillingResult(1, "User canceled."), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() throws BillingException {
        disposed = true;
    }

    private void checkNotDisposed() throws BillingException {
        if (disposed) {
            throw new BillingException("Billing helper was disposed of.");
        }
    }

    public interface SetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }
}
