/*
 * Tests the home screen's city choice, the delivery location search and saved locations, a
 * kitchen's tabbed menu with plus and minus, the sliding cart panel and the checks made before
 * checkout. Tests seed saved locations in the local database before Host.start launches the app.
 * Each tap then runs 500 ms of looper time, and results are read from views, dialogs, toasts and
 * MainActivity's static cart and location fields. Menu rows are reached through the
 * FoodOneTabFragment children of the FoodFragment screen.
 */
package com.velvitor.frsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Pick a city, delivery location, a kitchen's menu, the cart panel and checkout checks. */
@RunWith(RobolectricTestRunner.class)
public class LocationMenuTest {

    /** Saved locations (id, path, city, extra text); the first one is the current one. */
    static void saveLocations(String[]... rows) {
        // The helper is closed after the write, so the app opens its own connection at launch.
        DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        ArrayList<String[]> all = new ArrayList<>();
        // Rows get descending last-used times 10, 9, 8 and so on, so the given order is also
        // most-recent first; only the first row is marked current, and latitude and longitude are
        // written as "0".
        for (int i = 0; i < rows.length; i++) {
            all.add(new String[]{rows[i][0], Integer.toString(10 - i), rows[i][1], i == 0 ? "1" : "0", rows[i][2], "0", "0", rows[i][3]});
        }
        db.putRows("my_locations", new String[]{"id", "last_used_time", "name", "is_current", "city", "latitude",
                "longitude", "extraLocInfo"}, all);
        db.close();
    }

    static final String[] KORAMANGALA = {"101", "Koramangala, Bangalore", "Bangalore", "Flat 4B"};

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * 500 ms of looper time after each tap lets dialogs, fragment changes and list refreshes
     * settle.
     */
    static void click(View view) {
        view.performClick();
        Host.run(500);
    }

    /**
     * The fragment in the content frame is the screen currently shown.
     */
    static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Picks a city from Home's city dialog. */
    static void pickCity(MainActivity main, int index) {
        // The picker opens from the city name, the row is chosen by index, and the looper then
        // runs for the change.
        click(main.findViewById(R.id.cityNameTextView));
        shadowOf(dialog()).clickOnItem(index);
        Host.run(500);
    }

    /** The list of the menu's tab at the given position. */
    static ListView tab(MainActivity main, int position) {
        // Only tab fragments the pager has already created are in the child fragment manager, so a
        // later tab may need showTab first.
        for (Fragment f : ((FoodFragment) screen(main)).getChildFragmentManager().getFragments()) {
            if (f instanceof FoodOneTabFragment && ((FoodOneTabFragment) f).positionTab == position) {
                return ((FoodOneTabFragment) f).foodGrid;
            }
        }
        throw new AssertionError("no tab " + position);
    }

    /** Taps the title of the menu's tab at the given position. */
    static void showTab(MainActivity main, int position) {
        // The title strip's first child holds the tab titles, so the child at the position is that
        // tab's title.
        click(((ViewGroup) ((ViewGroup) main.findViewById(R.id.title)).getChildAt(0)).getChildAt(position));
    }

    static void plus(ListView list, int row, int times) {
        for (int i = 0; i < times; i++) {
            click(list.getChildAt(row).findViewById(R.id.plusBtn));
        }
    }

    /** Home with Koramangala (two kitchens), then the menu of its first kitchen (Central, minimum 150). */
    static MainActivity centralMenu() throws Exception {
        // Koramangala saved as current gives home two kitchens; tapping the first opens its menu.
        saveLocations(KORAMANGALA);
        MainActivity main = Host.start();
        click(((LinearLayout) main.findViewById(R.id.kitchensLay)).getChildAt(0));
        return main;
    }

    // ---- city ----

    @Test
    public void pickingAnotherCityDropsTheLocationAndItsKitchens() throws Exception {
        saveLocations(KORAMANGALA);
        MainActivity main = Host.start();
        click(main.findViewById(R.id.cityDropDownImageView));
        ListView cities = dialog().getListView();
        assertEquals(2, cities.getAdapter().getCount());
        assertEquals("Pune", cities.getAdapter().getItem(1));
        // Choosing Pune clears the location text, its kitchen rows, the location id and the extra
        // text.
        shadowOf(dialog()).clickOnItem(1);
        Host.run(500);

        assertEquals("Pune", text(main, R.id.cityNameTextView));
        assertEquals("Search Delivery Locations", text(main, R.id.newNodeTextView));
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.kitchensLay)).getChildCount());
        assertNull(MainActivity.finalLocationItem.locationId);
        assertNull(MainActivity.extraLoc);
    }

    @Test
    public void aCityChangeWithAFullCartAsksFirstAndOnlyYesEmptiesIt() throws Exception {
        MainActivity main = centralMenu();
        // One Paneer Rice Bowl (180) is in the cart before going back to home.
        plus(tab(main, 0), 0, 1);
        main.onBackPressed();
        Host.run(500);
        // Choosing the city already set changes nothing, so no question is asked and the cart
        // stays.
        pickCity(main, 0);
        assertEquals("the city it had: nothing changes", 180, MainActivity.totalPrice);

        // Another city first asks whether to empty the cart; No keeps both the city and the cart.
        pickCity(main, 1);
        assertEquals(main.getString(R.string.confirm_cart_null), message(dialog()));
        click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("Bangalore", text(main, R.id.cityNameTextView));
        assertEquals(180, MainActivity.totalPrice);

        // Yes switches the city and empties the total and the cart list.
        pickCity(main, 1);
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Pune", text(main, R.id.cityNameTextView));
        assertEquals("Search Delivery Locations", text(main, R.id.newNodeTextView));
        assertEquals(0, MainActivity.totalPrice);
        assertEquals(0, MainActivity.globalCartList.size());
    }

    // ---- delivery location ----

    static ListView searchFor(MainActivity main, String query) {
        ((EditText) main.findViewById(R.id.searchNodeTextView)).setText(query);
        // The search runs in the background; the wait ends once the progress bar is no longer
        // visible, so the list holds the results.
        Host.runUntil(() -> main.findViewById(R.id.locProgressBar).getVisibility() != View.VISIBLE);
        return (ListView) main.findViewById(R.id.searchNodesListView);
    }

    @Test
    public void searchingAndPickingALocationReturnsHomeWithItsKitchens() throws Exception {
        MainActivity main = Host.start();
        // With no city chosen, the location field refuses with the no-city message and home stays.
        click(main.findViewById(R.id.newNodeTextView));
        assertEquals(main.getString(R.string.no_city), message(dialog()));
        assertTrue(screen(main) instanceof HomeFragment);

        pickCity(main, 0);
        click(main.findViewById(R.id.newNodeTextView));
        // "kora" matches Koramangala only; picking it returns home, which lists that location's
        // two kitchens.
        ListView found = searchFor(main, "kora");
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("Koramangala, Bangalore", text(found.getChildAt(0), R.id.locationNameOnGridItem));
        click(found.getChildAt(0).findViewById(R.id.locationNameOnGridItem));

        assertTrue(screen(main) instanceof HomeFragment);
        assertEquals("Koramangala, Bangalore", text(main, R.id.newNodeTextView));
        LinearLayout kitchens = (LinearLayout) main.findViewById(R.id.kitchensLay);
        assertEquals(2, kitchens.getChildCount());
        assertEquals("East Kitchen", text(kitchens.getChildAt(1), R.id.kitchenNameTextView));
    }

    @Test
    public void theSearchListsOnlyTheCitysAreasEmptiesItsListOnAMissAndAnAreaOutsideIsRefused() throws Exception {
        saveLocations(KORAMANGALA);
        MainActivity main = Host.start();
        click(main.findViewById(R.id.newNodeTextView));
        // Baner is not found from a Bangalore location, while "ra" matches two areas.
        assertEquals(0, searchFor(main, "Baner").getAdapter().getCount());
        ListView found = searchFor(main, "ra");
        assertEquals(2, found.getAdapter().getCount());
        // A search that misses empties the list instead of keeping the earlier rows.
        assertEquals("no earlier match stays to be picked", 0, searchFor(main, "nowhere").getAdapter().getCount());

        // Upper case still matches. Whitefield comes without kitchens, so picking it asks the
        // backend whether the area is served.
        found = searchFor(main, "WHITE");
        NewLocationItem whitefield = (NewLocationItem) found.getAdapter().getItem(0);
        assertEquals("103", whitefield.locationId);
        assertNull("no kitchen: validated on a pick", whitefield.kitchens);
        click(found.getChildAt(0).findViewById(R.id.locationNameOnGridItem));
        Host.runUntil(() -> ShadowToast.getLatestToast() != null);

        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("We don't deliver to Whitefield, Bangalore yet. We will let you know when we do.", toast.getText().toString());
        // The refusal keeps the search screen open and the current location at 101.
        assertTrue(screen(main) instanceof FragmentLocationNodeSearch);
        assertEquals("101", MainActivity.finalLocationItem.locationId);

        // The lambda needs a variable that is not reassigned, and found is, so it is copied.
        ListView whitefieldFound = found;
        Host.leaveDuring(main, "/location/validate/isLocationUnderServiceArea/Bangalore",
                () -> click(whitefieldFound.getChildAt(0).findViewById(R.id.locationNameOnGridItem)));
        // The held validation answer arrives after back has left the search screen, so the count
        // stays at the one toast from the first pick.
        assertEquals("no answer for the screen left", 1, ShadowToast.shownToastCount());
    }

    @Test
    public void aSavedLocationIsValidatedAndBringsItsKitchenAndExtraText() throws Exception {
        saveLocations(KORAMANGALA, new String[]{"102", "Indiranagar, Bangalore", "Bangalore", "Flat 2"},
                new String[]{"201", "Baner, Pune", "Pune", "House 7"});
        MainActivity main = Host.start();
        click(main.findViewById(R.id.newNodeTextView));
        ListView saved = (ListView) main.findViewById(R.id.prevOrdersListView);
        assertEquals(View.VISIBLE, saved.getVisibility());
        // Of three saved locations, only the two in the current city are listed, each with its
        // extra text before the path.
        assertEquals("only this city's", 2, saved.getAdapter().getCount());
        assertEquals("Flat 2, Indiranagar, Bangalore", text(saved.getChildAt(1), R.id.locationNameOnGridItem));

        // Picking the saved Indiranagar entry validates it and returns home with its extra text
        // and a minimum order of ₹100, with no kitchen rows listed.
        click(saved.getChildAt(1).findViewById(R.id.locationNameOnGridItem));
        Host.runUntil(() -> screen(main) instanceof HomeFragment);
        assertEquals("Indiranagar, Bangalore", text(main, R.id.newNodeTextView));
        assertEquals("Flat 2", MainActivity.extraLoc);
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.kitchensLay)).getChildCount());
        assertTrue(text(main, R.id.minOrderTextView).startsWith("Minimum Order ₹100\n"));
    }

    // ---- menu ----

    @Test
    public void aKitchensMenuHasATabPerCategoryAndPlusMinusChangeTheTotals() throws Exception {
        MainActivity main = centralMenu();
        assertTrue(screen(main) instanceof FoodFragment);
        PagerAdapter tabs = ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
        // Only categories with a tab count; the second title is Wraps.
        assertEquals("no Add-ons (category 8)", 3, tabs.getCount());
        assertEquals("Wraps", tabs.getPageTitle(1));
        ListView meals = tab(main, 0);
        View paneer = meals.getChildAt(0);
        assertEquals("Paneer Rice Bowl", text(paneer, R.id.foodNameOnGridItem));
        // The row shows the price without VAT and the VAT apart: 171 + 9 = 180, which is the price
        // the totals use.
        assertEquals("₹171", text(paneer, R.id.foodPriceWithoutVat));
        assertEquals("(+ ₹9 VAT)", text(paneer, R.id.foodVat));
        assertEquals("0", text(paneer, R.id.quantity));

        // Two plus presses and one minus leave a quantity of 1, a total of 180 and one item.
        plus(meals, 0, 2);
        click(meals.getChildAt(0).findViewById(R.id.minusBtn));
        assertEquals("1", text(meals.getChildAt(0), R.id.quantity));
        assertEquals(180, MainActivity.totalPrice);
        assertEquals(1, MainActivity.totalItems);
        assertEquals("Total: ₹180", text(main, R.id.totalCart));
    }

    static <T> T throughAParcel(Parcelable item, Parcelable.Creator<T> creator) {
        // The parcel is written, rewound to position 0 and read back through the class's CREATOR;
        // comparing the Gson JSON of both copies checks every serialised field.
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void aCategorysMenuAndALocationComeBackWholeFromAParcel() throws Exception {
        centralMenu();
        FoodItemDetails meals = MainActivity.foodItemDetailsListofArrays.get(0);
        Gson gson = new Gson();
        assertEquals(gson.toJson(meals), gson.toJson(throughAParcel(meals, FoodItemDetails.CREATOR)));

        // changeHighlight(true) sets a state other than the default, so the check fails if the
        // flag is not carried through the parcel.
        LocationItemDetails area = new LocationItemDetails("101", "Koramangala", "Koramangala, Bangalore", "1", "area", new String[0]);
        area.changeHighlight(true);
        assertTrue(throughAParcel(area, LocationItemDetails.CREATOR).isHighlighted);
    }

    @Test
    public void theOnlyKitchensMenuOpensFromTheMenuButtonWithoutEmptyCategories() throws Exception {
        saveLocations(new String[]{"102", "Indiranagar, Bangalore", "Bangalore", "Flat 2"});
        MainActivity main = Host.start();
        // With one kitchen, the menu button opens it directly; only Meals and Desserts get tabs,
        // since the categories left out have no items.
        click(main.findViewById(R.id.goToFoodBtn));

        assertEquals("blr_east", MainActivity.selectedKitchen.kitchenName);
        PagerAdapter tabs = ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
        assertEquals(2, tabs.getCount());
        assertEquals("Meals", tabs.getPageTitle(0));
        assertEquals("Desserts", tabs.getPageTitle(1));
        assertEquals(2, tab(main, 0).getAdapter().getCount());
        assertEquals("Curd Rice", text(tab(main, 0).getChildAt(1), R.id.foodNameOnGridItem));
    }

    @Test
    public void plusIgnoresAnItemOutOfStockAndMinusStopsAtZero() throws Exception {
        MainActivity main = centralMenu();
        ListView meals = tab(main, 0);
        // Minus on an item at zero keeps it at 0 and leaves the totals unchanged.
        click(meals.getChildAt(1).findViewById(R.id.minusBtn));
        assertEquals("0", text(meals.getChildAt(1), R.id.quantity));
        assertEquals(0, MainActivity.totalItems);

        // The Wraps tab is shown first so its list exists; its sold-out Falafel Wrap ignores plus,
        // while the first wrap adds 120.
        showTab(main, 1);
        ListView wraps = tab(main, 1);
        View falafel = wraps.getChildAt(1);
        assertEquals("Falafel Wrap", text(falafel, R.id.foodNameOnGridItem));
        assertEquals(View.VISIBLE, falafel.findViewById(R.id.soldOutTextView).getVisibility());
        plus(wraps, 1, 1);
        assertEquals("0", text(wraps.getChildAt(1), R.id.quantity));
        assertEquals(0, MainActivity.totalPrice);
        plus(wraps, 0, 1);
        assertEquals(120, MainActivity.totalPrice);
    }

    // ---- cart panel and checkout checks ----

    /** Opens the cart panel as a tap on its header does, with the frames that move it. */
    static ListView openCart(MainActivity main) {
        // The tap starts the panel's scroll, and 40 calls to computeScroll with 20 ms of looper
        // time each step the animation until the cart list is laid out.
        click(main.findViewById(R.id.cartHeader));
        for (int frame = 0; frame < 40; frame++) {
            main.findViewById(R.id.sliding_layout).computeScroll();
            Host.run(20);
        }
        return (ListView) main.findViewById(R.id.cartListView);
    }

    @Test
    public void theCartPanelChangesTheCartAndCheckoutOpensOnceTheCartIsFilled() throws Exception {
        MainActivity main = centralMenu();
        // An empty cart is refused before checkout with the cart-empty message.
        click(main.findViewById(R.id.checkoutImage));
        assertEquals(main.getString(R.string.cart_empty), message(dialog()));

        plus(tab(main, 0), 0, 1);
        ListView cart = openCart(main);
        assertEquals(1, cart.getAdapter().getCount());
        assertEquals("Paneer Rice Bowl", text(cart.getChildAt(0), R.id.cartFoodName));
        click(cart.getChildAt(0).findViewById(R.id.cartPlusBtn));
        assertEquals("₹180 X 2", text(cart.getChildAt(0), R.id.cartQuantAndPrice));
        assertEquals("Total: ₹360", text(main, R.id.totalCart));
        click(cart.getChildAt(0).findViewById(R.id.cartMinusBtn));
        assertEquals("1", text(cart.getChildAt(0), R.id.cartQuantity));
        assertEquals(180, MainActivity.totalPrice);

        click(main.findViewById(R.id.checkoutImage));
        assertTrue(screen(main) instanceof CheckoutFragment);
        assertEquals(1, MainActivity.globalCartList.get(0).quantity);
    }

    @Test
    public void checkoutNeedsALocationAndAtLeastTheKitchensMinimum() throws Exception {
        saveLocations(new String[]{"201", "Baner, Pune", "Pune", "House 7"});
        MainActivity main = Host.start();
        click(main.findViewById(R.id.goToFoodBtn));
        // One press of the first item in the Pune kitchen's third tab is refused, and the message
        // ends with the minimum, 120.
        showTab(main, 2);
        plus(tab(main, 2), 0, 1);
        click(main.findViewById(R.id.checkoutImage));
        assertEquals(main.getString(R.string.minimum_criteria) + "120", message(dialog()));

        plus(tab(main, 2), 0, 1);
        // A cleared location id makes checkout refuse with the no-location message; restoring 201
        // lets it open with the two presses.
        MainActivity.finalLocationItem.locationId = null;
        click(main.findViewById(R.id.checkoutImage));
        assertEquals(main.getString(R.string.no_location), message(dialog()));
        MainActivity.finalLocationItem.locationId = "201";
        click(main.findViewById(R.id.checkoutImage));
        assertTrue("the minimum itself is enough", screen(main) instanceof CheckoutFragment);
    }

    /**
     * Only the name, items, prices, quantities and ids are given, and all other arguments are
     * null, which is enough for building the cart.
     */
    static FoodItemDetails category(String name, String[] items, String[] quantities, String[] prices, String[] ids) {
        return new FoodItemDetails("1", name, items, null, null, prices, null, null, null, quantities, ids,
                null, null, null, null, null, null, null, null, null, null, null);
    }

    @Test
    public void cartLinesOfTheSameNameMergeAndItemsAtZeroStayOut() throws Exception {
        MainActivity main = centralMenu();
        // The menu data is replaced directly: Naan 1 at 40 (id 1) and Dal 0 in one category, and
        // Naan 2 at 45 (id 9) in another.
        MainActivity.foodItemDetailsListofArrays = new ArrayList<>();
        MainActivity.foodItemDetailsListofArrays.add(category("Meals", new String[]{"Naan", "Dal"},
                new String[]{"1", "0"}, new String[]{"40", "90"}, new String[]{"1", "2"}));
        MainActivity.foodItemDetailsListofArrays.add(category("Favourites", new String[]{"Naan"},
                new String[]{"2"}, new String[]{"45"}, new String[]{"9"}));
        click(main.findViewById(R.id.checkoutImage));
        // Checkout merges lines by name into one Naan of 1 + 2 = 3, keeping the first line's price
        // 40 and id 1; Dal at zero is left out.
        assertEquals(1, MainActivity.globalCartList.size());
        CartItem naan = MainActivity.globalCartList.get(0);
        assertEquals("Naan", naan.foodName);
        assertEquals(3, naan.quantity);
        assertEquals(40, naan.price);
        assertEquals(1, naan.foodId);

        // A new panel adapter reads the same global cart and shows one line with quantity 3.
        CartListAdapter panel = new CartListAdapter(main);
        assertEquals(1, panel.getCount());
        assertEquals(3, ((CartItem) panel.getItem(0)).quantity);
    }
}
