/*
 * Holds the shelf status of one copy of a record, filled from a JSON object by fillFrom.
 * permanentRegister is read with getString and no default. The other six fields use optString with
 * an empty-string default, and all fields are null until fillFrom runs.
 */
package com.miverio.apps.nlai.marc;

import com.miverio.apps.share.util.SafeJsonObject;

public class CopyStatus {
    public String location;
    public String permanentRegister;
    public String retreiveNo;
    public String volume;
    public String year;
    public String copy;
    public String availability;

    public void fillFrom(SafeJsonObject obj) throws Exception {
        location = obj.optString("location", "");
        permanentRegister = obj.getString("permanentRegister");
        retreiveNo = obj.optString("retreiveNo", "");
        volume = obj.optString("volume", "");
        year = obj.optString("year", "");
        copy = obj.optString("copy", "");
        availability = obj.optString("availability", "");
    }
}
