// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Three coordinates: numbers, "~" / "~n" relative to the source, or all three "^l ^u ^f" local to its facing.
 * Whole x/z numbers are centred on the block (+0.5) when centreCorrect is on.
 */
public class Vec3Argument implements ArgumentType<Coordinates> {
    private final boolean centerCorrect;

    public Vec3Argument(boolean centerCorrect) { this.centerCorrect = centerCorrect; }

    public static Vec3Argument m_120841_() { return new Vec3Argument(true); }
    public static Vec3 m_120844_(CommandContext<CommandSourceStack> context, String name) { return context.getArgument(name, Coordinates.class).m_6955_(context.getSource()); }

    @Override public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        boolean local = reader.canRead() && reader.peek() == '^';
        double[] value = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') { reader.setCursor(start); throw CommandSyntaxException.of("Incomplete (expected 3 coordinates)"); }
                reader.skip();
            }
            if (!reader.canRead()) { reader.setCursor(start); throw CommandSyntaxException.of("Incomplete (expected 3 coordinates)"); }
            char first = reader.peek();
            if ((first == '^') != local) throw CommandSyntaxException.of("Cannot mix world & local coordinates (everything must either use ^ or not)");
            if (first == '^' || first == '~') {
                reader.skip();
                relative[i] = true;
                value[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
            } else {
                int numberStart = reader.getCursor();
                value[i] = reader.readDouble();
                String text = reader.getString().substring(numberStart, reader.getCursor());
                if (centerCorrect && i != 1 && !text.contains(".")) value[i] += 0.5;
            }
        }
        if (local) return source -> local(source, value[0], value[1], value[2]);
        return source -> {
            Vec3 base = source.m_81371_();
            return new Vec3(relative[0] ? base.x + value[0] : value[0], relative[1] ? base.y + value[1] : value[1], relative[2] ? base.z + value[2] : value[2]);
        };
    }

    private static Vec3 local(CommandSourceStack source, double left, double up, double forwards) {
        Vec2 rotation = source.m_81376_();
        // Local offsets start from the source's position here, whereas Minecraft starts them from
        // the source's anchor (feet or eyes, as set by execute anchored).
        Vec3 base = source.m_81371_();
        double rad = Math.PI / 180.0;
        double f = Math.cos((rotation.y + 90.0) * rad), f1 = Math.sin((rotation.y + 90.0) * rad);
        double f2 = Math.cos(-rotation.x * rad), f3 = Math.sin(-rotation.x * rad);
        double f4 = Math.cos((-rotation.x + 90.0) * rad), f5 = Math.sin((-rotation.x + 90.0) * rad);
        Vec3 forward = new Vec3(f * f2, f3, f1 * f2), upward = new Vec3(f * f4, f5, f1 * f4);
        Vec3 leftward = forward.m_82537_(upward).m_82490_(-1.0);
        return new Vec3(base.x + forward.x * forwards + upward.x * up + leftward.x * left,
                base.y + forward.y * forwards + upward.y * up + leftward.y * left,
                base.z + forward.z * forwards + upward.z * up + leftward.z * left);
    }
}
