// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** A player: name and UUID from the game profile, inventory, abilities; messages are printed. */
public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    /** containerMenu */
    public AbstractContainerMenu f_36096_ = new AbstractContainerMenu(0);
    private int attackStrengthTicker;

    public Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        this.f_19820_ = profile.getId();
    }

    public Player(Level level, UUID uuid, String name) {
        this(level, new GameProfile(uuid, name));
    }

    public GameProfile m_36316_() { return gameProfile; }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public FoodData m_36324_() { return foodData; }

    @Override
    public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }
    @Override
    public String m_6302_() { return gameProfile.getName(); }

    /**
     * Fixed false in this stub; the game declares both abstract, and server and client players
     * answer from their game mode.
     */
    public boolean m_7500_() { return false; }
    @Override
    public boolean m_5833_() { return false; }

    /** onUpdateAbilities: nothing to send here. */
    public void m_6885_() { }
    /** closeContainer */
    public void m_6915_() { f_36096_ = new AbstractContainerMenu(0); }

    @Override
    public boolean m_6673_(DamageSource source) {
        // The game checks the invulnerable ability in hurt and here checks the drowning, fall,
        // fire and freeze damage game rules, which this stub skips.
        return super.m_6673_(source) || abilities.f_35934_ && !source.bypassesInvulnerability();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        attackStrengthTicker++;
    }

    public void m_36334_() { attackStrengthTicker = 0; }

    /** attack: AttackEntityEvent (cancelled: nothing), then the player's attack damage through the target's hurt. */
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        // Unlike the game, the damage is not scaled by attack strength and gets no critical,
        // sweep, knockback or enchantment bonus.
        float damage = (float) m_21133_(Attributes.f_22281_);
        m_36334_();
        target.m_6469_(m_269291_().m_269075_(this), damage);
    }

    /** interactOn: EntityInteract (cancelled: nothing), then the entity's own interaction. */
    public InteractionResult m_36157_(Entity target, InteractionHand hand) {
        if (m_5833_() || MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, target))) return InteractionResult.PASS;
        return target.m_6096_(this, hand);
    }
    public float m_36403_(float partial) {
        double delay = 20.0 / m_21133_(Attributes.f_22283_);
        return (float) Math.max(0.0, Math.min(1.0, (attackStrengthTicker + partial) / delay));
    }

    /** displayClientMessage: printed as "[name] text". */
    public void m_5661_(Component message, boolean actionBar) {
        // A server player sends this to its client; here it is printed, and the action-bar flag is
        // ignored.
        System.out.println("[" + gameProfile.getName() + "] " + message.getString().replace("\n", "\\n"));
    }
    /** sendSystemMessage: printed as "[name] text". */
    public void m_213846_(Component message) {
        System.out.println("[" + gameProfile.getName() + "] " + message.getString().replace("\n", "\\n"));
    }

    // --- equipment through the inventory ---

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.f_41583_ : stack;
        switch (slot) {
            case MAINHAND -> { if (inventory.f_35977_ >= 0 && inventory.f_35977_ < 9) inventory.f_35974_.set(inventory.f_35977_, value); }
            case OFFHAND -> inventory.f_35976_.set(0, value);
            default -> inventory.f_35975_.set(slot.m_20749_(), value);
        }
    }

    @Override
    public String toString() { return "Player[" + gameProfile.getName() + "]"; }
}
