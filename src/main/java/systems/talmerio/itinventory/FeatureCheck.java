/*
 * Decides which paid features are unlocked by merging three sources: flags cached in private
 * shared preferences, license codes supplied through managed app configuration and redeemed over
 * HTTP, and purchases reported by the billing library. The constructor only builds the fixed
 * feature list. init must run next, because it opens the preferences that unlockPurchase and the
 * redeem path write to. init starts two asynchronous purchase queries, and their handlers each
 * store a tri-state result that finish combines into one featureCheckReady call once both have
 * answered. isUnlocked then reads the in-memory flags.
 */
package systems.talmerio.itinventory;

import android.content.Context;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import systems.talmerio.itinventory.Entity.Feature;
import systems.talmerio.itinventory.Entity.StringValueItem;

class FeatureCheck {
    static final String FEATURE_BATCH = "batch";
    static final String FEATURE_EDITMODE = "editmode";

    private SharedPreferences mSettings;
    private BillingClient mBillingClient;
    private Context mContext;
    /**
     * Built once in the constructor; unlockPurchase and isUnlocked scan it in order and stop at
     * the first entry whose mSku matches.
     */
    final Feature mFeatures[];

    public interface featureCheckReadyListener {
        void featureCheckReady(boolean success);
    }
    /**
     * Optional; while it is null, finish returns early and no readiness is reported, so set it
     * before calling init to receive the result.
     */
    private featureCheckReadyListener listener = null;

    public interface redeemFinishedListener {
        void redeemFinishedListener(boolean success, String errorMessage);
    }

    /**
     * Null means that query has not answered yet, true means it returned OK, and false means it
     * failed; finish waits until both are non-null.
     */
    private Boolean processPurchasesResult = null, processSubscriptionsResult = null;

    /**
     * Set when billing setup answers, whether or not it succeeded; on success the purchase queries
     * may still be running at this point.
     */
    boolean isReady = false;

    FeatureCheck(Context ctx) {
        mContext = ctx;
        // Each entry takes a localized display title, a FEATURE_* constant and a dotted id; the
        // other methods compare caller strings and stored product ids against mSku.
        mFeatures = new Feature[] {
            new Feature(mContext.getString(R.string.edit_mode), FEATURE_EDITMODE, "systems.talmerio.itinventory.editmode"),
            new Feature(mContext.getString(R.string.batch_processing_workflows), FEATURE_BATCH, "systems.talmerio.itinventory.batch"),
        };
    }

    void setFeatureCheckReadyListener(featureCheckReadyListener listener) {
        this.listener = listener;
    }

    void init() {
        // Assigned here rather than in the constructor, so unlockPurchase and the redeem callback
        // depend on init having run first.
        mSettings = mContext.getSharedPreferences("ITINVENTORY", Context.MODE_PRIVATE);
        for (Feature feature : mFeatures) {
            // Cached flag key; for example, an mSku of "batch" gives "purchased-batch", and a key
            // that is absent reads as locked.
            String tag = "purchased-" + feature.mSku;
            feature.mUnlocked = mSettings.getBoolean(tag, false);
            Log.d("feature", tag + "->" + feature.mUnlocked);
        }

        RestrictionsManager restrictionsManager = (RestrictionsManager)mContext.getSystemService(Context.RESTRICTIONS_SERVICE);
        // Managed configuration bundle; for a key that is not set, getString returns null, which
        // the check below treats the same as an empty code.
        Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();

        // Redeem license codes provided via managed app configuration
        for (final Feature feature : mFeatures) {
            final String tag = "license-" + feature.mSku;
            String key = appRestrictions.getString(tag);
            // Features already unlocked skip redemption, so a configured code is sent only while
            // the cached flag is still false.
            if (!feature.mUnlocked && (key != null && !key.isEmpty())) {
                Log.d("feature", tag + " is set");
                // On success the feature is unlocked and cached in the same way as a bought
                // product.
                redeemCode(feature.mUnlockCodeSku, key, new redeemFinishedListener() {
                    @Override
                    public void redeemFinishedListener(boolean success, String errorMessage) {
                        if (success) {
                            unlockPurchase(feature.mSku);
                        }
                        Log.d("feature", tag + "->" + success);
                        // Also reports through finish, which stays silent unless both billing
                        // queries have already stored a result.
                        finish();
                    }
                });
            }
        }

        // Pending one-time purchases are allowed, and the update listener ignores purchases made
        // while connected; purchase state is read only through the queries below.
        mBillingClient = BillingClient.newBuilder(mContext).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).setListener (new PurchasesUpdatedListener() {
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
            }
        }).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // One-time products and subscriptions are queried separately, and the two
                // callbacks can arrive in either order, so each stores its own flag and calls
                // finish.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Check for own purchases

                    mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                            processPurchases(billingResult.getResponseCode(), list);
                        }
                    });
                    mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                            processSubscription(billingResult.getResponseCode(), list);
                        }
                    });

                    isReady = true;
                } else {
                    // On a failed setup the result flags stay null, so readiness is reported here
                    // directly instead of through finish.
                    isReady = true;
                    if (listener != null) {
                        listener.featureCheckReady(false);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Only unacknowledged purchases are sent, identified by their purchase token; the response
     * callback does nothing with the result.
     */
    static void acknowledgePurchase(BillingClient client, Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                }
            });
        }
    }

    /**
     * Unlocks every product id of each fully purchased item and acknowledges that item; pending
     * purchases are skipped, and an OK code with an empty list still counts as success.
     */
    private void processPurchases(int responseCode, List<Purchase> list) {
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    for (String sku : purchase.getProducts()) {
                        unlockPurchase(sku);
                        Log.d("feature", sku + "=true");
                    }
                    acknowledgePurchase(mBillingClient, purchase);
                }
            }
            processPurchasesResult = true;
        } else {
            processPurchasesResult = false;
        }
        finish();
    }

    /**
     * Acknowledges each purchased subscription and records whether the subscription query
     * succeeded; no feature flag is changed here.
     */
    private void processSubscription(int responseCode, List<Purchase> list) {
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    for (String sku : purchase.getProducts()) {
                    }
                    acknowledgePurchase(mBillingClient, purchase);
                }
            }
            processSubscriptionsResult = true;
        } else {
            processSubscriptionsResult = false;
        }
        finish();
    }

    /**
     * Example: if the one-time query returns OK and the subscription query fails, whichever
     * callback arrives first sees a null flag and returns without reporting, and the second sees
     * true and false and reports false.
     */
    private void finish() {
        if (listener == null) return;

        if (processPurchasesResult != null && processSubscriptionsResult != null) {
            if (processPurchasesResult && processSubscriptionsResult) {
                listener.featureCheckReady(true);
            } else {
                listener.featureCheckReady(false);
            }
        }
    }

    /**
     * Product ids that match no feature are ignored; a matching flag is set in memory and
     * persisted under the same "purchased-" key that init reads, and apply writes it
     * asynchronously.
     */
    public void unlockPurchase(String token) {
        for (Feature feature : mFeatures) {
            if (feature.mSku.equals(token)) {
                feature.mUnlocked = true;
                SharedPreferences.Editor edit = mSettings.edit();
                String tag = "purchased-" + feature.mSku;
                edit.putBoolean(tag, true);
                edit.apply();
                break;
            }
        }
    }

    /**
     * Reads only the in-memory flag; a name that matches no feature returns false.
     */
    public boolean isUnlocked(String feature) {
        for (Feature purchase : mFeatures) {
            if (purchase.mSku.equals(feature)) {
                return purchase.mUnlocked;
            }
        }
        return false;
    }

    /**
     * Sends the code and its feature id as headers, with an empty body, to the unlock_api URL. It
     * does not unlock anything itself; the caller does that when the callback reports success.
     */
    public void redeemCode(String codeSku, String unlockCode, final redeemFinishedListener redeemFinishedListener) {
        AsyncHttpRequest req = new AsyncHttpRequest(null);
        ArrayList<StringValueItem> headers = new ArrayList<>();
        headers.add(new StringValueItem("X-Unlock-Feature", codeSku));
        headers.add(new StringValueItem("X-Unlock-Code", unlockCode));
        final redeemFinishedListener callback = redeemFinishedListener;
        req.post(mContext.getString(R.string.unlock_api), headers, "", new AsyncHttpRequest.ReadyListener() {
            @Override
            public void ready(int responseCode, String response) {
                try {
                    switch (responseCode) {
                        // Only status 999 is handled as success; every other code is thrown so
                        // that it reaches the shared failure path below.
                        case 999:
                            { // Everything OK!
                            // A body that is not JSON, or that lacks licensee or remaining, throws
                            // JSONException, which also ends in the failure callback.
                            JSONObject json = new JSONObject(response);
                            String licensee = json.getString("licensee");
                            String remaining = json.getString("remaining");
                            SharedPreferences.Editor edit = mSettings.edit();
                            edit.putString("licensee", licensee);
                            edit.apply();

                            // The success text is the licensee, a blank line, and then the
                            // activations_remaining string with remaining substituted in.
                            String descriptionText = String.format(mContext.getString(R.string.activations_remaining), remaining);
                            callback.redeemFinishedListener(true, licensee + "\n\n" + descriptionText);
                        }
                            break;
                        default:
                            throw new Exception("Invalid status code: " + responseCode);
                    }
                } catch (Exception e) {
                    // Logs the cause together with the raw response, while the callback receives
                    // only a generic localized failure text.
                    Log.e("feature", e.getMessage() + " - " + response);
                    callback.redeemFinishedListener(false, mContext.getString(R.string.activation_failed_description));
                }
            }
        });
    }

}
