/*
 * Shows another user's profile in a collapsing-toolbar screen, shares it as a QR image, and
 * toggles whether the current user blocks that person. The Bundle's id, name and picture are
 * painted at once by set_data. Get_User_Data then reads Users/<id> a single time, overwrites the
 * fields and repaints. A separate live listener on BlockUsers/<current user>/<id> keeps
 * is_user_block and the block label current, and onClick reads that flag to choose between writing
 * and deleting the same node. onDetach removes the live listener.
 */
package com.miderel.wowchat.Profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.miderel.wowchat.CodeClass.Fragment_Callback;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.CodeClass.Variables;
import com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack.RootFragment;
import com.miderel.wowchat.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.gmail.samehadar.iosdialog.CamomileSpinner;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class Profile_detail_F extends RootFragment implements View.OnClickListener {

    Context context;
    /**
     * Profile values shared by set_data, Share_Profile and Block_user; email, country_code, number
     * and battery stay null until the Users read returns.
     */
    String id, name, email, country_code, number, image,battery;
    View view;
    DatabaseReference rootref;
    SimpleDraweeView picture;
    CollapsingToolbarLayout collapsingToolbar;
    TextView email_txt, number_txt, battery_status_txt,block_txt;
    CamomileSpinner pbar;
    Fragment_Callback fragment_callback;
    /**
     * Kept in a field so Remove_IS_i_block_block_Listener detaches the same instance that was
     * attached.
     */
    ValueEventListener i_block_other_listener;
    /**
     * Mirrors whether BlockUsers/<current user>/<id> exists; written only by the block listener
     * and read by onClick.
     */
    boolean is_user_block=false;

    public Profile_detail_F() {
        // Required empty public constructor
    }

    public Profile_detail_F(Fragment_Callback fragment_callback) {
        this.fragment_callback = fragment_callback;
    }

    /**
     * Holds the most recent QR bitmap produced by GenerateQRimage.
     */
    Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_profile_detail, container, false);
        context = getContext();
        rootref = FirebaseDatabase.getInstance().getReference();
        pbar = view.findViewById(R.id.loading_progress);

        // Receiver_Id becomes the key of every database path used below, while name and picture
        // let the header show before the network read finishes.
        Bundle bundle = getArguments();
        if (bundle != null) {
            id = bundle.getString("Receiver_Id");
            name = bundle.getString("Receiver_name");
            image = bundle.getString("Receiver_pic");
        }


        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getActivity().onBackPressed();
            }
        });

        // initialize pictureviews etc.

        collapsingToolbar = view.findViewById(R.id.collapsing_toolbar);
        picture = view.findViewById(R.id.group_image);
        battery_status_txt = view.findViewById(R.id.battery_status_txt);
        number_txt = view.findViewById(R.id.number_txt);
        email_txt = view.findViewById(R.id.email_txt);
        block_txt = view.findViewById(R.id.block_txt);

        // First paint uses only the Bundle values; number, email and battery are still null, so
        // their views are left as inflated.
        set_data();

        Get_User_Data(id);

        // Registered after the Users read starts; the two requests run independently and either
        // may answer first.
        IS_i_block_other_Listener();

        return view;
    }

    public void Get_User_Data(String id) {
        // The loader is dismissed in both onDataChange and onCancelled, so it closes whether the
        // read succeeds or fails.
        Functions.Show_loader(context, false, false);
        rootref.child("Users").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Functions.cancel_loader();
                if (snapshot.exists()) {

                    // Prefixing with "" turns a missing child into the string "null", which is why
                    // set_data compares against "null" and not only against null.
                    name = "" + snapshot.child("username").getValue();
                    email = "" + snapshot.child("email").getValue();
                    country_code = "" + snapshot.child("countryCode").getValue();
                    number = "" + snapshot.child("number").getValue();
                    image = "" + snapshot.child("picture").getValue();
                    // Battery is optional; without it the field keeps its previous value and the
                    // status text stays hidden.
                    if (snapshot.hasChild("Battery")){
                        battery = "" + snapshot.child("Battery").getValue();
                    }




                    // The share button is wired only here, after a profile was found, so
                    // Share_Profile runs with fetched values.
                    view.findViewById(R.id.share_btn_layout).setOnClickListener(Profile_detail_F.this);
                    set_data();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Functions.cancel_loader();
            }
        });
    }

    public void set_data() {
        collapsingToolbar.setTitle(name);

        // Only a non-empty picture string is handed to the Fresco view as a URI; otherwise the
        // image is left unchanged.
        if (image != null && !image.equals("")) {
            Uri uri = Uri.parse(image);
            picture.setImageURI(uri);

        }

        if (number != null && !number.equals("null")) {
            number_txt.setText(number);
        }
        if (email != null && !email.equals("null")) {
            email_txt.setText(email);
        }
        // Example: a Battery value of 57 reveals the hidden text and shows "Battery 57%".
        if (battery != null && !battery.equals("null")) {
            battery_status_txt.setVisibility(View.VISIBLE);
            battery_status_txt.setText("Battery " + battery + "%");
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_btn_layout:
                Share_Profile();
                break;
            case R.id.block_layout:
                // The flag comes from the live listener, so after Block_user or UnBlock_user the
                // label and flag change only when that listener fires again.
                if(is_user_block){
                    UnBlock_user();
                }else {
                    Block_user();
                }
                break;
        }
    }

    public void Share_Profile() {

        // Fields are joined with the literal "split", so a reader can split them back apart; a
        // name containing "split" would break that.
        String QRstr = id + "split" + name + "split" + image + "split" + number;
        Bitmap QRimage = GenerateQRimage(QRstr);
        saveImageToExternalStorage(QRimage, true);


    }

    /**
     * Encodes the string as a 400 by 400 QR code and also stores it in bitmap; if encoding throws,
     * the trace is printed and null is returned.
     */
    public Bitmap GenerateQRimage(String input) {

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            BitMatrix bitMatrix = multiFormatWriter.encode(input, BarcodeFormat.QR_CODE, 400, 400);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            bitmap = barcodeEncoder.createBitmap(bitMatrix);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 under external storage plus Download_Folder, then
     * either opens a share chooser or shows a toast, and in both cases asks the media scanner to
     * index the file.
     */
    private void saveImageToExternalStorage(Bitmap finalBitmap, boolean share) {
        File myDir = new File(Environment.getExternalStorageDirectory() +
                Variables.Download_Folder);
        myDir.mkdirs();
        String sender_name = Variables.user_name;
        // Example: "Ann-Marie (Work)" loses "-" here, giving "AnnMarie (Work)", and the next pass
        // strips spaces and parentheses, giving WOWChat_QR-AnnMarieWork.jpg.
        String clean_name = sender_name.replaceAll("[-+.^:,]", "");
        clean_name = clean_name.replaceAll("[\\s()]+", "");
        String fname = "WOWChat_QR-" + clean_name + ".jpg";
        File file = new File(myDir, fname);
        // Deleting first lets a new QR replace an older file of the same name.
        if (file.exists())
            file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }


        if (share) {
            File imagePath = new File(Environment.getExternalStorageDirectory() +
                    Variables.Download_Folder + "WOWChat_QR-" + clean_name + ".jpg");
            // The authority is the package name plus ".provider", which has to match a
            // FileProvider declared by the app for getUriForFile to resolve the path.
            Uri uri = FileProvider.getUriForFile(context, getActivity()
                            .getPackageName() + ".provider",
                    imagePath);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Scan " + name + " WowChat Profile QR and add him on WowChat");
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The chooser lets the user pick which app receives the image and text.
            startActivity(Intent.createChooser(shareIntent, ""));

        } else {
            Toast.makeText(context, context.getResources().getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
        }

        MediaScannerConnection.scanFile(getActivity(),
                new String[]{file.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }



    @Override
    public void onDetach() {
        super.onDetach();
        // Detaching the block listener stops it from touching this fragment's views after it
        // leaves.
        Remove_IS_i_block_block_Listener();
    }

    /**
     * A snapshot that exists means the current user has blocked this profile; each change resets
     * the flag and the label, e.g. the unblock string followed by the name.
     */
    public void IS_i_block_other_Listener(){
        i_block_other_listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    is_user_block = true;
                    block_txt.setText(context.getResources().getString(R.string.unblock)+" "+name);
                }else {
                    is_user_block = false;
                    block_txt.setText(context.getResources().getString(R.string.block)+" "+name);
                }

                // The block button is wired on the first snapshot, so is_user_block is known
                // before any click.
                view.findViewById(R.id.block_layout).setOnClickListener(Profile_detail_F.this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        rootref.child("BlockUsers").child(Variables.user_id).child(id)
                .addValueEventListener(i_block_other_listener);
    }

    public void Remove_IS_i_block_block_Listener(){
        // Guards the case where the listener was never created, such as detaching before
        // onCreateView ran.
        if (i_block_other_listener !=null){
            rootref.child("BlockUsers").child(Variables.user_id).child(id)
                    .removeEventListener(i_block_other_listener);
        }
    }

    /**
     * Stores id, name and pic under BlockUsers/<current user>/<id>; the live listener then sees
     * the node and switches the label to unblock.
     */
    public void Block_user(){
        HashMap<String,String> map = new HashMap<>();
        map.put("id",id);
        map.put("name",name);
        map.put("pic",image);
        rootref.child("BlockUsers").child(Variables.user_id).child(id).setValue(map);
        Toast.makeText(context, context.getResources().getString(R.string.user_blocked), Toast.LENGTH_SHORT).show();
    }

    /**
     * Removing the node makes the listener receive a missing snapshot, which switches the flag and
     * label back to block.
     */
    public void UnBlock_user(){
        rootref.child("BlockUsers").child(Variables.user_id).child(id).removeValue();
        Toast.makeText(context, context.getResources().getString(R.string.user_unBlocked), Toast.LENGTH_SHORT).show();
    }
}
