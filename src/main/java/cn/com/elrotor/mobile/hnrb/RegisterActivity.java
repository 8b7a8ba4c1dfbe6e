/*
 * Registers a new account from four input fields. The button runs local checks on nickname, phone
 * number and the two password boxes. Only when all checks pass does it post username, password and
 * mobile number with AQuery while a progress dialog is shown. The callback closes the dialog. On
 * state code 1 it stores the returned username, auth and user agent in the application's user
 * record, marks the user as logged in, returns RESULT_OK and finishes; any other outcome keeps the
 * screen open and shows a toast.
 */
package cn.com.elrotor.mobile.hnrb;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    private EditText inputNickName, inputPhoneNumber,  inputPS, confirmPS; // 昵称，手机号，密码，确认密码
    private Button register;      // 注册按钮
    private String action = null;
    private MyApplication mApp;
    private ProgressDialog progressDialog;
    private int mSex = 1; // 性别
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        action = getIntent().getStringExtra("action");
        mApp = (MyApplication) getApplication();
        // initView must follow setContentView, because it looks the views up in the register
        // layout and sets the titletv view inherited from BaseActivity.
        initView();
    }

    private void initView() {
        titletv.setText(R.string.register_hit);
        inputNickName = (EditText) findViewById(R.id.inputnickname);
        inputPhoneNumber = (EditText) findViewById(R.id.inputphonenumber);
        inputPS = (EditText) findViewById(R.id.inputpassword);
        confirmPS = (EditText) findViewById(R.id.inputconfirmps);
        register = (Button) findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parseRegisterData();
            }
        });
    }

    /***
     * 注册本地数据验证
     */
    private void parseRegisterData() {
        String uname = inputNickName.getText().toString();
        String phonenumber = inputPhoneNumber.getText().toString();
        String password = inputPS.getText().toString();
        String confirmps = confirmPS.getText().toString();
        // Every check runs even after one fails, and each failure overwrites errorinfo, so only
        // the last failing check's message is shown; an empty nickname together with mismatched
        // passwords shows only the mismatch message.
        boolean pass = true;
        String errorinfo = "";
        if (TextUtils.isEmpty(uname)) {
            pass = false;
            // The field label comes from resources with its colons removed, then the "cannot be
            // empty" text is appended.
            errorinfo = getString(R.string.register_hit_nickname).replace(":", "")+"不能为空！";
        }
        if (!TextUtils.isEmpty(phonenumber)) {
            // Only the length is tested, not the characters, so 10 or 12 characters fail here
            // while any 11 characters pass.
            if (phonenumber.length() != 11) {
                pass = false;
                errorinfo = getString(R.string.register_hit_phone).replace(":", "")+"应为11位！";
            }
        } else {
            pass = false;
            errorinfo = getString(R.string.register_hit_phone).replace(":", "")+"不能为空！";
        }

        // An empty box in either password field fails first; the equality test runs only when both
        // are filled and compares exactly, case included.
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmps)) {
            pass = false;
            errorinfo = getString(R.string.register_hit_ps).replace(":", "")+"不能为空！";
        } else if (!password.equals(confirmps)) {
            pass = false;
            errorinfo = "密码不一致，请重新输入!";
        }
        if (!pass) {
            Toast.makeText(this, errorinfo, Toast.LENGTH_SHORT).show();
        } else {        // 发起网络请求
            onRegister(uname, phonenumber, password, confirmps);
        }
    }

    /**
     * Any dialog still open is closed before a new indeterminate, cancelable one is opened, so
     * dialogs never stack and progressDialog always holds the newest.
     */
    private void showProgress() {
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.proress), true, true);
    }

    /**
     * Clears the field even when no dialog is showing, so the callback can call it whatever state
     * the dialog is in.
     */
    private void dismissProgress() {
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    // 提交注册，成功后保存登录状态
    private void onRegister(String uname, String phonenumber, String ps, String comfirmps) {
        // Records an analytics event before the request is sent.
        MobclickAgent.onEvent(this, "ONREGISTER");
        String url = "https://cms.newsportal.example/voccgi/app/mobile/bbsapi/ajax_register.php";
        AQuery aq = new AQuery(this);

        // The confirmation value is not sent; validation has already required it to equal the
        // password.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", uname);
        params.put("password", ps);
        params.put("mobile", phonenumber);
        showProgress();
        // AQuery runs this callback on the UI thread, so it can close dialogs, show toasts and
        // finish the activity directly.
        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(final String url, final JSONObject json, AjaxStatus status) {
                dismissProgress();
                if (null != json) {
                    int StateCode = 0;
                    String msg = "";
                    try {
                        // If statecode or message is missing, control jumps to the catch with
                        // StateCode still 0, so the toast below shows whatever msg holds.
                        StateCode = json.getInt("statecode");
                        msg = json.getString("message");
                        if (StateCode == 1) {
                            JSONObject data = json.getJSONObject("data");
                            String username = data.getString("username");
                            String auth = data.getString("auth");
                            String user_agent = data.getString("user_agent");
                            // The same user record, looked up by the returned username, gets all
                            // three values before save(); saveIsLogin then records the logged-in
                            // state.
                            MyApplication mapp = (MyApplication) getApplication();
                            mapp.getUser(username).user_agent = user_agent;
                            mapp.getUser(username).username = username;
                            mapp.getUser(username).auth = auth;
                            mapp.getUser(username).save();
                            ((MyApplication) getApplication()).saveIsLogin(username, auth, user_agent);
                            // RESULT_OK tells the launching screen that registration succeeded and
                            // the user is now logged in.
                            setResult(RESULT_OK);
                            RegisterActivity.this.finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Any state code other than 1 shows the server's message and keeps the form
                    // open for another try.
                    if (StateCode != 1) {
                        Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A null body means the request or its JSON parsing failed, so the AQuery
                    // status code is shown instead.
                    Toast.makeText(RegisterActivity.this, "Error:" + status.getCode(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // 事件处理函数
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
