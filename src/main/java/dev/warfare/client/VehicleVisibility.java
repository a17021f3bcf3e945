package dev.warfare.client;

/** Render range for SBW vehicles set under Display settings; 0 means Minecraft's own range. */
public final class VehicleVisibility {
    static final int MIN = 16, MAX = 1024;

    /**
     * Slider values under 16 blocks snap to 0 (Automatic), so the left end of the slider is easy
     * to reach; larger values are capped at 1024.
     */
    public static int normalize(int raw) {
        // For example, 10 becomes 0, 16 stays 16 and 2000 becomes 1024.
        return raw < MIN ? 0 : Math.min(MAX, raw);
    }

    /** A vehicle is drawn only inside the range and only while its chunk is loaded on the client. */
    public static boolean within(double distanceSq, int range, boolean chunkLoaded) {
        int blocks = Math.min(MAX, range);
        // Squared distances are compared: a range of 64 draws below 4,096, and a range of 0 or
        // less draws nothing.
        return chunkLoaded && blocks > 0 && distanceSq < (double) blocks * blocks;
    }

    private VehicleVisibility() {
    }
}
