/*
 * Checks the server for a newer build of the app and, when one exists, hands its download link and
 * change log to UpdateManager to show a notice dialog. check() reads the installed version name
 * and stops if it is absent, cancels any pending request under the same tag, then queues a POST on
 * the app's shared Volley queue. The response goes to analysisUpdate, which compares the server's
 * version number with the installed version code. The isLoading flag passed to the constructor
 * controls both the progress dialog and the "already latest" message, so a check made without it
 * shows nothing when the app is current.
 */
package com.elbenia.dj.update;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elbenia.dj.MyApplication;
import com.elbenia.dj.R;
import com.elbenia.dj.utils.PreferencesUtils;
import com.elbenia.dj.utils.Utils;
import com.elbenia.dj.view.Loading;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测更新
 */
@SuppressWarnings("deprecation")
public class Update {

    /**
     * TAG doubles as the Volley request tag, so the cancelPendingRequests and addToRequestQueue
     * calls in check() act on the same group of requests.
     */
    private static final String TAG = "Update";

    private Context mContext;
    private boolean mIsloading;
    private Loading mLoading;

    /**
     * With isLoading true the dialog is built and titled here but is shown only when check() runs;
     * with it false mLoading stays null, and every use of mLoading is guarded by mIsloading.
     */
    public Update(Context context, boolean isLoading) {

        this.mContext = context;
        this.mIsloading = isLoading;

        if (mIsloading) {
            mLoading = new Loading(mContext, R.style.dialog);
            mLoading.showTitle("正在检测");
        }

    }

    public void check() {

        String versionName = Utils.getAppVersion(mContext);

        // getAppVersion returns null when the package lookup fails, so then no request is sent and
        // no dialog appears.
        if (versionName == null || versionName.length() == 0) {
            return;
        }

        if (mIsloading)
            mLoading.show();

        // Cancelling earlier requests under this tag stops repeated calls from queueing several
        // checks at once.
        MyApplication.instance().cancelPendingRequests(TAG);

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api.update.example/upgrade", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if (mIsloading)
                    mLoading.dismiss();

                if (response == null || response.length() == 0) {
                    return;
                }

                Log.i(TAG,response);

                analysisUpdate(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(TAG, error.getMessage(), error);

                if (mIsloading) {
                    mLoading.dismiss();
                }

            }
        }) {
            // apk_name is the only form field sent in the POST body.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put("apk_name", "dj");

                return params;
            }
        };

        MyApplication.instance().addToRequestQueue(stringRequest, TAG);

    }

    private void analysisUpdate(String response) {

        try {
            JSONObject dataJsonObject = new JSONObject(response);
            String success = PreferencesUtils.isNull(dataJsonObject, "status");
            // Only status "200" is acted on; any other status is ignored without a message.
            if (success.equals("200")) {

                String data = PreferencesUtils.isNull(dataJsonObject, "data");

                if (data == null || data.length() == 0) {
                    return;
                }

                JSONObject jsonObject = new JSONObject(data);

                int verCode = Utils.getVersionCode(mContext);

                String verName = PreferencesUtils.isNull(jsonObject, "version");

                // The server's "version" field is parsed as an integer and compared with
                // versionCode, not versionName. For example, with installed code 12, "13" gives 13
                // > 12 and the dialog, while "12" falls to the else branch. A non-numeric value
                // throws NumberFormatException, which is caught below.
                int nVerCode = Integer.valueOf(verName);

                if (nVerCode > verCode) {

                    String apkUrl = PreferencesUtils
                            .isNull(jsonObject, "downurl");

                    String upgradelog = PreferencesUtils.isNull(jsonObject,
                            "upgradelog");

                    new UpdateManager(mContext, apkUrl, upgradelog)
                            .showNoticeDialog();
                } else {

                    // Only an interactive check reports that the app is current.
                    if (mIsloading)
                        PreferencesUtils.showMsg(mContext, "已经是最新版本");

                }
            }

        } catch (JSONException | NumberFormatException e) {
            // Parse failures are only printed, and no message reaches the user; any progress
            // dialog was already dismissed in onResponse.
            e.printStackTrace();
        }

    }

}
