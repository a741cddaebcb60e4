package lib.hrv;

/**
 * Filters of the pulse analyzer.
 */
final class LibOX {
    private LibOX() {
    }

    /**
     * Low-pass output for the newest point of a window of raw samples: the window's mean, a boxcar
     * filter whose length (80 samples) passes the pulse wave and removes faster noise.
     */
    static double lowPassFilter250(int[] window) {
        long sum = 0;
        for (int v : window) sum += v;
        return window.length == 0 ? 0.0 : (double) sum / window.length;
    }
}
