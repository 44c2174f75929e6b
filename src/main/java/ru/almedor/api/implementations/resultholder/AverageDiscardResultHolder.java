/*
 * Variant of the averaging holder whose getters read the bounded sample queue directly and choose
 * which values to reduce before reducing them. Distance falls back to every sample while the
 * window is not yet full and otherwise goes through ListSelector, while rssi always goes through
 * ListSelector. Distances are reduced with MathUtil.middle and rssi with
 * MathUtil.logarithmicMiddle, as in the parent.
 */
package ru.almedor.api.implementations.resultholder;

import java.util.List;

import ru.almedor.api.util.FunctionalUtil;
import ru.almedor.api.util.ListSelector;
import ru.almedor.api.util.MathUtil;

class AverageDiscardResultHolder extends AverageResultHolder {

    AverageDiscardResultHolder(int size) {
        super(size);
    }

    AverageDiscardResultHolder() {
        super();
    }

    @Override
    public Float getDistance() {
        // realSize is the smaller of the queue length and the window, and since update trims the
        // queue to size it normally equals the queue length.
        int realSize = rangingDataQueue.size() > size ? size : rangingDataQueue.size();
        List<Float> selectedList;
        // With size 10 and four stored samples, realSize is 4, which is below 10, so all four
        // distances are mapped unchanged; only a full window of 10 reaches ListSelector.
        if (realSize < size) {
            selectedList = FunctionalUtil.lambda(
                    rangingDataQueue,
                    new FunctionalUtil.Mapper<RangingData, Float>() {
                        @Override
                        public Float map(RangingData data) {
                            return data.distance;
                        }
                    }
            );
        } else {
            selectedList = new ListSelector<RangingData, Float>().selectList(rangingDataQueue, realSize, new ListSelector.Transformer<RangingData, Float>() {
                @Override
                public Float transform(RangingData data) {
                    return data.distance;
                }
            });
        }
        float[] values = new float[selectedList.size()];
        int i = 0;
        for (Float distance : selectedList) {
            values[i++] = distance;
        }
        return MathUtil.middle(values);
    }

    @Override
    public Float getRssi() {
        int realSize = rangingDataQueue.size() > size ? size : rangingDataQueue.size();
        // Unlike getDistance, rssi goes through ListSelector even when the window is only partly
        // filled.
        List<Float> selectedList = new ListSelector<RangingData, Float>().selectList(rangingDataQueue, realSize, new ListSelector.Transformer<RangingData, Float>() {
            @Override
            public Float transform(RangingData data) {
                return data.rssi;
            }
        });
        float[] values = new float[selectedList.size()];
        int i = 0;
        for (Float rssi : selectedList) {
            values[i++] = rssi;
        }
        return MathUtil.logarithmicMiddle(values);
    }

}
