// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec, for corpsebound's build and runs.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

/**
 * Forge's class extends UnmodifiableConfigWrapper and implements IConfigSpec; this stub is a plain
 * class holding the spec and value trees.
 */
public class ForgeConfigSpec {
    private final Config spec;
    private final Config values;
    private final List<ConfigValue<?>> allValues;
    private CommentedConfig childConfig;

    private ForgeConfigSpec(Config spec, Config values, List<ConfigValue<?>> allValues) {
        this.spec = spec;
        this.values = values;
        this.allValues = allValues;
        allValues.forEach(v -> v.owner = this);
    }

    /** The tree of ValueSpecs, by path. */
    public UnmodifiableConfig getSpec() {
        return spec.unmodifiable();
    }

    /** The tree of ConfigValues, by path. */
    public UnmodifiableConfig getValues() {
        return values.unmodifiable();
    }

    public boolean isLoaded() {
        return childConfig != null;
    }

    /** Binds the loaded data; data not matching the spec is corrected (and saved, if it is a file). */
    public void setConfig(CommentedConfig config) {
        childConfig = config;
        if (config != null && !isCorrect(config)) {
            correct(config);
            if (config instanceof FileConfig file) file.save();
        }
        afterReload();
    }

    public boolean isCorrect(CommentedConfig config) {
        return correct(spec, config, new ArrayList<>(), true) == 0;
    }

    /** Fills missing values, replaces invalid ones, drops unknown keys and sets the comments; returns the count of fixes. */
    public int correct(CommentedConfig config) {
        return correct(spec, config, new ArrayList<>(), false);
    }

    private int correct(UnmodifiableConfig specNode, CommentedConfig data, List<String> path, boolean dryRun) {
        int fixes = 0;
        for (UnmodifiableConfig.Entry entry : specNode.entrySet()) {
            List<String> key = List.of(entry.getKey());
            Object value = data.get(key);
            if (entry.getValue() instanceof UnmodifiableConfig section) {
                CommentedConfig sub = value instanceof CommentedConfig c ? c : null;
                if (sub == null) {
                    fixes++;
                    if (dryRun) continue;
                    sub = data.createSubConfig();
                    data.set(key, sub);
                }
                path.add(entry.getKey());
                fixes += correct(section, sub, path, dryRun);
                path.remove(path.size() - 1);
            } else {
                ValueSpec valueSpec = (ValueSpec) entry.getValue();
                if (!valueSpec.test(value)) {
                    fixes++;
                    if (!dryRun) data.set(key, valueSpec.correct(value));
                }
                // Forge counts a differing comment as a fix, so isCorrect fails and the file is
                // rewritten; here comments are never counted, only set during a real correction.
                if (!dryRun && valueSpec.getComment() != null) data.setComment(key, valueSpec.getComment());
            }
        }
        for (String key : new ArrayList<>(data.valueMap().keySet())) {
            if (!specNode.contains(List.of(key))) {
                fixes++;
                if (!dryRun) data.remove(List.of(key));
            }
        }
        return fixes;
    }

    public void afterReload() {
        allValues.forEach(ConfigValue::clearCache);
    }

    public void save() {
        if (childConfig instanceof FileConfig file) file.save();
    }

    private static Config newTree() {
        return Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
    }

    public static class Builder {
        private final Config spec = newTree();
        private final Config values = newTree();
        private final List<ConfigValue<?>> allValues = new ArrayList<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        /**
         * In Forge a pending comment before push becomes that section's comment; here push leaves
         * it pending, so the next defined value takes it.
         */
        public Builder push(String path) {
            currentPath.addAll(List.of(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <T, V extends ConfigValue<T>> V define(List<String> name, ValueSpec valueSpec, V value) {
            List<String> path = new ArrayList<>(currentPath);
            path.addAll(name);
            ((ConfigValue<?>) value).path = List.copyOf(path);
            spec.set(path, valueSpec);
            values.set(path, value);
            allValues.add(value);
            comment = null;
            return value;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            ValueSpec valueSpec = new ValueSpec(comment, null, Boolean.class, defaultValue, o -> o instanceof Boolean);
            return define(List.of(path), valueSpec, new BooleanValue(defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            Range<Integer> range = new Range<>(Integer.class, min, max);
            return define(List.of(path), new ValueSpec(comment, range, Integer.class, defaultValue, range::test), new IntValue(defaultValue));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            Range<Double> range = new Range<>(Double.class, min, max);
            return define(List.of(path), new ValueSpec(comment, range, Double.class, defaultValue, range::test), new DoubleValue(defaultValue));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            Class<E> type = defaultValue.getDeclaringClass();
            ValueSpec valueSpec = new ValueSpec(comment, null, type, defaultValue, o -> EnumValue.parse(type, o) != null);
            return define(List.of(path), valueSpec, new EnumValue<>(type, defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            ValueSpec valueSpec = new ValueSpec(comment, null, List.class, defaultValue,
                    o -> o instanceof List<?> list && list.stream().allMatch(elementValidator)) {
                @Override
                public Object correct(Object value) {
                    // an invalid list keeps its valid entries
                    return value instanceof List<?> list ? new ArrayList<>(list.stream().filter(elementValidator).toList()) : getDefault();
                }
            };
            return define(path, valueSpec, new ConfigValue<>(defaultValue));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(spec, values, allValues);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        private List<String> path;
        private ForgeConfigSpec owner;
        private T cached;

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        @Override
        public T get() {
            if (owner == null || owner.childConfig == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            if (cached == null) {
                Object raw = owner.childConfig.get(path);
                cached = raw == null ? defaultValue : convert(raw);
            }
            return cached;
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        /** Changes the loaded value in memory; ModConfig.save() (or save()) writes it. */
        public void set(T value) {
            if (owner == null || owner.childConfig == null) {
                throw new IllegalStateException("Cannot set config value before config is loaded.");
            }
            owner.childConfig.set(path, value);
            cached = value;
        }

        public void save() {
            owner.save();
        }

        public void clearCache() {
            cached = null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Boolean defaultValue) {
            super(defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Integer defaultValue) {
            super(defaultValue);
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Double defaultValue) {
            super(defaultValue);
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(Class<T> type, T defaultValue) {
            super(defaultValue);
            this.type = type;
        }

        static <E extends Enum<E>> E parse(Class<E> type, Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            if (raw instanceof String name) {
                for (E constant : type.getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(name)) return constant;
                }
            }
            return null;
        }

        @Override
        T convert(Object raw) {
            T value = parse(type, raw);
            return value == null ? getDefault() : value;
        }
    }

    public static class ValueSpec {
        private final String comment;
        private final Range<?> range;
        private final Class<?> clazz;
        private final Object defaultValue;
        private final Predicate<Object> validator;

        ValueSpec(String comment, Range<?> range, Class<?> clazz, Object defaultValue, Predicate<Object> validator) {
            this.comment = comment;
            this.range = range;
            this.clazz = clazz;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public String getComment() {
            return comment;
        }

        @SuppressWarnings("unchecked")
        public <V extends Comparable<? super V>> Range<V> getRange() {
            return (Range<V>) range;
        }

        public Class<?> getClazz() {
            return clazz;
        }

        public Object getDefault() {
            return defaultValue;
        }

        public boolean test(Object value) {
            return value != null && validator.test(value);
        }

        /** A number out of range is clamped into it; anything else invalid falls back to the default. */
        public Object correct(Object value) {
            return range != null && value instanceof Number ? range.correct(value, getDefault()) : getDefault();
        }
    }

    public static class Range<V extends Comparable<? super V>> {
        private final Class<V> clazz;
        private final V min;
        private final V max;

        Range(Class<V> clazz, V min, V max) {
            this.clazz = clazz;
            this.min = min;
            this.max = max;
        }

        public Class<V> getClazz() {
            return clazz;
        }

        public boolean test(Object value) {
            return clazz.isInstance(value) && min.compareTo(clazz.cast(value)) <= 0 && max.compareTo(clazz.cast(value)) >= 0;
        }

        Object correct(Object value, Object fallback) {
            double number = ((Number) value).doubleValue();
            if (clazz == Integer.class && Math.floor(number) != number) return fallback;
            V converted = clazz.cast(clazz == Integer.class ? (Object) (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, number)) : (Object) number);
            return converted.compareTo(min) < 0 ? min : converted.compareTo(max) > 0 ? max : converted;
        }

        @Override
        public String toString() {
            return min + " ~ " + max;
        }
    }
}
