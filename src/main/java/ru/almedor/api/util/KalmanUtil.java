/*
 * Combines Gaussian estimates, each a mean and a variance, as in a one-dimensional Kalman filter;
 * predict simply adds both parts.
 */
package ru.almedor.api.util;

public final class KalmanUtil {

    public static class Record {
        public float mean;
        public float var;

        public Record(float mean, float var) {
            this.mean = mean;
            this.var = var;
        }
    }

    /**
     * Fuses two estimates: (10, var 4) and (12, var 4) give mean (4*12 + 4*10)/8 = 11 and variance
     * 1/(1/4 + 1/4) = 2.
     */
    public static Record update(Record m1, Record m2) {
        float new_mean = (m1.var * m2.mean + m2.var * m1.mean) / (m1.var + m2.var);
        float new_var = 1f / (1f / m1.var + 1f / m2.var);

        return new Record(new_mean, new_var);
    }

    public static Record predict(Record m1, Record m2) {
        float new_mean = m1.mean + m2.mean;
        float new_var = m1.var + m2.var;

        return new Record(new_mean, new_var);
    }
}
