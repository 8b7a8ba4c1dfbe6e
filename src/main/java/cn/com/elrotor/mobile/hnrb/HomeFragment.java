/*
 * Shows the application's shared news column list as swipeable tabs, one ItemFragment page per
 * column, plus a button for adding subscriptions that needs a logged-in user. onCreate takes the
 * column list from MyApplication and passes it to MyApplication.sortLanMu. onCreateView then
 * connects the pager adapter and the tab indicator to that list. onResume checks the application's
 * lanmuIsChange flag, reloads and re-sorts the list, refreshes both views and clears the flag. A
 * user who is not logged in is sent to LoginActivity for a result, and the subscription screen
 * opens only when that returns RESULT_OK.
 */
package cn.com.elrotor.mobile.hnrb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.com.elrotor.mobile.hnrb.unit.NewsColumnInfo;

import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class HomeFragment extends Fragment {
    private View contextView;
    private MyApplication mApp;
    private TabPageIndicator indicator;
    public  ViewPager       viewPager;
    private ArrayList<NewsColumnInfo> columnInfo;
    private LinearLayout    subAdd;
    /**
     * Links the login launch in tologin to the check in onActivityResult, so both must use this
     * same value.
     */
    private static final int requestCode_ToSubAdd = 6666;
    private FragmentPagerAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp =(MyApplication) getActivity().getApplication();
        // columnInfo refers to the list object held in mApp.lanmu, not a separate list.
        columnInfo=mApp.lanmu;
        MyApplication.sortLanMu(columnInfo);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contextView = inflater.inflate(R.layout.homefragment, container, false);
        subAdd = (LinearLayout) contextView.findViewById(R.id.subadd);
        subAdd.setVisibility(View.VISIBLE);

        subAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Login state is read when the button is clicked, not when the view is created.
                if (((MyApplication) getActivity().getApplication()).isLogin()){
                    toSubAdd();
                }else{
                    tologin();
                }
            }
        });
        // The child fragment manager makes the column pages belong to this fragment rather than to
        // the host activity.
        adapter=new TabPageIndicatorAdapter(HomeFragment.this);
        viewPager = (ViewPager) contextView.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        indicator = (TabPageIndicator) contextView.findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        return contextView;
    }

    /**
     * Builds one ItemFragment per entry of columnInfo, reading the list at call time so it follows
     * the reassignment in onResume.
     */
    class TabPageIndicatorAdapter extends FragmentPagerAdapter {
        public TabPageIndicatorAdapter(Fragment fragment) {
            super(fragment.getChildFragmentManager());
        }
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new ItemFragment();
            Bundle args = new Bundle();
            // The column's title, type and classid go to the page as arguments under the keys
            // "arg", "type" and "classid".
            args.putString("arg", columnInfo.get(position).title);
            args.putInt("type", columnInfo.get(position).type);
            args.putInt("classid", columnInfo.get(position).classid);
            // Only ad-carrying columns get "adclassid"; normal columns have no such argument.
            if (columnInfo.get(position).type == NewsColumnInfo.typeContainAd) {
                args.putInt("adclassid", columnInfo.get(position).adclassid);
            }

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ItemFragment f = (ItemFragment) super.instantiateItem(container, position);
            return f;
        }
        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter uses this id in the tag of the page fragment, so a column keeps
            // its fragment across reordering, and two columns with the same classid would share
            // one fragment.
            return columnInfo.get(position).classid;
        }
        @Override
        public int getItemPosition(Object object) {
            // Every page counts as changed, so notifyDataSetChanged makes ViewPager re-place all
            // pages, and the pages are found again by their classid-based tags.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Because getCount equals the list size, the modulo leaves a valid position unchanged;
            // with 5 columns, position 7 would map to 2.
            return columnInfo.get(position % columnInfo.size()).title;
        }

        @Override
        public int getCount() {
            return columnInfo.size();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("debug","HomeFragment mApp.lanmuIsChange="+(mApp==null?"null":mApp.lanmuIsChange));
        // LoginActivity sets this flag after it saves a new column list.
        if (mApp!=null&&mApp.lanmuIsChange) {
            columnInfo=mApp.lanmu;
            MyApplication.sortLanMu(columnInfo);
            adapter.notifyDataSetChanged();
            // The indicator keeps its own tab views, so it needs its own refresh in addition to
            // the adapter's.
            indicator.notifyDataSetChanged();
            // Clearing the flag keeps later resumes from rebuilding the pages when nothing has
            // changed.
            mApp.lanmuIsChange=false;
        }
    }

    private void toSubAdd() {
        MobclickAgent.onEvent(getActivity(), "ONCLICK_SUB");
        Intent i = new Intent(getActivity(), SubscriptionActivity.class);
        // SINGLE_TOP reuses the subscription activity if it is already at the top instead of
        // stacking a second one.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    private void tologin() {
        Intent i = new Intent(getActivity(), LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(i, requestCode_ToSubAdd);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // LoginActivity returns RESULT_OK after a successful login or registration; a cancelled
        // login opens nothing.
        if (requestCode_ToSubAdd == requestCode && resultCode == Activity.RESULT_OK) {
            toSubAdd();
        }
    }
}
