/*
 * Shows each list entry's text in one row layout, used for both the closed view and the drop-down
 * list; when the parent is a ListView, checked rows get the accent colour.
 */
package systems.talmerio.itinventory.Ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import systems.talmerio.itinventory.R;

public class OptionListAdapter extends ArrayAdapter<String> {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final int mResource;
    /**
     * The raw list given to the superclass; rows call toString() on its entries, so objects that
     * are not strings can be listed too.
     */
    List<Object> store;

    public OptionListAdapter(Context context, int resource, List objects) {
        super(context, resource, 0, objects);
        store = objects;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mResource = resource;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return this.createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return this.createItemView(position, convertView, parent);
    }

    private View createItemView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated every call; the layout resource must contain the spinnerItemText
        // view used below.
        View view = mInflater.inflate(mResource, parent, false);

        TextView textView = view.findViewById(R.id.spinnerItemText);
        textView.setText(store.get(position).toString());

        // Only a ListView parent can report checked positions; in any other parent, the background
        // stays as it was inflated.
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            if (listView.isItemChecked(position)) {
                view.setBackgroundResource(R.color.colorAccent);
            }
        }

        return view;
    }
}
