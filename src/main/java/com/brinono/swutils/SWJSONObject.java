/*
 * JSONObject subclass whose getters never throw. A missing key or a value of the wrong type yields
 * the default: null, false, 0 or a given string. The scalar getters fail silently; the nested
 * getters print a stack trace. getJSONObject and getJSONArray also accept a value stored as a
 * JSON-encoded string and return freshly parsed copies. The put overloads swallow errors and
 * return this, so calls can be chained.
 */
package com.brinono.swutils;

import org.json.JSONException;
import org.json.JSONObject;

public class SWJSONObject extends JSONObject{

    public SWJSONObject(String jsonString) throws JSONException { super(jsonString);}
    public SWJSONObject() throws JSONException{}

    @Override
    public String getString(String key){
        // The one-argument form returns null for a missing or unreadable key.
        return getString(key, null);
    }

    public String getString(String key, String defaultValue){
        String value = null;
        // Checking has first keeps missing keys off the exception path.
        if(this.has(key)){
            try{
                value = super.getString(key);
            }catch (Exception e){
            }
        }
        // The default covers both a missing key and a failed conversion.
        if (null == value){
            value = defaultValue;
        }
        return value;
    }

    @Override
    public boolean getBoolean(String key){
        boolean value = false;
        if(this.has(key)){
            try{
                value = super.getBoolean(key);
            }catch (Exception e){
            }
        }
        return value;
    }

    @Override
    public int getInt(String key){
        int value = 0;
        if(this.has(key)){
            try{
                value = super.getInt(key);
            }catch (Exception e){
            }
        }
        return value;
    }

    @Override
    public SWJSONObject getJSONObject(String key){
        SWJSONObject value = null;
        if(this.has(key)){
            try{
                value = new SWJSONObject(super.getJSONObject(key).toString());
            }catch (Exception e){
                // the value may be a JSON string rather than an object
                try{
                    value = new SWJSONObject(super.getString(key));
                }catch (Exception ee){
                    // If both the direct read and the string reparse fail, the result stays null.
                    ee.printStackTrace();
                }
            }
        }
        return value;
    }

    @Override
    public SWJSONArray getJSONArray(String key){
        SWJSONArray value = null;
        if(this.has(key)){
            try{
                value = new SWJSONArray(super.getJSONArray(key).toString());
            }catch (Exception e){
                // the value may be a JSON string rather than an array
                try{
                    // Reached when the value is not an array. If the string also fails to parse,
                    // the method returns null.
                    value = new SWJSONArray(super.getString(key));
                }catch (Exception ee){
                    ee.printStackTrace();
                }
            }
        }
        return value;
    }

    /**
     * Returns null for null input or unparseable text.
     */
    public static SWJSONObject fromString(String jsonString){
        SWJSONObject value = null;
        if (null == jsonString){
            value = null;
        }else {
            try{
                value = new SWJSONObject(jsonString);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return value;
    }

    public static SWJSONObject fromString(String format, Object ...args){
        return SWJSONObject.fromString(String.format(format, args));
    }

    @Override
    public SWJSONObject put(String key, int value){
        // Errors are printed and ignored, and this is returned, so new SWJSONObject().put("a",
        // 1).put("b", "x") works. The no-argument constructor still declares JSONException,
        // though.
        try {
            super.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public SWJSONObject put(String key, String value){
        try {
            super.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public SWJSONObject put(String key, SWJSONObject value){
        try {
            super.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

}
