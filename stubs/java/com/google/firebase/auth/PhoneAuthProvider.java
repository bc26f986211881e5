// Stand-in for Firebase Auth's PhoneAuthProvider (the old verifyPhoneNumber overloads). Each
// request makes a random 6-digit code and "sends" it: the SMS is appended to the public outbox as
// {phoneNumber, code}, which is where a test or the start command reads it, as a user reads an SMS.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    // The SMS outbox: one {phoneNumber, code} entry per code sent, oldest first.
    public static final List<String[]> outbox = Collections.synchronizedList(new ArrayList<String[]>());

    private static final PhoneAuthProvider instance = new PhoneAuthProvider();
    private static final SecureRandom random = new SecureRandom();
    // verification id -> {phoneNumber, code}
    private static final Map<String, String[]> sessions = new HashMap<>();

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /**
     * Timeout, activity and resend token are ignored, codes never expire, and
     * onVerificationCompleted is never called, whereas Firebase may verify instantly or read the
     * SMS itself and call it.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks,
                                  ForceResendingToken token) {
        Handler main = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]{4,15}")) {
            final FirebaseException error = new FirebaseException("The format of the phone number provided is "
                    + "incorrect. Please enter the phone number in E.164 format: [+][country code][number].");
            main.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(error);
                }
            });
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        synchronized (sessions) {
            sessions.put(verificationId, new String[]{phoneNumber, code});
        }
        outbox.add(new String[]{phoneNumber, code});
        final ForceResendingToken resendToken = new ForceResendingToken();
        main.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, resendToken);
            }
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    // The phone number the code was sent to, or null if the id is unknown or the code is wrong.
    static String checkCode(String verificationId, String code) {
        String[] session;
        synchronized (sessions) {
            session = sessions.get(verificationId);
        }
        return session != null && session[1].equals(code) ? session[0] : null;
    }

    // A stable 28-character uid per phone number.
    static String uidFor(String phoneNumber) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(phoneNumber.getBytes(StandardCharsets.UTF_8));
            StringBuilder uid = new StringBuilder();
            String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
            for (int i = 0; i < 28; i++) {
                uid.append(alphabet.charAt((hash[i] & 0xff) % alphabet.length()));
            }
            return uid.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
