// Stand-in for Minecraft's TagParser: only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile(
            "[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f|[-+]?(?:NaN|Infinity)f", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile(
            "[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d|[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?"
                    + "|[-+]?(?:NaN|Infinity)d", Pattern.CASE_INSENSITIVE);

    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    /** parseTag: reads SNBT text (as CompoundTag.toString writes it) into a compound. */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        parser.skipSpace();
        CompoundTag tag = parser.readCompound();
        parser.skipSpace();
        if (parser.pos != text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + pos + ": " + text);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private boolean peek(char c) {
        skipSpace();
        return pos < text.length() && text.charAt(pos) == c;
    }

    private void expect(char c) throws CommandSyntaxException {
        skipSpace();
        if (pos >= text.length() || text.charAt(pos) != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private Tag readValue() throws CommandSyntaxException {
        skipSpace();
        if (pos >= text.length()) throw error("Expected value");
        char c = text.charAt(pos);
        if (c == '{') return readCompound();
        if (c == '[') return readListOrArray();
        if (c == '"' || c == '\'') return StringTag.m_129297_(readQuoted());
        return typed(readUnquoted());
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek('}')) {
            pos++;
            return tag;
        }
        // A comma right before the closing brace fails here with Expected key, while Minecraft
        // accepts such a trailing comma.
        while (true) {
            skipSpace();
            if (pos >= text.length()) throw error("Expected key");
            char c = text.charAt(pos);
            String key = (c == '"' || c == '\'') ? readQuoted() : readUnquoted();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.m_128365_(key, readValue());
            if (peek(',')) {
                pos++;
                continue;
            }
            expect('}');
            return tag;
        }
    }

    private Tag readListOrArray() throws CommandSyntaxException {
        expect('[');
        skipSpace();
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';') {
            char kind = Character.toUpperCase(text.charAt(pos));
            pos += 2;
            List<Long> values = new ArrayList<>();
            if (!peek(']')) {
                while (true) {
                    skipSpace();
                    Tag element = typed(readUnquoted());
                    // Any number is taken and narrowed with intValue or longValue, whereas
                    // Minecraft rejects elements not of the array's own type.
                    if (!(element instanceof NumericTag n)) throw error("Expected number in array");
                    values.add(n.number().longValue());
                    if (peek(',')) {
                        pos++;
                        continue;
                    }
                    break;
                }
            }
            expect(']');
            if (kind == 'I') {
                int[] out = new int[values.size()];
                for (int i = 0; i < out.length; i++) out[i] = values.get(i).intValue();
                return new IntArrayTag(out);
            }
            if (kind == 'L') {
                long[] out = new long[values.size()];
                for (int i = 0; i < out.length; i++) out[i] = values.get(i);
                return new LongArrayTag(out);
            }
            throw error("Unsupported array type " + kind);
        }
        ListTag list = new ListTag();
        if (peek(']')) {
            pos++;
            return list;
        }
        // As in compounds, a trailing comma before the closing bracket is rejected here but
        // accepted by Minecraft.
        while (true) {
            Tag element = readValue();
            try {
                list.add(element);
            } catch (UnsupportedOperationException e) {
                throw error("Mixed list element types");
            }
            if (peek(',')) {
                pos++;
                continue;
            }
            expect(']');
            return list;
        }
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = text.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            // Any character after a backslash is kept as is; Minecraft's reader allows only the
            // quote or a backslash there and throws on others.
            if (c == '\\') {
                if (pos >= text.length()) break;
                sb.append(text.charAt(pos++));
            } else if (c == quote) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() {
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || c == '_' || c == '-' || c == '.' || c == '+') {
                pos++;
            } else {
                break;
            }
        }
        return text.substring(start, pos);
    }

    /**
     * There is no short pattern, so a token such as 12s stays a StringTag here, while Minecraft
     * reads it as a ShortTag.
     */
    private Tag typed(String token) throws CommandSyntaxException {
        if (token.isEmpty()) throw error("Expected value");
        try {
            if (FLOAT.matcher(token).matches()) return new FloatTag(Float.parseFloat(token.substring(0, token.length() - 1)));
            if (BYTE.matcher(token).matches()) return new ByteTag(Byte.parseByte(token.substring(0, token.length() - 1)));
            if (LONG.matcher(token).matches()) return new LongTag(Long.parseLong(token.substring(0, token.length() - 1)));
            if (INT.matcher(token).matches()) return new IntTag(Integer.parseInt(token));
            if (DOUBLE.matcher(token).matches()) {
                char last = Character.toLowerCase(token.charAt(token.length() - 1));
                return new DoubleTag(Double.parseDouble(last == 'd' ? token.substring(0, token.length() - 1) : token));
            }
        } catch (NumberFormatException ignored) {
            // out of range: kept as text, as Minecraft does
        }
        if ("true".equalsIgnoreCase(token)) return new ByteTag((byte) 1);
        if ("false".equalsIgnoreCase(token)) return new ByteTag((byte) 0);
        return StringTag.m_129297_(token);
    }
}
