/*
 * One row of the more-list. The constructor inflates design_more_listitem into this layout, finds
 * its icon, title and content views and fills them from a MoreItem, keeping its type and info.
 * MoreAdapter builds it for new rows and calls the setters to refill recycled ones; type and info
 * are only stored and are not shown.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MoreItemView extends LinearLayout {
    
    Context context;
    
    private String icon;
    private MyNetworkImageView iconView;
    private TextView titleView;
    private TextView contentView;
    private String type;
    private String info;

    public MoreItemView(Context context, MoreItem item) {
    	
        super(context);
        
        this.context = context;
        
        LayoutInflater inflater;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true puts the layout's views inside this LinearLayout, which the
        // findViewById calls below depend on.
        inflater.inflate(R.layout.design_more_listitem, this, true);
        
        iconView = (MyNetworkImageView) findViewById(R.id.iv_more_Icon);
        titleView = (TextView) findViewById(R.id.tv_more_Title);
        contentView = (TextView) findViewById(R.id.tv_more_Content);
        
        // Goes through setIcon so the empty-icon case hides the image just as it does for recycled
        // rows.
        setIcon(item.icon);
        titleView.setText(item.title);
        contentView.setText(item.content);
        
        type = item.type;
        info = item.info;
    }
    
    public final void setContent(String content) {
        contentView.setText(content);
    }
    
    /**
     * source must not be null, because equals is called on it. emptyIcon hides the image; any
     * other value is appended to serverUrl plus imagePath to form the URL.
     */
    public final void setIcon(String source) {
    	icon = source;
        if (!icon.equals(indexs_list.emptyIcon)) {
        	iconView.setVisibility(View.VISIBLE);
        	iconView.setImageUrl(globals.serverUrl + indexs_list.imagePath + icon, tools.imageLoader);
        }
        else {
        	iconView.setVisibility(View.GONE);
        	// Clearing the URL keeps a recycled row from holding the previous row's image address.
        	iconView.setImageUrl(null, null);
        }
    }
    
    public final void setInfo(String info) {
    	this.info = info;
    }
    
    public final void setTitle(String title) {
        titleView.setText(title);
    }

    public final void setType(String type) {
    	this.type = type;
    }

}
