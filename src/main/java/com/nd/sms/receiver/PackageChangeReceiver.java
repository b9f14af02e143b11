/*
 * Keeps a skin table in step with installed packages whose names start with com.nd.sms.style. On
 * an install it reads the package's version and label, records a Skin row, deletes the downloaded
 * install file and broadcasts a skin-list reload. On a removal it deletes the row by package name
 * and broadcasts the same reload. Both paths run on a new thread so onReceive returns at once.
 */
package com.nd.sms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.nd.sms.database.SkinDataTable;
import com.nd.sms.skin.Skin;
import com.nd.util.Log;

import java.io.File;
import java.util.Date;

public class PackageChangeReceiver extends BroadcastReceiver
{
    private final static String TAG = "PackageChangeReceiver";

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        // Package broadcasts carry a package: URI, so its scheme-specific part is the bare package
        // name.
        final String packageName = intent.getData().getSchemeSpecificPart();
        Log.v(TAG, "package change:" + packageName);

        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))
        {
            // 依据包名前缀判断是否为皮肤包
            if (packageName.startsWith("com.nd.sms.style."))
            {
                // The work runs off the main thread that calls onReceive; the receiver does not
                // wait for it to finish.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // 获取版本号
                            PackageManager pm = context.getPackageManager();
                            PackageInfo pkInfo = pm.getPackageInfo(packageName, 0);
                            String version = pkInfo.versionName;
                            String name = pkInfo.applicationInfo.loadLabel(pm).toString();
                            // 生成皮肤信息对象
                            // 依据包名前缀判断皮肤类型，短信弹窗类型为1，其他类型为0
                            int type = packageName.startsWith("com.nd.sms.style.smspopup.") ? 1 : 0;
                            long date = new Date().getTime();
                            // Id 0 and the current time in milliseconds as the date.
                            Skin skin = new Skin(0, packageName, 2, name, version, type, date);
                            // 尝试插入数据库
                            SkinDataTable dt = new SkinDataTable(context);
                            dt.insert(skin);
                            // 删除皮肤安装包
                            String dirPath;
                            // The install file is looked for in AndSms on external storage when it
                            // is mounted, otherwise in the app's private theme directory.
                            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))// 有SD卡
                            {
                                dirPath = Environment.getExternalStorageDirectory().getPath();
                                dirPath += File.separator + "AndSms";
                            } else
                            // 无SD卡
                            {
                                dirPath = context.getDir("theme",
                                    Context.MODE_PRIVATE).getPath();
                            }
                            // The file name is the last dot-separated segment plus .apk, e.g.
                            // com.nd.sms.style.blue gives blue.apk.
                            File skinFile = new File(dirPath, packageName.substring(packageName.lastIndexOf(".") + 1,
                                packageName.length())
                                + ".apk");
                            Log.v(TAG, "skin file =" + skinFile.getPath());
                            // A missing file is not an error; the result of delete is not checked.
                            if (skinFile.exists())
                            {
                                Log.v(TAG, "delete file =" + skinFile.getPath());
                                skinFile.delete();
                            }
                            // 发送重新加载皮肤列表广播
                            Intent intent = new Intent("com.nd.sms.action.SKIN_LIST_RELOAD");
                            context.sendBroadcast(intent);
                        } catch (Exception e)
                        {
                            // Any failure, such as the package not being found or the insert
                            // throwing, skips the remaining steps, so no reload broadcast is sent.
                            Log.e(TAG, "skin package install error:", e);
                        }
                    }
                }).start();
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()))
        {
            // 类型为皮肤包则删除数据
            if (packageName.startsWith("com.nd.sms.style."))
            {
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        SkinDataTable dt = new SkinDataTable(context);
                        // Rows are matched by package name, the same key the install path stored.
                        dt.delete(packageName);

                        // 发送重新加载皮肤列表广播
                        Intent intent = new Intent("com.nd.sms.action.SKIN_LIST_RELOAD");
                        context.sendBroadcast(intent);
                    }
                }).start();
            }
        }
    }

}
