/*
 * Static helpers that return immutable, naturally ordered copies of a collection or map, each
 * built by a Guava copy factory. sortedList keeps duplicates, sortedSet keeps one of each group of
 * elements that compare equal, and null elements or keys make the copy throw.
 */
package pl.ixranix.jsp.jstl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.ImmutableSortedSet;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedSet;

public class Functions {
    public static <T extends Comparable<? super T>> List<T> sortedList(final Collection<T> collection) {
        return ImmutableList.sortedCopyOf(collection);
    }

    public static <T extends Comparable<? super T>> SortedSet<T> sortedSet(final Collection<T> collection) {
        return ImmutableSortedSet.copyOf(collection);
    }

    public static <K extends Comparable<? super K>, V> NavigableMap<K, V> sortedMap(final Map<K, V> map) {
        return ImmutableSortedMap.copyOf(map);
    }
}
