/*
 * Receives fingerprint sensor outcomes from FingerprintManager and forwards them to a Callback as
 * the strings "success" or "fail". startAuth opens a listening session tied to a fresh
 * CancellationSignal kept in a field, and stopAuth cancels that signal. Both return quietly when
 * the USE_FINGERPRINT permission is missing, so the caller then gets no callback at all. Errors
 * and help messages are only logged and never reach the callback.
 */
package com.miderel.wowchat.CodeClass;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.core.app.ActivityCompat;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private CancellationSignal cancellationSignal;
    private Context context;
   Callback callback;

    public FingerprintHandler(Context mContext, Callback callback) {
        context = mContext;
        this.callback = callback;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {

        cancellationSignal = new CancellationSignal();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Flags 0 and a null handler, so the framework delivers the callbacks below on the main
        // thread.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void stopAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {

        if(cancellationSignal != null){
            cancellationSignal.cancel();
        }


        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (cancellationSignal != null) {
            manager.authenticate(null, cancellationSignal, 0 /* flags */, this, null);
        }


    }

    @Override
    public void onAuthenticationError(int errMsgId,
                                      CharSequence errString) {
        Log.d(Variables.tag,"Authentication error\n" + errString);
    }

    @Override
    public void onAuthenticationFailed() {
        callback.Responce("fail");
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId,
                                     CharSequence helpString) {
        Log.d(Variables.tag,"Authentication help\n" + helpString);
    }

    @Override
    public void onAuthenticationSucceeded(
            FingerprintManager.AuthenticationResult result) {
        callback.Responce("success");
    }
}
