/*
 * Builds one row for each entry of a flat list of detail items, picking the layout and content
 * from the item's runtime type: heading, image, grouped multi-item, HTML, separator or plain text.
 * Each call inflates a fresh row and ignores convertView. Because the first matching instanceof
 * branch wins, a type that would also match a later check is drawn by the earlier branch. Edit
 * mode, switched through setEditMode, adds add, edit or remove icons and forces a redraw.
 * Non-heading rows then check their neighbours in the shared list to choose a rounded background,
 * so the rows between two headings look like one card.
 */
package systems.talmerio.itinventory.Ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import systems.talmerio.itinventory.Entity.ObjectDetailListItem;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemDate;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemDialog;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemDialogMulti;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemHead;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemHtml;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemImage;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemMulti;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemObject;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemObjectMulti;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemSeparator;
import systems.talmerio.itinventory.Entity.ObjectDetailListItemText;
import systems.talmerio.itinventory.R;

public class ObjectDetailListAdapter extends ArrayAdapter<ObjectDetailListItem> {
    private final LayoutInflater mInflater;
    /**
     * The list handed to the superclass; getView reads both the current item and its neighbours
     * from it, so it has to match what the adapter shows.
     */
    private final List<ObjectDetailListItem> mStore;
    private final Context mContext;
    /**
     * Starts false, so icons stay hidden until setEditMode(true) is called.
     */
    private boolean editMode;

    public ObjectDetailListAdapter(Context context, int resource, List<ObjectDetailListItem> objects) {
        super(context, resource, 0, objects);

        mStore = objects;
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * notifyDataSetChanged makes the list ask for every visible row again, so icons appear or
     * disappear without changing the data.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ObjectDetailListItem currentItem = mStore.get(position);

        // Headings skip the neighbour-based background step at the end of getView.
        boolean isHead = false;

        if (currentItem instanceof ObjectDetailListItemHead) {
            v = mInflater.inflate(R.layout.item_detail_head, parent, false);

            TextView titleView = v.findViewById(R.id.textViewItemTitle);
            ImageView addIcon = v.findViewById(R.id.imageViewItemAdd);

            ObjectDetailListItemHead item = (ObjectDetailListItemHead) currentItem;

            titleView.setText(item.mTitle);

            // The add icon becomes visible only for multi-value categories while editing;
            // otherwise it keeps the visibility set in the layout.
            if (editMode && item.mIsMultiValueCategory) {
                addIcon.setVisibility(View.VISIBLE);
            }

            isHead = true;
        } else if (currentItem instanceof ObjectDetailListItemImage) {
            ObjectDetailListItemImage item = (ObjectDetailListItemImage) currentItem;

            v = mInflater.inflate(R.layout.item_detail_normal, parent, false);

            TextView titleView = v.findViewById(R.id.textViewItemTitle);
            TextView contentView = v.findViewById(R.id.textViewItemContent);
            ImageView imageView = v.findViewById(R.id.imageViewItem);

            // Any opening CDATA marker is removed before Base64 decoding, and BitmapFactory then
            // turns the raw bytes into the bitmap shown in the row.
            byte[] decodedString = Base64.decode(item.mBase64Image.replace("<![CDATA[", ""), Base64.DEFAULT);
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
            imageView.setVisibility(View.VISIBLE);
            // Both text views are hidden so the image is the only content in the row.
            titleView.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);
        } else if (currentItem instanceof ObjectDetailListItemMulti) {
            ObjectDetailListItemMulti item = (ObjectDetailListItemMulti) currentItem;

            v = mInflater.inflate(R.layout.item_detail_normal, parent, false);

            LinearLayout itemsLayout = v.findViewById(R.id.linearLayoutItems);

            // Clears whatever the inflated layout already holds in this container before the
            // children are added one by one.
            itemsLayout.removeAllViews();

            // An explicit iterator is used so hasNext() can tell, after each child, whether
            // another child follows.
            Iterator<ObjectDetailListItem> iterator = item.mItems.iterator();

            while (iterator.hasNext()) {
                ObjectDetailListItem childItem = iterator.next();

                if (childItem instanceof ObjectDetailListItemText) {
                    ObjectDetailListItemText text = (ObjectDetailListItemText) childItem;
                    TextView titleView = new TextView(mContext);

                    titleView.setTextAppearance(mContext, R.style.AttributeTitleTextView);
                    titleView.setText(text.mTitle);

                    itemsLayout.addView(titleView);

                    TextView contentView = new TextView(mContext);

                    contentView.setTextAppearance(mContext, R.style.AttributeTextTextView);

                    // An empty value shows "-" for dialog, object and date kinds, so a picker
                    // field with nothing chosen still shows a mark; other kinds stay blank.
                    if (text.mText == null || text.mText.equals("")) {
                        if (text instanceof ObjectDetailListItemDialog
                                || text instanceof ObjectDetailListItemDialogMulti
                                || text instanceof ObjectDetailListItemObject
                                || text instanceof ObjectDetailListItemObjectMulti
                                || text instanceof ObjectDetailListItemDate) {
                            contentView.setText("-");
                        } else {
                            contentView.setText("");
                        }
                    } else {
                        contentView.setText(text.mText);
                    }

                    itemsLayout.addView(contentView);
                } else if (childItem instanceof ObjectDetailListItemHtml) {
                    TextView descriptionView = new TextView(mContext);

                    descriptionView.setTextAppearance(mContext, R.style.AttributeDescriptionTextView);
                    descriptionView.setText(((ObjectDetailListItemHtml) childItem).mContent);

                    itemsLayout.addView(descriptionView);
                } else if (childItem instanceof ObjectDetailListItemSeparator) {
                    Space separator = new Space(mContext);

                    // A separator child becomes a 50-pixel full-width gap, taller than the
                    // 20-pixel gap added between children.
                    separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));

                    itemsLayout.addView(separator);
                } else if (childItem instanceof ObjectDetailListItemImage) {
                    ObjectDetailListItemImage imageItem = (ObjectDetailListItemImage) childItem;
                    // Image children all write to the row's single image view, so when a group
                    // holds several images only the last one stays visible.
                    ImageView imageView = v.findViewById(R.id.imageViewItem);

                    byte[] decodedString = Base64.decode(imageItem.mBase64Image.replace("<![CDATA[", ""), Base64.DEFAULT);
                    imageView.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                    imageView.setVisibility(View.VISIBLE);
                }

                // A gap follows every child except the last; for example three children get two
                // 20-pixel spacers, and a separator child is followed by 50 plus 20 pixels.
                if (iterator.hasNext()) {
                    Space separator = new Space(mContext);

                    separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));

                    itemsLayout.addView(separator);
                }
            }
        } else if (currentItem instanceof ObjectDetailListItemHtml) {
            ObjectDetailListItemHtml item = (ObjectDetailListItemHtml) currentItem;

            v = mInflater.inflate(R.layout.item_detail_normal, parent, false);

            TextView titleView = v.findViewById(R.id.textViewItemTitle);
            TextView contentView = v.findViewById(R.id.textViewItemContent);

            // HTML rows have no title and show their content in the description text style.
            titleView.setVisibility(View.GONE);

            contentView.setTextAppearance(mContext, R.style.AttributeDescriptionTextView);
            contentView.setText(item.mContent);
        } else if (currentItem instanceof ObjectDetailListItemSeparator) {
            v = mInflater.inflate(R.layout.item_detail_normal, parent, false);

            TextView titleView = v.findViewById(R.id.textViewItemTitle);
            TextView contentView = v.findViewById(R.id.textViewItemContent);

            // A single space in each text view makes the row show as blank lines instead of its
            // content.
            titleView.setText(" ");
            contentView.setText(" ");
        } else if (currentItem instanceof ObjectDetailListItemText) {
            ObjectDetailListItemText item = (ObjectDetailListItemText) currentItem;

            v = mInflater.inflate(R.layout.item_detail_normal, parent, false);

            TextView titleView = v.findViewById(R.id.textViewItemTitle);
            TextView contentView = v.findViewById(R.id.textViewItemContent);

            // A null or empty title hides the title view, so the content moves to the top of the
            // row.
            if (item.mTitle == null || item.mTitle.equals("")) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(item.mTitle);
            }

            // Same rule as for text children in a group: an empty dialog, object or date value
            // shows "-", and other text kinds show nothing.
            if (item.mText == null || item.mText.equals("")) {
                if (item instanceof ObjectDetailListItemDialog
                        || item instanceof ObjectDetailListItemDialogMulti
                        || item instanceof ObjectDetailListItemObject
                        || item instanceof ObjectDetailListItemObjectMulti
                        || item instanceof ObjectDetailListItemDate) {
                    contentView.setText("-");
                } else {
                    contentView.setText("");
                }
            } else {
                contentView.setText(item.mText);
            }
        } else {
            // An unknown item type gets no row here; in edit mode a plain row is inflated for it
            // just below.
            v = null;
        }

        if (editMode) {
            if (v == null) {
                v = mInflater.inflate(R.layout.item_detail_normal, parent, false);
            }

            ImageView editIcon = v.findViewById(R.id.imageViewItemEdit);
            ImageView removeIcon = v.findViewById(R.id.imageViewItemRemove);

            // Items that are not read-only, whether group or text, get the edit icon. Read-only
            // groups get the remove icon instead, and read-only text items get neither.
            if ((currentItem instanceof ObjectDetailListItemMulti && !((ObjectDetailListItemMulti) currentItem).mReadOnly)
                || (currentItem instanceof ObjectDetailListItemText && !((ObjectDetailListItemText) currentItem).mReadOnly)) {
                editIcon.setVisibility(View.VISIBLE);
            } else if (currentItem instanceof ObjectDetailListItemMulti && ((ObjectDetailListItemMulti) currentItem).mReadOnly) {
                removeIcon.setVisibility(View.VISIBLE);
            }
        }

        // Neighbours decide the background, and headings and list ends count as group edges. With
        // [Head, A, B, C, Head, D]: A (heading before, item after) is first, B keeps the default,
        // C (item before, heading after) is last, and D (heading before, end after) is rounded on
        // both ends.
        if (!isHead) {
            ObjectDetailListItem previousItem = null;

            // The first row has no previous item, so it counts as the start of a group.
            if (position > 0) {
                previousItem = mStore.get(position - 1);
            }

            ObjectDetailListItem nextItem = null;

            // The bounds check stops the last row from reading past the list and makes it the end
            // of its group.
            if (position + 1 < mStore.size()) {
                nextItem = mStore.get(position + 1);
            }

            // items in the middle of a group keep the layout's default background
            if ((previousItem == null || previousItem instanceof ObjectDetailListItemHead) && (nextItem != null && !(nextItem instanceof ObjectDetailListItemHead))) {
                v.findViewById(R.id.relativeLayoutItemBackground).setBackground(mContext.getDrawable(R.drawable.rounded_corners_first));
            } else if ((previousItem != null && !(previousItem instanceof ObjectDetailListItemHead)) && (nextItem == null || nextItem instanceof ObjectDetailListItemHead)) {
                v.findViewById(R.id.relativeLayoutItemBackground).setBackground(mContext.getDrawable(R.drawable.rounded_corners_last));
            } else if ((previousItem == null || previousItem instanceof ObjectDetailListItemHead) && (nextItem == null || nextItem instanceof ObjectDetailListItemHead)) {
                v.findViewById(R.id.relativeLayoutItemBackground).setBackground(mContext.getDrawable(R.drawable.rounded_corners_both));
            }
        }

        return v;
    }
}
