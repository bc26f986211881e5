package com.miderel.wowchat.Main_Menu.RelateToFragment_OnBack;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * Passes a back press down through a fragment's children: the child the user sees (the current
 * page of a pager, or the top fragment of the child fragment manager) is asked first when it is an
 * OnBackPressListener; if it does not handle it, the child back stack is popped when it has
 * entries. Returns true when the press was handled.
 */
public class BackPressImplimentation implements OnBackPressListener {

    private final Fragment parentFragment;

    public BackPressImplimentation(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public boolean onBackPressed() {
        // A fragment that is not added has no usable child fragment manager, so the press is left
        // to the caller.
        if (parentFragment == null || !parentFragment.isAdded()) {
            return false;
        }
        FragmentManager childManager = parentFragment.getChildFragmentManager();

        Fragment child = getVisibleChild(childManager);
        // A child that handles Back the same way passes the press further down before anything
        // here is popped.
        if (child instanceof OnBackPressListener && ((OnBackPressListener) child).onBackPressed()) {
            return true;
        }

        if (childManager.getBackStackEntryCount() > 0) {
            // The pop is queued and runs after this returns, but the press already counts as
            // handled.
            childManager.popBackStack();
            return true;
        }
        return false;
    }

    /**
     * The last added child that is shown. A FragmentPagerAdapter keeps its off-screen pages added
     * but turns their menu visibility off, so among pages only the current one passes.
     */
    private Fragment getVisibleChild(FragmentManager childManager) {
        List<Fragment> children = childManager.getFragments();
        // Scans from the end, so the most recently added shown child wins.
        for (int i = children.size() - 1; i >= 0; i--) {
            Fragment f = children.get(i);
            // The child list can hold null entries, so they are skipped.
            if (f != null && f.isVisible() && f.isMenuVisible()) {
                return f;
            }
        }
        return null;
    }
}
