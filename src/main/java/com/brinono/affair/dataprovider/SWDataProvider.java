package com.brinono.affair.dataprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.brinono.affair.Application;
import com.brinono.affair.R;
import com.brinono.swutils.SWJSONArray;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.SWUtils;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * The backend API and the locally saved state.
 *
 * Every request is a POST to api_url + the method's name, with the params as a JSON body plus the
 * saved "access_token". The reply is {"code":200,"msg":"...","data":...}; the callback gets code,
 * msg and the whole reply on the main thread.
 */
public class SWDataProvider {

    static final Random random = new Random();

    static SharedPreferences prefs() {
        return Application.getContext().getSharedPreferences("SWDataProvider", Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key.
     */
    static void save(String key, Object value) {
        prefs().edit().putString(key, value != null ? value.toString() : null).apply();
    }

    /**
     * Blocking POST; null when the request or the parsing fails.
     */
    static SWJSONObject request(String methodName, SWJSONObject params) {
        SWJSONObject result = null;
        try {
            SWJSONObject body = params != null ? new SWJSONObject(params.toString()) : new SWJSONObject();
            String token = getAccessToken();
            if (token != null) {
                body.put("access_token", token);
            }

            URL url = new URL(Application.getContext().getString(R.string.api_url) + methodName);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();

            InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            is.close();
            conn.disconnect();
            result = new SWJSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    static void post(final String methodName, final SWJSONObject params, final APICallback callback) {
        SWUtils.RunOnBackgroundThread(new SWUtils.SWBlock() {
            @Override
            public void run() {
                final SWJSONObject response = request(methodName, params);
                SWUtils.RunOnMainThread(new SWUtils.SWBlock() {
                    @Override
                    public void run() {
                        if (response != null) {
                            callback.complete(response.getInt("code"), response.getString("msg"), response);
                        } else {
                            callback.complete(0, null, null);
                        }
                    }
                });
            }
        });
    }

    // ---- account ----

    public static void login(SWJSONObject params, APICallback callback) {
        post("login", params, callback);
    }

    public static void register(SWJSONObject params, APICallback callback) {
        post("register", params, callback);
    }

    public static void forgetPassword(SWJSONObject params, APICallback callback) {
        post("forgetPassword", params, callback);
    }

    public static void changePassword(SWJSONObject params, APICallback callback) {
        post("changePassword", params, callback);
    }

    public static void sendAuthCode(SWJSONObject params, APICallback callback) {
        post("sendAuthCode", params, callback);
    }

    public static void bindPhone(SWJSONObject params, APICallback callback) {
        post("bindPhone", params, callback);
    }

    // ---- profiles ----

    /**
     * Null params ask for the signed-in user's own profile, which is then saved as the user info,
     * and its "prompts" (news not yet seen) as the prompts.
     */
    public static void getProile(final SWJSONObject params, final APICallback callback) {
        post("getProile", params, new APICallback() {
            @Override
            public void complete(int resultCode, String msg, SWJSONObject response) {
                if (params == null && 200 == resultCode && response.getJSONObject("data") != null) {
                    saveUserInfo(response.getJSONObject("data"));
                    savePrompts(response.getJSONObject("data").getJSONObject("prompts"));
                }
                callback.complete(resultCode, msg, response);
            }
        });
    }

    public static void updateProfile(SWJSONObject params, APICallback callback) {
        post("updateProfile", params, callback);
    }

    public static void getPrivatePhotos(SWJSONObject params, APICallback callback) {
        post("getPrivatePhotos", params, callback);
    }

    public static void uploadPhoto(SWJSONObject params, APICallback callback) {
        post("uploadPhoto", params, callback);
    }

    public static void deletePhoto(SWJSONObject params, APICallback callback) {
        post("deletePhoto", params, callback);
    }

    // ---- users ----

    public static void getUserList(SWJSONObject params, APICallback callback) {
        post("getUserList", params, callback);
    }

    public static void followUser(SWJSONObject params, APICallback callback) {
        post("followUser", params, callback);
    }

    public static void unfollowUser(SWJSONObject params, APICallback callback) {
        post("unfollowUser", params, callback);
    }

    public static void blockUser(SWJSONObject params, APICallback callback) {
        post("blockUser", params, callback);
    }

    public static void unblockUser(SWJSONObject params, APICallback callback) {
        post("unblockUser", params, callback);
    }

    public static void unlockChat(SWJSONObject params, APICallback callback) {
        post("unlockChat", params, callback);
    }

    public static void getSeeMeList(SWJSONObject params, APICallback callback) {
        post("getSeeMeList", params, callback);
    }

    public static void getFolloweesList(SWJSONObject params, APICallback callback) {
        post("getFolloweesList", params, callback);
    }

    public static void getFollowersList(SWJSONObject params, APICallback callback) {
        post("getFollowersList", params, callback);
    }

    public static void getBlockedUserList(SWJSONObject params, APICallback callback) {
        post("getBlockedUserList", params, callback);
    }

    // ---- statuses ----

    public static void getTrystList(SWJSONObject params, APICallback callback) {
        post("getTrystList", params, callback);
    }

    public static void createTryst(SWJSONObject params, APICallback callback) {
        post("createTryst", params, callback);
    }

    public static void deleteTryst(SWJSONObject params, APICallback callback) {
        post("deleteTryst", params, callback);
    }

    // ---- coins and orders ----

    public static void getFreeStatus(SWJSONObject params, APICallback callback) {
        post("getFreeStatus", params, callback);
    }

    public static void getFreeCoin(SWJSONObject params, APICallback callback) {
        post("getFreeCoin", params, callback);
    }

    public static void getOrderNo(SWJSONObject params, APICallback callback) {
        post("getOrderNo", params, callback);
    }

    // ---- uploads ----

    /**
     * Blocking, so it must run off the main thread. The body is {"bucket": bucket}; the reply's
     * data is {"token": "..."}. Returns null on failure.
     */
    public static String getQiniuToken(String bucket) {
        SWJSONObject params = SWJSONObject.fromString("{}");
        params.put("bucket", bucket);
        SWJSONObject response = request("getQiniuToken", params);
        String token = null;
        if (response != null && 200 == response.getInt("code") && response.getJSONObject("data") != null) {
            token = response.getJSONObject("data").getString("token");
        }
        return token;
    }

    /**
     * Uploads go to http://<upload_host>/ from the server settings.
     */
    public static UploadManager uploadManager() {
        String host = Application.getContext().getString(R.string.upload_host);
        Configuration config = new Configuration.Builder().zone(new FixedZone(new String[]{host})).useHttps(false).build();
        return new UploadManager(config);
    }

    // ---- saved state ----

    public static String getAccessToken() {
        return prefs().getString("access_token", null);
    }

    public static void saveAccessToken(String accessToken) {
        save("access_token", accessToken);
    }

    /**
     * A fresh copy on every call; null when nobody is signed in.
     */
    public static SWJSONObject getUserInfo() {
        return SWJSONObject.fromString(prefs().getString("user_info", null));
    }

    public static void saveUserInfo(SWJSONObject info) {
        save("user_info", info);
    }

    public static void saveAccountInfo(SWJSONObject info) {
        save("account_info", info);
    }

    /**
     * A fresh copy on every call; an empty object when none was saved.
     */
    public static SWJSONObject getNearSearchOptions() {
        return SWJSONObject.fromString(prefs().getString("near_search_options", "{}"));
    }

    public static void saveNearSearchOptions(SWJSONObject options) {
        save("near_search_options", options);
    }

    public static SWJSONObject getStatusSearchOptions() {
        return SWJSONObject.fromString(prefs().getString("status_search_options", "{}"));
    }

    public static void saveStatusSearchOptions(SWJSONObject options) {
        save("status_search_options", options);
    }

    /**
     * Counts of news not yet seen, e.g. {"visit":2,"follow":1}; null when none were saved.
     */
    public static SWJSONObject getPrompts() {
        return SWJSONObject.fromString(prefs().getString("prompts", null));
    }

    public static void savePrompts(SWJSONObject prompts) {
        save("prompts", prompts);
    }

    /**
     * The saved app config. Until one is saved this returns null and fetches it (api
     * "getAppConfig") for later calls.
     */
    public static SWJSONObject getAppConfig() {
        SWJSONObject config = SWJSONObject.fromString(prefs().getString("app_config", null));
        if (config == null) {
            post("getAppConfig", null, new APICallback() {
                @Override
                public void complete(int resultCode, String msg, SWJSONObject response) {
                    if (200 == resultCode) {
                        save("app_config", response.getJSONObject("data"));
                    }
                }
            });
        }
        return config;
    }

    /**
     * VIP while the saved vip_expiration_time (Unix seconds) lies ahead.
     */
    public static boolean isVIP() {
        SWJSONObject info = getUserInfo();
        return info != null && info.getInt("vip_expiration_time") > System.currentTimeMillis() / 1000;
    }

    // ---- local helpers ----

    /**
     * An adjective and a noun for the gender (2 is female, anything else male).
     */
    public static String randomNickname(int gender) {
        Resources res = Application.getContext().getResources();
        String[] adjectives = res.getStringArray(R.array.nickname_adjectives);
        String[] nouns = res.getStringArray(2 == gender ? R.array.nickname_female_nouns : R.array.nickname_male_nouns);
        return adjectives[random.nextInt(adjectives.length)] + nouns[random.nextInt(nouns.length)];
    }

    /**
     * 她 for gender 2, otherwise 他.
     */
    public static String genderString(SWJSONObject profile) {
        return (profile != null && 2 == profile.getInt("gender")) ? "她" : "他";
    }

    /**
     * {"content": question, "options": [answers]} from the items "question|answer|answer...".
     */
    public static SWJSONObject getRandomTrueWord(boolean isPrivate) {
        String[] words = Application.getContext().getResources().getStringArray(isPrivate ? R.array.true_words_private : R.array.true_words_public);
        String[] parts = words[random.nextInt(words.length)].split("\\|");
        SWJSONObject question = SWJSONObject.fromString("{}");
        SWJSONArray options = SWJSONArray.fromString("[]");
        for (int i = 1; i < parts.length; i++) {
            options.put(parts[i]);
        }
        question.put("content", parts[0]);
        try {
            question.put("options", options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return question;
    }

    /**
     * Province name plus city name (R.array.cities holds the global city ids); the province alone
     * when city is 0, null when province is 0.
     */
    public static String areaString(int province, int city) {
        Resources res = Application.getContext().getResources();
        String area = null;
        if (province > 0) {
            area = res.getStringArray(R.array.provinces)[province];
            if (city > 0) {
                area += res.getStringArray(R.array.cities)[city];
            }
        }
        return area;
    }

    /**
     * Picker rows to {province, global city id}. City row 0 is "未填" and gives city 0; row r is
     * the r-th city of the province, counted after all cities of the provinces before it.
     */
    public static int[] areaFromID(int provinceRow, int cityRow) {
        Context c = Application.getContext();
        int city = 0;
        if (cityRow > 0) {
            for (int i = 0; i < provinceRow; i++) {
                int resId = c.getResources().getIdentifier("city_" + i + "_cities", "array", c.getPackageName());
                city += c.getResources().getStringArray(resId).length;
            }
            city += cityRow - 1;
        }
        return new int[]{provinceRow, city};
    }
}
