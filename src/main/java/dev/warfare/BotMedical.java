/*
 * Tracks per-part health for soldier entities in a static map keyed by UUID, with each part's
 * maximum read from the First Aid server config. hurt picks a part from where the damage source
 * stands and subtracts the damage from that part. When a critical part reaches zero, hurt raises
 * the event damage. mobility and aimSpread turn leg, foot, arm and head health into a speed factor
 * and a spread factor. initialize creates entries, hurt also creates them on demand, and forget
 * drops them; a soldier without an entry gets neutral factors of 1.0.
 */
package dev.warfare;

import ichttt.mods.firstaid.FirstAidConfig;
import ichttt.mods.firstaid.api.enums.EnumPlayerPart;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

final class BotMedical {
  /**
   * Shared by all soldiers; initialize fills each value with all eight parts.
   */
  private static final Map<UUID, EnumMap<EnumPlayerPart, Float>> INJURIES =
      new HashMap<>();

  private BotMedical() {
  }

  /**
   * Overwrites any existing entry, so calling it again resets every part to its configured
   * maximum.
   */
  static void initialize(final SoldierEntity entity) {
    final EnumMap<EnumPlayerPart, Float> parts = new EnumMap<>(EnumPlayerPart.class);
    final FirstAidConfig.Server config = FirstAidConfig.SERVER;
    parts.put(EnumPlayerPart.HEAD, config.maxHealthHead.get().floatValue());
    parts.put(EnumPlayerPart.BODY, config.maxHealthBody.get().floatValue());
    parts.put(EnumPlayerPart.LEFT_ARM, config.maxHealthLeftArm.get().floatValue());
    parts.put(EnumPlayerPart.RIGHT_ARM, config.maxHealthRightArm.get().floatValue());
    parts.put(EnumPlayerPart.LEFT_LEG, config.maxHealthLeftLeg.get().floatValue());
    parts.put(EnumPlayerPart.RIGHT_LEG, config.maxHealthRightLeg.get().floatValue());
    parts.put(EnumPlayerPart.LEFT_FOOT, config.maxHealthLeftFoot.get().floatValue());
    parts.put(EnumPlayerPart.RIGHT_FOOT, config.maxHealthRightFoot.get().floatValue());
    INJURIES.put(entity.m_20148_(), parts);
  }

  static void forget(final LivingEntity entity) {
    INJURIES.remove(entity.m_20148_());
  }

  static void hurt(final LivingHurtEvent event) {
    // Only positive damage to a SoldierEntity is recorded; the level check also drops some events
    // before any state changes.
    if (!(event.getEntity() instanceof SoldierEntity entity) || event.getEntity().m_9236_().m_5776_() || event.getAmount() <= 0.0F) {
      return;
    }
    EnumMap<EnumPlayerPart, Float> parts = INJURIES.get(entity.m_20148_());
    if (parts == null) {
      initialize(entity);
      parts = INJURIES.get(entity.m_20148_());
    }
    final EnumPlayerPart part = hitPart(entity, event.getSource().m_7640_());
    // Subtracts the damage and clamps at zero, treating a missing part as 1.0 health; for example,
    // 4.0 left with 6.0 damage stores 0.0.
    final float remaining =
        parts.compute(part, (ignored, current) -> Math.max(0.0F, (current == null ? 1.0F : current)
            - event.getAmount()));
    final FirstAidConfig.Server config = FirstAidConfig.SERVER;
    // Only head and body can be critical, and each only when its config death option is on.
    final boolean critical = part == EnumPlayerPart.HEAD && config.causeDeathHead.get()
        || part == EnumPlayerPart.BODY && config.causeDeathBody.get();
    // Damage is only ever raised here: a 3.0 hit on a critical part at zero, against a sum of 15.0
    // from the two entity getters, becomes 15.0.
    if (critical && remaining <= 0.0F) {
      event.setAmount(Math.max(event.getAmount(), entity.m_21223_() + entity.m_6103_()));
    }
  }

  /**
   * Chooses the part from the source's height above the soldier, divided by an entity dimension,
   * and picks left or right from the sign of the horizontal offset projected through the soldier's
   * yaw; with no source entity the hit counts as a body hit.
   */
  private static EnumPlayerPart hitPart(final SoldierEntity entity, final Entity source) {
    if (source == null) {
      return EnumPlayerPart.BODY;
    }
    // Offsets at or below the soldier's position are clamped to 0.1 before dividing, so with a
    // divisor of 1.8 they give about 0.056 and land on a foot, while an offset of 1.62 gives 0.9
    // and hits the head.
    final double localY = Math.max(0.1, source.m_20186_() - entity.m_20186_()) / entity.m_20206_();
    if (localY > 0.84) {
      return EnumPlayerPart.HEAD;
    }
    final Vec3 offset = source.m_20182_().m_82546_(entity.m_20182_());
    final boolean left = offset.f_82479_ * Math.cos(Math.toRadians(entity.m_146908_()))
        + offset.f_82481_ * Math.sin(Math.toRadians(entity.m_146908_())) < 0.0;
    if (localY > 0.68) {
      return left ? EnumPlayerPart.LEFT_ARM : EnumPlayerPart.RIGHT_ARM;
    }
    if (localY > 0.38) {
      return EnumPlayerPart.BODY;
    }
    if (localY > 0.16) {
      return left ? EnumPlayerPart.LEFT_LEG : EnumPlayerPart.RIGHT_LEG;
    }
    return left ? EnumPlayerPart.LEFT_FOOT : EnumPlayerPart.RIGHT_FOOT;
  }

  static double mobility(final SoldierEntity entity) {
    final EnumMap<EnumPlayerPart, Float> parts = INJURIES.get(entity.m_20148_());
    if (parts == null) {
      return 1.0;
    }
    // Pools both legs and feet; below 25% of their summed maximum the factor is 0.52, below 55% it
    // is 0.72. Example: maxima of 4 each make 16, and 6 remaining gives 0.375, so 0.72.
    final float maximum = maximum(EnumPlayerPart.LEFT_LEG) + maximum(EnumPlayerPart.RIGHT_LEG)
        + maximum(EnumPlayerPart.LEFT_FOOT) + maximum(EnumPlayerPart.RIGHT_FOOT);
    final float current = parts.getOrDefault(EnumPlayerPart.LEFT_LEG, 0.0F)
        + parts.getOrDefault(EnumPlayerPart.RIGHT_LEG, 0.0F)
        + parts.getOrDefault(EnumPlayerPart.LEFT_FOOT, 0.0F)
        + parts.getOrDefault(EnumPlayerPart.RIGHT_FOOT, 0.0F);
    // A zero summed maximum counts as fully healthy rather than dividing by zero.
    final double ratio = maximum <= 0.0F ? 1.0 : current / maximum;
    return ratio < 0.25 ? 0.52 : ratio < 0.55 ? 0.72 : 1.0;
  }

  static double aimSpread(final SoldierEntity entity) {
    final EnumMap<EnumPlayerPart, Float> parts = INJURIES.get(entity.m_20148_());
    if (parts == null) {
      return 1.0;
    }
    final float armsMaximum = maximum(EnumPlayerPart.LEFT_ARM) + maximum(EnumPlayerPart.RIGHT_ARM);
    final float armsCurrent = parts.getOrDefault(EnumPlayerPart.LEFT_ARM, 0.0F)
        + parts.getOrDefault(EnumPlayerPart.RIGHT_ARM, 0.0F);
    final float headMaximum = maximum(EnumPlayerPart.HEAD);
    final float headCurrent = parts.getOrDefault(EnumPlayerPart.HEAD, 0.0F);
    // Arms below 30% of their summed maximum give 1.65, below 65% give 1.30; a zero arm maximum
    // leaves 1.0.
    final double armPenalty = armsMaximum > 0.0F && armsCurrent / armsMaximum < 0.30 ? 1.65
        : armsMaximum > 0.0F && armsCurrent / armsMaximum < 0.65 ? 1.30 : 1.0;
    // A head below half health multiplies the arm penalty by 1.20, so the largest result is 1.65 ×
    // 1.20 = 1.98.
    return headMaximum > 0.0F && headCurrent / headMaximum < 0.50 ? armPenalty * 1.20 : armPenalty;
  }

  /**
   * Reads the live config on each call, so mobility and aimSpread use current maxima even for
   * entries built under older values.
   */
  private static float maximum(final EnumPlayerPart part) {
    return switch (part) {
      case HEAD -> FirstAidConfig.SERVER.maxHealthHead.get();
      case BODY -> FirstAidConfig.SERVER.maxHealthBody.get();
      case LEFT_ARM -> FirstAidConfig.SERVER.maxHealthLeftArm.get();
      case RIGHT_ARM -> FirstAidConfig.SERVER.maxHealthRightArm.get();
      case LEFT_LEG -> FirstAidConfig.SERVER.maxHealthLeftLeg.get();
      case RIGHT_LEG -> FirstAidConfig.SERVER.maxHealthRightLeg.get();
      case LEFT_FOOT -> FirstAidConfig.SERVER.maxHealthLeftFoot.get();
      case RIGHT_FOOT -> FirstAidConfig.SERVER.maxHealthRightFoot.get();
    };
  }
}
