// Stand-in for Forge's InterModProcessEvent: only the members this mod calls.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.fml.InterModComms;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class InterModProcessEvent extends ParallelDispatchEvent {
    /** The messages sent to the mod being processed. */
    private final List<InterModComms.IMCMessage> messages;

    public InterModProcessEvent(List<InterModComms.IMCMessage> messages) {
        this.messages = List.copyOf(messages);
    }

    public Stream<InterModComms.IMCMessage> getIMCStream(Predicate<String> methodMatcher) {
        return messages.stream().filter(m -> methodMatcher.test(m.method()));
    }
}
