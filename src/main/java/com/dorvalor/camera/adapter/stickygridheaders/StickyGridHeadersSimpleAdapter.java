package com.dorvalor.camera.adapter.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A grid adapter whose items fall into sections: neighbouring items with the same header id share
 * one header, made by getHeaderView. StickyGridHeadersGridView shows such an adapter.
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

	long getHeaderId(int position);

	View getHeaderView(int position, View convertView, ViewGroup parent);
}
