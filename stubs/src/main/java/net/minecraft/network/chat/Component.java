// Stand-in for Minecraft's Component: only the members this mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;

public interface Component {
    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new LiteralContents(text));
    }

    /** empty */
    static MutableComponent m_237119_() {
        return new MutableComponent(new LiteralContents(""));
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(new TranslatableContents(key, null, new Object[0]));
    }

    /** translatable with arguments */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args));
    }

    /** translatableWithFallback */
    static MutableComponent m_264568_(String key, String fallback) {
        return new MutableComponent(new TranslatableContents(key, fallback, new Object[0]));
    }

    /** translatableWithFallback with arguments */
    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args));
    }

    /** getStyle */
    Style m_7383_();

    /** getContents */
    ComponentContents m_214077_();

    /** The text shown: this component's text followed by its siblings'. */
    String getString();

    /** copy: same contents and style, siblings copied */
    MutableComponent m_6881_();

    /** getVisualOrderText */
    FormattedCharSequence m_7532_();

    /**
     * Host-only (Minecraft's Component.Serializer, whose members the mod does not call): the JSON form
     * of a component, used by FriendlyByteBuf to send components through a buffer.
     */
    final class Serializer {
        private Serializer() {
        }

        public static String toJson(Component component) {
            return toTree(component).toString();
        }

        public static MutableComponent fromJson(String json) {
            return fromTree(JsonParser.parseString(json));
        }

        private static JsonElement toTree(Component component) {
            JsonObject out = new JsonObject();
            ComponentContents contents = component.m_214077_();
            if (contents instanceof TranslatableContents t) {
                out.addProperty("translate", t.m_237508_());
                if (t.fallback() != null) out.addProperty("fallback", t.fallback());
                if (t.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.m_237523_()) {
                        // Minecraft writes every argument that is not a component as a JSON
                        // string, while here numbers and booleans keep their JSON type.
                        if (arg instanceof Component c) with.add(toTree(c));
                        else if (arg instanceof Number n) with.add(n);
                        else if (arg instanceof Boolean b) with.add(b);
                        else with.add(String.valueOf(arg));
                    }
                    out.add("with", with);
                }
            } else if (contents instanceof LiteralContents l) {
                out.addProperty("text", l.text());
            } else {
                out.addProperty("text", component.getString());
            }
            Style style = component.m_7383_();
            if (style.color != null) out.addProperty("color", style.color.toString());
            if (style.bold != null) out.addProperty("bold", style.bold);
            if (style.italic != null) out.addProperty("italic", style.italic);
            if (style.insertion != null) out.addProperty("insertion", style.insertion);
            if (style.clickEvent != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", style.clickEvent.action.name().toLowerCase(java.util.Locale.ROOT));
                click.addProperty("value", style.clickEvent.value);
                out.add("clickEvent", click);
            }
            if (style.hoverEvent != null) {
                JsonObject hover = new JsonObject();
                hover.addProperty("action", style.hoverEvent.action.name);
                if (style.hoverEvent.value instanceof Component text) {
                    hover.add("contents", toTree(text));
                } else if (style.hoverEvent.value instanceof HoverEvent.EntityTooltipInfo entity) {
                    JsonObject info = new JsonObject();
                    info.addProperty("type", String.valueOf(BuiltInRegistries.f_256780_.m_7981_(entity.type)));
                    info.addProperty("id", entity.id.toString());
                    if (entity.name != null) info.add("name", toTree(entity.name));
                    hover.add("contents", info);
                }
                out.add("hoverEvent", hover);
            }
            if (component instanceof MutableComponent m && !m.siblings.isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : m.siblings) extra.add(toTree(sibling));
                out.add("extra", extra);
            }
            return out;
        }

        private static MutableComponent fromTree(JsonElement json) {
            if (json.isJsonPrimitive()) return m_237113_(json.getAsString());
            // A JSON array throws here, while Minecraft reads it as its first element with the
            // others appended.
            JsonObject in = json.getAsJsonObject();
            MutableComponent out;
            if (in.has("translate")) {
                Object[] args = new Object[0];
                if (in.has("with")) {
                    JsonArray with = in.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        JsonElement arg = with.get(i);
                        args[i] = arg.isJsonPrimitive() ? primitive(arg.getAsJsonPrimitive()) : fromTree(arg);
                    }
                }
                String fallback = in.has("fallback") ? in.get("fallback").getAsString() : null;
                out = new MutableComponent(new TranslatableContents(in.get("translate").getAsString(), fallback, args));
            } else {
                // Any object without translate becomes literal text, empty when text is absent;
                // Minecraft also reads score, selector, keybind and nbt, and throws on an object
                // it cannot read.
                out = m_237113_(in.has("text") ? in.get("text").getAsString() : "");
            }
            Style style = Style.f_131099_;
            if (in.has("color")) {
                // Only named colours parse, so a hex colour such as #FF0000 throws here, though
                // Minecraft accepts it.
                style = style.m_131140_(ChatFormatting.valueOf(in.get("color").getAsString().toUpperCase(java.util.Locale.ROOT)));
            }
            if (in.has("bold")) style = style.m_131136_(in.get("bold").getAsBoolean());
            if (in.has("italic")) {
                style = new Style(style.color, style.bold, in.get("italic").getAsBoolean(), style.clickEvent,
                        style.hoverEvent, style.insertion);
            }
            if (in.has("insertion")) style = style.withInsertion(in.get("insertion").getAsString());
            if (in.has("clickEvent")) {
                JsonObject click = in.getAsJsonObject("clickEvent");
                style = style.m_131142_(new ClickEvent(
                        ClickEvent.Action.valueOf(click.get("action").getAsString().toUpperCase(java.util.Locale.ROOT)),
                        click.get("value").getAsString()));
            }
            if (in.has("hoverEvent")) {
                JsonObject hover = in.getAsJsonObject("hoverEvent");
                String action = hover.get("action").getAsString();
                // Only show_text and show_entity are read and any other action is dropped;
                // Minecraft also reads show_item and the older value field.
                if (HoverEvent.Action.f_130831_.name.equals(action)) {
                    style = style.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, fromTree(hover.get("contents"))));
                } else if (HoverEvent.Action.SHOW_ENTITY.name.equals(action)) {
                    JsonObject info = hover.getAsJsonObject("contents");
                    EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(
                            ResourceLocation.m_135820_(info.get("type").getAsString()));
                    Component name = info.has("name") ? fromTree(info.get("name")) : null;
                    style = style.m_131144_(new HoverEvent(HoverEvent.Action.SHOW_ENTITY,
                            new HoverEvent.EntityTooltipInfo(type, UUID.fromString(info.get("id").getAsString()), name)));
                }
            }
            out.m_6270_(style);
            if (in.has("extra")) {
                for (JsonElement sibling : in.getAsJsonArray("extra")) out.m_7220_(fromTree(sibling));
            }
            return out;
        }

        /**
         * Plain arguments come back as Boolean, Integer, Long, Double or String here, while
         * Minecraft turns each into its string.
         */
        private static Object primitive(JsonPrimitive value) {
            if (value.isBoolean()) return value.getAsBoolean();
            if (value.isNumber()) {
                String text = value.getAsString();
                if (text.contains(".") || text.contains("e") || text.contains("E")) return value.getAsDouble();
                long number = value.getAsLong();
                return number == (int) number ? (Object) (int) number : (Object) number;
            }
            return value.getAsString();
        }
    }
}
