/*
 * Binds a list of string maps to ListView rows, one row per map in list order, and reuses recycled
 * row views. The list is kept by reference and not copied, so changes to it show once
 * notifyDataSetChanged is called.
 */
package com.dalbevex.tenyear.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;

import java.util.List;
import java.util.Map;

/**
 * The memorial list (MemorialListActivity), one cell_memorial row per map in the order given:
 * its "name", "date" and "after" (the days until or since it).
 */
public class MemorialAdapter extends BaseAdapter {

    private Context mContext;
    private List<Map<String, String>> memorials;

    public MemorialAdapter(Context context, List<Map<String, String>> memorials) {
        mContext = context;
        this.memorials = memorials;
    }

    @Override
    public int getCount() {
        return memorials.size();
    }

    @Override
    public Map<String, String> getItem(int position) {
        return memorials.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The maps carry no id of their own, so the position serves as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is bound again in full, so every text and the name's color are set on
        // each call, not only when the row is inflated.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.cell_memorial, parent, false);
        }
        Map<String, String> memorial = memorials.get(position);
        TextView name = view.findViewById(R.id.name);
        name.setText(memorial.get("name"));
        Settings.UpdateFirstTextColor(name);
        ((TextView) view.findViewById(R.id.date)).setText(memorial.get("date"));
        ((TextView) view.findViewById(R.id.after)).setText(memorial.get("after"));
        return view;
    }
}
