package systems.talmerio.itinventory.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import systems.talmerio.itinventory.Entity.KeyValueItem;
import systems.talmerio.itinventory.R;

/**
 * This Adapter provides an array adapter for the spinner and listview using KeyValueItem instead of plain strings
 * Two views can be used to display the KeyValue Items by passing a resource id to the constructor
 */
public class OptionListAdapter extends ArrayAdapter<String> {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final int mResource;
    List<KeyValueItem> store;

    /**
     *  Constructor, sets the view resource
     */
    public OptionListAdapter(Context context, int resource, List store) {
        // store must hold KeyValueItem elements, because createItemView casts each position to
        // that type.
        super(context, resource, 0, store);
        this.store = store;

        mContext = context;
        mInflater = LayoutInflater.from(context);
        mResource = resource;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    /**
     * Shared by the closed spinner view and its dropdown, so both show the same text from
     * KeyValueItem.getValue(). A new view is inflated each call, so the highlight never carries
     * over to an unchecked row.
     */
    private View createItemView(int position, View convertView, ViewGroup parent) {
        View itemView = mInflater.inflate(mResource, parent, false);
        KeyValueItem currItem = store.get(position);
        TextView textViewItem = itemView.findViewById(R.id.spinnerItemText);
        textViewItem.setText(currItem.getValue());

        // ListView with checked items
        if ((parent instanceof ListView) && ((ListView) parent).isItemChecked(position)) {
            itemView.setBackgroundResource(R.color.colorAccent);
        }
        return itemView;
    }

}
