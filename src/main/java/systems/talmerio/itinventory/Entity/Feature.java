package systems.talmerio.itinventory.Entity;

/**
 * In-app feature with a purchase SKU and a separate unlock-code SKU. It always starts locked.
 */
public class Feature {

    public final String mDisplayName;
    public final String mSku;
    public final String mUnlockCodeSku;
    public boolean mUnlocked;


    /**
     * Constructor
     * @param displayName User readable display name
     * @param sku In-app SKU
     */
    public Feature(String displayName, String sku, String unlockCodeSku) {
        mUnlocked = false;
        mDisplayName = displayName;
        mSku = sku;
        mUnlockCodeSku = unlockCodeSku;
    }

}
