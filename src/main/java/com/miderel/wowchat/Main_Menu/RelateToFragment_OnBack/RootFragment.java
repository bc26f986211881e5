/*
 * Handles back presses by building a new BackPressImplimentation around this fragment on every
 * call and returning its result.
 */
package com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack;

import androidx.fragment.app.Fragment;

public class RootFragment extends Fragment implements OnBackPressListener {

    @Override
    public boolean onBackPressed() {
        return new BackPressImplimentation(this).onBackPressed();
    }


}
