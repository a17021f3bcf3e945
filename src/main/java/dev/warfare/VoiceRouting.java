package dev.warfare;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Who hears a speaker. Players hear each other only inside one room ("lobby", "match" or
 * "editor:<dimension>"). A squad radio transmission (whispering while holding a radio) reaches
 * every squad member in the room who holds a radio, at any range; everyone else, and any other
 * speech, is heard in the same dimension within the speaker's proximity range.
 */
final class VoiceRouting {
    /** One online player as the server tick sees them; {@code squad} is null outside a squad. */
    record Peer(UUID player, UUID squad, UUID session, String room, String dimension, boolean lobby,
            boolean canSpeak, boolean radio, double x, double y, double z) {}

    /** A listener, whether it gets the transmission on the radio, and the proximity range. */
    record Route(UUID listener, boolean radio, int distance) {}

    static List<Route> routes(Peer speaker, Collection<Peer> peers, VoiceSettings settings, boolean whispering) {
        List<Route> routes = new ArrayList<>();
        // A speaker who cannot speak reaches nobody, which gives an empty list rather than null.
        if (!speaker.canSpeak()) return routes;
        int range = settings.range(speaker.lobby());
        // A radio transmission needs whispering, a held radio and a squad. The null check also
        // guards the squad equals below.
        boolean transmitting = whispering && speaker.radio() && speaker.squad() != null;
        for (Peer listener : peers) {
            // Speakers never hear themselves, and peers in another room never hear anything.
            if (listener.player().equals(speaker.player()) || !listener.room().equals(speaker.room())) continue;
            // Radio listeners skip the dimension and distance checks. Squad members without a
            // radio fall through to proximity.
            if (transmitting && listener.radio() && speaker.squad().equals(listener.squad())) {
                routes.add(new Route(listener.player(), true, range));
            } else if (listener.dimension().equals(speaker.dimension())) {
                double dx = listener.x() - speaker.x(), dy = listener.y() - speaker.y(), dz = listener.z() - speaker.z();
                // Squared distances avoid a square root. With range 48 the limit is 2304, so a
                // listener at dx 30, dz 40 (2500) is out of range.
                if (dx * dx + dy * dy + dz * dz <= (double) range * range)
                    routes.add(new Route(listener.player(), false, range));
            }
        }
        return routes;
    }

    private VoiceRouting() {}
}
