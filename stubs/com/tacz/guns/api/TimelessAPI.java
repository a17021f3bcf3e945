// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.api;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Every gun and ammo id counts as present in the gun pack, with default gun data; each gun has a
 * display whose sound of a name is the gun's own sound of that name ({@code <gun>/<name>}).
 */
public final class TimelessAPI {
    private TimelessAPI() {}

    public static Optional<GunIndex> getCommonGunIndex(ResourceLocation gunId) {
        return gunId == null ? Optional.empty() : Optional.of(new GunIndex(new GunData()));
    }

    public static Optional<AmmoIndex> getCommonAmmoIndex(ResourceLocation ammoId) {
        return ammoId == null ? Optional.empty() : Optional.of(new AmmoIndex(ammoId));
    }

    public static Optional<GunDisplay> getGunDisplay(ResourceLocation displayId, ResourceLocation gunId) {
        return gunId == null || gunId.equals(IGun.EMPTY_ID) ? Optional.empty() : Optional.of(new GunDisplay(gunId));
    }

    public static final class GunIndex {
        private final GunData data;

        GunIndex(GunData data) {
            this.data = data;
        }

        public GunData getGunData() {
            return data;
        }
    }

    public record AmmoIndex(ResourceLocation id) {}

    public static final class GunDisplay {
        private final ResourceLocation gun;

        GunDisplay(ResourceLocation gun) {
            this.gun = gun;
        }

        public ResourceLocation getSounds(String name) {
            return new ResourceLocation(gun.m_135827_(), gun.m_135815_() + "/" + name);
        }
    }
}
