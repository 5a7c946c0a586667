package br.com.lordetia.esmeralda.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import java9.util.function.Function;
import java9.util.function.Predicate;
import java9.util.function.ToIntFunction;

/**
 * List helpers. None of them changes the list it is given; the lists returned are new and
 * mutable.
 */
public class ListUtils {

    /**
     * The items that match, in their order.
     */
    public static <T> List<T> filter(List<? extends T> list, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : list) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The first item that matches, or null.
     */
    public static <T> T find(List<? extends T> list, Predicate<? super T> predicate) {
        for (T item : list) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * A sorted copy. The sort is stable, so equal items keep their order.
     */
    public static <T> List<T> sort(List<? extends T> list, Comparator<? super T> comparator) {
        List<T> result = new ArrayList<>(list);
        Collections.sort(result, comparator);
        return result;
    }

    public static <T, R> List<R> map(List<? extends T> list, Function<? super T, ? extends R> mapper) {
        List<R> result = new ArrayList<>(list.size());
        for (T item : list) {
            result.add(mapper.apply(item));
        }
        return result;
    }

    public static <T> int[] toIntArray(List<? extends T> list, ToIntFunction<? super T> mapper) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = mapper.applyAsInt(list.get(i));
        }
        return result;
    }

    /**
     * A shallow copy: a new list holding the same items.
     */
    public static <T> List<T> clone(List<? extends T> list) {
        return new ArrayList<>(list);
    }

    /**
     * Joins as a sentence in Portuguese: "a, b e c".
     */
    public static String join(List<String> list) {
        return join(list, ", ", " e ");
    }

    /**
     * Joins with separator, except the last two items, which are joined with lastSeparator:
     * ("a", "b", "c") with ", " and " e " gives "a, b e c". One item is returned as is and an
     * empty list gives "".
     */
    public static String join(List<String> list, String separator, String lastSeparator) {
        StringBuilder builder = new StringBuilder();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                builder.append(i == size - 1 ? lastSeparator : separator);
            }
            builder.append(list.get(i));
        }
        return builder.toString();
    }
}
