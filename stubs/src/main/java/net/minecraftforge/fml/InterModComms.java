// Stand-in for Forge's InterModComms: only the members this mod calls.
package net.minecraftforge.fml;

import java.util.function.Supplier;

public class InterModComms {
    /** A message sent by one mod to another, read during InterModProcessEvent. */
    public record IMCMessage(String senderModId, String method, Supplier<?> messageSupplier) {
    }
}
