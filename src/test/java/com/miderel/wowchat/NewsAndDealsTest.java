/*
 * Tests of the News and Discount tabs, run in Robolectric's native graphics mode. They cover
 * headlines per country and category with the health ticker, the article page and its share
 * intent, the Discovery page, and deal rows with prices, discount text and their link. Pages are
 * found through the main menu fragment's child fragments and the pager's position tags. The list
 * helpers scroll a RecyclerView row by row, because only laid-out rows can be read.
 */
package com.miderel.wowchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.miderel.wowchat.CodeClass.Functions;
import com.miderel.wowchat.Discounts.Discount_F;
import com.miderel.wowchat.Discounts.Discount_Model;
import com.miderel.wowchat.Discovery.Discovery_F;
import com.miderel.wowchat.Main_Menu.MainActivity;
import com.miderel.wowchat.Main_Menu.MainMenuFragment;
import com.miderel.wowchat.News.News_Detail_F;
import com.miderel.wowchat.News.News_Tabs_F;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsAndDealsTest extends Harness {

    /**
     * Signs in with a fixed display name; each test passes its own phone number.
     */
    static MainActivity main(String number) {
        return signedIn(number, "Nia");
    }

    static Fragment top(MainActivity m) {
        return m.getSupportFragmentManager().findFragmentById(R.id.mainmenuFragment);
    }

    /**
     * Clicks the tab's custom view, then returns the first child fragment of the main menu that is
     * an instance of page. Passing Fragment.class matches any child, which lets a test switch tabs
     * without caring which page it finds.
     */
    static <T extends Fragment> T openTab(MainActivity m, int tab, Class<T> page) {
        ((TabLayout) m.findViewById(R.id.tabs)).getTabAt(tab).getCustomView().performClick();
        Fragment menu = top(m);
        for (Fragment f : menu.getChildFragmentManager().getFragments()) if (page.isInstance(f)) return page.cast(f);
        throw new AssertionError("no " + page.getSimpleName());
    }

    static void chooseCountry(News_Tabs_F news, String code) {
        ((Spinner) news.getView().findViewById(R.id.languageSpinnerID)).setSelection(Functions.languagesList.indexOf(code));
    }

    /** The view of the news category page at a tab position (the pager tags its pages by position). */
    static View category(News_Tabs_F news, int position) {
        // "android:switcher:" + pager id + ":" + position is the tag FragmentPagerAdapter gives
        // its pages. This returns null while that page or its view is not created yet, so waits
        // can poll it safely.
        Fragment f = news.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
        return f == null || f.getView() == null ? null : f.getView();
    }

    static String text(View v, int id) {
        // A null view gives "", so polling conditions can call this before the page exists.
        return v == null ? "" : ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The row of a list showing the title, scrolled into view; null when no row shows it. */
    static View row(View page, String title) {
        RecyclerView list = page.findViewById(R.id.recylerview);
        // Walks every adapter position, scrolling each into view and waiting for layout, because
        // only laid-out positions have a view holder. The title must match R.id.title_txt exactly,
        // and the first match wins.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            waitFor("the list", () -> !list.isLayoutRequested());
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null && text(h.itemView, R.id.title_txt).equals(title)) return h.itemView;
        }
        return null;
    }

    static int count(View page) {
        return ((RecyclerView) page.findViewById(R.id.recylerview)).getAdapter().getItemCount();
    }

    static List<String> texts(View v, List<String> out) {
        // Keeps views whose own visibility is VISIBLE, depth-first, without checking parents,
        // unlike isShown().
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static void tap(View v) {
        v.performClick();
        // A condition that is already true makes waitFor idle the main looper once and return.
        waitFor("the tap", () -> true);
    }

    @Test
    public void newsShowsTheChosenCountrysHeadlinesPerCategoryWithTheHealthTicker() {
        MainActivity m = main("2015550191");
        News_Tabs_F news = openTab(m, 0, News_Tabs_F.class);
        TabLayout tabs = news.getView().findViewById(R.id.menu_tab);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(Arrays.asList("Business", "Entertainment", "Science", "Sports", "Technology"), titles);

        // the country first in the list has no headlines in the store
        Spinner countries = news.getView().findViewById(R.id.languageSpinnerID);
        // The spinner starts on the first country in the list, so category 0 first shows the
        // "nothing to show" string.
        waitFor("the empty notice", () -> text(category(news, 0), R.id.headlines_txt).equals(m.getString(R.string.news_to_show)));

        chooseCountry(news, "us");
        // Headlines are joined with each followed by " - ", so two titles A and B read "A - B - ".
        waitFor("the US business headlines", () -> text(category(news, 0), R.id.headlines_txt)
                .equals("Small firms report steady spring sales - Local bakery chain opens its tenth shop - "));
        waitFor("the health ticker", () -> text(category(news, 0), R.id.headlines_txt2)
                .equals("Walking group numbers double this year - Clinics extend weekend opening hours - "));
        waitFor("the rows", () -> row(category(news, 0), "Local bakery chain opens its tenth shop") != null);
        // the health headlines feed only the ticker, not the category's list
        assertEquals(2, count(category(news, 0)));
        assertEquals("Jordan Lee", text(row(category(news, 0), "Local bakery chain opens its tenth shop"), R.id.aurthur_txt));
        // Waits until the selected spinner row's flag image has loaded before checking its code
        // label.
        waitFor("the flag", () -> ((ImageView) countries.getSelectedView().findViewById(R.id.img)).getDrawable() != null);
        assertEquals("us", text(countries.getSelectedView(), R.id.txt));

        tabs.getTabAt(3).select();
        waitFor("the US sports headlines", () -> text(category(news, 3), R.id.headlines_txt)
                .equals("Marathon route changes announced - Home side wins the regional cup final - "));

        // another country rebuilds the tabs, starting again on the first
        chooseCountry(news, "gb");
        waitFor("the British business headlines", () -> text(category(news, 0), R.id.headlines_txt).equals("Harbour port extends its opening hours - "));
        waitFor("the British health ticker", () -> text(category(news, 0), R.id.headlines_txt2).equals("New guide on sleep habits published - "));
        // After a country change the tab bar is back on its first tab.
        assertEquals(0, tabs.getSelectedTabPosition());
        tabs.getTabAt(3).select();
        waitFor("the British sports headlines", () -> text(category(news, 3), R.id.headlines_txt).equals("Youth league adds girls' teams - "));
        waitFor("the British rows", () -> row(category(news, 3), "Youth league adds girls' teams") != null);
        // The British sports list no longer holds the US sports headline, so row() scans it all
        // and returns null.
        assertEquals(null, row(category(news, 3), "Marathon route changes announced"));
    }

    @Test
    public void headlineOpensItsArticleWhichSharesTitleDescriptionAndLink() {
        MainActivity m = main("2015550192");
        News_Tabs_F news = openTab(m, 0, News_Tabs_F.class);
        chooseCountry(news, "us");
        String title = "Local bakery chain opens its tenth shop";
        waitFor("the headline", () -> row(category(news, 0), title) != null);
        tap(row(category(news, 0), title));

        assertTrue(top(m) instanceof News_Detail_F);
        View article = top(m).getView();
        String description = "Local bakery chain opens its tenth shop. A short stub article for the business page.";
        // Visible texts in layout order: header, share label, title, author, description and link.
        assertEquals(Arrays.asList("News", "Share", title, "Jordan Lee", description, "https://web.example/news/us-business-1"),
                texts(article, new ArrayList<>()));

        tap(article.findViewById(R.id.share_btn));
        Intent chooser = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text joins title, description and link with nothing between them.
        assertEquals(title + description + "https://web.example/news/us-business-1", share.getStringExtra(Intent.EXTRA_TEXT));

        tap(article.findViewById(R.id.GoBack));
        assertTrue(top(m) instanceof MainMenuFragment);
    }

    @Test
    public void discoveryOpensFromTheNewsTabAndGoesBack() {
        MainActivity m = main("2015550193");
        News_Tabs_F news = openTab(m, 0, News_Tabs_F.class);
        tap(news.getView().findViewById(R.id.discovry_btn));

        assertTrue(top(m) instanceof Discovery_F);
        assertEquals(Arrays.asList("Discover"), texts(top(m).getView(), new ArrayList<>()));
        tap(top(m).getView().findViewById(R.id.GoBack));
        assertTrue(top(m) instanceof MainMenuFragment);
        assertTrue(news.isVisible());
    }

    @Test
    public void dealsShowImagePricesAndDiscountAndOpenTheirLink() {
        MainActivity m = main("2015550194");
        Discount_F deals = openTab(m, 2, Discount_F.class);
        // The deals arrive from the server asynchronously, so this waits for all four rows.
        waitFor("the deals", () -> count(deals.getView()) == 4);
        View pizza = row(deals.getView(), "Half-price pizza for two");
        assertEquals("$25", text(pizza, R.id.value_txt));
        // The original value is shown struck through, and the price beside it is the reduced one:
        // $25 at 50% gives $12.5.
        assertTrue((((TextView) pizza.findViewById(R.id.value_txt)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("$12.5", text(pizza, R.id.price_txt));
        assertEquals("Get up to 50% discount on this product.", text(pizza, R.id.desc_txt));
        // 30 instead of 80 is 62.5% off, shown rounded
        assertEquals("Get up to 63% discount on this product.", text(row(deals.getView(), "One month gym pass"), R.id.desc_txt));
        // a fraction such as 0.29 shows as 29%, not one lower
        List<Discount_Model> shown = ReflectionHelpers.getField(deals, "datalist");
        // The adapter's list is reached through the private datalist field; changing the third
        // deal's percentage and calling notifyItemChanged rebinds only that row.
        shown.get(2).discount_percentage = "0.29";
        ((RecyclerView) deals.getView().findViewById(R.id.recylerview)).getAdapter().notifyItemChanged(2);
        assertEquals("Get up to 29% discount on this product.", text(row(deals.getView(), shown.get(2).title), R.id.desc_txt));

        // Only the row's deal button opens the link page; the web view's last loaded address is
        // the deal's link.
        tap(pizza.findViewById(R.id.deals_txt));
        assertTrue(top(m) instanceof OpenLink_F);
        assertEquals("https://web.example/deals/101", shadowOf((WebView) top(m).getView().findViewById(R.id.webview)).getLastLoadedUrl());
        tap(top(m).getView().findViewById(R.id.GoBack));
        assertTrue(top(m) instanceof MainMenuFragment);
    }

    @Test
    public void dealsLoadOnceAndOnlyTheDealButtonOpensTheLink() {
        MainActivity m = main("2015550195");
        Discount_F deals = openTab(m, 2, Discount_F.class);
        waitFor("the deals", () -> count(deals.getView()) == 4);
        // A tap on the row outside the deal button leaves the main menu on top.
        tap(row(deals.getView(), "Car wash and wax"));
        assertTrue(top(m) instanceof MainMenuFragment);

        // coming back to the tab keeps the list as it was
        openTab(m, 3, Fragment.class);
        openTab(m, 2, Discount_F.class);
        // Waits until the tab is visible again and its progress bar is not VISIBLE, then checks
        // that the same four rows are still there.
        waitFor("the tab, loaded", () -> deals.getUserVisibleHint() && deals.getView().findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        assertEquals(4, count(deals.getView()));
        assertNotEquals(null, row(deals.getView(), "Two cinema tickets"));
    }
}
