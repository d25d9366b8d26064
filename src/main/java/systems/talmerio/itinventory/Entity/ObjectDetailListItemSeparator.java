package systems.talmerio.itinventory.Entity;

/**
 * Placeholder for category separating list items
 */
public class ObjectDetailListItemSeparator extends ObjectDetailListItem {
}
