/*
 * Holds what the user sees for one login request: verify code, web app, location, time received
 * and a remain value. It is built from a push notification and passed between Android components
 * as a Parcelable. The parcel constructor must read the fields in exactly the order writeToParcel
 * writes them, with the time carried as epoch milliseconds.
 */
package com.zendavel.qnapauthenticator.NasAccount.Data;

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
    /**
     * Starts at -1 until a notification supplies a value.
     */
    public int remain = -1;

    public LoginRequestDetail(Parcel in)
    {
        verifyCode = in.readString();
        webApp = in.readString();
        geo = in.readString();
        // Rebuilds the Date from the millisecond value written by writeToParcel.
        receivedTime = new Date(in.readLong());
        remain = in.readInt();
    }

    public LoginRequestDetail(QAuthPushNotification qAuthPushNotification)
    {
        verifyCode = qAuthPushNotification.verifyCode;
        webApp = qAuthPushNotification.webApp;
        geo = qAuthPushNotification.geo;
        receivedTime = qAuthPushNotification.receivedTime;
        remain = qAuthPushNotification.remain;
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
        // receivedTime must be non-null here, because getTime() on null throws.
        dest.writeLong(receivedTime.getTime());
        dest.writeInt(remain);
    }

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

    public String getReceivedTimeString(Resources resources)
    {
        // Uses the medium date style and medium time style in the locale from the given resources'
        // configuration.
        DateFormat formatter = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM, resources.getConfiguration().locale);
        return formatter.format(receivedTime);
    }
}
