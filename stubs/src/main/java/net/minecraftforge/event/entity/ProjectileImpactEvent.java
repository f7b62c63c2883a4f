// Stand-in for Forge's ProjectileImpactEvent: only the members this mod calls.
package net.minecraftforge.event.entity;

public class ProjectileImpactEvent {
    public enum ImpactResult {
        ;
    }
}
