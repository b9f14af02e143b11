package com.nd.sms.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.nd.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 读取应用目录下以 Parcel 形式保存的数据(一个 Bundle)。
 */
public class ReadWriteParcelableUtils {
    private static final String TAG = "ReadWriteParcelableUtils";

    private static final String FILE_NAME = "parcelable_data";

    private Context mContext;

    public ReadWriteParcelableUtils(Context context) {
        mContext = context;
    }

    /**
     * 读出保存的数据; 没有保存过或文件损坏时为 null。
     */
    public Parcelable readParcelableData() {
        File file = new File(mContext.getFilesDir(), FILE_NAME);
        if (!file.exists()) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            byte[] data = readFile(file);
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            return parcel.readBundle(Bundle.class.getClassLoader());
        } catch (IOException e) {
            Log.e(TAG, "readParcelableData", e);
        } catch (RuntimeException e) {
            Log.e(TAG, "readParcelableData: bad data", e);
        } finally {
            parcel.recycle();
        }
        return null;
    }

    private static byte[] readFile(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
