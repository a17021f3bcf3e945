// Stand-in for Minecraft 1.20.1's dedicated server: what it does with the packets a player's client sends as the player acts.
package net.minecraft.server;

import java.util.Locale;
import java.util.Set;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.entity.EntityKineticBullet;
import de.markusbordihn.easynpc.entity.easynpc.EasyNPC;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The input lines {@code @<name> <action> ...} of the start: hold, use, attack, shoot, break, sneak, dismount, say, near.
 * Each goes through the host's own members (game mode, player, entity, player list), which post the events the real
 * server posts; the joined client's carried-item and use-item packets run here too. A {@code <target>} is an online player's name or an entity id from {@code near}.
 */
public final class PlayerActions {
    static final Set<String> NAMES = Set.of("hold", "use", "attack", "shoot", "break", "sneak", "dismount", "say", "near");
    private static final InteractionHand HAND = InteractionHand.MAIN_HAND;

    private PlayerActions() {
    }

    public static void run(MinecraftServer server, ServerPlayer player, String line) {
        String[] words = line.split("\\s+");
        String name = player.m_7755_().getString();
        var level = player.m_284548_();
        switch (words[0]) {
            case "hold" -> {
                int slot = Integer.parseInt(words[1]);
                if (slot < 0 || slot > 35) throw new IllegalArgumentException("Slots are 0-8 (hotbar) and 9-35 (picked into the hand)");
                if (slot < 9) player.m_150109_().f_35977_ = slot;
                else player.m_150109_().m_36038_(slot);
                log(name + " holds " + describe(player.m_21205_()));
            }
            case "use" -> {
                InteractionResult result;
                if (words.length == 1) result = player.f_8941_.m_6261_(player, level, player.m_21205_(), HAND);
                else if (words.length >= 4) {
                    BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                    Direction face = words.length > 4 ? Direction.valueOf(words[4].toUpperCase(Locale.ROOT)) : Direction.UP;
                    Vec3 hit = new Vec3(pos.m_123341_() + 0.5 + face.m_122429_() * 0.5, pos.m_123342_() + 0.5 + face.m_122430_() * 0.5,
                            pos.m_123343_() + 0.5 + face.m_122431_() * 0.5);
                    result = player.f_8941_.m_7179_(player, level, player.m_21205_(), HAND, new BlockHitResult(hit, face, pos, false));
                } else {
                    // The client sends the interaction at the clicked point first, then the plain interaction unless that acted.
                    Entity target = target(server, player, words[1]);
                    result = target.m_7111_(player, new Vec3(0, target.m_20206_() / 2, 0), HAND);
                    if (!result.m_19077_()) result = player.m_36157_(target, HAND);
                }
                log(name + " used " + describe(player.m_21205_()) + ": " + result);
            }
            case "attack" -> {
                Entity target = target(server, player, words[1]);
                // No reach check is made here, unlike the game's server, which ignores an
                // interaction with an entity that is out of range of the player's eyes.
                player.m_5706_(target);
                log(name + " attacked " + describe(target));
            }
            case "shoot" -> {
                Entity target = target(server, player, words[1]);
                IGun gun = IGun.getIGunOrNull(player.m_21205_());
                if (gun == null) throw new IllegalArgumentException(name + " holds no gun");
                IGunOperator operator = IGunOperator.fromLivingEntity(player);
                operator.draw(player::m_21205_);
                ShootResult shot = operator.shoot(player::m_146909_, player::m_146908_);
                // The shot's bullet, just fired at the eyes, reaches the target: at its eyes for a head hit, else its middle.
                boolean head = words.length > 2 && words[2].equals("head");
                Vec3 point = head ? target.m_146892_() : target.m_20191_().m_82399_(), eye = player.m_146892_();
                // Unlike the game, where a bullet flies and collides over later ticks, each bullet
                // this player fired this tick within 0.01 of their eyes is moved straight onto the
                // target, made to hit it and removed.
                for (EntityKineticBullet bullet : level.m_6443_(EntityKineticBullet.class, new AABB(eye.f_82479_, eye.f_82480_, eye.f_82481_, eye.f_82479_, eye.f_82480_, eye.f_82481_).m_82400_(0.01),
                        bullet -> bullet.m_19749_() == player && bullet.f_19797_ == 0)) {
                    bullet.m_146884_(point);
                    bullet.tacAttackEntity(new EntityKineticBullet.EntityResult(target, point, head));
                    bullet.m_146870_();
                }
                log(name + " shot " + describe(target) + ": " + shot);
            }
            case "break" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                log(name + (player.f_8941_.m_9280_(pos) ? " broke " : " did not break ") + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
            }
            case "sneak" -> player.m_20260_(words[1].equals("on"));
            case "dismount" -> player.m_8127_();
            case "say" -> server.m_6846_().m_243049_(
                    new PlayerChatMessage(player.m_20148_(), Component.m_237113_(line.substring(3).strip()), false), player,
                    new ChatType.Bound(new Holder.Reference<>(null, new ChatType("chat")), player.m_7755_(), null));
            // Any first word not matched above, not only near, lists the entities within 64 blocks
            // of the player.
            default -> {
                for (Entity entity : level.m_45933_(player, player.m_20191_().m_82400_(64.0)))
                    if (entity.m_20270_(player) <= 64.0F) log("near " + name + ": " + describe(entity) + (entity instanceof EasyNPC<?> npc
                            ? (", skin " + npc.getEasyNPCSkinData().getSkinType() + " " + npc.getEasyNPCSkinData().getSkinName()).stripTrailing() : ""));
            }
        }
    }

    /** An online player of that name in the player's level, or the entity with that id there. */
    private static Entity target(MinecraftServer server, ServerPlayer player, String target) {
        Entity found = server.m_6846_().m_11255_(target);
        if (found == null && target.matches("\\d+")) found = player.m_9236_().m_6815_(Integer.parseInt(target));
        if (found == null || found.m_9236_() != player.m_9236_())
            throw new IllegalArgumentException("No entity " + target + " in " + player.m_7755_().getString() + "'s level");
        return found;
    }

    private static String describe(ItemStack stack) {
        return stack.m_41613_() + " " + ForgeRegistries.ITEMS.getKey(stack.m_41720_());
    }

    private static String describe(Entity entity) {
        return entity.m_19879_() + " " + (entity.m_6095_() == null ? entity.getClass().getSimpleName() : entity.m_6095_()) + " \""
                + entity.m_7755_().getString() + "\" in " + entity.m_9236_().m_46472_().m_135782_() + " at " + String.format(Locale.ROOT, "%.1f %.1f %.1f", entity.m_20185_(), entity.m_20186_(), entity.m_20189_())
                + (entity instanceof LivingEntity living ? ", health " + living.m_21223_() : entity instanceof VehicleEntity vehicle ? ", health " + vehicle.getHealth() : "");
    }

    private static void log(String text) {
        System.out.printf("[%tT] [Server thread/INFO] %s%n", System.currentTimeMillis(), text);
    }
}
