/*
 * Lets the user name a group and give it a picture, then either creates a new group or, when the
 * arguments carry an id, edits that group through the app's API. A chosen image goes from the
 * gallery picker to a square crop, and then to a rotated, halved JPEG byte array kept in a field.
 * The done button sends the API either the current picture URL or, if there are new bytes, the
 * download URL from a Firebase Storage upload. Whether `g_id` is null decides create or edit at
 * every step. On a response the screen pops itself and reports to its `Fragment_Callback`, if one
 * was given.
 */
package com.miderel.wowchat.Groups.CreateGroup;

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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.miderel.wowchat.CodeClass.ApiRequests;
import com.miderel.wowchat.CodeClass.Callback;
import com.miderel.wowchat.CodeClass.Config;
import com.miderel.wowchat.CodeClass.Fragment_Callback;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Contacts.ContactsModel;
import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Create_Group_F  extends RootFragment {

    View view;
    Context context;
    /**
     * These are filled from the arguments. A non-null `g_id` puts the screen in edit mode, and
     * `g_pic` is the picture URL that is resent if no new image is chosen.
     */
    String g_id,g_name,g_pic;
    /**
     * These are the contacts chosen before this screen. Their `_id` values become the members sent
     * when a group is created.
     */
    ArrayList<ContactsModel> user_list;

    ImageButton edit_profile_image;
    /**
     * This stays null until a crop is handled. A non-null value makes the done button upload these
     * bytes before calling the API.
     */
    byte[] image_byteArray;
    ImageView profile_image;
    EditText group_name;
    DatabaseReference rootref;

    /**
     * This is the picture URL sent when a new group is created without choosing an image.
     */
    String group_image_url= Variables.Group_placeholder;

    /**
     * This is null when the fragment is built through the no-argument constructor, so each use
     * checks for null first.
     */
    Fragment_Callback fragment_callback;

    public Create_Group_F() {
    }

    public Create_Group_F(Fragment_Callback fragment_callback) {
        this.fragment_callback=fragment_callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This resizes the window so the keyboard does not cover the name field. `onDetach`
        // switches it back to pan mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_create_group, container, false);
        context=getContext();

        Bundle b = getArguments();
        if (b != null){
            g_id=b.getString("id");
            g_name=b.getString("name");
            g_pic=b.getString("picture");
            user_list= (ArrayList<ContactsModel>) b.getSerializable("user_list");
        }



        group_name=view.findViewById(R.id.group_name);
        rootref= FirebaseDatabase.getInstance().getReference();
        profile_image=view.findViewById(R.id.profile_image);

        view.findViewById(R.id.GoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // The name is checked first. Without a new image the API is called at once; with one, the
        // upload runs first and calls the API itself.
        view.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(group_name.getText().toString()))
                {
                    group_name.setError(context.getResources().getString(R.string.Please_Enter_a_Group_name));
                }else  if (image_byteArray==null){
                    // The loader opened here is closed only in the API response callbacks.
                    Functions.Show_loader(context,false,false);
                    if (g_id!=null)
                    {
                        Call_api_edit_group(g_pic);
                    } else {
                        Call_api_create_group(group_image_url);
                    }
                }else{
                    Saved_Group_picture();
                }
            }
        });
        edit_profile_image=view.findViewById(R.id.edit_profile_image);
        edit_profile_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        // editing an existing group: show its current name and picture
        if ( g_id != null) {
            group_name.setText(g_name);
            // Picasso is only asked to load a non-null, non-empty URL. Otherwise the layout's
            // default image stays.
            if (!(g_pic == null) && !g_pic.equals("")) {
                Picasso.get().load(g_pic).placeholder(R.drawable.image_placeholder).into(profile_image);
            }
        }
        return  view;
    }

    /**
     * The gallery request uses code 2 and the crop uses 123, and `onActivityResult` tells the two
     * apart by these codes.
     */
    private final  int PICK_IMAGE=2;
    private void selectImage()
    {
        Intent in = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(in,PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int reqcode, int resultcode, Intent data) {
        super.onActivityResult(reqcode, resultcode, data);
        // Only successful results are routed. A cancelled pick or crop leaves the preview and
        // `image_byteArray` unchanged.
        if (resultcode == Activity.RESULT_OK)
        {
            if (reqcode == PICK_IMAGE)
            {
                beginCrop(data.getData());
            }
            else if (reqcode == 123)
            {
                handleCrop(resultcode,data);
            }

        }
    }


    private void beginCrop(Uri source)
    {

        // Each crop is written to the same cache file, "cropped", which the next crop overwrites.
        // `asSquare` fixes the aspect ratio at 1:1, and the result comes back with code 123.
        Crop.of(source, Uri.fromFile(new File(getContext().getCacheDir(), "cropped"))).asSquare().start(context, getCurrentFragment(), 123);
    }


    /**
     * This looks the fragment up by the tag "Create_Group_F", so the crop result reaches this
     * fragment's `onActivityResult` only if it was added under that tag.
     */
    public Fragment getCurrentFragment() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentByTag("Create_Group_F");
        return currentFragment;
    }

    private void handleCrop(int resultCode,Intent result)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            Uri imageUri = Crop.getOutput(result);
            profile_image.setImageBitmap(null);

            InputStream inputStream = null;
            try {
                inputStream = getActivity().getContentResolver().openInputStream(imageUri);
            }catch (FileNotFoundException ex){
                ex.printStackTrace();
            }

            // The bitmap is decoded from the crop output URI, and the same URI's path is then used
            // to read the EXIF orientation.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

            String filePath = imageUri.getPath();

            Matrix matrix = new Matrix();

            // EXIF orientation is read only on API 24 and above. Otherwise the matrix stays
            // identity and the bitmap is copied without rotating.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                try {
                    ExifInterface exif = new ExifInterface(filePath);
                    int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    // Only the three right-angle rotations are applied. For example,
                    // ORIENTATION_ROTATE_90 adds a 90-degree turn, and mirrored or unknown values
                    // leave the image as is.
                    switch (rotation) {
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

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);


            Log.d(Variables.tag,rotatedBitmap.getWidth()*0.5+"");
            Log.d(Variables.tag,rotatedBitmap.getHeight()*0.5+"");

            int newWidth = rotatedBitmap.getWidth();
            int newHeight = rotatedBitmap.getHeight();

            // Integer halving keeps the size small before compressing. For example, a 1080x1080
            // crop becomes 540x540, and 1081 becomes 540.
            newWidth   /= 2;
            newHeight /= 2;
            Log.d(Variables.tag, newWidth +" "+newHeight);
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(rotatedBitmap, newWidth, newHeight, false);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG quality 30 trades detail for a smaller upload. These bytes are what
            // `Saved_Group_picture` sends.
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
            image_byteArray = baos.toByteArray();

            // The preview shows the full-size rotated bitmap, not the halved one that is uploaded.
            profile_image.setImageBitmap(rotatedBitmap);
        }else if (resultCode == Crop.RESULT_ERROR)
        {
            Toast.makeText(context, Crop.getError(result).getMessage(),Toast.LENGTH_SHORT).show();
        }
    }



    public void Saved_Group_picture() {
        Functions.Show_loader(context, false, false);
        // A push key from the Realtime Database serves only as a unique file name, so each upload
        // lands at a new path under Groups_Images.
        String key = rootref.child("Groups").push().getKey();
        final StorageReference filelocation = FirebaseStorage.getInstance().getReference().child("Groups_Images")
                .child(key + ".jpg");
        // If the upload or the URL lookup fails, the loader closes and the reason is shown, so the
        // user can tap done again.
        final OnFailureListener failed = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Functions.cancel_loader();
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };
        // The upload and the download URL lookup run in order. Only once both succeed is the API
        // called, with that URL as the picture.
        filelocation.putBytes(image_byteArray)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        filelocation.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                if (g_id != null) {
                                    Call_api_edit_group(uri.toString());
                                } else {
                                    Call_api_create_group(uri.toString());
                                }
                            }
                        }).addOnFailureListener(failed);
                    }
                }).addOnFailureListener(failed);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // This puts back the pan mode replaced in `onCreateView`, so screens shown after this one
        // get the pan behaviour again.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }


    public void Call_api_create_group(String image_url) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("name",group_name.getText().toString());
            parameters.put("image",image_url);
            // The current user is sent as admin and is also placed first in the members array.
            parameters.put("admin", Variables.sharedPreferences.getString(Variables.u_id, null));

            // For example, if the current user is U and the chosen contacts are A and B, members
            // becomes [U, A, B].
            JSONArray members=new JSONArray();
            members.put(Variables.sharedPreferences.getString(Variables.u_id, null));
            for (int i=0;i<user_list.size();i++){
                members.put(user_list.get(i)._id);
            }
            parameters.put("members",members);

        } catch (JSONException e) {
        }

        ApiRequests.Call_Api(context, Config.createGroup, parameters, new Callback() {
            @Override
            public void Responce(String resp) {
                Functions.cancel_loader();
                // The screen is popped before the callback runs, so the list fragment reloads
                // after this screen is gone. A screen recreated through the no-argument
                // constructor has no callback and is only popped.
                getActivity().onBackPressed();
                if (fragment_callback!=null)
                {
                    fragment_callback.Fragment_callback("yes",null);
                }
            }
        });
    }



    public void Call_api_edit_group(String image_url) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("group_id",g_id);
            parameters.put("name",group_name.getText().toString());
            // The edit request sends the picture under `image_url`, while the create request uses
            // `image`.
            parameters.put("image_url",image_url);

        } catch (JSONException e) {
        }

        ApiRequests.Call_Api(context, Config.editGroup, parameters, new Callback() {
            @Override
            public void Responce(String resp) {
                Functions.cancel_loader();
                getActivity().onBackPressed();
                // The new name and picture URL go back in the bundle, so the caller can update
                // what it shows without reloading.
                Bundle bundle = new Bundle();
                bundle.putString("group_name",group_name.getText().toString());
                bundle.putString("group_image",image_url);
                if (fragment_callback!=null)
                {
                    fragment_callback.Fragment_callback("yes",bundle);
                }
            }
        });
    }

}
