/*
 * Settings screen that shows the size of the app's cached data, clears it on request, and opens
 * the help, recommendation, business and about pages. The size lookup and the clearing each run on
 * a plain background thread. Both report back through one Handler: message 1 means clearing
 * finished, and message 2 carries the size text in obj. onCreate starts the size lookup before
 * initView assigns cachesizeTv. This works because the Handler runs its messages on the main
 * thread only after onCreate has returned.
 */
package cn.com.elrotor.mobile.hnrb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.elrotor.mobile.hnrb.unit.DataCleanManager;

import com.umeng.analytics.MobclickAgent;

public class SettingsActivity extends BaseActivity {

    private LinearLayout apprecommend, about, business, clearcache;
    private ProgressDialog progress;
    private TextView cachesizeTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        onGetCacheSize();
        initView();
    }

    private void initView() {
        titletv.setText(R.string.settings_title);
        apprecommend = (LinearLayout) findViewById(R.id.apprecommend);
        cachesizeTv = (TextView) findViewById(R.id.cachesize);
        about = (LinearLayout) findViewById(R.id.about);
        business = (LinearLayout) findViewById(R.id.business);
        clearcache = (LinearLayout) findViewById(R.id.clearcache);
        LinearLayout userhelp = (LinearLayout) findViewById(R.id.usehelp);
        userhelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, HelpActivity.class);
                i.setAction("setting");
                startActivity(i);
            }
        });
        clearcache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearcache();
            }
        });
        apprecommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Web pages open in WebDetailActivity through the "url" extra; this one passes no
                // "title" extra, unlike the business and about entries.
                Intent i = new Intent(SettingsActivity.this, WebDetailActivity.class);
                i.putExtra("url", "http://app.newsportal.example/3g/api/?action=recommend&source=hnrb");
                startActivity(i);
            }
        });
        business.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, WebDetailActivity.class);
                i.putExtra("title", getString(R.string.business));
                i.putExtra("url", "http://paper.newsportal.example/mobile/about/swhz.html");
                startActivity(i);
            }
        });
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, WebDetailActivity.class);
                i.putExtra("title", getString(R.string.about));
                i.putExtra("url", "http://paper.newsportal.example/mobile/about/gywm.html");
                startActivity(i);
            }
        });
    }

    /**
     * Closes any open dialog before opening a new indeterminate, cancelable one, so progress only
     * ever refers to the newest.
     */
    private void showProgress() {
        if (null != progress && progress.isShowing()) {
            progress.dismiss();
        }
        progress = null;
        progress = ProgressDialog.show(this, null, getResources().getString(R.string.proress), true, true);
    }

    /**
     * Clears the field even if the user has already cancelled the dialog, so the handler can call
     * it unconditionally.
     */
    private void dismissProgress() {
        if (null != progress && progress.isShowing()) {
            progress.dismiss();
        }
        progress = null;
    }
    /***
     * 清除缓存
     */
    private void onClearcache() {
        // Records an analytics event, then does the clearing off the main thread.
        MobclickAgent.onEvent(this, "ONCLEARCACHE");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // When cleaning returns, message 1 tells the handler to close the dialog and show
                // a zero size.
                DataCleanManager.cleanApplicationData(SettingsActivity.this);
                handler.sendEmptyMessage(1);
            }
        });
        showProgress();
        thread.start();
    }
    private void onGetCacheSize(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The size text comes back already formatted by DataCleanManager and is passed
                // unchanged in obj with what set to 2.
                String size = DataCleanManager.getCacheSize(SettingsActivity.this);
                Message msg = new Message();
                msg.what = 2;
                msg.obj = size;
                handler.sendMessage(msg);
            }
        });
        thread.start();
    }


    // 清理异步类
    private class clearAsyncTask extends AsyncTask<String, Void, String> {
        String path = "";
        private ProgressDialog mpDialog;
        private Context mContext;

        public clearAsyncTask(Context context) {
            this.mContext = context;
        }

        /**
         * A cancelable spinner with a fixed "please wait" message, built from the context given to
         * the constructor.
         */
        private void showProgressDialog() {
            mpDialog = new ProgressDialog(mContext);
            mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mpDialog.setMessage("请稍候......");
            mpDialog.setIndeterminate(false);
            mpDialog.setCancelable(true);
            mpDialog.show();
        }

        /**
         * Skips dismiss when the spinner was never created or the user has already cancelled it.
         */
        private void hideProgressDialog() {
            if (mpDialog != null && mpDialog.isShowing()) {
                mpDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            SystemClock.sleep(200);// 延时
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            hideProgressDialog();
        }
    }

    /**
     * Created as a field while the activity is built on the main thread, so it binds to the main
     * looper and handleMessage may update views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Clearing finished: closes the dialog and shows zero rather than measuring the
                // size again.
                case 1:
                    dismissProgress();
                    cachesizeTv.setText("0.00B");
                    break;
                // Size result: obj holds the text made by the worker thread.
                case 2:
                    String size = (String)msg.obj;
                    cachesizeTv.setText(size);
                    break;
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
