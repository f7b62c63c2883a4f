// Stand-in for Minecraft's HoverEvent: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.entity.EntityType;

public class HoverEvent {
    final Action<?> action;
    final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    /** The value when this event is of the given action, else null. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> action) {
        return this.action == action ? (T) value : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent other && action == other.action && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "HoverEvent{action=" + action.name + ", value=" + value + "}";
    }

    /**
     * Only show_text and show_entity exist here; Minecraft's HoverEvent.Action also has show_item.
     */
    public static class Action<T> {
        /** SHOW_TEXT */
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        public static final Action<EntityTooltipInfo> SHOW_ENTITY = new Action<>("show_entity");

        final String name;

        private Action(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class EntityTooltipInfo {
        final EntityType<?> type;
        public final UUID id;
        final Component name;

        public EntityTooltipInfo(EntityType<?> type, UUID id, Component name) {
            this.type = type;
            this.id = id;
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof EntityTooltipInfo other && type == other.type && id.equals(other.id)
                    && Objects.equals(name, other.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, id, name);
        }

        @Override
        public String toString() {
            return "entity{id=" + id + ", name=" + (name == null ? null : name.getString()) + "}";
        }
    }
}
