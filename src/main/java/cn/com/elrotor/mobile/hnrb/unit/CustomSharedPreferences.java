package cn.com.elrotor.mobile.hnrb.unit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Every method opens the named file in MODE_PRIVATE and writes with commit(), which blocks until
 * the data is on disk, so calls on the main thread wait for I/O.
 */
public class CustomSharedPreferences
{
    /**
     * @category 新增配置信息
     * @param context
     * @param preferencesName 配置信息文件名
     * @param key 配置信息关键字
     * @param value 要保存的值
     */
    public static void saveSharedPreferences(Context context, String preferencesName, String key, String value)
    {
        SharedPreferences uiInfo = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // 存入数据
        uiInfo.edit().putString(key, value).commit();
    }
    
    /**
     * @category 新增配置信息
     * @param context
     * @param preferencesName 配置信息文件名
     * @param key 配置信息关键字
     * @param value 要保存的值
     */
    public static void saveSharedPreferences(Context context, String preferencesName, String key, int value)
    {
        SharedPreferences uiInfo = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // 存入数据
        uiInfo.edit().putInt(key, value).commit();
    }
    
    /**
     * @category 读取配置信息
     * @param context
     * @param preferencesName 配置信息文件名
     * @param key 配置信息关键字
     */
    public static int getSharedPreferencesIntValue(Context context, String preferencesName, String key)
    {
        SharedPreferences uiInfo = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // 取出数据
        int value = uiInfo.getInt(key, 0);
        return value;
    }
    
    /**
     * @category 新增配置信息
     * @param context
     * @param preferencesName 配置信息文件名
     * @param key 配置信息关键字
     * @param value 要保存的值
     */
    public static void saveSharedPreferences(Context context, String preferencesName, String key, boolean value)
    {
        SharedPreferences uiInfo = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // 存入数据
        uiInfo.edit().putBoolean(key, value).commit();
    }
    
    /**
     * @category 获取某个Boolean的值
     * @param context
     * @param preferencesName 配置信息文件名
     * @param key 配置信息关键字
     * @return 返回当前的值
     */
    public static boolean getSharedPreferencesBooleanValueFromDefValue(Context context, String preferencesName, String key, boolean defValue)
    {
        SharedPreferences uiInfo = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // 取出数据
        boolean value = uiInfo.getBoolean(key, defValue);
        return value;
    }
    
    /**
     * @category 获取某个Boolean的值
     * @param context
     * @param preferencesName 配置信息文件名
     * @param key 配置信息关键字
     * @return 返回当前的值
     */
    public static boolean getSharedPreferencesBooleanValue(Context context, String preferencesName, String key)
    {
        SharedPreferences uiInfo = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // 取出数据
        boolean value = uiInfo.getBoolean(key, true);
        return value;
    }
    
    /**
     * @category HashMap
     * @param context
     * @param preferencesName 配置信息文件名
     * @param values
     */
    public static void saveSharedPreferences(Context context, String preferencesName, HashMap<String, String> values)
    {
        SharedPreferences uiInfo = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // 调用entrySet()方法返回映射项数组
        Set<Map.Entry<String, String>> set = values.entrySet();
        Iterator<Map.Entry<String, String>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            // Each entry gets its own editor and commit, so a failure partway through leaves the
            // earlier entries saved. An empty map writes nothing.
            uiInfo.edit().putString(entry.getKey(), entry.getValue()).commit();
        }
    }
    
    /**
     * @category 获取配置信息
     * @param context
     * @param preferencesName 配置信息文件名
     * @param key 配置信息关键字
     */
    public static String getSharedPreferencesValue(Context context, String preferencesName, String key)
    {
        SharedPreferences uiInfo = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // 取出数据
        String value = uiInfo.getString(key, "");
        return value;
    }
    
    /**
     * @category 清空配置信息
     * @param context
     * @param preferencesName 配置信息文件名
     */
    public static void clearSharedPreferences(Context context, String preferencesName)
    {
        SharedPreferences uiInfo = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // 清空数据
        uiInfo.edit().clear().commit();
    }
}
