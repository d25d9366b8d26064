package systems.talmerio.itinventory.Entity;

/**
 * Base of all detail list rows. Every row carries the category it belongs to.
 */
public abstract class ObjectDetailListItem {
    public String mCategory;
    // Subclass defines fields
}
