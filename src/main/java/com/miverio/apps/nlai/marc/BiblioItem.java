/*
 * Represents one bibliographic search result and the actions a screen can run on it. fillFrom
 * loads the fields from a JSON object. The instance methods pass recordId, title or publisher to
 * static helpers that navigate through the host activity's navigator, show a purchase dialog, or
 * flip a bookmark. Saved books live in the private "bookmark" SharedPreferences file under the
 * "books" key, with per-id "-title" and "-date" keys beside it.
 */
package com.miverio.apps.nlai.marc;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.miverio.apps.nlai.pages.BookDetailFragment;
import com.miverio.apps.nlai.pages.BuyDialog;
import com.miverio.apps.research.home.ResearchRoomFragment;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.FragmentNavigator;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareUtils;

import java.util.Calendar;

public class BiblioItem {
    public String author = "";
    public String documentType = "";
    public String recordId = "";
    public String publishDate = "";
    public String title = "";
    public String publishPlace = "";
    public String publisher = "";

    private Dialog dialog = null;
    BaseActivity host = null;

    /**
     * Only "id" is read with getString and no default, so whatever that call throws propagates;
     * every other field gets an empty-string default.
     */
    public void fillFrom(SafeJsonObject item) throws Exception {
        author = item.optString("author", "");
        documentType = item.optString("documentType", "");
        recordId = item.getString("id");
        publishDate = item.optString("publisherDate", "");
        title = item.optString("title", "");
        publishPlace = item.optString("publishPlace", "");
        publisher = item.optString("publisher", "");
    }

    public void openPublisherRooms(BaseActivity host) {
        BiblioItem.openPublisherRooms(host, recordId, publisher);
    }

    /**
     * Static, so it needs no BiblioItem, only an id and publisher. It pushes a
     * ResearchRoomFragment built from them as the navigation target.
     */
    public static void openPublisherRooms(BaseActivity host, String recordId, String publisher) {
        FragmentNavigator.FragmentTarget ft = new FragmentNavigator.FragmentTarget(
                null,
                ResearchRoomFragment.newByRoomId(recordId, publisher)
        );
        host.navigator.navigate(ft);
    }

    public void openDocument(BaseActivity host) {
        host.navigator.navigate(new FragmentNavigator.FragmentTarget(
                null,
                BookDetailFragment.newInstance(recordId)
        ));
    }

    public void openBuyDialog(Context context) {
        showBuyDialog(context, title, recordId);
    }

    public static void showBuyDialog(Context context, String bookTitle, String recordId) {
        BuyDialog buyDlg = new BuyDialog(context);
        buyDlg.setupDialog(bookTitle, recordId);
        buyDlg.show();
    }

    public boolean toggleSaved() {
        return toggleBookmark(recordId, title);
    }

    /**
     * Matches the id together with both brackets. For example, id 12 does not match a stored
     * "<123>", because ">" must follow right after the id. Reads the same file and key that
     * toggleBookmark writes.
     */
    public static boolean isBookmarked(String recordId) {
        SharedPreferences sp = MyApp.getContext().getSharedPreferences("bookmark", Context.MODE_PRIVATE);
        String records = sp.getString("books", "");
        return  (records.contains("<" + recordId + ">"));
    }

    /**
     * Returns true when this call saved the book and false when it removed it. The choice is made
     * from the stored list before any write.
     */
    public static boolean toggleBookmark(String recordId, String bookTitle) {
        SharedPreferences sp = MyApp.getContext().getSharedPreferences("bookmark", Context.MODE_PRIVATE);
        // saved ids are kept as "<id>" tokens in a single string
        String records = sp.getString("books", "");

        // Example: with "<7><42>" stored and recordId 42, the token is present, so on is false and
        // the else branch removes it.
        boolean on = !records.contains("<" + recordId + ">");

        SharedPreferences.Editor editor = sp.edit();

        if (on) {
            // The saved date is taken at save time and stored as preformatted text, not as a
            // timestamp.
            ShareUtils.PersianDate pd = ShareUtils.toPersian(Calendar.getInstance());

            records += "<" + recordId + ">";
            editor.putString(recordId + "-title", bookTitle);
            editor.putString(recordId + "-date", pd.formatDate());
            editor.putString("books", records);
            ShareUtils.showMessage("\u0628\u0647 \u0644\u06cc\u0633\u062a \u0628\u0631\u06af\u0632\u06cc\u062f\u0647 \u0647\u0627 \u0627\u0641\u0632\u0648\u062f\u0647 \u0634\u062f", Config.MessageType.success);
        }
        else {
            // Removing "<42>" from "<7><42><9>" leaves "<7><9>", so the remaining tokens keep
            // their delimiters.
            records = records.replace("<" + recordId + ">", "");
            editor.remove(recordId + "-title");
            editor.remove(recordId + "-date");
            editor.putString("books", records);
            ShareUtils.showMessage("\u0627\u0632 \u0644\u06cc\u0633\u062a \u0628\u0631\u06af\u0632\u06cc\u062f\u0647 \u0647\u0627 \u062d\u0630\u0641 \u0634\u062f", Config.MessageType.success);
        }

        // commit writes synchronously, and the list change and the per-id keys are applied
        // together at this point.
        editor.commit();


        return on;
    }

    public static void showBrief(String recordId) {
    }

    public void showBrief() {
        showBrief(recordId);
    }
}
