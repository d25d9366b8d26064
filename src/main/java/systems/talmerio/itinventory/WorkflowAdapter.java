/*
 * Binds a list of Workflow objects to a spinner. Both the closed spinner and its drop-down rows
 * show each workflow's title, inflated from the layout resource given to the constructor.
 */
package systems.talmerio.itinventory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import systems.talmerio.itinventory.Entity.Workflow;

public class WorkflowAdapter extends ArrayAdapter<String>
{
    List<Workflow> store;

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final int mResource;

    /**
     * The raw list is passed to the ArrayAdapter base, which uses it for counts and items, and is
     * kept as store for the titles. Its elements are read as Workflow, not as String.
     */
    public WorkflowAdapter(Context context, int resource, List store)
    {
        super(context, resource, 0, store);
        this.store = store;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mResource = resource;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent)
    {
        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return createItemView(position, convertView, parent);
    }

    private View createItemView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated on every call; convertView is not reused.
        final View view = mInflater.inflate(mResource, parent, false);

        TextView tv = (TextView) view.findViewById(R.id.spinnerItemText);
        // The layout must contain a TextView with id spinnerItemText.
        tv.setText(store.get(position).title);

        return view;
    }
}
