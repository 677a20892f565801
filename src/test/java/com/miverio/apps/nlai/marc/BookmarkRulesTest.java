/*
 * Checks, through Robolectric's shared preferences, how BiblioItem and Bookmark keep saved items
 * in the bookmark file. Ids are wrapped in angle brackets inside one list string per kind, and
 * toggling adds or removes an id. Removal also drops the detail keys that start with the id.
 */
package com.miverio.apps.nlai.marc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How saved records and searches are kept in the "bookmark" preferences. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkRulesTest {

    private final SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("bookmark", Context.MODE_PRIVATE);

    @Test
    public void aRecordIdMatchesOnlyWholeIds() {
        // toggleBookmark returns true when it adds and false when it removes.
        assertTrue(BiblioItem.toggleBookmark("123", "t"));
        // 12 is a prefix of 123, yet it is not found, because the stored list is matched on
        // bracketed ids.
        assertFalse(BiblioItem.isBookmarked("12"));
        assertTrue(BiblioItem.toggleBookmark("12", "t"));
        assertFalse(BiblioItem.toggleBookmark("123", "t"));
        // After 12 is added and 123 is removed, only <12> remains, and the title key saved with
        // 123 is gone.
        assertEquals("<12>", saved.getString("books", null));
        assertFalse(saved.contains("123-title"));
    }

    @Test
    public void searchesAndBrowsesAreListedApartAndReloadWhole() {
        Bookmark search = new Bookmark("4", "كودكان", "&hasLendable=true");
        search.searchTitle = "قصه";
        search.count = 2;
        Bookmark browse = new Bookmark("", "همه", null);
        // Appending 1 keeps the browse id apart from the search id, and with a browseUrl set the
        // entry is listed under browse rather than search.
        browse.id = search.id + "1";
        browse.browseUrl = "http://x/browse";
        assertTrue(search.toggleBookmark());
        assertTrue(browse.toggleBookmark());
        assertEquals("<" + search.id + ">", saved.getString("search", null));
        assertEquals("<" + browse.id + ">", saved.getString("browse", null));

        // Built from the id alone, the bookmark reloads its title, count and category parameter
        // from the saved keys.
        Bookmark again = new Bookmark(search.id);
        assertEquals("قصه", again.searchTitle);
        assertEquals(2, again.count);
        assertEquals("&hasLendable=true", again.categoryAdditionalParam);
        assertTrue(again.isBookmarked());
        assertFalse(again.toggleBookmark());
        // Removing the search drops every key that starts with its id and a dash, while the browse
        // entry stays saved.
        assertTrue(saved.getAll().keySet().stream().noneMatch(k -> k.startsWith(search.id + "-")));
        assertTrue(browse.isBookmarked());
    }
}
