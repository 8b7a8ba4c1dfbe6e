package cn.com.elrotor.mobile.hnrb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.elrotor.mobile.hnrb.unit.TimeConvert;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 报刊往期列表：选中一期后返回其 PublishTime
 */
public class NewsHistoryListActivity extends BaseActivity {
	private ArrayList<String> publishTimes = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		setContentView(listView);
		titletv.setText(R.string.history_title);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("PublishTime", publishTimes.get(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		getHistoryData(getIntent().getIntExtra("classid", 2144));
	}

	private void getHistoryData(int classid) {
		String url = "http://cms.paper.example/cgi/app/mobile/mobilepush.php?action=get_baokan_history";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("classid", classid);
		new AQuery(this).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json == null) {
					Toast.makeText(NewsHistoryListActivity.this, "Error:" + status.getCode(), Toast.LENGTH_LONG).show();
					return;
				}
				try {
					JSONArray data = json.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						String publishTime = data.getJSONObject(i).getString("PublishTime");
						publishTimes.add(publishTime);
						mAdapter.add(TimeConvert.getStrTime(publishTime, "yyyy/MM/dd"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
