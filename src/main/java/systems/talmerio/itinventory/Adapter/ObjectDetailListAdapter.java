/*
 * Renders the rows of an object detail list, picking a heading layout or a value layout for each
 * item by its type. A heading row shows its title. A value row shows a title plus either text or
 * an image decoded from Base64 in mText2. setEditMode stores a flag and redraws the list. getView
 * then reads that flag together with the item's mEditParams.mFlag to decide which add, edit or
 * remove icon to reveal. Each getView call inflates a fresh view and does not reuse convertView.
 */
package systems.talmerio.itinventory.Adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import systems.talmerio.itinventory.Entity.ObjectDetailItemAttribute;
import systems.talmerio.itinventory.Entity.ObjectDetailListItem;
import systems.talmerio.itinventory.R;

public class ObjectDetailListAdapter extends ArrayAdapter<ObjectDetailListItem> {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private List<ObjectDetailListItem> mStore;
    /**
     * Starts false, so no action icons show until setEditMode(true) is called.
     */
    private boolean editMode;

    public ObjectDetailListAdapter(Context context, int resource, List<ObjectDetailListItem> store) {
        // The superclass gets the same list as mStore, so the row count it reports matches the
        // positions getView reads.
        super(context, resource, 0, store);
        mStore = store;

        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Asks the list to request its rows again, so every visible row recomputes its icon
        // visibility under the new mode.
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ObjectDetailListItem currItem = mStore.get(position);
        View itemView = null;

        if (currItem.mType == ObjectDetailListItem.ITEM_TYPE.HEAD) {
            itemView = mInflater.inflate(R.layout.item_detail_head, parent, false);
            TextView headFieldTextView = (TextView) itemView.findViewById(R.id.textViewItemTitle);
            ImageView headFieldAddImageView = (ImageView) itemView.findViewById(R.id.imageViewItemAdd);

            headFieldTextView.setText(currItem.mText1);
            // The add icon appears only on a heading whose edit params are MULTIVALUE, and only in
            // edit mode; otherwise it keeps the layout's own visibility.
            if (this.editMode && currItem.mEditParams != null && currItem.mEditParams.mFlag == ObjectDetailItemAttribute.ENTRY_FLAG.MULTIVALUE) {
                headFieldAddImageView.setVisibility(View.VISIBLE);
            }

        } else {
            itemView = mInflater.inflate(R.layout.item_detail_normal, parent, false);
            TextView fieldTextView = (TextView) itemView.findViewById(R.id.textViewItemTitle);
            TextView fieldValueTextView = (TextView) itemView.findViewById(R.id.textViewItemContent);
            ImageView fieldValueImageView = (ImageView) itemView.findViewById(R.id.imageViewItem);
            ImageView fieldEditImageView = (ImageView) itemView.findViewById(R.id.imageViewItemEdit);
            ImageView fieldDeleteImageView = (ImageView) itemView.findViewById(R.id.imageViewItemRemove);

            // A null or empty title is hidden with GONE, so it takes no space in the row.
            if (currItem.mText1 != null && ! currItem.mText1.equals("")) {
                fieldTextView.setText(currItem.mText1);
            } else {
                fieldTextView.setVisibility(View.GONE);
            }
            // For image items, mText2 is decoded from Base64 into bytes and then into a bitmap,
            // and the text view is hidden so only the picture shows.
            if (currItem.mIsImage) {
                byte[] byteArray = Base64.decode(currItem.mText2, Base64.DEFAULT);
                fieldValueImageView.setImageBitmap(BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length));
                fieldValueImageView.setVisibility(View.VISIBLE);
                fieldValueTextView.setVisibility(View.GONE);
            } else if (currItem.mText2 != null && ! currItem.mText2.equals("")) {
                fieldValueTextView.setText(currItem.mText2);
            } else {
                fieldValueTextView.setVisibility(View.GONE);
            }

            // In edit mode, TEXT and DIALOG rows get the edit icon and MULTIVALUE rows get the
            // remove icon. READONLY and IMAGE rows, and rows without edit params, get neither.
            if (this.editMode && currItem.mEditParams != null) {
                if (currItem.mEditParams.mFlag == ObjectDetailItemAttribute.ENTRY_FLAG.TEXT || currItem.mEditParams.mFlag == ObjectDetailItemAttribute.ENTRY_FLAG.DIALOG
                ) {
                    fieldEditImageView.setVisibility(ImageView.VISIBLE);
                } else if (currItem.mEditParams.mFlag == ObjectDetailItemAttribute.ENTRY_FLAG.MULTIVALUE) {
                    fieldDeleteImageView.setVisibility(ImageView.VISIBLE);
                }
            }
        }

        return itemView;
    }
}
