package kd.mmc.mrp.common.util;

import com.alibaba.fastjson.JSON;

/**
 * Turns an object into text that travels in the cache, and back.
 */
public class SerializableUtils {

    /**
     * Plain fastjson text with no type names, so reading it back needs the target class.
     */
    public static String toSerializedString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromSerializedString(String text, Class<T> cls) {
        return JSON.parseObject(text, cls);
    }
}
