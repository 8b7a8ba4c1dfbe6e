/*
 * Logs a user in by posting the entered username and password with AQuery, then stores the reply
 * on the shared MyApplication. When statecode is 1, it saves the user profile and login state. It
 * replaces the column list when at least one column parses and adds the returned newspapers. It
 * then finishes with RESULT_OK so the caller, such as HomeFragment, can continue. Any other
 * statecode shows the server's message, and a missing JSON reply shows the HTTP status code.
 * Registration is started for a result, and a successful registration also ends this screen with
 * RESULT_OK.
 */
package cn.com.elrotor.mobile.hnrb;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.elrotor.mobile.hnrb.unit.NewsColumnInfo;
import cn.com.elrotor.mobile.hnrb.unit.NewsPaperInfo;
import cn.com.elrotor.mobile.hnrb.unit.Utils;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private Button register;
    private Button login;
    private EditText inputID;
    private EditText inputPS;
    private ProgressDialog progress;
    /**
     * Matched in onActivityResult to recognise the return from RegisterActivity.
     */
    private static final int requestCode_ToRigester=3333;
    private String action=null;
    private MyApplication mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        action=getIntent().getStringExtra("action");
        mApp = (MyApplication) getApplication();
        initView();
    }
    private void initData(){

    }
    private void initView(){
        titletv.setText(R.string.login_hit);
        inputID=(EditText) findViewById(R.id.inputid);
        inputPS=(EditText) findViewById(R.id.inputpassword);
        register=(Button) findViewById(R.id.register);
        login=(Button) findViewById(R.id.login);
        register.setOnClickListener(onClick);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username=inputID.getText().toString();
                String password=inputPS.getText().toString();
                // When either field is empty, no request is sent and no message is shown.
                if(!TextUtils.isEmpty(username)&&!TextUtils.isEmpty(password)){
                    onLoginAction(username,password);
                }
            }
        });

    }
    private void showProgress(){
        // An earlier dialog is dismissed first so that at most one progress dialog is on screen;
        // the new one is cancelable, and cancelling it does not stop the request.
        if(progress!=null&&progress.isShowing()){
            progress.dismiss();
        }
        progress=null;
        progress = ProgressDialog.show(this, null, getResources().getString(R.string.proress), true, true);
    }

    private void dismissProgress(){
        // Safe to call when no dialog exists, because the callback always calls it first.
        if(progress!=null&&progress.isShowing()){
            progress.dismiss();
        }
        progress=null;
    }
    private View.OnClickListener onClick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the register button uses this listener; the login button has its own.
            switch (v.getId()) {
                case R.id.register:
                    Intent i = new Intent(LoginActivity.this, RegisterActivity.class);
                    startActivityForResult(i, requestCode_ToRigester);
                    break;

                default:
                    break;
            }
        }
    };
    private void onLoginAction(String username,String password){
        String url="https://api.newsapp.example/app/mobile/bbsapi/ajax_login.php";
        AQuery aq=new AQuery(LoginActivity.this);
        Map<String,Object> params=new HashMap<String, Object>();
        params.put("username", username);
        params.put("password", password);
        String userId = Utils.getBindUserId(this);
        String channelId = Utils.getBindChannelId(this);
        // The push binding ids are sent only when both are present, and "type" 0 is sent only with
        // them.
        if (!TextUtils.isEmpty(userId)&&!TextUtils.isEmpty(channelId)){
            params.put("userid",userId);
            params.put("channelId",channelId);
            params.put("type",0);
        }
        // The request runs asynchronously, so the dialog stays up until the callback dismisses it
        // in every outcome.
        showProgress();
        aq.ajax(url, params, JSONObject.class,new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                dismissProgress();
                if (json != null) {
                    // If reading statecode throws, StateCode stays 0 and msg stays empty, so an
                    // empty toast is shown. If a later step throws, StateCode is already 1, so
                    // there is no toast and the activity stays open.
                    int StateCode = 0;
                    String msg = "";
                    try {

                        StateCode = json.getInt("statecode");
                        msg = json.getString("message");
                        if (StateCode == 1) {
                            // login succeed
                            String username = json.getString("username");
                            String auth = json.getString("auth");

                            MyApplication mapp = (MyApplication) getApplication();

                            // Each profile field is written through getUser(username), and save()
                            // then stores the user.
                            mapp.getUser(username).photo = json.getString("photo");
                            mapp.getUser(username).mobile = json.getString("mobile");
                            mapp.getUser(username).uid = json.getString("uid");
                            mapp.getUser(username).user_agent = json.getString("user_agent");
                            mapp.getUser(username).username = username;
                            mapp.getUser(username).auth = auth;
                            mapp.getUser(username).save();

                            // Records the login with the auth token and user agent; HomeFragment's
                            // isLogin check depends on this state.
                            mapp.saveIsLogin(username, auth, mapp.getUser(username).user_agent);

                            JSONArray lanmu = json.getJSONArray("lanmu");
                            ArrayList<NewsColumnInfo> lm=new ArrayList<NewsColumnInfo>();
                            // Each column is parsed inside its own try, so a malformed entry is
                            // skipped and the remaining entries are still read.
                            for(int i =0;i<lanmu.length();i++){
                                NewsColumnInfo info;
                                try{
                                    JSONObject tmp = lanmu.getJSONObject(i);
                                    String title = tmp.getString("title");
                                    int classid = tmp.getInt("classid");
                                    int orders = tmp.getInt("orders");
                                    // Column classid 2080 is built as an ad-carrying column with
                                    // ad class id 2198, which HomeFragment passes to its page as
                                    // "adclassid"; every other column is normal.
                                    if (classid == 2080) {
                                        info = new NewsColumnInfo(orders, title, classid, NewsColumnInfo.typeContainAd, 2198);
                                    } else {
                                        info =new NewsColumnInfo(orders, title, classid, NewsColumnInfo.typeNormal);
                                    }
                                    lm.add(info);
                                }catch(Exception e){
                                }
                            }

                            // An empty or fully malformed list leaves the stored columns and the
                            // change flag untouched. Otherwise the stored list is cleared before
                            // the new one is saved, and the flag makes HomeFragment reload its
                            // tabs on its next onResume.
                            if (lm.size()>0){
                                NewsColumnInfo.clear(LoginActivity.this);
                                mapp.lanmu=lm;

                                mapp.lanmuIsChange=true;
                                NewsColumnInfo.savelist(mapp.lanmu);
                            }


                            // If "baokan" is missing, getJSONArray throws into the outer catch.
                            // The user and columns are already saved at that point, but no result
                            // is set and the screen stays open.
                            JSONArray baokan = json.getJSONArray("baokan");
                            for (int i =0;i<baokan.length();i++){
                                try{
                                    JSONObject tmp = baokan.getJSONObject(i);
                                    String title =tmp.getString("title");
                                    int classid = tmp.getInt("classid");
                                    // Only the classid and title come from the reply; the other
                                    // constructor arguments are fixed.
                                    NewsPaperInfo info = new NewsPaperInfo(classid, null, -1, title);
                                    mapp.addBaoKan(info);
                                }catch (Exception e){
                                }
                            }
                            setResult(RESULT_OK);
                            LoginActivity.this.finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (StateCode != 1)
                        Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                } else {
                    // With no JSON reply, the HTTP status code from AjaxStatus is the only detail
                    // shown.
                    Toast.makeText(LoginActivity.this, "Error:" +  status.getCode(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful registration counts as a login here, so RESULT_OK is passed on to this
        // activity's own caller.
        if (requestCode_ToRigester == requestCode && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
