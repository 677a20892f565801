/*
 * Represents a saved search or browse bookmark that is persisted in the private "bookmark"
 * SharedPreferences file. A bookmark's fields are stored under keys prefixed with its id. Its
 * "<id>" token goes in the "browse" list when browseUrl is set, or in the "search" list when
 * browseUrl is null. One constructor rebuilds a stored bookmark from those keys, and the other
 * creates a new, unsaved one. toggleBookmark writes or deletes every key, and isBookmarked checks
 * the chosen list.
 */
package com.miverio.apps.nlai.marc;

import android.content.Context;
import android.content.SharedPreferences;

import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.ShareUtils;
import com.miverio.apps.share.base.MyApp;

import java.io.Serializable;
import java.util.Calendar;

public class Bookmark implements Serializable {
    public String id = null;

    public String categoryId = null;
    public String categoryName = null;
    public String categoryAdditionalParam = null;

    public String searchTitle = null;
    public String searchUrl = null;
    public String countUrl = null;
    public String browseUrl = null;
    public int count = 0;
    public ShareUtils.PersianDate date;


    /**
     * Reads each field back by id. A missing browseUrl stays null, which routes the bookmark to
     * the "search" list in later calls. A missing "-calendar" value gives time 0, the epoch,
     * before the Persian conversion.
     */
    public Bookmark(String i) {
        SharedPreferences sp = MyApp.getContext().getSharedPreferences("bookmark", Context.MODE_PRIVATE);

        id = i;
        searchTitle = sp.getString(id + "-searchTitle", "");
        searchUrl = sp.getString(id + "-searchUrl", "");
        countUrl = sp.getString(id + "-countUrl", "");
        browseUrl = sp.getString(id + "-browseUrl", null);
        count = sp.getInt(id + "-count", 0);
        long tm = sp.getLong(id + "-calendar", 0);

        categoryId = sp.getString(id + "-categoryId", "");
        categoryName = sp.getString(id + "-categoryName", "");
        categoryAdditionalParam = sp.getString(id + "-categoryAdditionalParam", "");

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(tm);
        date = ShareUtils.toPersian(cal);
    }

    /**
     * The id is the creation time in milliseconds. The search and URL fields stay null, and
     * browseUrl stays null, so the bookmark counts as a search unless the caller sets browseUrl
     * before toggling.
     */
    public Bookmark(String ci, String cn, String additionalParam) {
        id = String.valueOf(Calendar.getInstance().getTimeInMillis());
        date = ShareUtils.toPersian(Calendar.getInstance());
        categoryId = ci;
        categoryName = cn;
        categoryAdditionalParam = additionalParam;
    }

    public boolean toggleBookmark() {
        SharedPreferences sp = MyApp.getContext().getSharedPreferences("bookmark", Context.MODE_PRIVATE);
        // browse bookmarks and search bookmarks are listed under separate keys
        String records = sp.getString(browseUrl == null ? "search" : "browse", "");

        // on is true when the id's token is absent from the chosen list. For example, a list
        // "<5><8>" with id 8 gives false, so the call removes it.
        boolean on = !records.contains("<" + id + ">");

        SharedPreferences.Editor editor = sp.edit();

        // Saving refreshes date to now and stores the same instant as "-calendar", so the
        // in-memory date matches what a later Bookmark(id) reads back.
        if (on) {
            Calendar cal = Calendar.getInstance();
            date = ShareUtils.toPersian(cal);

            records += "<" + id + ">";
            editor.putString(id + "-searchTitle", searchTitle);
            editor.putString(id + "-searchUrl", searchUrl);
            editor.putString(id + "-countUrl", countUrl);
            editor.putString(id + "-browseUrl", browseUrl);
            editor.putInt(id + "-count", count);
            editor.putLong(id + "-calendar", cal.getTimeInMillis());
            editor.putString(id + "-categoryId", categoryId);
            editor.putString(id + "-categoryName", categoryName);
            editor.putString(id + "-categoryAdditionalParam", categoryAdditionalParam);
            // The list is written under the same key it was read from, because browseUrl does not
            // change within this method.
            editor.putString(browseUrl == null ? "search" : "browse", records);
            ShareUtils.showMessage("\u0628\u0647 \u0644\u06cc\u0633\u062a \u0628\u0631\u06af\u0632\u06cc\u062f\u0647 \u0647\u0627 \u0627\u0641\u0632\u0648\u062f\u0647 \u0634\u062f", Config.MessageType.success);
        }
        else {
            // Every per-id key is deleted, so a later Bookmark(id) would read only defaults.
            records = records.replace("<" + id + ">", "");
            editor.remove(id + "-searchTitle");
            editor.remove(id + "-searchUrl");
            editor.remove(id + "-countUrl");
            editor.remove(id + "-browseUrl");
            editor.remove(id + "-count");
            editor.remove(id + "-calendar");
            editor.remove(id + "-categoryId");
            editor.remove(id + "-categoryName");
            editor.remove(id + "-categoryAdditionalParam");
            editor.putString(browseUrl == null ? "search" : "browse", records);
            ShareUtils.showMessage("\u0627\u0632 \u0644\u06cc\u0633\u062a \u0628\u0631\u06af\u0632\u06cc\u062f\u0647 \u0647\u0627 \u062d\u0630\u0641 \u0634\u062f", Config.MessageType.success);
        }

        editor.commit();

        return on;
    }

    /**
     * Looks only in the list chosen by the current browseUrl: null means "search", anything else
     * means "browse".
     */
    public boolean isBookmarked() {
        SharedPreferences sp = MyApp.getContext().getSharedPreferences("bookmark", Context.MODE_PRIVATE);
        String records = sp.getString(browseUrl == null ? "search" : "browse", "");

        return records.contains("<" + id + ">");
    }
}
