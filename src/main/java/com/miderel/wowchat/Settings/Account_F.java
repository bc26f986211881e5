/*
 * Shows and edits the signed-in user's profile: name, about text, phone number and picture, with
 * current values read from Variables.sharedPreferences and every edit written back there first.
 * Name and about share one bottom sheet, and the sheet's title tells the save handler which field
 * it is editing. A new picture goes from gallery pick to square crop, then rotation and shrinking,
 * and ends as JPEG bytes in image_byte_array. Call_api_Store_User_data is the single place that
 * saves; while bytes are pending it detours through Save_image, which uploads them, stores the
 * download URL in u_pic and calls back in. Phone change and account deletion are handed to other
 * fragments.
 */
package com.miderel.wowchat.Settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Fragment_Callback;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Delete_Account.Edit_Change_number;
import com.miderel.wowchat.Delete_Account.Delete_number_F;
import com.miderel.wowchat.Get_UserInfo_A;
import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Account_F extends RootFragment implements View.OnClickListener {
    View view, dialogView;
    Context context;
    BottomSheetDialog dialog;
    ImageView profile_image, name_edit_icon, about_edit_icon, phone_edit_icon, delete_icon;
    EditText name_edit, about_edit, phone_edit, editdialog;
    InputMethodManager imm;
    TextView title, desc, save, cancel;
    /**
     * Set from Variables.user_pic on create and to the download URL after an upload; the save
     * request itself reads u_pic from preferences, not this field.
     */
    String image_url;
    /**
     * Non-null only between a finished crop and the end of its upload; Call_api_Store_User_data
     * treats a non-null value as the signal that an upload must run before the profile is posted.
     */
    byte[] image_byte_array;
    DatabaseReference rootref;

    public Account_F() {
    }

    /**
     * Optional listener told "yes" after each successful save; it stays null when the no-argument
     * constructor is used, which the save callback checks for.
     */
    Fragment_Callback fragment_callback;

    public Account_F(Fragment_Callback fragment_callback) {
        this.fragment_callback = fragment_callback;
    }

    /**
     * Reloads the picture from the stored u_pic on every resume, so a URL written after an upload
     * shows up when the screen returns. With no stored picture the screen keeps its placeholder.
     */
    @Override
    public void onResume() {

        // An empty string is the fallback for a missing key and means no picture is stored, so
        // nothing is loaded.
        if (!Variables.sharedPreferences.getString(Variables.u_pic, "").equals("")) {
            Picasso.get()
                    .load(Variables.sharedPreferences.getString(Variables.u_pic, ""))
                    .resize(200, 200)
                    .placeholder(context.getResources().getDrawable(R.drawable.profile_placeholder))
                    .centerCrop()
                    .into(profile_image);
        }



        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_account, container, false);
        context = getContext();
        rootref = FirebaseDatabase.getInstance().getReference();
        // Variables.sharedPreferences is shared static state; it is created here if nothing else
        // has set it, and every preference read in this screen depends on it.
        if (Variables.sharedPreferences == null) {
            Variables.sharedPreferences = context.getSharedPreferences(Variables.pref, Context.MODE_PRIVATE);
        }

        profile_image = view.findViewById(R.id.profile_image);
        // The check is on Variables.user_pic, with the literal text "null" treated as absent,
        // while the image actually loaded is the u_pic preference.
        if (Variables.user_pic != null && !Variables.user_pic.equals("") && !Variables.user_pic.equals("null")) {

            image_url = Variables.user_pic;

            Picasso.get()
                    .load(Variables.sharedPreferences.getString(Variables.u_pic, ""))
                    .resize(200, 200)
                    .placeholder(context.getResources().getDrawable(R.drawable.profile_placeholder))
                    .centerCrop()
                    .into(profile_image);

        }

        view.findViewById(R.id.edit_profile_image).setOnClickListener(this);
        view.findViewById(R.id.GoBack).setOnClickListener(this);


        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The bottom sheet is built once and reused for both name and about edits; onClick fills
        // its title, description and text before each show.
        dialogView = getLayoutInflater().inflate(R.layout.edit_settings_bottom_sheet, null);
        dialog = new BottomSheetDialog(getContext());
        dialog.setContentView(dialogView);

        save = dialogView.findViewById(R.id.saveID);
        save.setOnClickListener(this);
        // Save starts disabled and dimmed; the watcher below enables it only while the edit box
        // holds text, e.g. clearing every character dims it back to 0.3.
        save.setAlpha(0.3f);
        save.setEnabled(false);

        cancel = dialogView.findViewById(R.id.cancelID);
        cancel.setOnClickListener(this);

        title = dialogView.findViewById(R.id.titleID);
        desc = dialogView.findViewById(R.id.descID);
        editdialog = dialogView.findViewById(R.id.editname);

        editdialog.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (!TextUtils.isEmpty(s)) {
                    save.setEnabled(true);
                    save.setAlpha(1f);
                } else {
                    save.setEnabled(false);
                    save.setAlpha(0.3f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        name_edit = view.findViewById(R.id.name_edit);
        // Each field falls back to the not_Avail string when its preference key has never been
        // written.
        name_edit.setText(Variables.sharedPreferences.getString(Variables.u_name, getResources().getString(R.string.not_Avail)));

        about_edit = view.findViewById(R.id.about_edit);
        about_edit.setText(Variables.sharedPreferences.getString(Variables.u_about, getResources().getString(R.string.not_Avail)));

        phone_edit = view.findViewById(R.id.phone_edit);
        phone_edit.setText(Variables.sharedPreferences.getString(Variables.u_full_number, getResources().getString(R.string.not_Avail)));

        name_edit_icon = view.findViewById(R.id.name_edit_icon);
        name_edit_icon.setOnClickListener(this);
        about_edit_icon = view.findViewById(R.id.about_edit_icon);
        about_edit_icon.setOnClickListener(this);
        phone_edit_icon = view.findViewById(R.id.number_edit_icon);
        phone_edit_icon.setOnClickListener(this);
        delete_icon = view.findViewById(R.id.delete_icon);
        delete_icon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.name_edit_icon:
                // The guard keeps a second tap from overwriting the title and text of a sheet that
                // is already open.
                if (!dialog.isShowing()) {
                    title.setText(getResources().getString(R.string.name));
                    desc.setText(getResources().getString(R.string.write_name));
                    // Prefilling calls the watcher, so save is enabled at once whenever the
                    // current value is non-empty.
                    editdialog.setText(name_edit.getText().toString());
                    dialog.show();
                }
                break;

            case R.id.about_edit_icon:
                if (!dialog.isShowing()) {
                    title.setText(getResources().getString(R.string.aboutstatus));
                    desc.setText(getResources().getString(R.string.write_desc));
                    editdialog.setText(about_edit.getText().toString());
                    dialog.show();
                }
                break;

            case R.id.saveID:

                if (!TextUtils.isEmpty(editdialog.getText().toString())) {

                    dialog.dismiss();
                    // The sheet's title is the only record of which field is being edited: a match
                    // on the name string writes u_name, a match on aboutstatus writes u_about.
                    // Preferences are written before the call below because
                    // Call_api_Store_User_data reads every value from preferences, not from the
                    // views.
                    if (title.getText().toString().equalsIgnoreCase(getResources().getString(R.string.name))) {
                        name_edit.setText(editdialog.getText().toString());
                        Variables.sharedPreferences.edit().putString(Variables.u_name, editdialog.getText().toString()).apply();
                    } else if (title.getText().toString().equalsIgnoreCase(getResources().getString(R.string.aboutstatus))) {
                        about_edit.setText(editdialog.getText().toString());
                        Variables.sharedPreferences.edit().putString(Variables.u_about, editdialog.getText().toString()).apply();
                    }

                    Call_api_Store_User_data();
                }

                break;

            case R.id.cancelID:
                dialog.dismiss();
                break;

            case R.id.delete_icon:
                delete_number_Fragment();
                break;

            case R.id.number_edit_icon:
                Change_number_Fragment();
                break;

            case R.id.GoBack:
                getActivity().onBackPressed();
                break;

            case R.id.edit_profile_image:
                selectImage();
                break;

            default:
                break;
        }

    }

    /**
     * Both navigation methods replace the main menu container and add the change to the back
     * stack, so back returns to this screen with the slide animations reversed.
     */
    public void Change_number_Fragment() {
        Fragment fragment = new Edit_Change_number();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.mainmenuFragment, fragment).commit();
    }

    public void delete_number_Fragment() {
        Fragment fragment = new Delete_number_F();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.mainmenuFragment, fragment).commit();
    }

    public void Goto_Activity() {
        // Opens Get_UserInfo_A as a new activity on top of the current one.
        Intent i = new Intent(getContext(), Get_UserInfo_A.class);
        startActivity(i);
    }

    //Image Crop & Set Method

    private void selectImage() {
        // Request code 2 marks the gallery pick when its result comes back in onActivityResult.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are routed: code 2 is the gallery pick, which starts cropping, and 123
        // is the cropper's result.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                Uri imageUri = data.getData();
                beginCrop(imageUri);
            }

            if (requestCode == 123) {
                handleCrop(resultCode, data);
            }
        }
    }

    private void beginCrop(Uri source) {
        // Every crop writes to the same "cropped" file in the cache directory, replacing the
        // previous output.
        Uri destination = Uri.fromFile(new File(getContext().getCacheDir(), "cropped"));
        // The cropper delivers its result to the fragment returned by getCurrentFragment, under
        // request code 123.
        Crop.of(source, destination).asSquare().start(context, getCurrentFragment(), 123);

    }

    public Fragment getCurrentFragment() {
        // Returns this screen only when it was added with the tag "Account_F"; otherwise the
        // lookup yields null.
        return getActivity().getSupportFragmentManager().findFragmentByTag("Account_F");
    }

    private void handleCrop(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Uri result = Crop.getOutput(data);
            profile_image.setImageBitmap(null);

            InputStream inputStream = null;
            try {
                inputStream = getActivity().getContentResolver().openInputStream(result);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            Bitmap bmp = BitmapFactory.decodeStream(inputStream);
            String image_path = result.getPath();

            // The matrix stays identity unless the EXIF orientation says the image is stored
            // turned; e.g. ORIENTATION_ROTATE_90 adds a 90 degree rotation so the bitmap is drawn
            // upright. EXIF is read only on API 24 and above, so older devices keep the identity
            // matrix.
            Matrix matrix=new Matrix();
            int rotate_degree=0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    ExifInterface ei = new ExifInterface(image_path);
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    switch(orientation) {

                        case ExifInterface.ORIENTATION_ROTATE_90:

                            matrix.postRotate(rotate_degree+90);
                            break;


                        case ExifInterface.ORIENTATION_ROTATE_180:

                            matrix.postRotate(rotate_degree+180);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_270:

                            matrix.postRotate(rotate_degree+270);
                            break;


                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


             // Applies the rotation with filtering; a 90 or 270 degree turn swaps width and
             // height.
             bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

            // Halves each side before encoding, e.g. an 800x800 crop becomes 400x400, a quarter of
            // the pixels, then JPEG at quality 50.
            int width = bmp.getWidth() / 2;
            int height = bmp.getHeight() / 2;

            Log.d(Variables.tag, width + " " + height);
            Bitmap imageResize = Bitmap.createScaledBitmap(bmp, width, height, false);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            imageResize.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
            byte[] compressedBitmap = byteArrayOutputStream.toByteArray();

            // Storing the bytes is what makes the next call upload; the preview shows the
            // full-size rotated bitmap, not the compressed one.
            image_byte_array = compressedBitmap;
            profile_image.setImageBitmap(bmp);

            Call_api_Store_User_data();

        } else if (resultCode == Crop.RESULT_ERROR) {
            // The cropper's error is read from the returned intent and shown as a short toast.
            Toast.makeText(context, Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    //Upload New Image TO Firebase Storage

    public void Save_image() {

        // The loader shown here is closed in the download-URL callback.
        Functions.Show_loader(context, false, false);

            StorageReference storageReference = FirebaseStorage.getInstance().getReference();

            // push().getKey() under the user's id only generates a unique key; it names the
            // storage file, e.g. User_image/<key>.jpg.
            String key = rootref.child(Variables.sharedPreferences.getString(Variables.u_id, "null")).push().getKey();
            final StorageReference filepath = storageReference.child("User_image").child(key + ".jpg");
            UploadTask uploadTask = filepath.putBytes(image_byte_array);

            // Only success is listened for: first the upload, then the download URL lookup.
            uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                    filepath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            image_url = uri.toString();


                            Functions.cancel_loader();

                            // Order matters: the URL goes into u_pic and the bytes are cleared
                            // before calling back, so the re-entry skips the upload branch and
                            // posts the new image URL.
                            Variables.sharedPreferences.edit().putString(Variables.u_pic, image_url).apply();
                            image_byte_array = null;
                            Call_api_Store_User_data();
                        }
                    });
                }
            });
    }

    //Call Api For Save User Profile Changes In Database

    public void Call_api_Store_User_data() {

        // A new photo is uploaded first; the upload calls this again once its URL is in u_pic.
        if (image_byte_array != null) {
            // Save_image runs asynchronously, so this returns at once and the real post happens
            // later from the upload's success callback.
            Save_image();
            Functions.cancel_loader();
            return;
        }

        // Every value comes from preferences with the text "null" as fallback, so a missing key is
        // sent as that string rather than left out.
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("_id", Variables.sharedPreferences.getString(Variables.u_id, "null"));
            parameters.put("name", Variables.sharedPreferences.getString(Variables.u_name, "null"));
            parameters.put("about", Variables.sharedPreferences.getString(Variables.u_about, "null"));
            parameters.put("countryCode", Variables.sharedPreferences.getString(Variables.u_country_code, "null"));
            parameters.put("phoneNumber", Variables.sharedPreferences.getString(Variables.u_full_number, "null"));
            parameters.put("deviceToken", Variables.sharedPreferences.getString(Variables.u_token, "null"));
            parameters.put("image", Variables.sharedPreferences.getString(Variables.u_pic, "null"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Posts the profile to Config.saveUserToken; nothing below runs unless the request's
        // callback fires.
        ApiRequests.Call_Api(context, Config.saveUserToken, parameters, new Callback() {
            @Override
            public void Responce(String response) {

                // The Firebase writes to Users/<u_id> happen only after the API responds; the
                // username is taken from the name_edit view, while picture and about come from
                // preferences.
                Functions.cancel_loader();
                //////////////firebase_Database Save

                rootref.child("Users").child(Variables.sharedPreferences.getString(Variables.u_id, "null")).child("username").setValue(name_edit.getText().toString());
                rootref.child("Users").child(Variables.sharedPreferences.getString(Variables.u_id, "null")).child("picture").setValue(Variables.sharedPreferences.getString(Variables.u_pic, "null"));
                rootref.child("Users").child(Variables.sharedPreferences.getString(Variables.u_id, "null")).child("about").setValue(Variables.sharedPreferences.getString(Variables.u_about, "null"));

                if(fragment_callback != null){
                    fragment_callback.Fragment_callback("yes", null);
                }
            }
        });

    }

}
