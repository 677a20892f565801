/*
 * Holds one request record parsed from JSON. The constructor reads all fourteen fields with
 * getString and no defaults, so anything getString throws for any key leaves the constructor.
 */
package com.miverio.apps.nlai.marc;

import com.miverio.apps.share.util.SafeJsonObject;

public class Request {
    public String requestId;
    public String name;
    public String email;
    public String phone;
    public String count;
    public String address;
    public String createDate;
    public String updateDate;
    public String state;
    public String side;
    public String bookId;
    public String publisherId;
    public String bookName;
    public String description;

    /**
     * The JSON key "id" feeds requestId and "descr" feeds description. count and the two dates are
     * kept as strings exactly as read, with no parsing.
     */
    public Request(SafeJsonObject obj) throws Exception {
        requestId = obj.getString("id");
        name = obj.getString("name");
        email = obj.getString("email");
        phone = obj.getString("phone");
        count = obj.getString("count");
        address = obj.getString("address");
        createDate = obj.getString("createDate");
        updateDate = obj.getString("updateDate");
        state = obj.getString("state");
        side = obj.getString("side");
        bookId = obj.getString("bookId");
        publisherId = obj.getString("publisherId");
        bookName = obj.getString("bookName");
        description = obj.getString("descr");
    }
}
