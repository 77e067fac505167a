/*
 * Backs a list of categories, one row per entry showing its name, and reuses recycled rows through
 * a holder stored in each row's tag. The list passed to the constructor is held by reference, so
 * clear() also empties the caller's list.
 */
package com.zaltatro.fm.allpage;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.fm.db.entity.Category;

import java.util.ArrayList;

public class CategoryAdapter extends BaseAdapter {

	private ArrayList<Category> categories;
	private LayoutInflater inflater;
	
	private Context context;

	@Override
	public Object getItem(int position) {
		return getCategory(position);
	}

	public CategoryAdapter(Context context,ArrayList<Category> datas) {
		// The inflater is looked up once here and reused for every row that has to be inflated.
		this.inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.categories = datas;
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	public Category getCategory(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Category category = categories.get(position);
		
		ViewHolder holder;
		
		// A row is inflated only when no recycled view is offered. Its TextView is found once and
		// cached in the holder, so reused rows skip findViewById.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.fm_province_item, null);
			holder.nameView = (TextView)convertView.findViewById(R.id.fm_province_item_text);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// A null entry leaves the row's current text, which on a recycled row is the previous
		// category's name.
		if(category !=null){
			holder.nameView.setText(category.getName());
		}
		
		return convertView;
	}
	
	static class ViewHolder{
		TextView nameView;
	}

	public void clear() {
		if (categories != null) {
			categories.clear();
		}
	}
}
