/*
 * Registers one practice-target entity type and four placement items with Forge deferred
 * registers, then wires them into the mod event bus. register must receive the bus so that the
 * deferred entries, the target's attribute set and the creative-tab listing all get created. Each
 * item carries a variant number that it copies onto every target it spawns. Placement runs on
 * use-on-block: it builds the target beside the clicked face, checks the ground and the space,
 * then adds the target to the level or discards it.
 */
package dev.warfare;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Creative-mode practice targets and the items that place them.
 */
public final class PracticeTargets {
    public static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "warfare");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "warfare");
    /**
     * The supplier runs only when the deferred register fires, so TYPE.get() is usable after
     * registration, not at class load.
     */
    public static final RegistryObject<EntityType<PracticeTarget>> TYPE = TYPES.register("practice_target", () -> EntityType.Builder
            .<PracticeTarget>m_20704_(PracticeTarget::new, MobCategory.MISC)
            .m_20699_(1.25F, 2.1F)
            .m_20702_(8)
            .m_20717_(3)
            .m_20712_("warfare:practice_target"));
    /**
     * Registers exactly four items for variants 0 to 3, each named target_ plus the matching
     * PracticeTargetPolicy.IDS entry, so IDS needs at least four entries or class initialisation
     * throws.
     */
    public static final List<RegistryObject<Item>> KITS = IntStream.range(0, 4)
            .mapToObj(variant -> ITEMS.register("target_" + PracticeTargetPolicy.IDS[variant], () -> new TargetItem(variant)))
            .toList();

    private PracticeTargets() {
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        ITEMS.register(bus);
        // Gives the target a base living-entity attribute set with one attribute set to 100.
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(TYPE.get(), LivingEntity.m_21183_()
                .m_22268_(Attributes.f_22276_, 100)
                .m_22265_()));
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // Only the one tab this key names lists the four kits; every other tab event is
            // ignored.
            if (event.getTabKey().equals(CreativeModeTabs.f_256791_)) {
                for (RegistryObject<Item> target : KITS) {
                    event.accept(target);
                }
            }
        });
    }

    private static final class TargetItem extends Item {
        private final int variant;

        TargetItem(int variant) {
            super(new Item.Properties().m_41487_(16));
            this.variant = variant;
        }

        @Override
        public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag advanced) {
            tooltip.add(Component.m_237113_("Creative: place on solid ground").m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237113_("Right-click: reset • Sneak-right-click in Creative: remove").m_130940_(ChatFormatting.DARK_GRAY));
        }

        @Override
        public InteractionResult m_6225_(UseOnContext context) {
            Player player = context.m_43723_();
            // Returns FAIL when there is no player or the player check fails, which matches the
            // Creative-only placement the tooltip advertises.
            if (player == null || !player.m_7500_()) return InteractionResult.FAIL;
            // When this level flag is set, the use reports SUCCESS without creating anything, so
            // only the unflagged level goes on to spawn the target.
            if (context.m_43725_().f_46443_) return InteractionResult.SUCCESS;
            // Targets the block next to the clicked face; for example, clicking the top of a block
            // at y 64 places the target at y 65.
            BlockPos position = context.m_8083_().m_121945_(context.m_43719_());
            PracticeTarget target = TYPE.get().m_20615_(context.m_43725_());
            if (target == null) return InteractionResult.FAIL;
            target.variant(variant);
            // Centres the target on the block by adding 0.5 to x and z, and turns it to the
            // player's yaw plus 180 degrees so it faces back toward the placer.
            target.m_7678_(position.m_123341_() + 0.5, position.m_123342_(), position.m_123343_() + 0.5,
                    Mth.m_14177_(player.m_146908_() + 180F), 0);
            // The ground check reads the block below the chosen spot, and the space check tests
            // the target's own bounding box, which is why position and rotation are set first.
            if (!context.m_43725_().m_8055_(position.m_7495_()).m_280296_()
                    || !context.m_43725_().m_45756_(target, target.m_20191_())) {
                // The target already exists but was never added, so it is discarded before the
                // error goes to the player.
                target.m_146870_();
                player.m_5661_(Messages.compact("Target needs solid ground and clear space", Messages.Tone.ERROR), true);
                return InteractionResult.FAIL;
            }
            // CONSUME only if the level actually accepts the entity.
            return context.m_43725_().m_7967_(target) ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }
    }
}
