/*
 * Robolectric tests of the main screen after sign-in: the six-tab bar, the chat tab's inner tabs,
 * Live opening its own activity, the Wow Pay entries opening web pages, and the Settings
 * sub-screens with back navigation. Each test signs in with its own number through signedIn and
 * stores the resulting activity in main. The private helpers read that field, so they only work
 * after this assignment.
 */
package com.miderel.wowchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.miderel.wowchat.Main_Menu.MainActivity;
import com.miderel.wowchat.Main_Menu.MainMenuActivity;
import com.miderel.wowchat.Main_Menu.MainMenuFragment;
import com.miderel.wowchat.Settings.Account_F;
import com.miderel.wowchat.Settings.Notification_setting_F;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class MainScreenTest extends Harness {

    private MainActivity main;

    private TabLayout tabs() {
        return main.findViewById(R.id.tabs);
    }

    private ViewPager pager() {
        return main.findViewById(R.id.viewpager);
    }

    /**
     * Each tab uses a custom view; its R.id.text label holds the name and the colour that marks
     * the selected tab.
     */
    private TextView tabText(int i) {
        return tabs().getTabAt(i).getCustomView().findViewById(R.id.text);
    }

    private void tapTab(int i) {
        // Clicks the custom view instead of calling select(), so the click handling on the tab's
        // view is what changes the page.
        tabs().getTabAt(i).getCustomView().performClick();
        idle();
    }

    private void swipeLeft(View v) {
        // Presses at x 300, moves left in 20-pixel steps to x 20 (14 moves, 20 ms apart) and
        // releases at x 20 after 300 ms.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int x = 280; x >= 20; x -= 20) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + (300 - x), MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 20, 200, 0));
        idle();
    }

    @Test
    public void sixTabsOpenOnChatAndOnlyTapsChangeThePage() {
        main = signedIn("2015550201", "Fay");
        String[] names = {"News", "Live", "Discount", "Chat", "Wow Pay", "Settings"};
        assertEquals(6, tabs().getTabCount());
        for (int i = 0; i < 6; i++) assertEquals(names[i], tabText(i).getText().toString());
        int green = main.getResources().getColor(R.color.green_color);
        int gray = main.getResources().getColor(R.color.darkgray);
        // The app opens on the fourth tab, Chat, at index 3. The selected tab's label is green and
        // the others are dark gray.
        assertEquals(3, pager().getCurrentItem());
        assertEquals(green, tabText(3).getCurrentTextColor());

        tapTab(0);
        assertEquals(0, pager().getCurrentItem());
        assertEquals(green, tabText(0).getCurrentTextColor());
        assertEquals(gray, tabText(3).getCurrentTextColor());
        assertTrue(main.findViewById(R.id.menu_tab).isShown());

        tapTab(2);
        assertEquals(2, pager().getCurrentItem());
        // A full left swipe leaves the page at 2, so the pager does not change pages on swipes.
        swipeLeft(pager());
        assertEquals(2, pager().getCurrentItem());
    }

    @Test
    public void chatTabShowsChatsGroupsAndCalls() {
        main = signedIn("2015550202", "Gil");
        TabLayout inner = main.findViewById(R.id.tabLayout);
        ViewPager pages = main.findViewById(R.id.viewPager);
        assertEquals("CHATS", inner.getTabAt(0).getText().toString());
        assertEquals("GROUPS", inner.getTabAt(1).getText().toString());
        assertEquals("CALLS", inner.getTabAt(2).getText().toString());
        assertTrue(main.findViewById(R.id.search_edit).isShown());

        // select() is called directly here, and idling lets the inner pager follow the tab.
        inner.getTabAt(1).select();
        idle();
        assertEquals(1, pages.getCurrentItem());
        assertTrue(main.findViewById(R.id.swiperefresh).isShown());

        inner.getTabAt(2).select();
        idle();
        assertEquals(2, pages.getCurrentItem());
        // The calls page is only checked for having its empty-log view, not for showing it.
        assertTrue(main.findViewById(R.id.nologs) != null);
    }

    @Test
    public void liveOpensItsScreenAndBackReturnsToTheTabs() {
        main = signedIn("2015550203", "Hal");
        tapTab(1);
        // Moves the main looper's clock 300 ms ahead so that a start of the Live screen posted
        // with a delay has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), live.getComponent().getClassName());
        MainMenuActivity screen = Robolectric.buildActivity(MainMenuActivity.class, live).setup().get();
        // GoBack finishes the Live activity, and the main activity's tab bar is still on screen.
        screen.findViewById(R.id.GoBack).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(tabs().isShown());
    }

    @Test
    public void wowPayIsTheHealthPageAndEachEntryOpensItsWebPage() {
        main = signedIn("2015550204", "Ida");
        tapTab(4);
        assertEquals(4, pager().getCurrentItem());
        int[] entries = {R.id.selftestID, R.id.expertID, R.id.HealthID, R.id.newsID, R.id.covidID};
        String[] pages = {"https://portal.example/", "https://portal.example/expertadvice", "https://portal.example/healthemergency",
                "https://portal.example/newsrooms", "https://portal.example/cases"};
        // The entries and addresses are matched by index. Each click must start an ACTION_VIEW
        // intent for exactly that page.
        for (int i = 0; i < 5; i++) {
            click(main, entries[i]);
            Intent web = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals(pages[i], web.getDataString());
        }
    }

    @Test
    public void settingsOpensAccountAndNotificationsAndBackReturns() {
        main = signedIn("2015550205", "Jo");
        tapTab(5);

        click(main, R.id.account_layout);
        Fragment account = main.getSupportFragmentManager().findFragmentByTag("Account_F");
        assertTrue(account instanceof Account_F && account.isVisible());
        // Back from the account screen returns the container to the main menu fragment.
        main.onBackPressed();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainmenuFragment) instanceof MainMenuFragment);
        assertTrue(tabs().isShown());

        // The Settings tab is tapped again because back leaves the menu on another tab or needs
        // the page shown again; the notification screen replaces the main menu fragment in the
        // same container.
        tapTab(5);
        click(main, R.id.notification_layout);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainmenuFragment) instanceof Notification_setting_F);
        click(main, R.id.GoBack);
        assertTrue(tabs().isShown());
    }
}
