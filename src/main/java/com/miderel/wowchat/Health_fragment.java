/*
 * Shows a health information screen with five tiles, each opening a page of one external health
 * site in a browser, and a headline strip built from four string resources. onCreateView inflates
 * and keeps the root view, and onActivityCreated then wires the clicks and fills the headline
 * through it. customTextView builds the same four lines as separately tappable spans in a single
 * text.
 */
package com.miderel.wowchat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class Health_fragment extends Fragment implements View.OnClickListener{

    /**
     * Root view kept from onCreateView; every later lookup goes through it, so it is only usable
     * after inflation.
     */
    View v;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
         v = inflater.inflate(R.layout.fragment_health_fragment, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All five tiles share this fragment as their listener, and onClick tells them apart by
        // view id.
        v.findViewById(R.id.selftestID).setOnClickListener(this);
        v.findViewById(R.id.expertID).setOnClickListener(this);
        v.findViewById(R.id.HealthID).setOnClickListener(this);
        v.findViewById(R.id.newsID).setOnClickListener(this);
        v.findViewById(R.id.covidID).setOnClickListener(this);

        TextView myTextView = v.findViewById(R.id.headlines_txt);

        // The four lines are joined with no separator, so any spacing between headlines has to be
        // inside the strings themselves.
        myTextView.setText(getResources().getString(R.string.line1) + getResources().getString(R.string.line2) + getResources().getString(R.string.line3) + getResources().getString(R.string.line4));

        // Selecting the view lets a marquee-style TextView scroll without needing focus, if the
        // layout makes it one.
        myTextView.setSelected(true);


    }

    /**
     * Each later span starts at the joined text's length minus that line's length, measured right
     * after its append; e.g. lines of 5 and 7 characters put the first span at 0 to 5 and the
     * second at 5 to 12. The spanTxt2 to spanTxt4 builders serve only to measure each line's
     * length.
     */
    private void customTextView(TextView view) {
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(
                getResources().getString(R.string.line1));
        SpannableStringBuilder spanTxt2 = new SpannableStringBuilder(
                getResources().getString(R.string.line2));
        SpannableStringBuilder spanTxt3 = new SpannableStringBuilder(
                getResources().getString(R.string.line3));
        SpannableStringBuilder spanTxt4 = new SpannableStringBuilder(
                getResources().getString(R.string.line4));

        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Toast.makeText(getContext(), "text1 clicked", Toast.LENGTH_SHORT)
                        .show();
            }
        }, 0, spanTxt.length(), 0);
        spanTxt.append(getResources().getString(R.string.line2));
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Toast.makeText(getContext(), "text2 Clicked", Toast.LENGTH_SHORT)
                        .show();
            }
        }, spanTxt.length() - spanTxt2.length(), spanTxt.length(), 0);

        spanTxt.append(getResources().getString(R.string.line3));
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Toast.makeText(getContext(), "text3 Clicked", Toast.LENGTH_SHORT)
                        .show();
            }
        }, spanTxt.length() - spanTxt3.length(), spanTxt.length(), 0);

        spanTxt.append(getResources().getString(R.string.line4));
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Toast.makeText(getContext(), "text4 Clicked", Toast.LENGTH_SHORT)
                        .show();
            }
        }, spanTxt.length() - spanTxt4.length(), spanTxt.length(), 0);
        view.setSelected(true);
        view.setMovementMethod(new ScrollingMovementMethod());
        // BufferType.SPANNABLE keeps the clickable spans attached to the text inside the TextView.
        view.setText(spanTxt, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onClick(View view) {
        // Each tile id maps to one browser Intent for a different page of the same site; ids not
        // listed here do nothing.
        switch (view.getId()) {
            case R.id.selftestID:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/")));
                break;

            case R.id.expertID:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/expertadvice")));
                break;

            case R.id.HealthID:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/healthemergency")));
                break;

            case R.id.newsID:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/newsrooms")));
                break;

            case R.id.covidID:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/cases")));
                break;

        }
    }
}
