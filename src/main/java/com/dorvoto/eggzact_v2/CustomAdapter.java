/*
 * Adapts a list of ListItemDetails for an adapter view: count and items come straight from the
 * backing list, and getView fills one list_item row per position with an icon, a sender line and a
 * subject prefixed with "Status: ".
 */
package com.dorvoto.eggzact_v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter {
    private ArrayList<ListItemDetails> _data;
    Context _context;

    CustomAdapter(ArrayList<ListItemDetails> _data,Context _context)
    {
        this._data = _data;
        this._context = _context;
    }
    @Override
    public int getCount() {
        return _data.size();
    }

    @Override
    public Object getItem(int position) {
        return _data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the row positions, not values held by the items.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new row is inflated only when no recycled view is given; a recycled row still shows
        // old content, so all three fields are set again below.
        if(view == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.list_item,null);
        }
        ImageView icon = view.findViewById(R.id.icon);
        TextView from = view.findViewById(R.id.From);
        TextView subject = view.findViewById(R.id.subject);

        ListItemDetails details = _data.get(position);
        icon.setImageResource(details.icon);
        from.setText(details.from);
        subject.setText("Status: " +details.sub);

        return view;
    }
}
