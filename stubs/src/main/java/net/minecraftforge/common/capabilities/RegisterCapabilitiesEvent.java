// Stand-in for Forge's RegisterCapabilitiesEvent: only the members this mod calls.
package net.minecraftforge.common.capabilities;

public class RegisterCapabilitiesEvent {
}
