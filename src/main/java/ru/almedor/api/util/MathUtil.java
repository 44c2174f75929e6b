/*
 * Averages and sums numbers, including values on a decibel scale, which are summed as linear
 * powers.
 */
package ru.almedor.api.util;

public final class MathUtil {

    /**
     * Each value becomes linear power 10^(v/10), the powers are summed and turned back: 3 and 3
     * give about 2 + 2 = 4, and 10*log10(4) is about 6.
     */
    public static float logarithmicSum(float... numbers) {
        float sum = 0;
        for (float f : numbers) {
            sum += Math.pow(10, 0.1 * f);
        }
        return (float) (10 * Math.log10(sum));
    }

    public static double logarithmicSum(double... numbers) {
        double sum = 0;
        for (double f : numbers) {
            sum += Math.pow(10, 0.1 * f);
        }
        return 10 * Math.log10(sum);
    }

    /**
     * Divides the linear sum by the count before converting back, so equal inputs return
     * themselves; no inputs give 0/0, which is NaN.
     */
    public static float logarithmicMiddle(float... numbers) {
        float sum = 0;
        for (float f : numbers) {
            sum += Math.pow(10, 0.1 * f);
        }
        return (float) (10 * Math.log10(sum / numbers.length));
    }

    public static double logarithmicMiddle(double... numbers) {
        double sum = 0;
        for (double f : numbers) {
            sum += Math.pow(10, 0.1 * f);
        }
        return 10 * Math.log10(sum / numbers.length);
    }

    /**
     * An empty argument list divides 0 by 0 and returns NaN.
     */
    public static float middle(float... numbers) {
        float sum = 0;
        for (float f : numbers) {
            sum += f;
        }
        return sum / numbers.length;
    }

    public static double middle(double... numbers) {
        double sum = 0;
        for (double f : numbers) {
            sum += f;
        }
        return sum / numbers.length;
    }

    public static float sqr(float f) {
        return (float) Math.pow(f, 2);
    }

    public static float sqrt(float f) {
        return (float) Math.sqrt(f);
    }
}
