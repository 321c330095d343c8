/*
 * Decides whether the app or single features count as unlocked by copying in-app purchase state
 * into the default SharedPreferences. initBilling creates a BillingHelper whose setup callback
 * calls queryEnabledSkus, and inventoryListener sorts the answer into owned and unowned lists
 * through recordInventoryItem, which writes a color preference key for each owned SKU and removes
 * it for each unowned one. isAppLocked and isFeatureLocked read only those stored keys, re-running
 * initBilling when the static lastCheckTime is more than five minutes old. A purchase started by
 * launchPurchase returns through handleActivityResult to purchaseListener, which re-queries the
 * inventory on success, and UpdateListener is told once the lists are refilled.
 */
package app.backup;

import app.drawable.StringResources;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.pelvofen.mailapplib.activity.ApActivity;

import app.logging.Logger;
import app.navigation.Toaster;
import c.e.a.errors.BillingHelper;
import c.e.a.errors.BillingResult;
import c.e.a.errors.Inventory;
import c.e.a.errors.Purchase;
import c.e.a.errors.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {
	/**
	 * Shared by the Logger calls and the android.util.Log calls below.
	 */
	private static final String TAG = "c.e.a.t";
	
    // SKUs for our products
    public static final String multipleAccountsSku = AppConstants.multipleAccountsSku;
    public static final String wearAppSku = AppConstants.wearAppSku;
    private static final String textColorSku = AppConstants.textColorSku;
    private static final String headerColorSku = AppConstants.headerColorSku;
    private static final String footerColorSku = AppConstants.footerColorSku;
    private static final String footerOutlineSku = AppConstants.footerOutlineSku;
    private static final String materialFooterOutlineSku = AppConstants.materialFooterOutlineSku;
    public static final String soundSku = AppConstants.soundSku;
    public static final String vibrateSku = AppConstants.vibrateSku;
    public static final String contactsSku = AppConstants.contactsSku;
    public static final String blockerSku = AppConstants.blockerSku;
    public static final String blacklistSku = AppConstants.blacklistSku;
    private static final String unlimitedMessagesSku = AppConstants.unlimitedMessagesSku;
    private static final String unlimitedAliasesSku = AppConstants.unlimitedAliasesSku;
    public static final String ttsSku = AppConstants.ttsSku;
    public static final String repositionSku = AppConstants.repositionSku;
    public static final String languagesSku = AppConstants.languagesSku;
    public static final String whitelistSku = AppConstants.whitelistSku;
    
    /**
     * Null until initBilling runs, and null again after a successful dispose; launchPurchase and
     * handleActivityResult use it directly, so they need initBilling to have run first.
     */
    private BillingHelper billingHelper;
    private final SharedPreferences prefs;
    /**
     * Refilled only by a successful inventory query; when both lists are empty, initBilling treats
     * the inventory as not yet loaded and builds a new helper.
     */
    private final ArrayList<SkuDetails> unownedItems = new ArrayList<>();
	private final ArrayList<SkuDetails> ownedItems = new ArrayList<>();
	/**
	 * Assigned on every inventory callback, including failed ones, so it can be null after a
	 * failure; getItemDetails reads it.
	 */
	private Inventory inventory;
    // Track the last time we checked unlock status, so we don't check too frequently
    private static long lastCheckTime = 0l;
    
    private final Context context;
    
    public LicenseChecker(Context context) {
    	this.context = context;
    	
    	prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
    }
    
    /**
     * Builds the request only from SKUs whose Features2 flag is on; whitelistSku is never added.
     * The result arrives later on inventoryListener, and an exception from the request is only
     * printed, leaving the lists and preferences as they were.
     */
    private void queryEnabledSkus() {
    	if (AppConstants.locked) {
    		return;
    	}
    	List<String> moreSkus = new ArrayList<>();
    	if (Features2.multipleAccounts) {
    		moreSkus.add(multipleAccountsSku);
    	}
    	if (Features2.contacts) {
    		moreSkus.add(contactsSku);
    	}
    	if (Features2.wearApp) {
    		moreSkus.add(wearAppSku);
    	}
    	if (Features2.sound) {
    		moreSkus.add(soundSku);
    	}
    	if (Features2.vibrate) {
    		moreSkus.add(vibrateSku);
    	}
    	if (Features2.blocker) {
    		moreSkus.add(blockerSku);
    	}
    	if (Features2.blacklist) {
    		moreSkus.add(blacklistSku);
    	}
    	if (Features2.unlimitedMessages) {
    		moreSkus.add(unlimitedMessagesSku);
    	}
    	if (Features2.unlimitedAliases) {
    		moreSkus.add(unlimitedAliasesSku);
    	}
    	if (Features2.tts) {
    		moreSkus.add(ttsSku);
    	}
    	if (Features2.reposition) {
    		moreSkus.add(repositionSku);
    	}
    	if (Features2.languages) {
    		moreSkus.add(languagesSku);
    	}
    	if (Features2.textColor) {
    		moreSkus.add(textColorSku);
    	}
    	if (Features2.headerColor) {
    		moreSkus.add(headerColorSku);
    	}
    	if (Features2.footerColor) {
    		moreSkus.add(footerColorSku);
    	}
    	if (Features2.footerOutline) {
    		moreSkus.add(footerOutlineSku);
    	}
    	if (Features2.materialFooterOutline) {
    		moreSkus.add(materialFooterOutlineSku);
    	}
    	try {
            billingHelper.queryInventoryAsync(true, moreSkus, new ArrayList<String>(), inventoryListener);
    	} catch (Exception e1) {
    		e1.printStackTrace();
    	}
    }

    /**
     * Maps a SKU to the preference key that serves as its unlock flag; isAppLocked and
     * isFeatureLocked read the same literal strings, so a key changed here must change there too.
     * Any other SKU gives null.
     */
    private String getColorPrefKey(String sku) {
    	if (sku.equals(multipleAccountsSku)) {
    		return "widget_fg_color";
    	} else if (sku.equals(wearAppSku)) {
    		return "widget_bg_color";
    	} else if (sku.equals(soundSku)) {
    		return "widget_material_button_color";
    	} else if (sku.equals(vibrateSku)) {
    		return "widget_button_color";
    	} else if (sku.equals(contactsSku)) {
    		return "widget_button_text_color";
    	} else if (sku.equals(blockerSku)) {
    		return "widget_button_selected_text_color";
    	} else if (sku.equals(textColorSku)) {
    		return "widget_text_color";
    	} else if (sku.equals(headerColorSku)) {
    		return "widget_text_color_header";
    	} else if (sku.equals(footerColorSku)) {
    		return "widget_text_color_footer";
    	} else if (sku.equals(footerOutlineSku)) {
    		return "widget_text_outside_border_color_footer";
    	} else if (sku.equals(materialFooterOutlineSku)) {
    		return "widget_text_material_outside_border_color_footer";
    	} else if (sku.equals(blacklistSku)) {
    		return "widget_button_selected_text_color_inverted";
    	} else if (sku.equals(unlimitedMessagesSku)) {
    		return "widget_button_checked_text_color_inverted";
    	} else if (sku.equals(unlimitedAliasesSku)) {
    		return "widget_text_checked";
    	} else if (sku.equals(ttsSku)) {
    		return "widget_back_carrot_color";
    	} else if (sku.equals(repositionSku)) {
    		return "widget_back_carrot_color_light";
    	} else if (sku.equals(languagesSku)) {
    		return "widget_back_carrot_material_color_light";
    	} else if (sku.equals(whitelistSku)) {
    		return "widget_tablet_bg_color";
    	} 
    	return null;
    }
    
   // Listener that's called when we finish querying the items and subscriptions we own
    private final BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
			// Stored before the checks below, so a failed or empty result still replaces the
			// previous inventory.
			inventory = inv;
			Logger.debug(TAG, "Query Inventory Finished");
			if (result == null) {
				Logger.warn(TAG, "Inventory result empty");
				return;
			}
			if (result.isFailure()) {
				String message = result.getMessage();
				Logger.warn(TAG, "Inventory failed, message: " + message + ", response: " + result.getResponse());
				return;
			}
			if (inv == null) {
				Logger.error(TAG, "Inventory is empty");
				return;
			}
			// Lists are cleared only after the null and failure checks pass, so a failed query
			// keeps the previous lists and preferences; clearing first lets an item move from one
			// list to the other.
			unownedItems.clear();
			ownedItems.clear();
			// Fifteen SKUs are recorded; soundSku, languagesSku and whitelistSku are not, so their
			// preference keys are never written by this path.
			recordInventoryItem(inv, multipleAccountsSku);
			recordInventoryItem(inv, contactsSku);
			recordInventoryItem(inv, vibrateSku);
			recordInventoryItem(inv, wearAppSku);
			recordInventoryItem(inv, blockerSku);
			recordInventoryItem(inv, blacklistSku);
	    	recordInventoryItem(inv, unlimitedMessagesSku);
	    	recordInventoryItem(inv, unlimitedAliasesSku);
	    	recordInventoryItem(inv, ttsSku);
	    	recordInventoryItem(inv, repositionSku);
	    	recordInventoryItem(inv, textColorSku);
	    	recordInventoryItem(inv, headerColorSku);
	    	recordInventoryItem(inv, footerColorSku);
	    	recordInventoryItem(inv, footerOutlineSku);
	    	recordInventoryItem(inv, materialFooterOutlineSku);
			
			// Runs only after a successful refill, so the listener sees complete lists.
			if (updateListener != null) {
				updateListener.onUpdate();
			}
		}
	};

	/**
	 * Example: with details for textColorSku but no purchase, the item joins unownedItems and
	 * widget_text_color is removed; with a purchase, widget_text_color becomes "#FF000000", which
	 * alone makes isAppLocked return true. A SKU without details is logged and its key left
	 * unchanged.
	 */
	private void recordInventoryItem(Inventory inv, String sku) {
		if (inv.hasDetails(sku)) {
			SkuDetails item = inv.getSkuDetails(sku);
			if (!inv.hasPurchase(sku)) {
                unownedItems.add(item);
				// To disable when not purchased
                prefs.edit().remove(getColorPrefKey(sku)).apply();
			} else {
                ownedItems.add(item);
				// To enable when purchased
                prefs.edit().putString(getColorPrefKey(sku), "#FF000000").apply();
			}
		} else {
			Log.w(TAG, "No inventory found for sku: " + sku);
		}
	}
	
	// Called when a purchase flow finishes
	private final BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
		// A success re-queries the inventory so that recordInventoryItem writes the key for the
		// new purchase; a failure is only logged.
		@Override
		public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
			// If it's successful, refresh the inventory.
			if (result.isFailure()) {
				Logger.error(TAG, "Purchase failed: " + result.getMessage());
			} else {
				queryEnabledSkus();
			}
		}
	};
	
	/**
	 * Thirteen SKUs have their own body text; the color SKUs and anything else fall back to the
	 * generic body.
	 */
	private int getBodyResId(String sku) {
		if (sku.equals(multipleAccountsSku)) {
			return StringResources.iap_body_multiple_accounts;
		} else if (sku.equals(wearAppSku)) {
			return StringResources.iap_body_wear_app;
		} else if (sku.equals(soundSku)) {
			return StringResources.iap_sound;
		} else if (sku.equals(vibrateSku)) {
			return StringResources.iap_vibrate;
		} else if (sku.equals(contactsSku)) {
			return StringResources.iap_contacts;
		} else if (sku.equals(blockerSku)) {
			return StringResources.iap_blocker;
		} else if (sku.equals(blacklistSku)) {
			return StringResources.iap_blacklist;
		} else if (sku.equals(unlimitedMessagesSku)) {
			return StringResources.iap_unlimited_messages;
		} else if (sku.equals(unlimitedAliasesSku)) {
			return StringResources.iap_unlimited_aliases;
		} else if (sku.equals(ttsSku)) {
			return StringResources.iap_tts;
		} else if (sku.equals(repositionSku)) {
			return StringResources.iap_reposition;
		} else if (sku.equals(languagesSku)) {
			return StringResources.iap_languages;
		} else if (sku.equals(whitelistSku)) {
			return StringResources.iap_whitelist;
		}
		return StringResources.iap_body_generic;
	}
	
	/**
	 * Only the multiple-accounts and wear-app SKUs have their own title; every other SKU gets the
	 * generic one.
	 */
	private int getTitleResId(String sku) {
		if (sku.equals(multipleAccountsSku)) {
			return StringResources.iap_title_multiple_accounts;
		} else if (sku.equals(wearAppSku)) {
			return StringResources.iap_title_wear_app;
		}
		return StringResources.iap_title_generic;
	}
	
	/**
	 * 300000 ms is five minutes. Example: with lastCheckTime 0 the result is true; after a check
	 * at time T, T+299999 gives false and T+300001 gives true.
	 */
	private boolean isCheckDue() {
		// If more than 5 minutes since our last check, then do the check 
		return (System.currentTimeMillis() - lastCheckTime > 300000L);
	}
	
	/**
	 * Returns at once while AppConstants.locked is set. A new helper is built when none exists or
	 * both lists are still empty, so calls made before the first query fills the lists each start
	 * a fresh setup.
	 */
	public void initBilling() {
		if (AppConstants.locked) {
			return;
		}
		String licenseKey = AppConstants.base64PublicKey;

	    // Set up billing when there is no helper yet or no inventory has been loaded
	    if (billingHelper == null || (unownedItems.size() == 0 && ownedItems.size() == 0)) {
    		billingHelper = new BillingHelper(context, licenseKey);

			billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
				@Override
				public void onIabSetupFinished(BillingResult result) {
					if (!result.isSuccess()) {
						Log.d(TAG, "Problem setting up In-app Billing: " + result);
					}
					Log.d(TAG, "IAP SETUP: " + result);
					// Called even when setup failed, after the problem is logged.
					queryEnabledSkus();
				}
			});
    	}
	}
   
    // Launch purchase flow for purchase.
    public void launchPurchase(Activity activity, String sku) {
		// handleActivityResult passes this code back to the helper, which matches it to the
		// purchase flow.
		int RC_REQUEST = 10001; // request code for the purchase flow

	    try {
        	billingHelper.launchPurchaseFlow(activity, sku, RC_REQUEST, purchaseListener, "DEVELOPER_PAYLOAD_PLACEHOLDER");
	    } catch (BillingHelper.BillingException e) {
	    	e.printStackTrace();
	    }
	}
    
    /**
     * Set by setListener and cleared by clearListener; inventoryListener calls it only after a
     * successful refill.
     */
    private UpdateListener updateListener;
    public interface UpdateListener {
    	void onUpdate();
    }
    
    public void clearListener() {
    	updateListener = null;
    }
    
    /**
     * The positive button opens ApActivity through Toaster instead of calling launchPurchase; the
     * negative button only dismisses the dialog.
     */
    public void showPurchaseDialog(final Activity activity, String sku) {
    	AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(getTitleResId(sku));
		dialog.setMessage(activity.getString(getBodyResId(sku)));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(StringResources.products), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	Toaster.startActivity(activity, ApActivity.class);
				dialog.dismiss();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(StringResources.cancel), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
        dialog.show();
    }
    
    public void setListener(UpdateListener updateListener) {
    	this.updateListener = updateListener;
    }
    
    /**
     * The helper is set to null only when its dispose does not throw, so the next initBilling
     * builds a new one; the item lists are kept.
     */
    public void dispose() {
		if (billingHelper != null) {
			try {
				billingHelper.dispose();
				billingHelper = null;
			} catch (BillingHelper.BillingException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Returns the live list, so its contents change whenever inventoryListener refills it.
     */
    public List<SkuDetails> getUnownedItems() {
    	return unownedItems;
    }
    
    /**
     * Null before any inventory callback or when the last callback carried a null inventory.
     */
    public SkuDetails getItemDetails(String sku) {
    	if (inventory != null) {
    		return inventory.getSkuDetails(sku);
		}
    	return null;
    }
    
    public List<SkuDetails> getOwnedItems() {
    	return ownedItems;
    }
    
    /**
     * Returns whatever the helper reports for this request and result code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    	return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * True when AppConstants.locked is set, when features are disabled, or when the device's
     * ANDROID_ID is in AppConstants.recipientList; otherwise it may start a billing refresh and
     * returns true when any of the eighteen stored keys below is non-empty.
     */
    public boolean isAppLocked() {
    	if (AppConstants.locked) {
    		return true;
    	}
    	
    	if (!Features2.featuresEnabled) {
    		return true;
    	}
    	
    	// An exception while reading the ID is printed and the device is treated as not in the
    	// list.
    	try {
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    		boolean recipient = false;
    		
    		if (Arrays.asList(AppConstants.recipientList).contains(android_id)) {
        		recipient = true;
    		}
    		
    		if (recipient) {
    			return true;
    		}
    	} catch (Exception e1) {
    		e1.printStackTrace();
    	}
    	// The refresh is asynchronous, so this call still reads the keys as they were before it;
    	// lastCheckTime is stamped right away, before any query finishes.
    	if (isCheckDue()) {
            initBilling();
            lastCheckTime = System.currentTimeMillis();
    	}
        // True as soon as any purchased color key is stored
        return !(TextUtils.isEmpty(prefs.getString("widget_text_color", null)) &&
        		TextUtils.isEmpty(prefs.getString("widget_text_color_header", null)) &&
        		TextUtils.isEmpty(prefs.getString("widget_text_color_footer", null)) &&
        		TextUtils.isEmpty(prefs.getString("widget_text_outside_border_color_footer", null)) &&
        		TextUtils.isEmpty(prefs.getString("widget_text_material_outside_border_color_footer", null)) &&
        		TextUtils.isEmpty(prefs.getString("widget_fg_color", null)) &&
        		TextUtils.isEmpty(prefs.getString("widget_bg_color", null)) &&
        		TextUtils.isEmpty(prefs.getString("widget_material_button_color", null)) &&
        		TextUtils.isEmpty(prefs.getString("widget_button_color", null)) &&
        		TextUtils.isEmpty(prefs.getString("widget_button_text_color", null)) &&
        		TextUtils.isEmpty(prefs.getString("widget_button_selected_text_color", null)) &&
        		TextUtils.isEmpty(prefs.getString("widget_button_selected_text_color_inverted", null)) &&
        		TextUtils.isEmpty(prefs.getString("widget_button_checked_text_color_inverted", null)) &&
        		TextUtils.isEmpty(prefs.getString("widget_text_checked", null)) &&
        		TextUtils.isEmpty(prefs.getString("widget_back_carrot_color", null)) &&
				TextUtils.isEmpty(prefs.getString("widget_back_carrot_color_light", null)) &&
				TextUtils.isEmpty(prefs.getString("widget_back_carrot_material_color_light", null)) &&
				TextUtils.isEmpty(prefs.getString("widget_tablet_bg_color", null)));
    }
    
    /**
     * Checks in order: locked, first run, recipient device, then a due refresh, disabled features,
     * an older stored build number, any of five global keys and the package name each return true
     * before the per-feature switch.
     */
    public boolean isFeatureLocked(int feature) {
    	if (AppConstants.locked) {
    		return true;
    	}

		if (AppConstants.firstRun) {
			return true;
		}
		
    	try {
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    		boolean recipient = false;
    		if (Arrays.asList(AppConstants.recipientList).contains(android_id)) {
        		recipient = true;
    		}
    		
    		if (recipient) {
    			return true;
    		}
    	} catch (Exception e1) {
    		e1.printStackTrace();
    	}

		// If more than 5 minutes since our last check, then do the check
    	if (isCheckDue()) {
            initBilling();
            lastCheckTime = System.currentTimeMillis();
    	}
    	
    	if (!Features2.featuresEnabled) {
    		return true;
    	}
    	
        // A missing value reads as 0, so with any positive buildNumber a preference store without
        // it returns true.
        if (prefs.getInt("sherlock_version", 0) < AppConstants.buildNumber) {
			return true;
		}

		// Any of these five text color keys counts for every feature number.
		boolean globalUnlock = !TextUtils.isEmpty(prefs.getString("widget_text_color", null)) ||
				!TextUtils.isEmpty(prefs.getString("widget_text_color_header", null)) ||
				!TextUtils.isEmpty(prefs.getString("widget_text_color_footer", null)) ||
				!TextUtils.isEmpty(prefs.getString("widget_text_outside_border_color_footer", null)) ||
				!TextUtils.isEmpty(prefs.getString("widget_text_material_outside_border_color_footer", null));

        if (globalUnlock) {
			return true;
		}

		boolean isEnotifyPackage = AppConstants.packageName.equals("com.hermes.enotify");

		if (isEnotifyPackage) {
			return true;
		}

		// Each number reads one key: for example, feature 3 with widget_button_color stored as
		// "#FF000000" returns true. Number 13 has no case.
		switch (feature) {
			case 1:
        		return !TextUtils.isEmpty(prefs.getString("widget_fg_color", null));
        	case 2:
        		return !TextUtils.isEmpty(prefs.getString("widget_bg_color", null));
        	case 3:
        		return !TextUtils.isEmpty(prefs.getString("widget_button_color", null));
        	case 4:
        		return !TextUtils.isEmpty(prefs.getString("widget_button_text_color", null));
        	case 5:
        		return !TextUtils.isEmpty(prefs.getString("widget_button_selected_text_color", null));
        	case 6:
        		return !TextUtils.isEmpty(prefs.getString("widget_button_selected_text_color_inverted", null));
        	case 7:
        		return !TextUtils.isEmpty(prefs.getString("widget_button_checked_text_color_inverted", null));
        	case 8:
        		return !TextUtils.isEmpty(prefs.getString("widget_text_checked", null));
        	case 9:
        		return !TextUtils.isEmpty(prefs.getString("widget_back_carrot_color", null));
        	case 10:
				return !TextUtils.isEmpty(prefs.getString("widget_back_carrot_color_light", null));
			case 11:
				return !TextUtils.isEmpty(prefs.getString("widget_material_button_color", null));
			case 12:
				return !TextUtils.isEmpty(prefs.getString("widget_back_carrot_material_color_light", null));
        	case 14:
        		return !TextUtils.isEmpty(prefs.getString("widget_tablet_bg_color", null));
        }
        
    	// Only numbers outside 1 to 12 and 14 get here, and isEnotifyPackage is false at this
    	// point, so they return false.
    	return isEnotifyPackage;
    }

    /**
     * True when the purchase of the feature is recorded: the per-feature keys that
     * isFeatureLocked's switch reads, never while the app is locked.
     */
    public boolean hasFeature(int feature) {
        // The locked test is short-circuited first, so hasFeature is false while
        // AppConstants.locked is set even though isFeatureLocked returns true then.
        return !AppConstants.locked && isFeatureLocked(feature);
    }
}
