// Stand-in for Minecraft 1.20.1: only the members the stand-in's commands and level saves call.
package net.minecraft.commands.arguments.blocks;

import java.util.Map;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/** A block state written {@code <id>[<property>=<value>,...]} (the properties optional), e.g. {@code minecraft:stone}. */
public class BlockStateArgument implements ArgumentType<BlockState> {
    /**
     * Reads up to the next space and yields a BlockState. Minecraft's BlockStateArgument yields a
     * BlockInput, also reads block-entity data in braces, and allows spaces inside the brackets.
     */
    @Override public BlockState parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        try {
            return parse(reader.getString().substring(start, reader.getCursor()));
        } catch (IllegalArgumentException e) {
            reader.setCursor(start);
            throw CommandSyntaxException.of(e.getMessage());
        }
    }

    /** The state the text names; an unknown block, property or value is an IllegalArgumentException. */
    public static BlockState parse(String text) {
        int open = text.indexOf('[');
        String name = open < 0 ? text : text.substring(0, open);
        ResourceLocation id = ResourceLocation.m_135820_(name);
        if (id == null || !ForgeRegistries.BLOCKS.containsKey(id)) throw new IllegalArgumentException("Unknown block type '" + name + "'");
        BlockState state = ForgeRegistries.BLOCKS.getValue(id).m_49966_();
        if (open < 0) return state;
        if (!text.endsWith("]")) throw new IllegalArgumentException("Expected closing ] for block state properties");
        for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
            if (pair.isEmpty()) continue;
            String[] parts = pair.split("=", 2);
            Property<?> property = state.values().keySet().stream().filter(p -> p.toString().equals(parts[0])).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Block " + id + " does not have property '" + parts[0] + "'"));
            state = with(state, property, parts.length > 1 ? parts[1] : "");
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        for (T candidate : property.m_6908_()) if (String.valueOf(candidate).equals(value)) return state.m_61124_(property, candidate);
        throw new IllegalArgumentException("Block " + ForgeRegistries.BLOCKS.getKey(state.m_60734_()) + " does not accept '" + value + "' for " + property + " property");
    }

    /** The text {@link #parse(String)} reads back. */
    public static String serialize(BlockState state) {
        StringBuilder text = new StringBuilder(String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_())));
        String separator = "[";
        for (Map.Entry<Property<?>, Comparable<?>> entry : state.values().entrySet()) {
            text.append(separator).append(entry.getKey()).append('=').append(entry.getValue());
            separator = ",";
        }
        return state.values().isEmpty() ? text.toString() : text.append(']').toString();
    }
}
