/*
 * Builds a trimmed sample: values are produced from the source, sorted by their natural order, and
 * the lowest 20% and highest 10% are cut off. All three overloads share this trimming and return a
 * subList view of a freshly built list.
 */
package ru.almedor.api.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ListSelector<Source, Result extends Comparable> {

    public static interface Transformer<Source, Result> {
        Result transform(Source source);
    }

    /**
     * Only the last calculationsNumber transformed values, in iteration order, are kept before
     * sorting; calculationsNumber must lie between 0 and the collection size.
     */
    public List<Result> selectList(Collection<Source> sourceCollection, int calculationsNumber,
            Transformer<Source, Result> transformer) {
        List<Result> temporaryList = new ArrayList<>();
        for (Source source : sourceCollection) {
            temporaryList.add(transformer.transform(source));
        }
        temporaryList = temporaryList.subList(temporaryList.size() - calculationsNumber,
                temporaryList.size());
        Collections.sort(temporaryList);
        final int size = temporaryList.size();
        // For 10 values from is 2 and to is 9, keeping sorted indices 2 to 8; a single value gives
        // 0 to 0, an empty list.
        int from = (int) (0.2 * size);
        int to = (int) (size - 0.1 * size);
        return temporaryList.subList(from, to);
    }

    public List<Result> selectList(Collection<Source> sourceCollection,
            Transformer<Source, Result> transformer) {
        List<Result> temporaryList = new ArrayList<>();
        for (Source source : sourceCollection) {
            temporaryList.add(transformer.transform(source));
        }
        Collections.sort(temporaryList);
        final int size = temporaryList.size();
        int from = (int) (0.2 * size);
        int to = (int) (size - 0.1 * size);
        return temporaryList.subList(from, to);
    }

    public List<Result> selectList(Collection<Result> sourceCollection) {
        List<Result> temporaryList = new ArrayList<>(sourceCollection);
        Collections.sort(temporaryList);
        final int size = temporaryList.size();
        int from = (int) (0.2 * size);
        int to = (int) (size - 0.1 * size);
        return temporaryList.subList(from, to);
    }
}
