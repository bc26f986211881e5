/*
 * Collects a display name and an optional profile picture for a newly verified phone number,
 * registers the user with the app's server and the Firebase Realtime Database, then opens
 * MainActivity. The continue button posts the name, country code, number and messaging token to
 * the server, and the reply goes to Set_User_Data, which takes the server's id and fields from it.
 * If a cropped picture is waiting, Save_image uploads it to Firebase Storage under that id, posts
 * again with the download URL, clears the bytes and calls Set_User_Data once more. That second
 * pass writes the Users record, saves the session to shared preferences and finishes.
 */
package com.miderel.wowchat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Main_Menu.MainActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Get_UserInfo_A extends AppCompatActivity implements View.OnClickListener {

    SharedPreferences sharedPreferences;
    ViewFlipper viewFlipper;
    ImageView profile_image;
    DatabaseReference rootref;
    EditText email_edit, password_edit, confirm_password_edit, username_edit;
    /**
     * JPEG bytes of the last cropped picture; non-null means an upload is still pending, and
     * Set_User_Data uses that to choose between uploading and writing the user record.
     */
    byte[] image_byte_array;
    /**
     * image_url starts as the literal text "null", which the server and the Users record receive
     * when no picture was chosen; code, uid, token and about are overwritten from the server
     * reply.
     */
    String code, uid, token, about, image_url = "null";
    String phonenumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_user_info);

        sharedPreferences = getSharedPreferences(Variables.pref, Context.MODE_PRIVATE);
        rootref = FirebaseDatabase.getInstance().getReference();

        // code and number come from the screen that started this one; both stay null if those
        // extras are absent.
        Intent intent = getIntent();
        if (intent != null) {
            code = intent.getStringExtra("code");
            phonenumber = intent.getStringExtra("number");
        }

        viewFlipper = findViewById(R.id.viewflipper);

        findViewById(R.id.GoBack1).setOnClickListener(this);

        profile_image = findViewById(R.id.profile_image);
        username_edit = findViewById(R.id.username_edit);
        findViewById(R.id.edit_profile_image).setOnClickListener(this);
        findViewById(R.id.profile_continue_btn).setOnClickListener(this);
        findViewById(R.id.GoBack2).setOnClickListener(this);

        email_edit = findViewById(R.id.email_edit);
        password_edit = findViewById(R.id.password_edit);
        confirm_password_edit = findViewById(R.id.confirm_password_edit);
        findViewById(R.id.email_continue_btn).setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // GoBack1 closes the screen without saving anything.
            case R.id.GoBack1:
                finish();
                break;

            case R.id.edit_profile_image:
                selectImage();
                break;

            case R.id.profile_continue_btn:
                // Only an empty name is rejected; whitespace-only text passes because
                // TextUtils.isEmpty checks length alone.
                if (TextUtils.isEmpty(username_edit.getText().toString())) {
                    Functions.snakbar_message(this, findViewById(android.R.id.content), getResources().getString(R.string.Please_enter_your_name));
                } else {
                    viewFlipper.setInAnimation(this, R.anim.in_from_right);
                    viewFlipper.setOutAnimation(this, R.anim.out_to_left);
                    Call_api_Store_User_data();
                }
                break;

            case R.id.GoBack2:
                viewFlipper.setInAnimation(this, R.anim.in_from_right);
                viewFlipper.setOutAnimation(this, R.anim.out_to_left);
                viewFlipper.setDisplayedChild(0);
                break;
        }

    }

    /**
     * Opens the gallery picker; its result returns to onActivityResult with request code 2, which
     * passes the chosen Uri to beginCrop.
     */
    private void selectImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 2);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks or crops are ignored, so an earlier picture and its bytes stay in place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case 2:
                    beginCrop(data.getData());
                    break;

                case 123:
                    handleCrop(resultCode, data);
                    break;
            }

        }
    }

    /**
     * Crops into one fixed cache file named cropped, so each crop overwrites the last; the output
     * is square, at most 500 by 500 pixels, and comes back with request code 123.
     */
    private void beginCrop(Uri source) {
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        Crop.of(source, destination).asSquare().withMaxSize(500, 500).start(this, 123);
    }

    /**
     * Decodes the crop output, undoes any EXIF rotation, and keeps the result both on screen and
     * as JPEG bytes for Save_image.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            Uri resultUri = Crop.getOutput(result);
            InputStream imageStream = null;
            try {
                imageStream = getContentResolver().openInputStream(resultUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            Bitmap image = BitmapFactory.decodeStream(imageStream);

            // The crop output is a file Uri in the cache directory, so its path can be given
            // straight to ExifInterface.
            String path = resultUri.getPath();

            Matrix matrix = new Matrix();
            // EXIF orientation is read only on API 24 and later; on older versions the matrix
            // stays identity and the bitmap is copied unrotated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                try {
                    ExifInterface exif = new ExifInterface(path);

                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    // Orientations other than the three plain rotations, such as mirrored ones,
                    // leave the matrix unchanged.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.postRotate(180);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.postRotate(270);
                            break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // With a 90 or 270 degree matrix, width and height swap, so a 500 by 400 image becomes
            // 400 by 500.
            Bitmap rotatedBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 100 keeps full JPEG quality; these bytes are what Save_image uploads.
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            image_byte_array = stream.toByteArray();

            profile_image.setImageBitmap(null);
            profile_image.setImageURI(null);
            profile_image.setImageBitmap(rotatedBitmap);

        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Uploads to Storage at User_image/<uid>.jpg, so uid must already be set from the server
     * reply, and a repeat upload for the same uid replaces the same object. Only success listeners
     * are attached, so if the upload or the URL lookup fails, nothing further runs from here.
     */
    public void Save_image(final String message) {
        Functions.Show_loader(this, false, false);
        final StorageReference filelocation = FirebaseStorage.getInstance().getReference().child("User_image").child(uid + ".jpg");

        filelocation.putBytes(image_byte_array).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {


                    filelocation.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri){
                            image_url = uri.toString();
                            // The server's record gets the picture too, as Account_F saves a new one.
                            JSONObject parameters = new JSONObject();
                            try {
                                // Same fields as the first post, but keyed by the _id taken from
                                // the server reply and carrying the download URL.
                                parameters.put("_id", uid);
                                parameters.put("name", username_edit.getText().toString());
                                parameters.put("about", about);
                                parameters.put("countryCode", code);
                                parameters.put("phoneNumber", phonenumber);
                                parameters.put("deviceToken", token);
                                parameters.put("image", image_url);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // No callback is passed, so the reply to this second post is not read.
                            ApiRequests.Call_Api(Get_UserInfo_A.this, Config.saveUserToken, parameters, null);
                            Functions.cancel_loader();
                            // The user is saved once the picture has its URL.
                            image_byte_array = null;
                            Set_User_Data(message);

                        }
                    });


            }
        });
    }


    /**
     * Called with the raw server reply, first from Call_api_Store_User_data and again from
     * Save_image with that same reply; each pass parses, then checks for a pending upload, then
     * writes to the database.
     */
    public void Set_User_Data(String message)
    {
        try {
            // Fields are read from the reply's response object; if one is missing, getString
            // throws and every field after it keeps its earlier value.
            JSONObject userData = new JSONObject(message).optJSONObject("response");

            code = userData.getString("countryCode");
            phonenumber = userData.getString("phoneNumber");
            token  = userData.getString("deviceToken");
            uid  = userData.getString("_id");
            about  = userData.getString("about");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With a picture pending, this hands off to Save_image and stops; Save_image clears the
        // bytes before calling back here, so the second pass skips this branch.
        if (image_byte_array != null) {
            Save_image(message);
            return;
        }

        // The Users record is written only when every server field is present; otherwise nothing
        // is written and no message is shown.
        if (token != null && code != null && about != null && phonenumber != null && uid != null && username_edit.getText().toString() != "")
        {
            // lastSeenEnable is stored as the text true, not a boolean; picture holds image_url,
            // which is the download URL or "null".
            Map map = new HashMap();
            map.put("countryCode", code);
            map.put("number", phonenumber);
            map.put("picture", image_url);
            map.put("lastSeenEnable", "true");
            map.put("token", token);
            map.put("uid", uid);
            map.put("username", username_edit.getText().toString());

            rootref.child("Users").child(uid).setValue(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {

                    // The loader is closed whether the write succeeded or not.
                    Functions.cancel_loader();

                    if (task.isSuccessful()) {

                        // These keys mark the session as logged in for later screens; email is
                        // taken from email_edit as it stands.
                        SharedPreferences.Editor editor = getSharedPreferences(Variables.pref, Context.MODE_PRIVATE).edit();
                        editor.putString(Variables.u_id, uid);
                        editor.putString(Variables.u_name, username_edit.getText().toString());
                        editor.putString(Variables.u_email, email_edit.getText().toString());
                        editor.putString(Variables.u_country_code, code);
                        editor.putString(Variables.u_full_number, phonenumber);
                        editor.putString(Variables.u_pic, image_url);
                        editor.putString(Variables.u_token, token);
                        editor.putBoolean(Variables.islogin, true);
                        editor.putString(Variables.u_about, about);
                        editor.apply();

                        startActivity(new Intent(Get_UserInfo_A.this, MainActivity.class));
                        finish();

                    } else {
                        Toast.makeText(Get_UserInfo_A.this, "Problem in storing user data", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Registration entry point from the continue button; the loader shown here is closed in the
     * reply callback or later steps.
     */
    public void Call_api_Store_User_data()
    {
        Functions.Show_loader(Get_UserInfo_A.this, false, false);
        // The current messaging token is cached in preferences only when it is a real value, not
        // null, "null" or empty; the raw value is still sent to the server either way.
        String instance_token = FirebaseInstanceId.getInstance().getToken();
        if (instance_token != null && !instance_token.equals("null") && !instance_token.equals("")) {
            sharedPreferences.edit().putString(Variables.u_token, instance_token).apply();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", username_edit.getText().toString());
            jsonObject.put("about", "available");
            jsonObject.put("countryCode", code);
            // phoneNumber is the country code followed by the number, e.g. code +1 and number
            // 2025550100 give +12025550100; the phoneNumber in the server reply later replaces the
            // local value.
            jsonObject.put("phoneNumber", code + phonenumber);
            jsonObject.put("deviceToken", instance_token);
            jsonObject.put("image", image_url);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Every reply, including the error codes, goes to Set_User_Data first; the toast for 404,
        // 401 or 403 follows it.
        ApiRequests.Call_Api(this, Config.saveUserToken, jsonObject, new Callback() {
            @Override
            public void Responce(String resp) {
                Set_User_Data(resp);

                if (resp.equals("404") || resp.equals("401") || resp.equals("403"))
                    Toast.makeText(Get_UserInfo_A.this, "Sign up failed, Try Again or contact support ", Toast.LENGTH_SHORT).show();

                Functions.cancel_loader();
            }
        });
    }

}
