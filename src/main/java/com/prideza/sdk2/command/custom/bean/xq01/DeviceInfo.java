/*
 * Turns a device's text reply into five fields. The bytes are decoded with the platform default
 * charset and split on CRLF. The first five lines give the model, Bluetooth name, version, date
 * and time, in that order, each taking the text after its first colon. Getters and toString only
 * read these fields.
 */
package com.prideza.sdk2.command.custom.bean.xq01;

import android.util.Log;

/**
 * 设备信息
 */
public class DeviceInfo {
    public final String TAG = "DeviceInfo";

    //设备型号
    private String deviceName;
    //蓝牙名称
    private String btName;
    //版本号
    private String versionName;
    //日期
    private String dateText;
    //时间
    private String timeText;

    /**
     * A line without a colon gives indexOf -1, so substring(0) keeps the whole line. "v:1.2:3"
     * yields "1.2:3", because only the first colon is cut. Lines after the fifth are ignored.
     */
    public DeviceInfo(byte[] resultBytes) {
        String resultStr = new String(resultBytes);
        String[] infos = resultStr.split("\r\n");
        try {
            String nameStr = infos[0];
            deviceName = nameStr.substring(nameStr.indexOf(":") + 1);

            String btNameStr = infos[1];
            btName = btNameStr.substring(btNameStr.indexOf(":") + 1);

            String versionName = infos[2];
            this.versionName = versionName.substring(versionName.indexOf(":") + 1);

            String dateTime = infos[3];
            dateText = dateTime.substring(dateTime.indexOf(":") + 1);

            dateTime = infos[4];
            timeText = dateTime.substring(dateTime.indexOf(":") + 1);
        } catch (Exception e) {
            Log.e(TAG, "DeviceInfo: " + e.getMessage());
        }
    }

    public String getBtName() {
        return btName;
    }

    public String getDateText() {
        return dateText;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getTimeText() {
        return timeText;
    }

    public String getVersionName() {
        return versionName;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "deviceName='" + deviceName + '\'' +
                ", btName='" + btName + '\'' +
                ", versionName='" + versionName + '\'' +
                ", dateText='" + dateText + '\'' +
                ", timeText='" + timeText + '\'' +
                '}';
    }
}
