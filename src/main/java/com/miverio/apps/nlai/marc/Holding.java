/*
 * Holds one holding record parsed from JSON in the constructor. biblioId is the only key read with
 * getString and no default, and anything that call throws ends construction. The other six fields
 * default to empty strings.
 */
package com.miverio.apps.nlai.marc;

import com.miverio.apps.share.util.SafeJsonObject;

public class Holding {
    public String biblioId;
    public String fromDate;
    public String locationName;
    public String regNo;
    public String registerId;
    public String title;
    public String toDate;

    public Holding(SafeJsonObject jo) throws Exception {
        biblioId = jo.getString("biblioId");
        fromDate = jo.optString("fromDate", "");
        locationName = jo.optString("locationName", "");
        regNo = jo.optString("regNo", "");
        registerId = jo.optString("registerId", "");
        title = jo.optString("title", "");
        toDate = jo.optString("toDate", "");
    }
}
