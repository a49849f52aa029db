/*
 * Extends org.json's JSONArray so its typed getters return 0, null or false instead of throwing,
 * printing the stack trace on failure. Nested values come back as SWJSONObject or SWJSONArray,
 * built by serializing and reparsing the element. They are therefore separate objects: changing
 * them does not change this array.
 */
package com.brinono.swutils;

import org.json.JSONArray;
import org.json.JSONException;

public class SWJSONArray extends JSONArray{

    public SWJSONArray(String json) throws JSONException {
        super(json);
    }
    public SWJSONArray() throws JSONException{}

    @Override
    public int getInt(int idx) {
        int value = 0;
        try {
           value = super.getInt(idx);
        }catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public String getString(int idx) {
        String value = null;
        try {
            value = super.getString(idx);
        }catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public boolean getBoolean(int idx) {
        boolean value = false;
        try {
            value = super.getBoolean(idx);
        }catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public SWJSONObject getJSONObject(int idx) {
        SWJSONObject value = null;
        try {
            // Returns null for an out-of-range index or an element that is not an object.
            value = new SWJSONObject(super.getJSONObject(idx).toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public SWJSONArray getJSONArray(int idx) {
        SWJSONArray value = null;
        try {
            value = new SWJSONArray(super.getJSONArray(idx).toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Returns null both for null input and for text that does not parse, so callers must
     * null-check.
     */
    public static SWJSONArray fromString(String jsonString){
        SWJSONArray value = null;
        if (null == jsonString){
            value = null;
        }else {
            try{
                value = new SWJSONArray(jsonString);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return value;
    }

    public static SWJSONArray fromString(String format, Object ...args){
        // Arguments are substituted with String.format, so a literal percent sign in the template
        // must be written as %%.
        return SWJSONArray.fromString(String.format(format, args));
    }

}
