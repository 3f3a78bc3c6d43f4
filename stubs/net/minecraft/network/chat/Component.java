// Stand-in for Minecraft's net.minecraft.network.chat.Component, for corpsebound's build and runs.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.ChatFormatting;

public interface Component {
    // The text as shown: translations resolved through the language files, arguments filled in.
    String getString();

    MutableComponent m_6881_();

    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, null, new Object[0]); }

    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, null, new Object[0]); }

    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, null, args); }

    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }

    // JSON as {"text": ...} or {"translate": ..., "fallback": ..., "with": [...]}, plus "formats": [...].
    class Serializer {
        private static final Gson GSON = new Gson();

        public static String m_130703_(Component component) { return GSON.toJson(toJson(component)); }

        public static MutableComponent m_130701_(String json) {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonNull() ? null : fromJson(element);
        }

        private static JsonElement toJson(Component component) {
            MutableComponent c = (MutableComponent) component;
            JsonObject json = new JsonObject();
            if (c.text != null) json.addProperty("text", c.text);
            else {
                json.addProperty("translate", c.key);
                if (c.fallback != null) json.addProperty("fallback", c.fallback);
                if (c.args.length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : c.args) with.add(arg instanceof Component a ? toJson(a) : GSON.toJsonTree(String.valueOf(arg)));
                    json.add("with", with);
                }
            }
            // Formatting goes under a "formats" list of enum names, while the game's JSON uses
            // style keys such as "color" and "bold", so neither reads the other's.
            if (!c.formats.isEmpty()) {
                JsonArray formats = new JsonArray();
                for (ChatFormatting f : c.formats) formats.add(f.name());
                json.add("formats", formats);
            }
            return json;
        }

        private static MutableComponent fromJson(JsonElement element) {
            if (element.isJsonPrimitive()) return m_237113_(element.getAsString());
            // A JSON array fails here, as do score, selector, keybind and nbt contents, and
            // "extra" children are dropped; the game reads all of these.
            JsonObject json = element.getAsJsonObject();
            MutableComponent c;
            if (json.has("text")) c = m_237113_(json.get("text").getAsString());
            else if (json.has("translate")) {
                JsonArray with = json.has("with") ? json.getAsJsonArray("with") : new JsonArray();
                Object[] args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = with.get(i).isJsonPrimitive() ? with.get(i).getAsString() : fromJson(with.get(i));
                }
                c = m_264642_(json.get("translate").getAsString(),
                        json.has("fallback") ? json.get("fallback").getAsString() : null, args);
            } else throw new IllegalArgumentException("Don't know how to turn " + json + " into a Component");
            if (json.has("formats")) for (JsonElement f : json.getAsJsonArray("formats")) c.m_130940_(ChatFormatting.valueOf(f.getAsString()));
            return c;
        }
    }
}
