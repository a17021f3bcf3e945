// Stand-in for Simple Voice Chat API: only the members this mod calls.
package de.maxhenkel.voicechat.api;

public @interface ForgeVoicechatPlugin {
}
