package cn.com.elrotor.mobile.hnrb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.elrotor.mobile.hnrb.unit.NewsItemInfo;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 专题列表，分页；点击打开专题
 */
public class TopicListActivity extends BaseActivity {
	private PullToRefreshListView mPullRefreshListView;
	private ArrayList<NewsItemInfo> mListData = new ArrayList<NewsItemInfo>();
	private ArrayAdapter<String> mAdapter;
	private Handler handler = new Handler();
	private int totalPages = 0;
	private int pageId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topnewsmorelist);
		titletv.setText(R.string.topic_title);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(Mode.BOTH);
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				pageId = 0;
				getTopicListData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (totalPages > pageId + 1) {
					pageId++;
					getTopicListData();
				} else {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TopicListActivity.this, "没有内容了！", Toast.LENGTH_SHORT).show();
							mPullRefreshListView.onRefreshComplete();
						}
					}, 300);
				}
			}
		});
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NewsItemInfo info = mListData.get((int) id);
				Intent i = new Intent(TopicListActivity.this, TopicNewsListActivity.class);
				i.putExtra("id", info.ID);
				i.putExtra("title", info.title);
				i.putExtra("pic", info.ypic);
				startActivity(i);
			}
		});
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		mPullRefreshListView.getRefreshableView().setAdapter(mAdapter);
		getTopicListData();
	}

	private void getTopicListData() {
		String url = "http://cms.news.example/cgi/app/mobile/mobilepush.php?action=get_zhtnews_list";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", pageId);
		params.put("limit", 10);
		new AQuery(this).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					try {
						JSONObject data = json.getJSONObject("data");
						totalPages = data.getInt("totalpages");
						if (pageId == 0) {
							mListData.clear();
							mAdapter.clear();
						}
						JSONArray value = data.getJSONArray("value");
						for (int i = 0; i < value.length(); i++) {
							JSONObject tmp = value.getJSONObject(i);
							NewsItemInfo info = new NewsItemInfo();
							info.ID = tmp.getString("ID");
							info.title = tmp.getString("title");
							info.ypic = tmp.optString("ypic");
							mListData.add(info);
							mAdapter.add(info.title);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (pageId > 0) {
						pageId--;
					}
					Toast.makeText(TopicListActivity.this, "Error:" + status.getCode(), Toast.LENGTH_LONG).show();
				}
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}
}
