package com.miderel.wowchat.Chat.Usesrs_Chat;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.miderel.wowchat.Groups.Groups_F;
import com.miderel.wowchat.Inbox.Inbox_F;

/**
 * Pages of ChatandGroup: 0 chats (Inbox_F), 1 groups (Groups_F), 2 calls (Call_history), in the
 * order of its tabs. Pages learn they are shown through setUserVisibleHint, which Groups_F and
 * Call_history use to load their lists.
 */
public class MyAdapter extends FragmentPagerAdapter {

    /**
     * Every position from 2 up gets a Call_history, so this count should not go above 3.
     */
    int tab_count;
    Fragment pending_visible;

    public MyAdapter(Fragment owner, FragmentManager fm, int tab_count) {
        super(fm);
        this.tab_count = tab_count;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it has no fragment stored for the position.
        // After that it reuses the same instance.
        switch (position) {
            case 0:
                return new Inbox_F();
            case 1:
                return new Groups_F();
            default:
                return new Call_history();
        }
    }

    @Override
    public int getCount() {
        return tab_count;
    }

    /**
     * A page made in the same pass (e.g. a tap on CALLS straight from CHATS) is told it is visible
     * before its view exists; finishUpdate tells it again once the view is made.
     */
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;
        // Clears the pending page whenever the new page already has a view, so an older page is
        // never told it is visible again.
        pending_visible = fragment.getView() == null ? fragment : null;
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        // super commits the pending transaction first, which creates the view that the next check
        // looks for.
        super.finishUpdate(container);
        if (pending_visible != null && pending_visible.getView() != null) {
            Fragment fragment = pending_visible;
            pending_visible = null;
            // Skipped if the user has already moved to another page before the view was made.
            if (fragment.getUserVisibleHint()) {
                fragment.setUserVisibleHint(true);
            }
        }
    }
}
