/*
 * Adds a getTexturePng method to ArmorPatch that builds texture locations in the brimm namespace
 * from the patch's texture name and checks them against the client resource manager.
 */
package dev.warfare.mixin;

import blackoutInteractive.brimmArmors.common.items.ArmorPatch;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = ArmorPatch.class, remap = false)
public abstract class BrimmPatchTextureMixin {
    /**
     * Shadowed from ArmorPatch; supplies the base name both candidate paths are built from.
     */
    @Shadow public abstract String getTextureName();

    public ResourceLocation getTexturePng() {
        // Prefer the patches/ texture, fall back to item/, and default to patches/ if neither exists.
        ResourceLocation patch = new ResourceLocation("brimm", "textures/patches/" + getTextureName() + ".png");
        // Lookups go through the client's resource manager, so the answer follows whichever
        // resource packs are currently loaded.
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        // m_213713_ returns an Optional; presence means some pack provides that file.
        if (resources.m_213713_(patch).isPresent()) return patch;
        ResourceLocation item = new ResourceLocation("brimm", "textures/item/" + getTextureName() + ".png");
        return resources.m_213713_(item).isPresent() ? item : patch;
    }
}
