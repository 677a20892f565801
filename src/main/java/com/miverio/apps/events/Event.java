/*
 * Holds one event record built from a JSON object. The constructor reads all eight fields with
 * getString and no defaults, so each empty-string initializer is overwritten before construction
 * ends.
 */
package com.miverio.apps.events;

import com.miverio.apps.share.util.SafeJsonObject;

public class Event {
    public String id;
    public String title = "";
    public String address = "";
    public String startDate = "";
    public String endDate = "";
    public String description = "";
    public String phone = "";
    public String publisherId = "";

    /**
     * The JSON key "descr" feeds description, and "id" feeds id. Anything getString throws leaves
     * this constructor, and no Event is produced.
     */
    public Event(SafeJsonObject obj) throws Exception {
        id = obj.getString("id");
        title = obj.getString("title");
        address = obj.getString("address");
        startDate = obj.getString("startDate");
        endDate = obj.getString("endDate");
        description = obj.getString("descr");
        phone = obj.getString("phone");
        publisherId = obj.getString("publisherId");
    }
}
