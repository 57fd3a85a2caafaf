/*
 * Backs a grid of photo thumbnails loaded from local file paths through Universal Image Loader,
 * with an optional selection mode that shows a mark on each cell. Selection lives in each
 * PhotoItem's selected flag: toggleSelection flips it and updates the tapped cell at once, getView
 * redraws it on rebinding, and getSelectedItems collects flagged items in list order. Cells reuse
 * views through a holder kept in each view's tag.
 */
package com.nortato.anytymswf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class PhotoGridAdapter extends BaseAdapter 
{
	public class GalleryViewHolder
	{
		ImageView thumbnail;
		ImageView selectedMark;
	}
	
	private LayoutInflater inflater;
	ImageLoader imageLoader;
	private ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();

	private boolean selectionMode;
			
	public PhotoGridAdapter(Context context, ImageLoader imageLoader) 
	{
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = imageLoader;
	}
	
	public ArrayList<PhotoItem> getSelectedItems()
	{
		ArrayList<PhotoItem> selected = new ArrayList<PhotoItem>();
		
		for ( int i = 0; i < items.size(); i++ ) 
		{
			if ( items.get(i).selected ) 
				selected.add(items.get(i));
		}
		
		return selected;
	}
	
	/**
	 * v must be a cell made by getView, since its tag is read as the holder.
	 */
	public void toggleSelection(View v, int idx)
	{
		items.get(idx).selected = !items.get(idx).selected;
	
		GalleryViewHolder holder = (GalleryViewHolder)v.getTag();
		
		holder.selectedMark.setSelected(items.get(idx).selected);
	}
	
	/**
	 * Copies the given items into the adapter's own list, though the PhotoItem objects are shared;
	 * a null argument makes addAll throw, which the catch absorbs, leaving the grid empty before
	 * the refresh.
	 */
	public void setItems(ArrayList<PhotoItem> items)
	{
		try
		{
			this.items.clear();
			this.items.addAll(items);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		notifyDataSetChanged();
	}
	
	public void setSelectionMode(boolean selectionMode)
	{
		this.selectionMode = selectionMode;
	}	

	@Override
	public int getCount() 
	{
		return items.size();
	}

	@Override
	public PhotoItem getItem(int position) 
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		final GalleryViewHolder holder;
		
		if (convertView == null)
		{ 	
			convertView = inflater.inflate(R.layout.gallery_item, null);
	
			holder = new GalleryViewHolder();
			holder.thumbnail = convertView.findViewById(R.id.imgQueue);
			holder.selectedMark = convertView.findViewById(R.id.imgQueueMultiSelected);
			
			convertView.setTag(holder);
		}
		else
			holder = (GalleryViewHolder)convertView.getTag();

		holder.selectedMark.setVisibility(selectionMode? View.VISIBLE : View.GONE);

		holder.thumbnail.setTag(Integer.valueOf(position));
		
		try
		{
			imageLoader.displayImage("file://" + items.get(position).path, holder.thumbnail, new SimpleImageLoadingListener(){

                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                    // Shows the no_media placeholder while loading, so a recycled cell does not
                    // keep the previous photo.
                    holder.thumbnail.setImageResource(R.drawable.no_media);
                    super.onLoadingStarted(imageUri, view);
                }
            });

			if (selectionMode)
				holder.selectedMark.setSelected(items.get(position).selected);	
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	
		return convertView;
	}
}
