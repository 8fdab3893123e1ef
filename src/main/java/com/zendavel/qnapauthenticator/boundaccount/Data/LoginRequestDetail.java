/*
 * Holds one login request taken from a push notification: verification code, web app, geo,
 * received time and remain value. It is Parcelable so it can pass between components. It is built
 * from a QAuthPushNotification or rebuilt from a Parcel, and it formats the received time for
 * display in the configuration locale.
 */
package com.zendavel.qnapauthenticator.boundaccount.Data;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendavel.qdk.qtshttp.authenticator.data.QAuthPushNotification;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginRequestDetail implements Parcelable {
    public String verifyCode = "";
    public String webApp = "";
    public String geo = "";
    public Date receivedTime;
    public int remain = -1;

    public static final Creator<LoginRequestDetail> CREATOR = new Creator<LoginRequestDetail>() {
        @Override
        public LoginRequestDetail createFromParcel(Parcel in) {
            return new LoginRequestDetail(in);
        }

        @Override
        public LoginRequestDetail[] newArray(int size) {
            return new LoginRequestDetail[size];
        }
    };

    /**
     * Fields are read in exactly the order writeToParcel writes them: three strings, the time as
     * epoch milliseconds, then remain. Changing one side without the other shifts every later
     * field.
     */
    public LoginRequestDetail(Parcel source){
        verifyCode = source.readString();
        webApp = source.readString();
        geo = source.readString();
        receivedTime = new Date(source.readLong());
        remain = source.readInt();
    }

    public LoginRequestDetail(QAuthPushNotification pnData){
        verifyCode = pnData.verifyCode;
        webApp = pnData.webApp;
        geo = pnData.geo;
        receivedTime = pnData.receivedTime;
        remain = pnData.remain;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(verifyCode);
        dest.writeString(webApp);
        dest.writeString(geo);
        dest.writeLong(receivedTime.getTime());
        dest.writeInt(remain);
    }

    public String getReceivedTimeString(Resources res) {
        // Uses medium date and time styles in the configuration locale, so the same instant reads
        // differently for each device language.
        DateFormat sdf = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM, res.getConfiguration().locale);
        return sdf.format(this.receivedTime);
    }
}
