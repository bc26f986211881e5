/*
 * Shows one picture full-screen, scaled to fit, and closes again through the activity's Back
 * handling. The picture link comes from the "image_url" argument, and the app's placeholder
 * picture is shown when that argument is missing or empty.
 */
package com.miderel.wowchat;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.miderel.wowchat.CodeClass.Variables;

/**
 * Shows the picture of a message or a profile over the whole screen. Argument: "image_url" (the
 * picture link).
 */
public class See_Full_Image_F extends Fragment {

    View view;
    SimpleDraweeView single_image;
    String image_url;

    public See_Full_Image_F() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here (false), because the fragment manager adds the returned
        // view to the container itself.
        view = inflater.inflate(R.layout.fragment_see_full_image, container, false);

        Bundle bundle = getArguments();
        // When the fragment has no arguments, image_url stays null and the placeholder branch
        // below is taken.
        if (bundle != null) {
            // Callers put the values with putSerializable or putString; getString reads both.
            image_url = bundle.getString("image_url");
        }

        single_image = view.findViewById(R.id.single_image);
        // FIT_CENTER keeps the whole picture visible at its own proportions, with bars where its
        // shape differs from the screen's.
        single_image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        // Null and "" both fall through to the placeholder, so setImageURI is never handed an
        // empty link.
        if (image_url != null && !image_url.equals("")) {
            single_image.setImageURI(Uri.parse(image_url));
        } else {
            single_image.setImageURI(Uri.parse(Variables.Image_placeholder));
        }

        view.findViewById(R.id.GoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the activity's Back handling, so it behaves the same as the
                // hardware Back key.
                getActivity().onBackPressed();
            }
        });
        return view;
    }
}
