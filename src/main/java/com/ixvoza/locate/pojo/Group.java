/*
 * Holds one group read from a JSON object. Each field is set once in the constructor and then only
 * read. A missing name or description becomes an empty string, and a missing ID becomes 0.
 */
package com.ixvoza.locate.pojo;

import org.json.JSONObject;

public class Group {

    private String name;
    private String description;
    private long companyID;

    public long getId() {
        return id;
    }

    private long id;

    public Group(JSONObject jsonObject) {
        this.name = jsonObject.optString("name", "");
        this.description = jsonObject.optString("description", "");
        this.companyID = jsonObject.optLong("companyId");
        this.id = jsonObject.optLong("id");

    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public long getCompanyID() {
        return companyID;
    }
}
