/*
 * Records uncaught exceptions to files before passing them on. init installs the single instance
 * as the default handler and remembers the one it replaces. On a crash, saveCrashInfo writes the
 * version, device, thread and stack trace to a crash folder in the app's files directory, and then
 * the previous handler runs. init must be called before any crash, since saveCrashInfo needs
 * mContext.
 */
package com.nd.sms.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.nd.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理: 把版本、机型和异常堆栈写入应用目录下的 crash 文件夹, 再交给系统原来的处理器。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";

    private static final String CRASH_DIR = "crash";

    private static CrashHandler sInstance;

    private Context mContext;
    /**
     * The handler installed before this one; if it is null, nothing runs after the report is
     * written.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CrashHandler();
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // 重复初始化时不把自己当成原来的处理器
        if (current != this) {
            mDefaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // An exception while saving is only logged, so the previous handler is still reached.
        try {
            saveCrashInfo(thread, ex);
        } catch (Exception e) {
            Log.e(TAG, "saveCrashInfo", e);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex) throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            pw.println("versionName=" + pi.versionName);
            pw.println("versionCode=" + pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // 取不到版本时只记机型和堆栈
        }
        pw.println("model=" + Build.MODEL);
        pw.println("sdk=" + Build.VERSION.SDK_INT);
        pw.println("thread=" + thread.getName());
        ex.printStackTrace(pw);
        // The whole report is built in memory before any file work, so a missing version only
        // drops the first two lines.
        pw.close();

        File dir = new File(mContext.getFilesDir(), CRASH_DIR);
        // If the directory can't be created, the report is dropped without notice.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        // Each crash gets its own file, named by local time to the second.
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File file = new File(dir, "crash-" + time + ".log");
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(sw.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        Log.e(TAG, "crash saved to " + file.getAbsolutePath());
    }
}
