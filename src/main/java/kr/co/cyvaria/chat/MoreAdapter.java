/*
 * Backs the MoreFragment list of server-sent items. MoreFragment adds rows to and clears items
 * directly, then calls notifyDataSetChanged. getView builds a new MoreItemView for a fresh row and
 * refills a recycled one from the item at that position.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public final class MoreAdapter extends BaseAdapter {
    
    private Context context;
    /**
     * Package-visible so MoreFragment's handler can append and clear rows; callers must notify the
     * adapter after each change.
     */
    List<MoreItem> items = new ArrayList<MoreItem>();
    
    public MoreAdapter(Context context) {
        this.context = context;
    }
    
    public final int getCount() {
        return items.size();
    }

	public final Object getItem(int position) {
		return items.get(position);
	}

	public final long getItemId(int position) {
		return position;
	}
	
	public final View getView(int position, View convertView, ViewGroup parent) {
		
        final MoreItemView itemView;
        if (convertView == null) {
            
            itemView = new MoreItemView(context, items.get(position));
        
        }
        else {
        	
            // convertView is cast without a check, which works while this list holds only rows
            // this adapter made. All five fields are reset so nothing from the previous row
            // survives.
            itemView = (MoreItemView) convertView;
            
            itemView.setIcon(items.get(position).icon);
            itemView.setTitle(items.get(position).title);
            itemView.setContent(items.get(position).content);
            itemView.setType(items.get(position).type);
            itemView.setInfo(items.get(position).info);
            
        }

        return itemView;
	}
    
}
