// Stand-in for Simple Voice Chat API: only the members this mod calls.
package de.maxhenkel.voicechat.api;

public record Position(double x, double y, double z) {
}
