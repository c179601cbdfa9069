/*
 * Fills main's search form or opens site links, then compares the models that ResultActivity lists
 * with the same filter run as SQL on the app's catalogue, ordered by model. Other tests cover the
 * favourites item, clearing the form, opening a product from a row and the list's stored scroll
 * position.
 */
package ua.com.miritor;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import ua.com.miritor.helper.SharedPreferencesHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResultTest extends AppTestBase {

    /**
     * Selects by equality. With no match the spinner is left as it was, and with several matches
     * the last one wins.
     */
    private static void select(MainActivity main, int spinner, String item) {
        Spinner s = main.findViewById(spinner);
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).equals(item)) {
                s.setSelection(i);
            }
        }
        idle();
    }

    private static List<String> search(MainActivity main) {
        ((FloatingActionButton) main.findViewById(R.id.fab)).performClick();
        ResultActivity result = next(main, ResultActivity.class);
        return rows((ListView) result.findViewById(R.id.lvResult), R.id.tvModel);
    }

    private ResultActivity link(String path) {
        // The path is appended to the site's host, the way a browser link would open the app.
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example" + path)));
        return next(main, ResultActivity.class);
    }

    @Test
    public void searchListsExactlyTheMatchingRows() {
        MainActivity main = main();
        ((EditText) main.findViewById(R.id.etModel)).setText("BN59-001");
        select(main, R.id.spManufacturer, "Samsung");
        ((Switch) main.findViewById(R.id.swAvailability)).performClick();

        List<String> found = search(main);

        // The typed model is a prefix, hence the trailing % in LIKE, and the availability switch
        // adds quantity > 0.
        assertEquals(catalogue("SELECT model FROM Products WHERE model LIKE ? AND manufacturer = ?"
                + " AND quantity > 0 ORDER BY model", "BN59-001%", "1"), found);
        // Requiring more than three rows keeps the comparison from passing on two empty or tiny
        // lists.
        assertTrue(found.size() > 3);
    }

    @Test
    public void aCategoryMatchesTheMainCategoryOrOneInTheProductsList() {
        MainActivity main = main();
        select(main, R.id.spCategory, "Пульты для ресиверов");
        assertEquals(catalogue("SELECT model FROM Products WHERE main_category = ? ORDER BY model", "3"), search(main));

        select(main, R.id.spCategory, "Универсальные пульты");
        // Products that list the category last in their categories field also match. The list is
        // checked to be non-empty so that the comparison proves something.
        List<String> listed = catalogue("SELECT model FROM Products WHERE categories LIKE ? ORDER BY model", "%,4");
        assertFalse(listed.isEmpty());
        assertEquals(listed, search(main));
    }

    @Test
    public void aQuoteInAFieldIsSearchedForAsText() {
        MainActivity main = main();
        ((EditText) main.findViewById(R.id.etTech)).setText("O'Neil");
        // The quote is searched for as part of the text, and the search ends in an empty list
        // instead of failing.
        assertEquals(Arrays.asList(), search(main));
    }

    @Test
    public void clearResetsTheForm() {
        MainActivity main = main();
        ((EditText) main.findViewById(R.id.etModel)).setText("RM");
        ((EditText) main.findViewById(R.id.etCode)).setText("NEC");
        select(main, R.id.spChip, "PT2222");

        // Clearing empties the text fields and returns the spinner to position 0.
        menu(main, R.id.action_clear);

        assertEquals("", ((EditText) main.findViewById(R.id.etModel)).getText().toString());
        assertEquals("", ((EditText) main.findViewById(R.id.etCode)).getText().toString());
        assertEquals(0, ((Spinner) main.findViewById(R.id.spChip)).getSelectedItemPosition());
    }

    @Test
    public void favouritesListExactlyTheFavouriteModels() {
        MainActivity main = main();
        menu(main, R.id.action_favorite);
        assertEquals(main.getString(R.string.no_favorites), snackbar(main));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Added straight to the static set. Results are sorted by model, so AKB00001 comes first.
        MainActivity.favorites.addAll(Arrays.asList("RM-00002", "AKB00001"));
        menu(main, R.id.action_favorite);
        ResultActivity result = next(main, ResultActivity.class);
        assertEquals(Arrays.asList("AKB00001", "RM-00002"), rows((ListView) result.findViewById(R.id.lvResult), R.id.tvModel));
    }

    @Test
    public void siteLinksOpenTheProductOrItsRows() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/tv/")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest sends browsable links to this site's pages to MainActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/tv/bn59-00006/")));
        Intent product = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        // A product link passes the lower-case model from the path as the "url" extra, not as an
        // id.
        assertEquals("bn59-00006", product.getStringExtra("url"));

        // A category and a manufacturer in the path filter by both, and a manufacturer alone
        // filters by manufacturer. A category alone matches its main category or its place in the
        // categories list.
        assertEquals(catalogue("SELECT model FROM Products WHERE main_category = ? AND manufacturer = ? ORDER BY model", "2", "3"),
                rows((ListView) link("/ac/sony/").findViewById(R.id.lvResult), R.id.tvModel));
        assertEquals(catalogue("SELECT model FROM Products WHERE manufacturer = ? ORDER BY model", "6"),
                rows((ListView) link("/toshiba/").findViewById(R.id.lvResult), R.id.tvModel));
        assertEquals(catalogue("SELECT model FROM Products WHERE main_category = ? OR categories LIKE ? ORDER BY model", "4", "%,4"),
                rows((ListView) link("/universal/").findViewById(R.id.lvResult), R.id.tvModel));
    }

    @Test
    public void aTapOnARowOpensThatProduct() {
        ResultActivity result = link("/tv/philips/");
        ListView list = result.findViewById(R.id.lvResult);
        // This list has no header, so click position 2 is the third row that rows() returns.
        shadowOf(list).performItemClick(2);

        ProductActivity product = next(result, ProductActivity.class);
        assertEquals(rows(list, R.id.tvModel).get(2), ((TextView) product.findViewById(R.id.tvModel)).getText().toString());
        assertEquals(rows(list, R.id.tvPrice).get(2), ((TextView) product.findViewById(R.id.tvPrice)).getText().toString());
    }

    @Test
    public void theListReturnsToItsStoredPosition() {
        main();
        SharedPreferencesHelper.put(app, "result_first_position", 12);
        // The results screen takes its filter as a "where" extra, given here directly without
        // main's form; the stored position is applied when the list opens.
        ActivityController<ResultActivity> result = Robolectric.buildActivity(ResultActivity.class,
                new Intent().putExtra("where", "p.manufacturer = 4")).setup();
        ListView list = result.get().findViewById(R.id.lvResult);
        assertEquals(12, list.getFirstVisiblePosition());

        list.setSelection(30);
        idle();
        result.pause();
        // Pausing the screen stores the list's first visible position again.
        assertEquals(30, SharedPreferencesHelper.get(app, "result_first_position", 0));
    }
}
