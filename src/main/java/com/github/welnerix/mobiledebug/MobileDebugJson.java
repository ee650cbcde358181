/*
 * Reads JSON text into plain Java values and escapes strings for writing JSON back out. A
 * recursive-descent Parser walks one string with a single position index that every routine
 * advances. parse makes one parseValue call and then demands that only whitespace remains;
 * parseObject adds a top-level object check. parseValue dispatches on the first non-blank
 * character, and the object and array routines call back into it for nested values. Objects keep
 * key order in a LinkedHashMap and refuse repeated keys, and most malformed input raises
 * MobileDebugError with a short code and the offset.
 */
package com.github.welnerix.mobiledebug;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A minimal, strict JSON reader. It understands object/array/string/number/boolean/null and rejects trailing content
 * and duplicate object keys.
 */
public final class MobileDebugJson
{
    private MobileDebugJson() {}

    /** Parses {@code json} into a single value (Map, List, String, Long, Double, Boolean or null). Throws on any malformed input. */
    public static Object parse(String json) throws MobileDebugError
    {
        // Null is rejected here. An empty or blank string instead fails as json_eof inside
        // parseValue.
        if (json == null)
            throw new MobileDebugError("json_empty", "JSON text is null");
        Parser p = new Parser(json);
        Object value = p.parseValue();
        // Only whitespace may follow the value. For "{} x", pos is 2 after the object and 3 after
        // skipping, so the error reports offset 3.
        p.skipWhitespace();
        if (!p.atEnd())
            throw new MobileDebugError("json_trailing", "Trailing characters at offset " + p.offset());
        return value;
    }

    /** Parses and insists the top level is a JSON object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String json) throws MobileDebugError
    {
        Object value = parse(json);
        // JSON null, arrays and scalars at the top level are all rejected.
        if (!(value instanceof Map))
            throw new MobileDebugError("json_type", "Expected a JSON object");
        return (Map<String, Object>)value;
    }

    /** Escapes {@code value} as a JSON string literal, quotes included. */
    public static String quote(String value)
    {
        // value must be non-null. The capacity is only a starting size; escapes grow the builder.
        StringBuilder out = new StringBuilder(value.length() + 2);
        out.append('"');
        for (int i = 0; i < value.length(); ++i)
        {
            char c = value.charAt(i);
            switch (c)
            {
            case '"':  out.append("\\\""); break;
            case '\\': out.append("\\\\"); break;
            case '\n': out.append("\\n"); break;
            case '\r': out.append("\\r"); break;
            case '\t': out.append("\\t"); break;
            default:
                if (c < 0x20)
                    out.append(String.format("\\u%04x", (int)c));
                else
                    out.append(c);
            }
        }
        out.append('"');
        return out.toString();
    }

    /**
     * Each parse routine expects pos on the value's first character and leaves pos just past the
     * value. Callers skip whitespace between tokens themselves.
     */
    private static final class Parser
    {
        private final String text;
        private int pos;

        Parser(String text) { this.text = text; }

        int offset() { return pos; }
        boolean atEnd() { return pos >= text.length(); }

        /**
         * Only space, tab, line feed and carriage return count as whitespace, as in JSON.
         */
        void skipWhitespace()
        {
            while (pos < text.length())
            {
                char c = text.charAt(pos);
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r')
                    ++pos;
                else
                    break;
            }
        }

        Object parseValue() throws MobileDebugError
        {
            skipWhitespace();
            if (atEnd())
                throw new MobileDebugError("json_eof", "Unexpected end of JSON");
            char c = text.charAt(pos);
            switch (c)
            {
            case '{': return parseObjectValue();
            case '[': return parseArrayValue();
            case '"': return parseStringValue();
            // Literals are matched as a prefix. Text right after, as in "truex", is left for the
            // caller's separator check or the trailing check to reject.
            case 't': expect("true"); return Boolean.TRUE;
            case 'f': expect("false"); return Boolean.FALSE;
            case 'n': expect("null"); return null;
            default:
                // A number must start with '-' or a digit. A leading '+' or '.' falls through to
                // the token error.
                if (c == '-' || (c >= '0' && c <= '9'))
                    return parseNumberValue();
                throw new MobileDebugError("json_token", "Unexpected character '" + c + "' at " + pos);
            }
        }

        private void expect(String literal) throws MobileDebugError
        {
            if (!text.startsWith(literal, pos))
                throw new MobileDebugError("json_token", "Expected " + literal + " at " + pos);
            pos += literal.length();
        }

        private Map<String, Object> parseObjectValue() throws MobileDebugError
        {
            ++pos; // '{'
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            skipWhitespace();
            // Handles only the empty object. Otherwise a key is required, so a trailing comma as
            // in {"a":1,} fails with "Expected object key".
            if (!atEnd() && text.charAt(pos) == '}')
            {
                ++pos;
                return map;
            }
            for (;;)
            {
                skipWhitespace();
                if (atEnd() || text.charAt(pos) != '"')
                    throw new MobileDebugError("json_object", "Expected object key at " + pos);
                String key = parseStringValue();
                skipWhitespace();
                if (atEnd() || text.charAt(pos) != ':')
                    throw new MobileDebugError("json_object", "Expected ':' at " + pos);
                ++pos;
                if (map.containsKey(key))
                    throw new MobileDebugError("json_duplicate_key", "Duplicate key '" + key + "'");
                map.put(key, parseValue());
                skipWhitespace();
                // Input that ends right after a value, as in {"a":1, is caught here.
                if (atEnd())
                    throw new MobileDebugError("json_eof", "Unterminated object");
                char c = text.charAt(pos);
                if (c == ',')
                {
                    ++pos;
                    continue;
                }
                if (c == '}')
                {
                    ++pos;
                    return map;
                }
                throw new MobileDebugError("json_object", "Expected ',' or '}' at " + pos);
            }
        }

        private List<Object> parseArrayValue() throws MobileDebugError
        {
            ++pos; // '['
            List<Object> list = new ArrayList<Object>();
            skipWhitespace();
            // Handles only the empty array. After a comma a value is required, so [1,] fails in
            // parseValue on the ']'.
            if (!atEnd() && text.charAt(pos) == ']')
            {
                ++pos;
                return list;
            }
            for (;;)
            {
                list.add(parseValue());
                skipWhitespace();
                if (atEnd())
                    throw new MobileDebugError("json_eof", "Unterminated array");
                char c = text.charAt(pos);
                if (c == ',')
                {
                    ++pos;
                    continue;
                }
                if (c == ']')
                {
                    ++pos;
                    return list;
                }
                throw new MobileDebugError("json_array", "Expected ',' or ']' at " + pos);
            }
        }

        /**
         * Characters other than the quote and backslash, raw control characters included, are
         * appended as they are. Only escape sequences are decoded.
         */
        private String parseStringValue() throws MobileDebugError
        {
            ++pos; // opening quote
            StringBuilder out = new StringBuilder();
            while (!atEnd())
            {
                // The post-increment leaves pos just past the closing quote when the method
                // returns.
                char c = text.charAt(pos++);
                if (c == '"')
                    return out.toString();
                if (c != '\\')
                {
                    out.append(c);
                    continue;
                }
                if (atEnd())
                    throw new MobileDebugError("json_eof", "Unterminated escape");
                char esc = text.charAt(pos++);
                switch (esc)
                {
                case '"': out.append('"'); break;
                case '\\': out.append('\\'); break;
                case '/': out.append('/'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (pos + 4 > text.length())
                        throw new MobileDebugError("json_escape", "Invalid \\u escape");
                    String hex = text.substring(pos, pos + 4);
                    pos += 4;
                    try
                    {
                        out.append((char)Integer.parseInt(hex, 16));
                    }
                    catch (NumberFormatException ex)
                    {
                        throw new MobileDebugError("json_escape", "Invalid \\u escape '" + hex + "'");
                    }
                    break;
                default:
                    throw new MobileDebugError("json_escape", "Unsupported escape '\\" + esc + "'");
                }
            }
            // Reached when the text ends before a closing quote.
            throw new MobileDebugError("json_eof", "Unterminated string");
        }

        /**
         * Scans the longest run shaped like a number and lets the JDK parsers validate it. "12"
         * gives Long 12, and "1.5e3" gives Double 1500.0. A lone "-" reaches Long.parseLong("-")
         * and fails as json_number.
         */
        private Object parseNumberValue() throws MobileDebugError
        {
            int start = pos;
            boolean isFloat = false;
            if (pos < text.length() && text.charAt(pos) == '-')
                ++pos;
            while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                ++pos;
            if (pos < text.length() && text.charAt(pos) == '.')
            {
                isFloat = true;
                ++pos;
                while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                    ++pos;
            }
            if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E'))
            {
                isFloat = true;
                ++pos;
                if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
                    ++pos;
                while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                    ++pos;
            }
            String token = text.substring(start, pos);
            try
            {
                // The presence of a fraction or exponent decides the type. An integer beyond long
                // range, such as 9223372036854775808, fails as json_number rather than turning
                // into a Double.
                return isFloat ? (Object)Double.parseDouble(token) : (Object)Long.parseLong(token);
            }
            catch (NumberFormatException ex)
            {
                throw new MobileDebugError("json_number", "Invalid number '" + token + "'");
            }
        }
    }
}
