// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.util;

public final class EntityUtil {
    private EntityUtil() {}
}
