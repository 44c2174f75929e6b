/*
 * Runs filter, map and fold steps over collections through small callback interfaces. Every
 * overload funnels into the three-argument list version, which filters first, then maps, and
 * returns a new ArrayList in the source's iteration order. The consumer overloads feed that list
 * to Consumer.consume one element at a time and return Consumer.result. A null filter keeps every
 * element, and the overloads without a mapper pass an identity mapper.
 */
package ru.almedor.api.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class FunctionalUtil {

    /**
     * On an empty source, or when the filter rejects everything, consume is never called and
     * result() is returned as the consumer holds it.
     */
    public static <T, R, N> N lambda(Collection<T> source,
                                     Filter<T> filter,
                                     Mapper<T, R> mapper,
                                     Consumer<R, N> consumer) {
        Collection<R> mapped = FunctionalUtil.lambda(source, filter,
                mapper);

        for (R r : mapped) {
            consumer.consume(r);
        }
        return consumer.result();
    }

    public static <T, R, N> N lambda(Collection<T> source,
                                     Mapper<T, R> mapper,
                                     Consumer<R, N> consumer) {
        return FunctionalUtil.lambda(source, null, mapper, consumer);
    }

    public static <T, N> N lambda(Collection<T> source,
                                  Consumer<T, N> consumer) {
        return FunctionalUtil.lambda(source, new Mapper<T, T>() {
            @Override
            public T map(T v) {
                return v;
            }
        }, consumer);
    }

    public static <T, N> N lambda(Collection<T> source,
                                  Filter<T> filter, Consumer<T, N> consumer) {
        return FunctionalUtil.lambda(source, filter, new Mapper<T, T>() {
            @Override
            public T map(T v) {
                return v;
            }
        }, consumer);
    }

    public static <T, R> List<R> lambda(Collection<T> source,
                                        Filter<T> filter,
                                        Mapper<T, R> mapper) {
        Collection<T> filtered;

        // With no filter the source is iterated directly, skipping the extra copy.
        if (filter == null) {
            filtered = source;
        } else {
            filtered = new ArrayList<T>();
            for (T t : source) {
                if (filter.filter(t)) {
                    filtered.add(t);
                }
            }
        }

        List<R> mapped = new ArrayList<R>();
        for (T t : filtered) {
            mapped.add(mapper.map(t));
        }
        return mapped;
    }

    public static <T, R> List<R> lambda(Collection<T> source,
                                        Mapper<T, R> mapper) {
        return FunctionalUtil.lambda(source, null, mapper);
    }

    public static interface Filter<T> {
        public boolean filter(T t);
    }

    public static interface Mapper<T, R> {
        public R map(T t);
    }

    /**
     * Stateful accumulator: consume is called once per mapped element, in order, and result is
     * read once afterwards.
     */
    public static interface Consumer<R, N> {
        public void consume(R r);

        public N result();
    }

}
