// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.resource.pojo.data.gun;

public class GunData {
}
