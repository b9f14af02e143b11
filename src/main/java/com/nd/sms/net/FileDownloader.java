/*
 * Downloads one URL into a directory on a background thread while a horizontal ProgressDialog
 * shows the percentage. The constructor does everything: it builds and shows the dialog and starts
 * the thread, so creating an instance starts the download. The worker reports through mHandler
 * with start, step, success, interrupt and failure messages. The handler updates the dialog and
 * calls the DownloadListener on the handler's thread. Cancelling the dialog interrupts the worker,
 * and the read loop notices this between chunks.
 */
package com.nd.sms.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class FileDownloader {

    private final int DOWNLOAD_START_MSG = 0;

    private final int DOWNLOAD_STEP_MSG = 1;

    private final int DOWNLOAD_SUCCESS_MSG = 2;

    private final int DOWNLOAD_INTERRUPT_MSG = 3;

    private final int DOWNLOAD_FAILURE_MSG = -1;

    private ProgressDialog mProgressDialog;

    private Thread mDownloadThread;

    private int mFileSize;

    private int mDownloadedSize;

    private DownloadListener mDownloadListener;

    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that constructs the FileDownloader. mFileSize and mDownloadedSize are written by the worker
     * and read here when messages arrive.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sets the bar's maximum, then falls through to the step case so the dialog also
                // shows 0%.
                case DOWNLOAD_START_MSG:
                    mProgressDialog.setMax(mFileSize);

                case DOWNLOAD_STEP_MSG:
                    mProgressDialog.setProgress(mDownloadedSize);
                    // Multiplies as long so that large sizes cannot overflow int before the
                    // division; 512 of 2048 bytes gives 25.
                    int result = (int) ((mDownloadedSize * 100L) / mFileSize);
                    mProgressDialog.setMessage(result +"%");
                    break;

                case DOWNLOAD_SUCCESS_MSG:
                    if (mDownloadListener != null) {
                        mDownloadListener.success();
                    }
                    break;

                case DOWNLOAD_INTERRUPT_MSG:
                    if (mDownloadListener != null) {
                        mDownloadListener.failure("下载任务被中断。");
                    }
                    break;

                case DOWNLOAD_FAILURE_MSG:
                    if (mDownloadListener != null) {
                        mDownloadListener.failure(msg.getData().getString("error"));
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    };

    public FileDownloader(Context context, final String url, final String path,
            DownloadListener downloadListener) {
        mDownloadListener = downloadListener;

        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle("正在下载中...");
        mProgressDialog.setIcon(android.R.drawable.stat_sys_download);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Because setCancelable is true, both the Cancel button and the back key end up here. Each
        // interrupts the worker, so the download stops at its next loop check.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mDownloadThread.interrupt();
            }
        });

        mDownloadThread = new Thread() {
            @Override
            public void run() {
                try {
                    download(url, path);
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = DOWNLOAD_FAILURE_MSG;
                    Bundle data = new Bundle();
                    data.putString("error", e.getMessage());
                    msg.setData(data);
                    mHandler.sendMessage(msg);
                    e.printStackTrace();
                }

                // Runs after success, interruption or failure alike.
                mProgressDialog.dismiss();
            }
        };

        mProgressDialog.show();
        mDownloadThread.start();
    }

    private void download(String url, String path) throws IOException {
        URLConnection connection = HttpDownloader.getURLConnection(url);
        connection.connect();

        // A missing or zero Content-Length aborts here, since the handler's percentage divides by
        // this size.
        mFileSize = connection.getContentLength();
        if (mFileSize <= 0) {
            throw new RuntimeException("无法获知文件大小！");
        }
        InputStream is = connection.getInputStream();
        if (is == null) {
            throw new RuntimeException("输入流为空！");
        }

        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }

        // The file name is the URL text after the last separator, e.g. "a.jpg" from
        // ".../img/a.jpg". It is appended directly to path, so path must end with a separator.
        String filename = url.substring(url.lastIndexOf(File.separator) + 1);
        FileOutputStream fos = new FileOutputStream(
                path + filename);
        byte buf[] = new byte[1024];
        mDownloadedSize = 0;
        mHandler.sendEmptyMessage(DOWNLOAD_START_MSG);
        try {
        while (true) {
            // Checked before each read, and Thread.interrupted also clears the flag. An
            // interrupted download leaves the partial file in place.
            if (Thread.interrupted()) {
                mHandler.sendEmptyMessage(DOWNLOAD_INTERRUPT_MSG);

                break;
            }

            int numRead = is.read(buf);
            if (numRead != -1) {
                fos.write(buf, 0, numRead);
                mDownloadedSize += numRead;
                mHandler.sendEmptyMessage(DOWNLOAD_STEP_MSG);
            } else {
                mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS_MSG);
                break;
            }
        }
        } finally {
        try {
            fos.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
    }

    public interface DownloadListener {
        void success();

        void failure(String error);
    }
}
