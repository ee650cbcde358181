// Stand-in for the maker's relocated copy of Gson: hands every call on to Gson itself.
package com.tds.gson;

import java.lang.reflect.Type;

/**
 * Only three of Gson's methods are here, while Gson itself has many more overloads.
 */
public class Gson {
    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public String toJson(Object src) {
        return gson.toJson(src);
    }

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }
}
