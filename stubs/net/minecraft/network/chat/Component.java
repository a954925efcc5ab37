// Stand-in for the host: a styled piece of chat text with appended siblings, and its JSON form.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class Component {
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    private Component(String text) {
        this.text = text;
    }

    public static Component m_237113_(String text) {
        return new Component(text);
    }

    public Component m_130940_(ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }

    public Component m_130944_(ChatFormatting... formats) {
        for (ChatFormatting format : formats) m_130940_(format);
        return this;
    }

    public Component m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public Component m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public Component m_6881_() {
        Component copy = new Component(text);
        copy.style = style;
        for (Component sibling : siblings) copy.siblings.add(sibling.m_6881_());
        return copy;
    }

    /** The plain text, siblings included. */
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    public static class Serializer {
        public static String m_130703_(Component component) {
            return toJson(component).toString();
        }

        /**
         * Only the text, colour, bold flag and siblings are written, while the real serializer
         * also writes the other style fields, such as italic and click or hover events.
         */
        private static JsonObject toJson(Component component) {
            JsonObject json = new JsonObject();
            json.addProperty("text", component.text);
            if (component.style.getColor() != null) json.addProperty("color", component.style.getColor().getName());
            if (component.style.isBold()) json.addProperty("bold", true);
            if (!component.siblings.isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.siblings) extra.add(toJson(sibling));
                json.add("extra", extra);
            }
            return json;
        }

        /** The plain text of a component written by m_130703_. */
        public static String toText(String json) {
            return toText(JsonParser.parseString(json));
        }

        private static String toText(JsonElement json) {
            if (!json.isJsonObject()) return json.getAsString();
            JsonObject object = json.getAsJsonObject();
            StringBuilder out = new StringBuilder(object.has("text") ? object.get("text").getAsString() : "");
            if (object.has("extra")) for (JsonElement sibling : object.getAsJsonArray("extra")) out.append(toText(sibling));
            return out.toString();
        }
    }
}
