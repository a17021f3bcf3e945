// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Items {
    private static final Map<String, Item> BY_ID = new LinkedHashMap<>();
    /** Every vanilla item constant below, by registry id ("minecraft:tnt"). */
    public static final Map<String, Item> ALL = Collections.unmodifiableMap(BY_ID);

    /** air */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    /** tnt */
    public static final Item f_41996_ = register("tnt", new Item(new Item.Properties()));
    /** experience bottle */
    public static final Item f_42612_ = register("experience_bottle", new Item(new Item.Properties()));

    private static Item register(String name, Item item) {
        item.id = "minecraft:" + name;
        BY_ID.put(item.id, item);
        return item;
    }
}
