// Stand-in for Minecraft 1.20.1 (with Forge's getModel by id): only the members this mod calls. No model is loaded.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final BakedModel missing = new BakedModel() {};

    public BakedModel getModel(ResourceLocation id) { return missing; }
}
