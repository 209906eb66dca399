package com.elbenia.dj.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.elbenia.dj.R;
import com.elbenia.dj.utils.PreferencesUtils;
import com.elbenia.dj.utils.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**
 * Offers a newer version, downloads its apk with progress and hands it to the installer.
 */
@SuppressWarnings("deprecation")
public class UpdateManager {

    private Context mContext;
    private String mApkUrl;
    private String mUpgradelog;
    private ProgressDialog mProgressDialog;

    public UpdateManager(Context context, String apkUrl, String upgradelog) {
        this.mContext = context;
        this.mApkUrl = apkUrl;
        this.mUpgradelog = upgradelog;
    }

    public void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("发现新版本");
        builder.setMessage(mUpgradelog);
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                download();
            }
        });
        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void download() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle("正在下载");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        String path = Utils.getDownload(mContext) + File.separator + "dj.apk";
        // An older apk under the same name is replaced, not resumed.
        new HttpUtils().download(mApkUrl, path, false, false, new RequestCallBack<File>() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                if (total > 0) {
                    mProgressDialog.setProgress((int) (current * 100 / total));
                }
            }

            @Override
            public void onSuccess(ResponseInfo<File> response) {
                mProgressDialog.dismiss();
                installApk(response.result);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                mProgressDialog.dismiss();
                PreferencesUtils.showMsg(mContext, "下载失败");
            }
        });
    }

    private void installApk(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
