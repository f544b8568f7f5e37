/*
 * Answers one binder transaction, requestUpdateInfo. It reads the caller's package name, request
 * bundle and callback, then sends back a bundle whose update availability comes from comparing a
 * system property with the installed version code. Any other transaction code goes to Binder's
 * default handling.
 */
package com.android.vending;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Stands in for the Play Store's update service, the part of the phone (the host here) that the
 * app-update library (com.google.android.play:app-update, used for real) binds to for
 * Intent("com.google.android.play.core.install.BIND_UPDATE_SERVICE") in com.android.vending and
 * asks for the update info of the app. It answers from what it is asked: an update is available
 * when the store's version code of this app, the setting store.versionCode (read as the start
 * options are; absent, the store has the installed version), is above the installed version code
 * that the request carries.
 */
public class AppUpdateService extends Binder {

    private static final String SERVICE = "com.google.android.play.core.appupdate.protocol.IAppUpdateService";
    private static final String CALLBACK = "com.google.android.play.core.appupdate.protocol.IAppUpdateServiceCallback";
    /** requestUpdateInfo(package name, Bundle, callback), one-way; the callback's transaction for its answer. */
    private static final int REQUEST_UPDATE_INFO = 2;
    private static final int ON_REQUEST_INFO = 2;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != REQUEST_UPDATE_INFO) return super.onTransact(code, data, reply, flags);
        // Throws SecurityException unless the caller wrote this service's interface token.
        data.enforceInterface(SERVICE);
        // The package name is read only to move past it; the answer never depends on it.
        data.readString();
        // A nonzero int means a parcelled Bundle follows; zero means none, and the empty bundle
        // then makes the version read below give 0.
        Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
        IBinder callback = data.readStrongBinder();

        int installed = request.getInt("app.version.code");
        // Without the property, the store version equals the installed one and no update is
        // offered. For example, installed 7 with store.versionCode 9 gives version.code 9 and
        // UPDATE_AVAILABLE.
        int store = Integer.getInteger("store.versionCode", installed);
        Bundle info = new Bundle();
        info.putInt("error.code", 0);
        info.putInt("version.code", store);
        info.putInt("update.availability", store > installed ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE);
        info.putInt("install.status", InstallStatus.UNKNOWN);
        Parcel answer = Parcel.obtain();
        try {
            answer.writeInterfaceToken(CALLBACK);
            // The 1 marks the bundle as present, the same convention the request used.
            answer.writeInt(1);
            info.writeToParcel(answer, 0);
            // Sent one-way with no reply parcel; the finally block recycles the answer even if
            // transact throws.
            callback.transact(ON_REQUEST_INFO, answer, null, IBinder.FLAG_ONEWAY);
        } finally {
            answer.recycle();
        }
        return true;
    }
}
