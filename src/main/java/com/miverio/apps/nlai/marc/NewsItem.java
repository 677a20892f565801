package com.miverio.apps.nlai.marc;

/**
 * One news entry as HomeNewsPage reads it; date holds the formatted Persian date.
 */
public class NewsItem {
    public String title;
    public String description;
    public String imageUrl;
    public String content;
    public String date;
}
