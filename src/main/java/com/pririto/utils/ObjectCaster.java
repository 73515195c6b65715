/*
 * Wraps one value under the key "data" in a React Native map: null becomes a null entry, String,
 * Integer and Boolean map directly, Long becomes a double, and any other type yields an empty map.
 */
package com.pririto.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class ObjectCaster {
    public static WritableMap caster(Object object){
        WritableMap writableMap =  Arguments.createMap();

        if(object == null ){
            writableMap.putNull("data");
        }
        if(object instanceof String){
            writableMap.putString("data", (String) object);
        }
        if(object instanceof Integer){
            writableMap.putInt("data", (Integer) object);
        }
        if(object instanceof Boolean){
            writableMap.putBoolean("data", (Boolean) object);
        }
        if(object instanceof Long){
            // Long values are stored as doubles, so those above 2^53 may be rounded.
            writableMap.putDouble("data", (Long) object);
        }
        return writableMap;
    }
}
