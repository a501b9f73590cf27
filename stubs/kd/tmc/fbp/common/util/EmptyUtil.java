// Stand-in for the host platform's treasury base: emptiness of null, text, collections, maps and arrays.
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class EmptyUtil {

    public static boolean isEmpty(Object value) {
        return value == null || (value instanceof CharSequence && ((CharSequence) value).length() == 0)
                || (value instanceof Collection && ((Collection<?>) value).isEmpty())
                || (value instanceof Map && ((Map<?, ?>) value).isEmpty())
                || (value.getClass().isArray() && Array.getLength(value) == 0);
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }
}
