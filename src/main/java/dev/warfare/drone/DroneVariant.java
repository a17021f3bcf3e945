/*
 * Names a drone by kind and color, and turns that pair into an item id, a body model id or a small
 * integer for the network, or rebuilds it from that integer or from saved enum names.
 */
package dev.warfare.drone;

public record DroneVariant(DroneVariant.Kind kind, DroneVariant.Color color) {

    public enum Kind {
        CAMERA("drone"),
        THERMAL("thermal_drone"),
        BOMBER("bomber_drone"),
        ATTACK("attack_drone");

        public final String item;

        Kind(String item) {
            this.item = item;
        }
    }

    public enum Color {
        WHITE(""), RED("red_"), BLUE("blue_"), BLACK("black_");

        public final String prefix;

        Color(String prefix) {
            this.prefix = prefix;
        }
    }

    public static final DroneVariant DEFAULT = new DroneVariant(Kind.CAMERA, Color.WHITE);

    public static final double THERMAL_RANGE = 96.0;

    /**
     * The color prefix comes first: RED with BOMBER gives red_bomber_drone, while WHITE adds
     * nothing, so a white camera drone is just drone.
     */
    public String itemId() {
        return color.prefix + kind.item;
    }

    public String bodyModel() {
        return itemId() + "_body";
    }

    /**
     * Packs both ordinals into 0 to 15, with four colors per kind: BOMBER (2) with BLACK (3) gives
     * 11. Reordering either enum changes these ids.
     */
    public int networkId() {
        return kind.ordinal() * Color.values().length + color.ordinal();
    }

    /**
     * Reverses networkId: 11 / 4 is 2 (BOMBER) and 11 % 4 is 3 (BLACK). Ids outside the range
     * become DEFAULT.
     */
    public static DroneVariant fromNetwork(int id) {
        if (id < 0 || id >= Kind.values().length * Color.values().length) {
            return DEFAULT;
        }
        return new DroneVariant(
                Kind.values()[id / Color.values().length],
                Color.values()[id % Color.values().length]
        );
    }

    /**
     * Each unknown name falls back on its own, to CAMERA or WHITE, so one bad field does not reset
     * the other.
     */
    public static DroneVariant fromSave(String kind, String color) {
        Kind k;
        try {
            k = Kind.valueOf(kind);
        } catch (IllegalArgumentException e) {
            k = Kind.CAMERA;
        }
        Color c;
        try {
            c = Color.valueOf(color);
        } catch (IllegalArgumentException e) {
            c = Color.WHITE;
        }
        return new DroneVariant(k, c);
    }
}
