/*
 * Builds a full-width dropdown listing every category from CategoryDao, loaded synchronously when
 * create runs. Tapping a row passes that Category as a Parcelable under fm_location_category to
 * FmLocationChannelFragment, started through the hosting activity, and then dismisses the popup.
 */
package com.zaltatro.fm.popup;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zaltatro.android.R;
import com.zaltatro.common.base.AbsFrameworkActivity;
import com.zaltatro.fm.allpage.CategoryAdapter;
import com.zaltatro.fm.allpage.FmLocationChannelFragment;
import com.zaltatro.fm.db.dao.CategoryDao;
import com.zaltatro.fm.db.entity.Category;

import java.util.ArrayList;

/**
 * 分类下拉框：列出资源库里的分类，点一项打开该分类的频道页。
 */
public class CategoryPopupWindow extends PopupWindow {

	private CategoryPopupWindow(View contentView) {
		// The last argument makes the popup focusable, so it receives key events such as back.
		super(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
	}

	public static CategoryPopupWindow create(final FragmentActivity activity) {
		View view = LayoutInflater.from(activity).inflate(R.layout.fm_widget_category_popup, null);
		final CategoryPopupWindow popup = new CategoryPopupWindow(view);
		popup.setBackgroundDrawable(new ColorDrawable(
				activity.getResources().getColor(R.color.fm_mine_white)));
		// Together with the background drawable set above, this lets a touch outside the popup
		// dismiss it.
		popup.setOutsideTouchable(true);
		ArrayList<Category> categories = CategoryDao.getInstance().queryAll();
		final CategoryAdapter adapter = new CategoryAdapter(activity, categories);
		ListView listView = (ListView) view.findViewById(R.id.fm_widget_category_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The activity passed to create must be an AbsFrameworkActivity, or the cast below
				// throws ClassCastException when a row is tapped.
				Bundle bundle = new Bundle();
				bundle.putParcelable("fm_location_category", adapter.getCategory(position));
				((AbsFrameworkActivity) activity).startFragment(FmLocationChannelFragment.class,
						bundle);
				popup.dismiss();
			}
		});
		return popup;
	}
}
