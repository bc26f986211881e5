/*
 * Signs a user in by phone number with Firebase phone authentication, then asks the app's server
 * whether that number already has an account. A ViewFlipper holds two pages: number entry with a
 * country picker, and six one-digit boxes for the SMS code. Control flows from the continue button
 * through a confirm dialog to Send_Number_tofirebase. Firebase callbacks then store the
 * verification id and resend token, switch to the code page and start a resend timer. Either
 * automatic verification or verifyCode ends in signInWithPhoneAuthCredential and then
 * Check_User_exists, which opens either profile setup or the main screen.
 */
package com.miderel.wowchat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.KeyboardHeightObserver;
import com.miderel.wowchat.CodeClass.KeyboardHeightProvider;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Main_Menu.MainActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ybs.countrypicker.Country;
import com.ybs.countrypicker.CountryPicker;
import com.ybs.countrypicker.CountryPickerListener;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Phone_Login_A extends AppCompatActivity implements View.OnClickListener{

    ViewFlipper viewFlipper;
    EditText phone_number_edit;
    EditText digit1,digit2,digit3,digit4,digit5,digit6;
    TextView countrytxt;
    TextView countrycodetxt;
    ImageView wrongnumber;
    Dialog dialog;

    TextView opt_desc_txt,timer_txt,resendCode_txt;
    CountDownTimer countDownTimer;
    FirebaseAuth fbAuth;
    /**
     * Null until onCodeSent runs; verifyCode refuses to build a credential while it is still null.
     */
    private String phoneVerificationId;
    /**
     * Filled by onCodeSent and passed back to Firebase by resendCode, so a resend only carries it
     * after at least one code has been sent.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken;
    SharedPreferences sharedPreference;
    /**
     * Country dial code joined directly to the typed digits, set when continue is pressed;
     * resendCode and the server lookup in Check_User_exists both reuse it.
     */
    String fullPhoneNumber;
    /**
     * Guards the resend button: true from the first timer tick until the countdown finishes or
     * Stop_Timer cancels it.
     */
    boolean is_timer_running=false;
    /**
     * Rebuilt by setUpVerificatonCallbacks before every send or resend, so each request gets a
     * fresh set of callbacks.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;
    KeyboardHeightProvider keyboardHeightProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_login);

        sharedPreference = getSharedPreferences(Variables.pref, Context.MODE_PRIVATE);

        fbAuth = FirebaseAuth.getInstance();
        // Any earlier Firebase session is dropped, so the current user seen after sign-in is
        // always the one who just verified here.
        fbAuth.signOut();

        viewFlipper=findViewById(R.id.viewflipper);
        wrongnumber=findViewById(R.id.wrongnumberID);

        findViewById(R.id.select_country_layout).setOnClickListener(this);
        countrytxt = findViewById(R.id.countrytxt);
        countrycodetxt = findViewById(R.id.countrycodetxt);
        phone_number_edit = findViewById(R.id.phone_number_edit);
        phone_number_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Editing the number clears the invalid-number marker and red text that the
                // continue button sets.
                wrongnumber.setVisibility(View.GONE);
                phone_number_edit.setTextColor(getResources().getColor(R.color.green_color));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.continue_btn).setOnClickListener(this);
        findViewById(R.id.GoBack1).setOnClickListener(this);
        findViewById(R.id.resend_btn).setOnClickListener(this);
        timer_txt = findViewById(R.id.timer_txt);
        opt_desc_txt = findViewById(R.id.opt_desc_txt);
        resendCode_txt = findViewById(R.id.resendCode_txt);
        findViewById(R.id.next_btn).setOnClickListener(this);

        // Pre-fills the country from the SIM's ISO code. Any failure is swallowed and leaves the
        // layout's default labels, for example with no SIM or an unknown code.
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                Country country = Country.getCountryByISO(tm.getSimCountryIso());
                country.loadFlagByCode(this);
                countrytxt.setText(country.getName());
                countrycodetxt.setText(country.getDialCode());
            }
        } catch (Exception e) {
        }

        codefill();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The keyboard height provider is started after a 2-second delay, likely because it needs
        // the window to be attached first. It is created again on every onStart, closing the one
        // before, and not at all once the screen is destroyed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) return;
                if (keyboardHeightProvider!=null){
                    keyboardHeightProvider.close();
                }
                keyboardHeightProvider=new KeyboardHeightProvider(Phone_Login_A.this);
                keyboardHeightProvider.setKeyboardHeightObserver(new KeyboardHeightObserver() {
                    @Override
                    public void onKeyboardHeightChanged(int height, int orientation) {
                        // Readings of 100 or less are ignored, so a closed keyboard reporting 0
                        // does not overwrite the last real height saved in preferences.
                        if(height>100){
                            sharedPreference.edit().putInt(Variables.keyboard_height,height).commit();
                        }
                    }
                });
                keyboardHeightProvider.start();
            }
        },2000);

    }

    @SuppressLint("WrongConstant")
    public void Opencountry () {

        final CountryPicker picker = CountryPicker.newInstance("Select Country");
        picker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {

                countrytxt.setText(name);
                countrycodetxt.setText(dialCode);
                picker.dismiss();
            }
        });

        picker.setStyle(com.ybs.countrypicker.R.style.countrypicker_style, com.ybs.countrypicker.R.style.countrypicker_style);
        picker.show(getSupportFragmentManager(), "Select Country");
    }

    /**
     * Wires the six code boxes so focus moves forward as digits are typed and backward as they are
     * deleted. The check is the watcher's before count: 0 means a character was added and 1 means
     * one was removed. For example, typing into digit3 moves focus to digit4, and clearing digit3
     * moves it back to digit2.
     */
    public void codefill (){
        digit1 = findViewById(R.id.digitone);
        digit2 = findViewById(R.id.digittwo);
        digit3 = findViewById(R.id.digitthree);
        digit4 = findViewById(R.id.digitfour);
        digit5 = findViewById(R.id.digitfive);
        digit6 = findViewById(R.id.digitsix);
        digit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The first box checks its own length instead, so it only moves forward once it
                // holds exactly one character and never moves back.
                if(digit1.getText().toString().length()==1)
                {
                    digit2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        digit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(before==0){
                    digit3.requestFocus();
                }else if (before==1){
                    digit1.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        digit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(before==0){
                    digit4.requestFocus();
                }else if (before==1){
                    digit2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        digit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(before==0){
                    digit5.requestFocus();
                }else if (before==1){
                    digit3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        digit5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(before==0){
                    digit6.requestFocus();
                }else if (before==1){
                    digit4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        digit6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The last box only steps back on deletion, since there is no box after it.
                if (before==1){
                    digit5.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Putting the cursor after the existing character lets the next key press or backspace act
        // on it directly when focus jumps here.
        digit1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    digit1.setSelection(digit1.getText().length());
                }
            }
        });
        digit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    digit2.setSelection(digit2.getText().length());
                }
            }
        });
        digit3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    digit3.setSelection(digit3.getText().length());
                }
            }
        });
        digit4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    digit4.setSelection(digit4.getText().length());
                }
            }
        });
    }

    @Override
    public void onClick(View view) {

        // A single handler serves both the activity's buttons and the confirm dialog's two
        // buttons, which register this activity as their listener.
        switch (view.getId()){
            case R.id.select_country_layout:
                Opencountry();
                break;

            case R.id.GoBack1:
                viewFlipper.setInAnimation(Phone_Login_A.this,R.anim.in_from_left);
                viewFlipper.setOutAnimation(Phone_Login_A.this,R.anim.out_to_right);
                viewFlipper.setDisplayedChild(0);
                break;

            case R.id.continue_btn:
                // A dial-code label still reading "code" (any case) is taken to mean no country
                // has been set yet.
                if (countrycodetxt.getText().toString().equalsIgnoreCase("code")){
                    Functions.snakbar_message(Phone_Login_A.this,findViewById(android.R.id.content),getString(R.string.Please_select_the_Country));
                }else {
                    if (TextUtils.isEmpty(phone_number_edit.getText().toString())){
                        Functions.snakbar_message(Phone_Login_A.this,findViewById(android.R.id.content),getString(R.string.Please_enter_the_number));
                    }else {
                        // Stored before validation, so it holds the last attempted number even
                        // when that number is rejected.
                        fullPhoneNumber = countrycodetxt.getText().toString()+phone_number_edit.getText().toString();
                        // An invalid number opens no dialog; it shows the wrong-number icon and
                        // turns the text red until the user edits it again.
                        if (isPhoneNumberValid(phone_number_edit.getText().toString(),countrycodetxt.getText().toString())){

                            dialog = new Dialog(Phone_Login_A.this);
                            dialog.setContentView(R.layout.number_verify_dialog);
                            dialog.show();

                            TextView number_txt=dialog.findViewById(R.id.verify_number_text);
                            number_txt.setText(countrycodetxt.getText().toString()+"  "+phone_number_edit.getText().toString());

                            // The dialog's buttons come back into this onClick as txtConfirm and
                            // txtChange.
                            dialog.findViewById(R.id.txtConfirm).setOnClickListener(this);
                            dialog.findViewById(R.id.txtChange).setOnClickListener(this);

                        }else {
                            wrongnumber.setVisibility(View.VISIBLE);
                            phone_number_edit.setTextColor(Color.RED);
                        }
                    }
                }
                break;

            case R.id.txtChange:
                if (dialog.isShowing()){
                    dialog.dismiss();
                }
                break;

            case R.id.txtConfirm:
                if (dialog.isShowing()){
                    dialog.dismiss();
                }
                // Built the same way as fullPhoneNumber, from the labels as they stand when
                // confirm is tapped.
                String number=countrycodetxt.getText().toString()+phone_number_edit.getText().toString();
                Send_Number_tofirebase(number);
                break;

            case R.id.resend_btn:
                // Taps made while the countdown runs are ignored.
                if (!is_timer_running){
                    resendCode();
                }
                break;

            case R.id.next_btn:
                verifyCode();
                break;

        }
    }

    /**
     * Parses the dial code and number as one international string with no default region, so the
     * dial code must carry its own leading plus. For example, "+44" and "7911123456" give
     * "+447911123456", which libphonenumber then checks against that country's numbering rules. A
     * parse error shows a toast and returns false.
     */
    public boolean isPhoneNumberValid(String PhoneNumber, String countryCode){
        boolean isValid = false;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try{

            Phonenumber.PhoneNumber phone = phoneUtil.parse(countryCode + PhoneNumber, null);

            isValid = phoneUtil.isValidNumber(phone);

        } catch (NumberParseException ignored){
            Toast.makeText(this,"Please enter a valid number",Toast.LENGTH_SHORT).show();
        }

        return isValid;
    }

    /**
     * Starts Firebase phone verification with a 60-second timeout tied to this activity. The
     * outcome arrives in one of the callbacks built just before the request.
     */
    public void Send_Number_tofirebase(String phoneNumber) {
        setUpVerificatonCallbacks();
        PhoneAuthProvider.getInstance()
                .verifyPhoneNumber(
                        phoneNumber,
                        60L,
                        TimeUnit.SECONDS,
                        this,
                        verificationCallbacks);
    }

    private void setUpVerificatonCallbacks(){
        // The loader opened here is closed by whichever callback fires first: completed, failed or
        // code sent.
        Functions.Show_loader(Phone_Login_A.this, false, false);
        verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks(){
            @Override
            public void onVerificationCompleted(@NonNull PhoneAuthCredential phoneAuthCredential) {
                //  Complete User phone verification
                Functions.cancel_loader();
                // Automatic verification can finish without onCodeSent, so the code page is shown
                // here too; the check avoids replaying the slide when it is already visible.
                if (viewFlipper.getDisplayedChild() == 0) {
                    viewFlipper.setInAnimation(Phone_Login_A.this,R.anim.in_from_right);
                    viewFlipper.setOutAnimation(Phone_Login_A.this,R.anim.out_to_left);
                    viewFlipper.setDisplayedChild(1);
                }
                opt_desc_txt.setText(getResources().getString(R.string.opt_txt)+"\n"+
                        countrycodetxt.getText().toString()+" "+phone_number_edit.getText().toString());
                Start_Timer();

                // The credential Firebase supplies is used directly, without any digits typed in
                // the boxes.
                signInWithPhoneAuthCredential(phoneAuthCredential);
            }

            @Override
            public void onVerificationFailed(@NonNull FirebaseException e) {
                //When Verification has Failed
                Functions.cancel_loader();
                Toast.makeText(Phone_Login_A.this,e.getMessage(),Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCodeSent(@NonNull String verificationId,
                                   @NonNull PhoneAuthProvider.ForceResendingToken token) {
                // if Code Sent Successfully then Verification Id is Generated
                Functions.cancel_loader();
                // The id and token are kept for verifyCode and resendCode; a resend replaces both
                // with new values.
                phoneVerificationId = verificationId;
                resendToken = token;
                Start_Timer();
                opt_desc_txt.setText(getResources().getString(R.string.opt_txt)+"\n"+
                        countrycodetxt.getText().toString()+" "+phone_number_edit.getText().toString());

                if (viewFlipper.getDisplayedChild() == 0) {
                    viewFlipper.setInAnimation(Phone_Login_A.this,R.anim.in_from_right);
                    viewFlipper.setOutAnimation(Phone_Login_A.this,R.anim.out_to_left);
                    viewFlipper.setDisplayedChild(1);
                }
            }

        };
    }

    public void verifyCode () {

        // Joins the six boxes in order, so filled boxes such as "1","2","3","4","5","6" give
        // "123456".
        String verifycode=digit1.getText().toString()+digit2.getText().toString()+digit3.getText().toString()+
                digit4.getText().toString()+digit5.getText().toString()+digit6.getText().toString();

        // Only a missing verification id or a completely empty code is stopped here. A partial
        // code still goes to Firebase, and its rejection is handled in
        // signInWithPhoneAuthCredential.
        if(phoneVerificationId==null||verifycode.equals("")){
            Toast.makeText(this,"Enter the Correct verification Code",Toast.LENGTH_SHORT).show();
        }else {
            Functions.Show_loader(Phone_Login_A.this, false, false);
            PhoneAuthCredential phoneAuthCredential = PhoneAuthProvider.getCredential(phoneVerificationId, verifycode);
            signInWithPhoneAuthCredential(phoneAuthCredential);
        }
    }

    /**
     * Signs in with either an automatic or a typed credential. On success, the current Firebase
     * user's uid is handed to Check_User_exists, which takes over the loader.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential phoneAuthCredential) {

        fbAuth.signInWithCredential(phoneAuthCredential)
                .addOnCompleteListener(Phone_Login_A.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        if (task.isSuccessful()){

                            // After a successful task the signed-in user is available as the
                            // current user, since onCreate cleared any earlier one.
                            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                            String uid = firebaseUser.getUid();

                            Check_User_exists(uid);

                        }else {
                            // A wrong-code failure hides the loader here; every failure also
                            // reaches the failure listener, which hides it and shows the message.
                            if(task.getException() instanceof FirebaseAuthInvalidCredentialsException){
                                Functions.cancel_loader();
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener(){

                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Functions.cancel_loader();
                        Toast.makeText(Phone_Login_A.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                        Log.d("Exceptionphone",e.getMessage());
                    }
                });
    }

    /**
     * Asks Firebase to send the code again to fullPhoneNumber using the stored resend token. The
     * reply arrives through freshly built callbacks, so onCodeSent updates the id and token again.
     * Exceptions are swallowed, leaving the screen unchanged.
     */
    public void resendCode() {
        try {
            setUpVerificatonCallbacks();
            PhoneAuthProvider.getInstance()
                    .verifyPhoneNumber(
                            fullPhoneNumber,
                            60L,
                            TimeUnit.SECONDS,
                            this,
                            verificationCallbacks,
                            resendToken);
        }catch (Exception ignored){
        }
    }

    /**
     * Runs a 30-second countdown, ticking each second, while the resend label is grey. When it
     * finishes, the label turns white and resending is allowed again.
     */
    public void Start_Timer() {
        resendCode_txt.setTextColor(getResources().getColor(R.color.gray));

        countDownTimer = new CountDownTimer(30*1000,1000) {
            @Override
            public void onTick(long l) {
                is_timer_running=true;
                // The remaining milliseconds become whole seconds, then minutes and seconds. For
                // example, 25400 ms gives 25 seconds, 0 minutes, and the label shows "00:25".
                int seconds = (int) l / 1000;

                int minutes = seconds % 3600 / 60;
                seconds = seconds % 60;

                timer_txt.setText(String.format("%02d:%02d", minutes, seconds));
            }

            @Override
            public void onFinish() {
                is_timer_running=false;
                timer_txt.setText("00:00");
                resendCode_txt.setTextColor(getResources().getColor(R.color.colorWhite));
            }
        };
        countDownTimer.start();

    }

    /**
     * Turns the resend label white and clears the running flag. The flag is only cleared when a
     * timer exists.
     */
    public void Stop_Timer() {

        resendCode_txt.setTextColor(getResources().getColor(R.color.colorWhite));
        if (countDownTimer!=null){
            is_timer_running=false;
            countDownTimer.cancel();
        }
    }

    /**
     * Looks up the verified phone number on the app's server. Not-found results go to profile
     * setup and found users are logged in locally. Each exit closes the loader before leaving.
     */
    public void Check_User_exists(String uid) {
        Functions.Show_loader(Phone_Login_A.this, false, false);

        Stop_Timer();

        // The lookup is keyed by fullPhoneNumber, not by the Firebase uid passed in.
        ApiRequests.Call_Api_Get_Request(Phone_Login_A.this, Config.getUser+fullPhoneNumber,
                new Callback() {
                    @Override
                    public void Responce(String resp) {

                        // A reply equal to one of these status strings is treated like "user not
                        // found". The user goes to Get_UserInfo_A with the dial code and number
                        // kept separate.
                        if (resp.equals("400")||resp.equals("401")||resp.equals("403")
                                ||resp.equals("404")||resp.equals("500")){

                            Intent intent=new Intent(Phone_Login_A.this,Get_UserInfo_A.class);
                            intent.putExtra("code",countrycodetxt.getText().toString());
                            intent.putExtra("number",phone_number_edit.getText().toString());

                            Functions.cancel_loader();
                            startActivity(intent);
                            finish();

                        }else {
                            try {
                                // Only the messages "user not found" and "user exist" (any case)
                                // lead to another screen; other messages leave this screen and its
                                // loader as they are.
                                JSONObject jsonObject=new JSONObject(resp).getJSONObject("response");
                                if (jsonObject.getString("message").equalsIgnoreCase("user not found")){
                                    Intent intent=new Intent(Phone_Login_A.this,Get_UserInfo_A.class);
                                    intent.putExtra("code",countrycodetxt.getText().toString());
                                    intent.putExtra("number",phone_number_edit.getText().toString());

                                    Functions.cancel_loader();
                                    startActivity(intent);
                                    finish();

                                }else if (jsonObject.getString("message").equalsIgnoreCase("user exist")){
                                    // Copies the server's user record into the shared preferences
                                    // file opened in onCreate. The email is always stored empty,
                                    // and islogin is set to true.
                                    JSONObject userobj=jsonObject.getJSONObject("user");
                                    SharedPreferences.Editor editor = getSharedPreferences(Variables.pref, Context.MODE_PRIVATE).edit();
                                    editor.putString(Variables.u_id, userobj.getString("_id"));
                                    editor.putString(Variables.u_name,userobj.getString("name"));
                                    editor.putString(Variables.u_email,"");
                                    editor.putString(Variables.u_country_code,userobj.getString("countryCode"));
                                    editor.putString(Variables.u_full_number,userobj.getString("phoneNumber"));
                                    editor.putString(Variables.u_pic,userobj.getString("image"));
                                    // As at sign-up: the server's token (the bearer of later calls) and about.
                                    editor.putString(Variables.u_token,userobj.optString("deviceToken"));
                                    editor.putString(Variables.u_about,userobj.optString("about"));
                                    editor.putBoolean(Variables.islogin, true);
                                    // apply writes in the background, so the values are already in
                                    // memory when MainActivity starts reading preferences.
                                    editor.apply();
                                    Functions.cancel_loader();

                                    Intent mainIntent = new Intent(Phone_Login_A.this,MainActivity.class);
                                    startActivity(mainIntent);
                                    finish();
                                }
                            } catch (JSONException e) {
                                // A malformed reply only closes the loader and keeps the user on
                                // the code page.
                                e.printStackTrace();
                                Functions.cancel_loader();
                            }
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the provider that onStart may have created; if the screen is destroyed before the
        // delayed start runs, the provider is never built.
        if (keyboardHeightProvider!=null){
            keyboardHeightProvider.close();
        }
    }
}
