/*
 * Plain holder pairing an id, date and title with a saved Bookmark.
 */
package com.miverio.apps.nlai.marc;

public class Facet {
    public String id;
    public String date;
    public String title;
    public Bookmark search;
}
