/*
 * Pairs a row kind (header, empty result, or result) with the BiblioItem it refers to.
 */
package com.miverio.apps.nlai.marc;

public class ListEntry {
    public ViewType type;
    public BiblioItem item;

    public enum ViewType {
        SearchHeader,
        SearchEmpty,
        SearchResult
    }

    public ListEntry(ViewType vt, BiblioItem it) {
        type = vt;
        item = it;
    }
}
