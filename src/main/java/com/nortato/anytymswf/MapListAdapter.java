/*
 * Supplies a ListView with rows built from string-keyed maps, each showing the icon resource under
 * "icon" and the text under "name" and "note". A row is inflated only when no recycled view is
 * passed in, and a holder of its three child views rides in the row's tag, so recycled rows skip
 * the lookups. setItems stores the list itself, not a copy, and must run before getCount is
 * called.
 */
package com.nortato.anytymswf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MapListAdapter extends BaseAdapter {
    private Context context;
    List<Map<String, Object>> items;

    public MapListAdapter(Context context) {
        super();
        this.context = context;
    }

    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the map at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MapItemViewHolder mapViewHolder;

        if(convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.listitemlayout, null);
            mapViewHolder = new MapItemViewHolder();

            mapViewHolder.icon = convertView.findViewById(R.id.icon);
            mapViewHolder.nameText = convertView.findViewById(R.id.txtname);
            mapViewHolder.noteText = convertView.findViewById(R.id.txtnote);
            convertView.setTag(mapViewHolder);
        } else {
            mapViewHolder = (MapItemViewHolder)convertView.getTag();
        }

        // String.valueOf lets the icon be stored as an Integer or as a numeric string; a missing
        // key becomes "null", which parseInt rejects with NumberFormatException.
        mapViewHolder.icon.setImageResource(Integer.parseInt(String.valueOf(items.get(position).get("icon"))));
        mapViewHolder.nameText.setText(Objects.requireNonNull(items.get(position).get("name")).toString());
        mapViewHolder.noteText.setText(Objects.requireNonNull(items.get(position).get("note")).toString());

        return convertView;
    }

    static class MapItemViewHolder {
        ImageView icon;
        TextView nameText;
        TextView noteText;
    }
}
