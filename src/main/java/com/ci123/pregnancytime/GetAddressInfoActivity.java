/*
 * Loads the area table from the assets once as a JSON array of {province, city[]} objects, then
 * runs a two-step list over it. showProvinces fills the list with every province name. A tap on a
 * province calls showCities with that index, and a tap on a city returns both names. The field
 * province is the step marker that the tap handler and onBackPressed share: null means provinces
 * are showing. Non-null means the cities of that province are showing, so back returns to the
 * provinces instead of closing.
 */
package com.ci123.pregnancytime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ci123.pregnancytime.base.BaseActivity;
import com.ci123.pregnancytime.utils.HttpUtils;

/**
 * The area picker of UserInfo: a list of provinces, then the cities of the chosen one. It answers RESULT_OK
 * with the extras "province" and "city". The table is assets/area.json.
 */
public class GetAddressInfoActivity extends BaseActivity {

	private ListView listView;
	private TextView topTitle;
	private JSONArray areas;
	private String province = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_address_info);
		topTitle = (TextView) findViewById(R.id.top_title);
		listView = (ListView) findViewById(R.id.address_list);
		findViewById(R.id.back_btn_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		try {
			// A missing or malformed asset ends the activity with a RuntimeException, since every
			// later step indexes into areas.
			areas = new JSONArray(readAsset("area.json"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = (String) parent.getItemAtPosition(position);
				// The tapped position is a valid index into areas only because showProvinces
				// builds its names in the same order as the array.
				if (province == null) {
					showCities(position);
				} else {
					Intent intent = new Intent();
					intent.putExtra("province", province);
					intent.putExtra("city", name);
					setResult(RESULT_OK, intent);
					finish();
					overridePendingTransition(R.anim.right_in, R.anim.right_out);
				}
			}
		});
		showProvinces();
	}

	private void showProvinces() {
		// Clearing province is what makes the next tap count as a province choice again and lets
		// back close the screen.
		province = null;
		topTitle.setText("选择省份");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < areas.length(); i++) {
			names.add(areas.optJSONObject(i).optString("province"));
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private void showCities(int index) {
		JSONObject area = areas.optJSONObject(index);
		province = area.optString("province");
		topTitle.setText(province);
		JSONArray cities = area.optJSONArray("city");
		List<String> names = new ArrayList<String>();
		// Cities are listed in the order of the "city" array; optString turns a missing or null
		// entry into "".
		for (int i = 0; i < cities.length(); i++) {
			names.add(cities.optString(i));
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onBackPressed() {
		if (province != null) {
			showProvinces();
		} else {
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
		}
	}

	private String readAsset(String name) throws IOException {
		// Reads the whole asset stream through HttpUtils.readAll and decodes it as UTF-8 so the
		// Chinese names come out intact.
		return new String(HttpUtils.readAll(getAssets().open(name)), "UTF-8");
	}
}
