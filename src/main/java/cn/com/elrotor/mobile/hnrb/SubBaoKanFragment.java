/*
 * Shows newspapers in a two-column grid and lets the user subscribe or unsubscribe by tapping
 * them. onCreate fills mListData from the application's baokan list and marks each entry ok. After
 * onCreateView has built the grid and adapter, onActivityCreated fetches the server's list. It
 * appends papers that are neither subscribed nor default, then sorts default papers to the front.
 * A tap on a non-default paper sends its class id and current state, and only state code 1 flips
 * ok and adds or removes the paper in the application's list. The adapter holds the same mListData
 * list, so notifyDataSetChanged shows each change.
 */
package cn.com.elrotor.mobile.hnrb;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.elrotor.mobile.hnrb.unit.DensityUtil;
import cn.com.elrotor.mobile.hnrb.unit.NewsColumnInfo;
import cn.com.elrotor.mobile.hnrb.unit.NewsPaperInfo;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubBaoKanFragment extends Fragment {
    MyApplication mApp;
    private ProgressDialog proress = null;
    /**
     * Entries are only ever appended, in onCreate and getListData; after that only their ok flag
     * changes.
     */
    ArrayList<SubColumnInfo> mListData = new ArrayList<SubColumnInfo>();
    View contextView;
    private GridView mGridView;
    private CustomAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (MyApplication) getActivity().getApplication();
        // Seeded entries get type -1 and keep both the image resource id and the URL, so getView
        // can show a bundled image when imageId is positive.
        for (int i = 0; i < mApp.baokan.size(); i++) {
            NewsPaperInfo tmp = mApp.baokan.get(i);
            SubColumnInfo info = new SubColumnInfo(tmp.ClassCN, tmp.ID, -1,tmp.imageUrl,tmp.imageId);
            // Marked subscribed, so the first tap on one of these sends the flag 1.
            info.ok = true;
            mListData.add(info);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so mAdapter already exists when the request's callback calls
        // notifyDataSetChanged.
        getListData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contextView = inflater.inflate(R.layout.subitem, container, false);
        initView();
        return contextView;
    }

    private void initView() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;

        mGridView = (GridView) contextView.findViewById(R.id.grid);
        mGridView.setNumColumns(2);
        // Two columns, each half the screen width; getView sizes the images to fit inside them.
        mGridView.setColumnWidth(screenWidth / 2);
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id equals the position, because getItemId returns the position; the range check
                // keeps it inside mListData.
                if (null != mListData && mListData.size() > 0 &&  id >= 0 && id < mListData.size() ) {
                    // Taps on default papers do nothing, so default papers stay subscribed.
                    if (mApp.isDefaultBaoKan(mListData.get((int) id).ID)) {
                        return;
                    }
                    subAction((int) id);
                }
            }
        });
        mAdapter = new CustomAdapter(getActivity(), mListData);
        mGridView.setAdapter(mAdapter);
    }


    // 订阅或取消订阅报刊
    private void subAction(final int index) {
        String url = "https://cms.newsportal.example/voccgi/app/mobile/mobilepush.php?action=set_news_dingyue";
        int classid = mListData.get(index).ID;
        // Sends the state from before the tap: 1 when the paper is currently subscribed, 0 when it
        // is not.
        int okFlag = (mListData.get(index).ok) ? 1 : 0;
        AQuery aq = new AQuery(getActivity());
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("oauth_token", mApp.getUserAuth());
        params.put("classid", classid);
        params.put("cle", okFlag);

        if (null != proress && proress.isShowing()) {
            proress.dismiss();
        }
        proress = null;
        proress = new ProgressDialog(getActivity());
        proress.setMessage("请稍候......");
        proress.show();
        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(final String url, final JSONObject json, AjaxStatus status) {
                // The dialog is closed first, whatever the outcome of the request.
                if (null != proress && proress.isShowing()) {
                    proress.dismiss();
                }
                if (null != json) {
                    int StateCode = 0;
                    String msg = "";
                    try {
                        StateCode = json.getInt("statecode");
                        msg = json.getString("message");
                        // Local state changes only on success: a subscribed paper is removed from
                        // the application's list and an unsubscribed one is added, then ok is
                        // inverted to match.
                        if (StateCode == 1) {
                            if (mListData.get(index).ok)
                                mApp.delBaoKan(mListData.get(index));
                            else
                                mApp.addBaoKan(mListData.get(index));
                            mListData.get(index).ok = !mListData.get(index).ok;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // getActivity() is checked because the fragment may have been detached while
                    // the request ran, and a toast needs a context.
                    if (StateCode == 0 && getActivity() != null) {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                } else if (getActivity() != null) {
                    // 请求失败
                    Toast.makeText(getActivity(), "Error:" + status.getCode(), Toast.LENGTH_LONG).show();
                }
                // Runs on every outcome so the checkmarks redraw; after a failure ok is unchanged
                // and the old state shows again.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    // 获得用户的订阅列表
    private void getListData() {
        String url = "https://cms.newsportal.example/voccgi/app/mobile/mobilepush.php?action=get_dingyue_list";
        AQuery aq = new AQuery(getActivity());
        Map<String, Object> params = new HashMap<String, Object>();
        // Only the auth token is sent; the response's baokan array lists papers with title,
        // classid and image.
        params.put("oauth_token", mApp.getUserAuth());

        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(final String url, final JSONObject json, AjaxStatus status) {
                if (null != json) {
                    int StateCode = 0;
                    String msg = "";
                    try {
                        StateCode = json.getInt("statecode");
                        msg = json.getString("message");
                        if (StateCode == 1) {
                            JSONArray baokan = json.getJSONArray("baokan");
                            for (int i = 0; i < baokan.length(); i++) {
                                JSONObject tmp = baokan.getJSONObject(i);
                                String title = tmp.getString("title");
                                int classid = tmp.getInt("classid");
                                String image = tmp.getString("image");
                                // Server papers carry no bundled image, so imageId is -1 and
                                // getView loads them from the URL.
                                SubColumnInfo info = new SubColumnInfo(title, classid, NewsColumnInfo.typeNormal,image,-1);
                                // Skips papers already in the subscribed list and default papers,
                                // so each paper appears once in the grid.
                                if (!mApp.isSubBaoKan(classid) && !mApp.isDefaultBaoKan(classid)) {
                                    mListData.add(info);
                                }
                            }
                            // Collections.sort is stable, so apart from moving defaults forward,
                            // the order stays: seeded papers first, then server order.
                            Collections.sort(mListData, new SortByName());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (StateCode == 0 && getActivity() != null) {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                } else if (getActivity() != null) {
                    // 请求失败
                    Toast.makeText(getActivity(), "Error:" + status.getCode(), Toast.LENGTH_LONG).show();
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    // 默认报刊排在前面
    class SortByName implements Comparator<SubColumnInfo> {
        @Override
        public int compare(SubColumnInfo o1, SubColumnInfo o2) {
            // Maps each paper to 1 if it is a default and 0 if not, then returns second minus
            // first; a default o1 against a non-default o2 gives 0 - 1 = -1, so o1 sorts first,
            // and two of the same kind give 0 and keep their order.
            int firstDefault = (mApp.isDefaultBaoKan(o1.ID) ? 1 : 0 );
            int secondDefault = (mApp.isDefaultBaoKan(o2.ID) ? 1 : 0 );
            return secondDefault - firstDefault;
        }
    }

    class PaperInfo {
        public String ID;
        public String image;
    }

    // 列表适配器
    private class CustomAdapter extends BaseAdapter {
        Context mContext;
        private ArrayList<SubColumnInfo> mListData;
        int screenWidth = 0;
        AQuery aq;

        public CustomAdapter(Context context, ArrayList<SubColumnInfo> List) {
            this.mContext = context;
            mListData = List;
            DisplayMetrics dm = new DisplayMetrics();
            // Reads the screen width through the fragment's activity, so the adapter can be built
            // only while the fragment is attached.
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            aq = new AQuery(mContext);
        }

        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public Object getItem(int position) {
            return mListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; the grid's click handler relies on this to index
            // mListData.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            SubColumnInfo info = mListData.get(position);

            // Rows are recycled: a new view stores a ViewHolder in its tag and a reused view reads
            // it back, which avoids repeated view lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.subbaokanitem, null);
                holder.baokan = (ImageView) convertView.findViewById(R.id.baokan);
                holder.ok = (ImageView) convertView.findViewById(R.id.ok);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Two cells share the screen minus 40 dp; on a 1080 px wide screen at density 3, 40 dp
            // is 120 px, so width is (1080 - 120) / 2 = 480 and height is (int)(480 * 0.32692307)
            // = 156.
            int width = (screenWidth - DensityUtil.dip2px(mContext, 40)) / 2;
            int height = (int) (width * 0.32692307f);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width,height);
            holder.baokan.setLayoutParams(lp);
            // A positive resource id takes priority over the URL.
            if(info.imageId > 0) {
                aq.id(holder.baokan).image(info.imageId);
            } else if(!TextUtils.isEmpty(info.imageUrl)){
                // Loads the URL with memory and file caching, target width 0 (no down-scaling) and
                // the loading image as fallback; the same image is set as the background.
                aq.background(R.drawable.image_loading_small).id(holder.baokan).image(info.imageUrl, true, true, 0, R.drawable.image_loading_small);
            }
            // INVISIBLE keeps the checkmark's space, so the cell does not shift when the state
            // toggles.
            if ( info.ok ) {
                holder.ok.setVisibility(View.VISIBLE);
            } else {
                holder.ok.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }


        public class ViewHolder {
            public ImageView baokan;
            public ImageView ok; // 是否已订阅
        }
    }

    /**
     * Passes class id, image address, image resource id and title to NewsPaperInfo in that order
     * and also stores the image address in its own field; ok marks whether the paper is
     * subscribed.
     */
    class SubColumnInfo  extends NewsPaperInfo{
        public boolean ok = false;
        public String image;

        public SubColumnInfo(String title, int classid, int type,String image,int imageid) {
            super(classid,image,imageid,title);
            this.image = image;
        }
    }
}
