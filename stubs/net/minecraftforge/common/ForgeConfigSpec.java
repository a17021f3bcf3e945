// Stand-in for Forge 47: a config spec whose values are read from its TOML file when it loads and written by save().
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Loads the config from its file (the start's registration names it): each value found there replaces the default. */
    public void load(Path file) {
        this.file = file;
        if (!Files.isRegularFile(file)) return;
        try {
            String section = "";
            for (String line : Files.readAllLines(file)) {
                line = line.strip();
                if (line.startsWith("[") && line.endsWith("]")) section = line.substring(1, line.length() - 1) + ".";
                int equals = line.indexOf('=');
                if (line.startsWith("#") || equals < 0) continue;
                // The line is split at the first '=' with no TOML parsing, so a trailing comment
                // such as enabled = true # note leaves the text "true # note". That text fails to
                // read and keeps the default, where Forge's TOML reader would take true.
                String path = section + line.substring(0, equals).strip();
                for (ConfigValue<?> value : values) if (value.path.equals(path)) value.read(line.substring(equals + 1).strip());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes every value to the config's file, by section. */
    public void save() {
        if (file == null) return;
        StringBuilder text = new StringBuilder();
        String section = "";
        for (ConfigValue<?> value : values) {
            int dot = value.path.lastIndexOf('.');
            String at = dot < 0 ? "" : value.path.substring(0, dot);
            if (!at.equals(section)) text.append(text.isEmpty() ? "" : "\n").append('[').append(section = at).append("]\n");
            text.append(at.isEmpty() ? "" : "\t").append(value.path.substring(dot + 1)).append(" = ").append(value.get()).append('\n');
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder comment(String... comment) {
            // The comment is discarded here, unlike Forge, which writes it above the value in the
            // file.
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            // Popping with no open section is ignored here, while Forge throws.
            if (!path.isEmpty()) path.remove(path.size() - 1);
            return this;
        }

        private String key(String name) {
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), defaultValue, min, max));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private T value;

        ConfigValue(String path, T defaultValue) {
            this.path = path;
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        /** A value read from the file; one that doesn't fit keeps the default. */
        void read(String text) {
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue);
        }

        @Override void read(String text) {
            if (text.equals("true") || text.equals("false")) set(Boolean.parseBoolean(text));
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override void read(String text) {
            try {
                int number = Integer.parseInt(text);
                if (number >= min && number <= max) set(number);
            } catch (NumberFormatException ignored) {
                // Not a number: the default stays.
            }
        }
    }
}
