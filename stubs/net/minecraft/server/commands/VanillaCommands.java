// Stand-in for Minecraft 1.20.1's vanilla commands: only fill, setblock, tp, execute in … run tp, kill and give, as an operator builds, moves and equips with them.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** Registered on the server's dispatcher (permission level 2) when its commands are built. */
public final class VanillaCommands {
    private static final int FILL_LIMIT = 32768;

    private VanillaCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Vanilla fill also takes a mode such as replace, destroy, hollow, outline or keep; here
        // every block in the box is set.
        dispatcher.register(Commands.m_82127_("fill").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("from", new Vec3Argument(false)).then(Commands.m_82129_("to", new Vec3Argument(false))
                        .then(Commands.m_82129_("block", new BlockStateArgument()).executes(VanillaCommands::fill)))));
        dispatcher.register(Commands.m_82127_("setblock").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("pos", new Vec3Argument(false))
                        .then(Commands.m_82129_("block", new BlockStateArgument()).executes(VanillaCommands::setblock))));
        dispatcher.register(Commands.m_82127_("tp").requires(source -> source.m_6761_(2)).then(teleport(false)));
        dispatcher.register(Commands.m_82127_("execute").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("in").then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                        .then(Commands.m_82127_("run").then(Commands.m_82127_("tp").then(teleport(true)))))));
        dispatcher.register(Commands.m_82127_("kill").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("player", StringArgumentType.word()).executes(context -> {
                    ServerPlayer player = player(context);
                    player.m_6469_(player.m_269291_().m_287172_(), Float.MAX_VALUE);
                    context.getSource().m_288197_(() -> Component.m_237113_("Killed " + player.m_7755_().getString()), true);
                    return 1;
                })));
        // The item is a bare id with no NBT, and the count range is fixed at 1 to 6400 for every
        // item, whereas vanilla caps it at 100 stacks of that item.
        dispatcher.register(Commands.m_82127_("give").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("player", StringArgumentType.word()).then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                        .executes(context -> give(context, 1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 6400)).executes(context -> give(context, IntegerArgumentType.getInteger(context, "count")))))));
    }

    /** Into the player's inventory as far as it has room (the rest would drop at their feet; here it is lost). */
    private static int give(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        ServerPlayer player = player(context);
        var id = ResourceLocationArgument.m_107011_(context, "item");
        if (!ForgeRegistries.ITEMS.containsKey(id)) throw CommandSyntaxException.of("Unknown item '" + id + "'");
        player.m_150109_().m_36054_(new ItemStack(ForgeRegistries.ITEMS.getValue(id), count));
        context.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + " [" + id + "] to " + player.m_7755_().getString()), true);
        return count;
    }

    private static int fill(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerLevel level = context.getSource().m_81372_();
        BlockPos from = pos(context, "from"), to = pos(context, "to");
        int minX = Math.min(from.m_123341_(), to.m_123341_()), minY = Math.min(from.m_123342_(), to.m_123342_()), minZ = Math.min(from.m_123343_(), to.m_123343_());
        int maxX = Math.max(from.m_123341_(), to.m_123341_()), maxY = Math.max(from.m_123342_(), to.m_123342_()), maxZ = Math.max(from.m_123343_(), to.m_123343_());
        long size = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        if (size > FILL_LIMIT) throw CommandSyntaxException.of("Too many blocks in the specified area (maximum " + FILL_LIMIT + ", specified " + size + ")");
        BlockState state = context.getArgument("block", BlockState.class);
        int count = 0;
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++) if (level.m_7731_(new BlockPos(x, y, z), state, 2)) count++;
        if (count == 0) throw CommandSyntaxException.of("No blocks were filled");
        int filled = count;
        context.getSource().m_288197_(() -> Component.m_237113_("Successfully filled " + filled + " block(s)"), true);
        return count;
    }

    private static int setblock(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = pos(context, "pos");
        if (!context.getSource().m_81372_().m_7731_(pos, context.getArgument("block", BlockState.class), 2))
            throw CommandSyntaxException.of("Could not set the block");
        context.getSource().m_288197_(() -> Component.m_237113_("Changed the block at " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_()), true);
        return 1;
    }

    /** {@code <player> <x> <y> <z>}: into the source's level, or the dimension {@code execute in} names. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> teleport(boolean inDimension) {
        // Vanilla tp takes entity selectors and a rotation; here it takes one player name and
        // keeps the player's current facing.
        return Commands.m_82129_("player", StringArgumentType.word()).then(Commands.m_82129_("location", Vec3Argument.m_120841_()).executes(context -> {
            ServerLevel level = context.getSource().m_81372_();
            if (inDimension) {
                var id = ResourceLocationArgument.m_107011_(context, "dimension");
                level = context.getSource().m_81377_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
                if (level == null) throw CommandSyntaxException.of("Unknown dimension '" + id + "'");
            }
            ServerPlayer player = player(context);
            Vec3 to = Vec3Argument.m_120844_(context, "location");
            player.m_8999_(level, to.x, to.y, to.z, player.m_146908_(), player.m_146909_());
            context.getSource().m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT, "Teleported %s to %f, %f, %f",
                    player.m_7755_().getString(), to.x, to.y, to.z)), true);
            return 1;
        }));
    }

    private static ServerPlayer player(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81377_().m_6846_().m_11255_(StringArgumentType.getString(context, "player"));
        if (player == null) throw CommandSyntaxException.of("No player was found");
        return player;
    }

    /** The block holding the coordinates; outside the build height is an error. */
    private static BlockPos pos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Vec3 at = Vec3Argument.m_120844_(context, name);
        // Vanilla setblock and fill read whole block coordinates; here any coordinates are
        // accepted and floored.
        BlockPos pos = new BlockPos((int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z));
        if (context.getSource().m_81372_().m_151570_(pos)) throw CommandSyntaxException.of("That position is out of this world!");
        return pos;
    }
}
