/*
 * Plain ViewHolder that only wraps the given item view, adding no behaviour.
 */
package com.brabelor.lib;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CommonHolder extends RecyclerView.ViewHolder {

    public CommonHolder(View itemView) {
        super(itemView);
    }
}
