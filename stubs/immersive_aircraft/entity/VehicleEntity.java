// Stand-in for Immersive Aircraft: only the members this mod calls.
package immersive_aircraft.entity;

public class VehicleEntity {
}
