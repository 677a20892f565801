/*
 * Holds one reserved item parsed from JSON. Seven fields use optString with empty-string defaults.
 * biblioId is read last with getString and no default, so anything that call throws ends
 * construction even though the other fields are already set.
 */
package com.miverio.apps.nlai.marc;

import com.miverio.apps.share.util.SafeJsonObject;

public class ReservedItem {
    public String biblioId;
    public String fromDate;
    public String location;
    public String regEntityId;
    public String registerNo;
    public String releaseDate;
    public String title;
    public String toDate;

    public ReservedItem(SafeJsonObject obj) throws Exception {
        fromDate = obj.optString("fromDate", "");
        location = obj.optString("location", "");
        regEntityId = obj.optString("regEntityId", "");
        registerNo = obj.optString("registerNo", "");
        releaseDate = obj.optString("releaseDate", "");
        title = obj.optString("title", "");
        toDate = obj.optString("toDate", "");
        biblioId = obj.getString("biblioId");
    }
}
