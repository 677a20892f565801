package com.miverio.apps.nlai.marc;

/**
 * Plain holder with no logic; search is typed as a Bookmark.
 */
public class Facet {
    public String name;
    public String url;
    public String title;
    public Bookmark search;
}
