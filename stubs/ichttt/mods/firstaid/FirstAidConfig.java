// Stand-in for First Aid: only the members this mod calls.
package ichttt.mods.firstaid;

/** Server settings: maximum health per body part and whether an empty head or body kills. */
public final class FirstAidConfig {
    public static final Server SERVER = new Server();

    private FirstAidConfig() {}

    public static final class Server {
        /**
         * These are fixed values here, whereas First Aid reads them from its server config file.
         */
        public final Value<Integer> maxHealthHead = new Value<>(4);
        public final Value<Integer> maxHealthLeftArm = new Value<>(4);
        public final Value<Integer> maxHealthLeftLeg = new Value<>(4);
        public final Value<Integer> maxHealthLeftFoot = new Value<>(4);
        public final Value<Integer> maxHealthBody = new Value<>(4);
        public final Value<Integer> maxHealthRightArm = new Value<>(4);
        public final Value<Integer> maxHealthRightLeg = new Value<>(4);
        public final Value<Integer> maxHealthRightFoot = new Value<>(4);
        public final Value<Boolean> causeDeathHead = new Value<>(true);
        public final Value<Boolean> causeDeathBody = new Value<>(true);
    }

    public static final class Value<T> {
        private T value;

        Value(T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }
    }
}
