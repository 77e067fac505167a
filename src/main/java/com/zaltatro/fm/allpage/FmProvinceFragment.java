/*
 * Lists the radio categories read from the local database, with two fixed entries placed at the
 * top, and opens FmLocationChannelFragment for the tapped category. When the database query
 * throws, the database file is deleted, re-extracted from the bundled source.zip asset and queried
 * again. The categories list is shared with CategoryAdapter, so row positions index it directly
 * and onDestroy empties it through the adapter.
 */
package com.zaltatro.fm.allpage;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.util.ZipExtractor;
import com.zaltatro.fm.common.FmBaseWorkerFragment;
import com.zaltatro.fm.db.dao.CategoryDao;
import com.zaltatro.fm.db.entity.Category;
import com.zaltatro.fm.util.DeviceUtils;
import com.zaltatro.fm.views.KGListView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FmProvinceFragment extends FmBaseWorkerFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private View rootView;
	private KGListView listView;
	private ImageButton backButton;
	private TextView titleText;
	private ImageButton menuButton;
	private CategoryAdapter adapter;
	private ArrayList<Category> categories;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fm_fragment_province, container, false);
		listView = (KGListView) rootView.findViewById(R.id.fm_province_list);
		backButton = (ImageButton) rootView.findViewById(R.id.fm_common_title_back_image);
		titleText = (TextView) rootView.findViewById(R.id.fm_common_title_txt);
		menuButton = (ImageButton) rootView.findViewById(R.id.fm_common_title_menu);
		backButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		menuButton.setOnClickListener(this);
		return rootView;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		titleText.setText("分类");
		categories = loadCategories();
		Category guojiatai = new Category();
		guojiatai.setName("国家台");
		guojiatai.setId(3);
		guojiatai.setOrder(1);
		Category wangluotai = new Category();
		wangluotai.setName("网络台");
		wangluotai.setId(1);
		wangluotai.setOrder(2);
		
		// When no list is available, no adapter is set and the list stays empty.
		if(categories !=null){
			// Both inserts go to index 0, so the entry with id 3 ends up first and the id 1 entry
			// second, ahead of every database category.
			categories.add(0,wangluotai);
			categories.add(0,guojiatai);
			adapter = new CategoryAdapter(context,categories);
			listView.setAdapter(adapter);
		}
	}

	@Override
	protected void handleWorkerMessage(Message msg) {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.fm_common_title_back_image) {
			finish(true);
		} else if (id == R.id.fm_common_title_menu) {
			showMenu(true);
		}
	}

	// If the category database cannot be read, it is restored from the bundled source.zip
	private ArrayList<Category> loadCategories() {
		ArrayList<Category> categoryList = null;
		try {
			categoryList = CategoryDao.getInstance().queryAll();
		} catch (Exception e) {
			// The old database file is removed before extraction so that the archive's copy
			// replaces it.
			FileUtil.deleteFile(DeviceUtils.getResourceDbPath(getActivity()));
			ZipExtractor unzip = new ZipExtractor();
			InputStream source = DeviceUtils.openAsset(getActivity(),"source.zip");
			String dbPath = DeviceUtils.getFilesParentPath(getActivity());
			unzip.extract(source, dbPath+"/", null);
			// A second failure here is not caught, and it propagates out of onActivityCreated.
			categoryList = CategoryDao.getInstance().queryAll();
			// Only the list rebuilt from the archive is sorted, in ascending order.
			Collections.sort(categoryList, categoryComparator);
		}
		return categoryList;
	}
	
	Comparator<Category> categoryComparator = new Comparator<Category>() {
		@Override
		public int compare(Category s1, Category s2) {
			// For orders 2 and 1 this returns 1, which places the order-1 category first. Equal
			// orders return 0.
			return s1.getOrder() > s2.getOrder() ? 1 : (s1.getOrder() < s2.getOrder() ? -1 : 0);
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			// The adapter holds the same list object as categories, so this empties both.
			adapter.clear();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(categories != null){
			// Positions index categories directly because it is the very list given to the
			// adapter, fixed entries included.
			Category category = categories.get(position);
			if(category != null){
				Bundle bundle = new Bundle();
				bundle.putParcelable("fm_location_category", category);
				startFragment(FmLocationChannelFragment.class,bundle);
			}
		}
	}
	
}
