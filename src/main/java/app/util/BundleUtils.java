/*
 * Compares, hashes and prints Bundles by content, which is what BaseItem's equals, hashCode and
 * toString rely on. Object arrays are compared and hashed as lists, nested Bundles recursively,
 * and other values by their own equals and hashCode, so primitive arrays compare by identity.
 * Hashing sorts the keys for a stable order. Both areEqual and hashBundle reject a null key.
 */
package app.util;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Provides methods to compare and get hash from Bundle and method to make string representation of
 * bundle.
 */
public final class BundleUtils {

    public static boolean areEqual(final Bundle a, final Bundle b) {
        Set<String> keysA = a.keySet();
        Set<String> keysB = b.keySet();
        // A null key throws IllegalArgumentException.
        if (keysA.contains(null) || keysB.contains(null)) {
            throw new IllegalArgumentException("Null key not supported");
        }
        // The key sets must match exactly, so a key mapped to null differs from an absent key.
        if (!keysA.equals(keysB)) {
            return false;
        }

        for (String key : keysA) {
            Object valueA = a.get(key);
            Object valueB = b.get(key);
            if (valueA != null && valueB != null) {
                // List equality compares length, order and elements with equals. String[]{"a"}
                // therefore equals another String[]{"a"}, while arrays nested inside are compared
                // by identity.
                if (valueA instanceof Object[] && valueB instanceof Object[]) {
                    Object[] arrayA = (Object[]) valueA;
                    Object[] arrayB = (Object[]) valueB;
                    List<Object> listA = Arrays.asList(arrayA);
                    List<Object> listB = Arrays.asList(arrayB);
                    boolean areEqual = listA.equals(listB);
                    if (!areEqual) {
                        return false;
                    }
                    continue;
                } else if (valueA instanceof Bundle && valueB instanceof Bundle) {
                    if (!areEqual((Bundle) valueA, (Bundle) valueB)) {
                        return false;
                    }
                } else {
                    if (!valueA.equals(valueB)) {
                        return false;
                    }
                }
            } else if (valueA == null && valueB == null) {
            } else {
                // Exactly one of the two values is null, so the bundles differ.
                return false;
            }
        }
        return true;
    }

    /**
     * Agrees with areEqual: equal bundles get the same hash. Null values are skipped, so {k=null}
     * and {} both hash to 5.
     */
    public static int hashBundle(final Bundle bundle) {
        if (bundle.keySet().contains(null)) {
            throw new IllegalArgumentException("Null key not supported");
        }

        List<String> keys = new ArrayList<String>(bundle.keySet());
        // Sorting removes any dependence on keySet's iteration order, which matters because each
        // step multiplies by 37.
        Collections.sort(keys);

        // For one non-null value with hash h, the result is 37*5 + h = 185 + h.
        int result = 5;
        for (String key : keys) {
            Object value = bundle.get(key);
            if (value != null) {
                if (value instanceof Object[]) {
                    result = 37 * result + Arrays.asList((Object[]) value).hashCode();
                } else if (value instanceof Bundle) {
                    result = 37 * result + hashBundle((Bundle) value);
                } else {
                    result = 37 * result + value.hashCode();
                }
            }
        }
        return result;
    }

    /**
     * Creates string representation of {@link Bundle}.
     *
     * @param bundle the bundle
     * @return string containing key and value pairs
     */
    public static String bundleToString(final Bundle bundle) {
        Set<String> keys;
        Iterator<String> iterator;
        // Uses keySet order unsorted, so two equal bundles may print their pairs in different
        // orders.
        keys = bundle.keySet();
        iterator = keys.iterator();
        StringBuilder string = new StringBuilder();
        string.append("[");
        while (iterator.hasNext()) {
            String key = iterator.next();
            string.append(key);
            string.append("=");
            Object value = bundle.get(key);
            if (value == null) {
                string.append("null");
            } else if (value instanceof Object[]) {
                // Object arrays print their elements. Other values, nested Bundles included, use
                // their own toString.
                string.append(Arrays.toString((Object[]) value));
            } else {
                string.append(value.toString());
            }
            // Commas go only between pairs: keys a=1 and b=2 give "[a=1,b=2]".
            if (iterator.hasNext()) {
                string.append(",");
            }
        }
        string.append("]");
        return string.toString();
    }

}
