/*
 * Subclasses become JSON text by passing themselves to the caller's Gson.
 */
package cn.sytarex.connect.model;

import com.google.gson.Gson;

public class BaseModel {
    public String toJsonString(Gson gson) {
        return gson.toJson(this);
    }
}
