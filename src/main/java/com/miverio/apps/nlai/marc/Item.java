/*
 * Holds one copy-level item parsed from JSON, with the same keys as Holding plus copy and volume.
 * biblioId is read with getString and no default, and anything it throws leaves the constructor.
 * The other eight fields use optString with an empty default.
 */
package com.miverio.apps.nlai.marc;

import com.miverio.apps.share.util.SafeJsonObject;

public class Item {
    public String biblioId;
    public String copy;
    public String fromDate;
    public String locationName;
    public String regNo;
    public String registerId;
    public String title;
    public String toDate;
    public String volume;

    public Item(SafeJsonObject obj) throws Exception {
        biblioId = obj.getString("biblioId");
        copy = obj.optString("copy", "");
        fromDate = obj.optString("fromDate", "");
        locationName = obj.optString("locationName", "");
        regNo = obj.optString("regNo", "");
        registerId = obj.optString("registerId", "");
        title = obj.optString("title", "");
        toDate = obj.optString("toDate", "");
        volume = obj.optString("volume", "");
    }
}
