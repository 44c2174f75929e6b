/*
 * Keeps a sliding window of the latest rssi and distance samples and reports a smoothed value for
 * each. update appends to a concurrent queue and drops the oldest entry once the queue exceeds
 * size, and discard empties it. Each getter copies the queue into a list, maps every sample to one
 * field and fills a float array through FunctionalUtil.lambda. It then reduces the array with
 * MathUtil.middle for distance or MathUtil.logarithmicMiddle for rssi. Subclasses read
 * rangingDataQueue and size directly.
 */
package ru.almedor.api.implementations.resultholder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.almedor.api.internal_interfaces.IntResultHolder;
import ru.almedor.api.util.FunctionalUtil;
import ru.almedor.api.util.MathUtil;

class AverageResultHolder implements IntResultHolder {

    /**
     * One sample as passed to update; it is an inner, non-static class, so each instance keeps a
     * reference to its enclosing holder.
     */
    protected class RangingData {
        float rssi;
        float distance;

        public RangingData(float rssi, float distance) {
            this.rssi = rssi;
            this.distance = distance;
        }
    }

    /**
     * A ConcurrentLinkedQueue lets update and the getters run on different threads, and its size()
     * walks the whole queue on each call.
     */
    protected Queue<RangingData> rangingDataQueue;
    protected final int size;
    protected static final int DEFAULT_SIZE = 10;

    AverageResultHolder() {
        this(DEFAULT_SIZE);
    }

    AverageResultHolder(int size) {
        this.size = size;
        rangingDataQueue = new ConcurrentLinkedQueue<>();
    }

    @Override
    public void update(float rssi, float distance) {
        rangingDataQueue.offer(new RangingData(rssi, distance));
        // At most one entry is evicted per call, which keeps the window at size: with size 10 the
        // eleventh update removes the first sample. With size 0 every sample is removed right
        // after it is added.
        if (rangingDataQueue.size() > this.size) rangingDataQueue.remove();
    }

    @Override
    public void discard() {
        rangingDataQueue.clear();
    }

    protected float getDistance(final Collection<RangingData> rangingDataCollection) {
        return FunctionalUtil.lambda(
                rangingDataCollection,
                new FunctionalUtil.Mapper<RangingData, Float>() {
                    @Override
                    public Float map(RangingData rangingData) {
                        return rangingData.distance;
                    }
                },
                new FunctionalUtil.Consumer<Float, Float>() {
                    // The array is sized once from the collection, so the collection must not grow
                    // between this point and the last consume call.
                    float[] values = new float[rangingDataCollection.size()];
                    int i = 0;

                    @Override
                    public void consume(Float distance) {
                        values[i++] = distance;
                    }

                    @Override
                    public Float result() {
                        return MathUtil.middle(values);
                    }
                }
        );
    }

    protected float getRssi(final Collection<RangingData> rangingDataCollection) {
        return FunctionalUtil.lambda(
                rangingDataCollection,
                new FunctionalUtil.Mapper<RangingData, Float>() {
                    @Override
                    public Float map(RangingData rangingData) {
                        return rangingData.rssi;
                    }
                },
                new FunctionalUtil.Consumer<Float, Float>() {
                    float[] values = new float[rangingDataCollection.size()];
                    int i = 0;

                    @Override
                    public void consume(Float rssi) {
                        values[i++] = rssi;
                    }

                    @Override
                    public Float result() {
                        return MathUtil.logarithmicMiddle(values);
                    }
                }
        );
    }

    /**
     * The getters work on a copy of the queue, so an update on another thread cannot change the
     * number of samples after the array is sized.
     */
    @Override
    public Float getDistance() {
        return getDistance(new ArrayList<>(rangingDataQueue));
    }

    @Override
    public Float getRssi() {
        return getRssi(new ArrayList<>(rangingDataQueue));
    }
}
