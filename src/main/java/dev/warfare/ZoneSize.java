/*
 * Reads an optional radius from JSON, using a fallback when it is absent, and rejects values that
 * are not finite or lie outside 2 to 128.
 */
package dev.warfare;

import com.google.gson.JsonObject;

final class ZoneSize {
    static double read(JsonObject object, double fallback) { return validate(object.has("radius") ? object.get("radius").getAsDouble() : fallback); }
    static double validate(double radius) { if (!Double.isFinite(radius) || radius < 2 || radius > 128) throw new IllegalArgumentException("Zone radius must be 2–128 blocks"); return radius; }
    private ZoneSize() {}
}
