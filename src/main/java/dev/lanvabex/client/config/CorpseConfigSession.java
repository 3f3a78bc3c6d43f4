/*
 * Walks the client and server config specs into a flat list of Entry drafts and writes back only
 * the changed ones on save(). open() chooses the server target from the game's state: no client or
 * no loaded level gives DEFAULTS, a level with an integrated server gives LOCAL_WORLD, and a level
 * without one gives REMOTE_READ_ONLY. Each Entry holds its original value, a typed draft and the
 * text shown for it, and the session is dirty while any draft differs from its original. save()
 * hands back an already completed future whose message is a translation key.
 */
package dev.lanvabex.client.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.lanvabex.LanvaBex;
import dev.lanvabex.config.ClientConfig;
import dev.lanvabex.config.ServerConfig;
import dev.lanvabex.network.ModNetwork;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLConfig;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Editable drafts of every client and server option. Drafts are validated against their value
 * specs and written only by save(): client options to the client config, server options to the
 * running world's config (then synced to its players) or, with no world, to the defaults that new
 * worlds take. On a remote server the server options are read-only.
 */
public final class CorpseConfigSession {
    public enum Scope { CLIENT, SERVER }

    public enum ValueType { BOOLEAN, INTEGER, DOUBLE, ENUM, STRING_LIST }

    public enum ServerTarget { LOCAL_WORLD, REMOTE_READ_ONLY, DEFAULTS }

    /** The message is a translation key, config.corpsebound.save.*. */
    public record SaveResult(boolean success, String message) {
    }

    /**
     * One entry per leaf value in spec walk order, client entries first because open() collects
     * the client spec before the server spec.
     */
    private final List<Entry> entries = new ArrayList<>();
    private final ServerTarget serverTarget;
    private final MinecraftServer server;
    /**
     * Set when a spec is not loaded and never cleared for the life of the session.
     */
    private String loadError;

    private CorpseConfigSession(ServerTarget serverTarget, MinecraftServer server) {
        this.serverTarget = serverTarget;
        this.server = server;
    }

    public static CorpseConfigSession open(Minecraft minecraft) {
        // Example: a client with a loaded level but no integrated server gives REMOTE_READ_ONLY,
        // so server entries are shown but not editable.
        MinecraftServer server = minecraft == null ? null : minecraft.m_91092_();
        ServerTarget target = minecraft == null || minecraft.f_91073_ == null ? ServerTarget.DEFAULTS
                : server != null ? ServerTarget.LOCAL_WORLD : ServerTarget.REMOTE_READ_ONLY;
        CorpseConfigSession session = new CorpseConfigSession(target, server);
        session.collect(Scope.CLIENT, ClientConfig.SPEC, ClientConfig.SPEC.getValues(), null);
        session.collect(Scope.SERVER, ServerConfig.SPEC, ServerConfig.SPEC.getValues(),
                target == ServerTarget.DEFAULTS ? readDefaults() : null);
        return session;
    }

    /**
     * Recurses into nested sections, so every leaf is collected under its full path. With defaults
     * given, the value comes from the file and is always editable; an enum stored there as a name
     * is mapped back to its constant, and an unknown name becomes null. Without defaults, the live
     * value is read only from a loaded spec, and server values are editable only for LOCAL_WORLD.
     */
    private void collect(Scope scope, ForgeConfigSpec spec, UnmodifiableConfig values, CommentedConfig defaults) {
        for (Object value : values.valueMap().values()) {
            if (value instanceof UnmodifiableConfig section) {
                collect(scope, spec, section, defaults);
            } else if (value instanceof ForgeConfigSpec.ConfigValue<?> config) {
                ForgeConfigSpec.ValueSpec valueSpec = spec.getSpec().get(config.getPath());
                Object current;
                boolean editable;
                if (defaults != null) {
                    current = defaults.get(config.getPath());
                    if (valueSpec.getDefault() instanceof Enum<?> fallback && current instanceof String name) {
                        current = Arrays.stream(fallback.getDeclaringClass().getEnumConstants())
                                .filter(constant -> constant.name().equals(name)).findFirst().orElse(null);
                    }
                    editable = true;
                } else {
                    current = spec.isLoaded() ? config.get() : null;
                    editable = spec.isLoaded() && (scope == Scope.CLIENT || serverTarget == ServerTarget.LOCAL_WORLD);
                    // A value that cannot be read shows its default and may not be edited.
                    if (!spec.isLoaded()) loadError = "config.corpsebound.load.error";
                }
                // A missing or out-of-spec value falls back to the spec default instead of being
                // clamped: a file holding 500 where the spec allows 1 to 100 shows the default.
                if (current == null || !valueSpec.test(current)) current = valueSpec.getDefault();
                entries.add(new Entry(scope, config, valueSpec, current, editable));
            }
        }
    }

    public Optional<String> loadError() {
        return Optional.ofNullable(loadError);
    }

    public List<Entry> entries() {
        return entries;
    }

    public ServerTarget serverTarget() {
        return serverTarget;
    }

    /**
     * Compares with Objects.equals, so typing "a, b" over an original list [a, b] gives an equal
     * list and the entry stays clean.
     */
    public boolean dirty() {
        return entries.stream().anyMatch(Entry::changed);
    }

    public boolean isValid() {
        return entries.stream().allMatch(Entry::isValid);
    }

    public CompletableFuture<SaveResult> save() {
        // Invalid entries block the save before the no-changes check, so an invalid, unchanged
        // draft still reports invalid.
        if (!isValid()) return done(false, "invalid");
        if (!dirty()) return done(false, "no_changes");
        boolean serverChanged = false;
        try {
            for (Entry entry : entries) {
                // && binds tighter than ||, so this skips unchanged entries and, only in DEFAULTS
                // mode, server entries, which are written to the defaults file instead.
                if (!entry.changed() || entry.scope == Scope.SERVER && serverTarget == ServerTarget.DEFAULTS) continue;
                entry.store();
                serverChanged |= entry.scope == Scope.SERVER;
            }
            // The client spec is saved on every successful pass, whether or not a client entry
            // changed.
            ClientConfig.SPEC.save();
            if (serverTarget == ServerTarget.DEFAULTS) writeDefaults();
            if (serverChanged) ServerConfig.SPEC.save();
        } catch (RuntimeException exception) {
            LanvaBex.LOGGER.error("Could not save Corpsebound configuration", exception);
            return done(false, "io_error");
        }
        // Originals move to the drafts only once every write has succeeded, which makes dirty()
        // false again.
        entries.forEach(entry -> entry.original = entry.draft);
        if (serverChanged) {
            try {
                // The sync sends the bytes of the file just saved; if it fails, the file stays
                // saved and the originals are already updated, so only the sync is reported as
                // failed.
                ModNetwork.syncServerConfig(server, Files.readAllBytes(serverConfigFile()));
            } catch (Exception exception) {
                LanvaBex.LOGGER.warn("Could not sync the saved Corpsebound server configuration", exception);
                return done(false, "sync_failed");
            }
        }
        return done(true, "success");
    }

    /**
     * Example: done(false, "invalid") completes with the message config.corpsebound.save.invalid.
     */
    private static CompletableFuture<SaveResult> done(boolean success, String key) {
        return CompletableFuture.completedFuture(new SaveResult(success, "config.corpsebound.save." + key));
    }

    private static Path serverConfigFile() {
        // Picks the tracked server config whose spec is ServerConfig.SPEC and which has a path;
        // with none, orElseThrow throws, and save() catches that as a sync failure.
        return ConfigTracker.INSTANCE.configSets().get(ModConfig.Type.SERVER).stream()
                .filter(config -> config.getSpec() == ServerConfig.SPEC)
                .map(ModConfig::getFullPath).filter(Objects::nonNull).findFirst().orElseThrow();
    }

    private static Path defaultsFile() {
        return FMLPaths.GAMEDIR.get().resolve(FMLConfig.defaultConfigPath())
                .resolve(LanvaBex.MOD_ID + "-server.toml");
    }

    /**
     * A missing file or a read error gives an empty in-memory config, so every server entry then
     * falls back to its spec default in collect.
     */
    private static CommentedConfig readDefaults() {
        if (!Files.isRegularFile(defaultsFile())) return CommentedConfig.inMemory();
        try (CommentedFileConfig file = CommentedFileConfig.of(defaultsFile())) {
            file.load();
            return file;
        } catch (RuntimeException exception) {
            LanvaBex.LOGGER.warn("Could not read the Corpsebound default server configuration", exception);
            return CommentedConfig.inMemory();
        }
    }

    /**
     * Writes every server entry's draft, changed or not, with enums stored by name and the spec's
     * comment attached; a failure to create the folder is rethrown unchecked so save() reports
     * io_error.
     */
    private void writeDefaults() {
        try {
            Files.createDirectories(defaultsFile().getParent());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        try (CommentedFileConfig file = CommentedFileConfig.of(defaultsFile())) {
            for (Entry entry : entries) {
                if (entry.scope != Scope.SERVER) continue;
                file.set(entry.path(), entry.draft instanceof Enum<?> constant ? constant.name() : entry.draft);
                file.setComment(entry.path(), entry.valueSpec.getComment());
            }
            file.save();
        }
    }

    /**
     * original is the value last loaded or saved, draft the typed edit, and draftText what the
     * editor shows; setDraft keeps the last two in step, while setDraftText can leave raw text as
     * the draft.
     */
    public static final class Entry {
        private final Scope scope;
        private final ForgeConfigSpec.ConfigValue<?> config;
        private final ForgeConfigSpec.ValueSpec valueSpec;
        private final ValueType type;
        private final boolean editable;
        private Object original;
        private Object draft;
        private String draftText;

        private Entry(Scope scope, ForgeConfigSpec.ConfigValue<?> config, ForgeConfigSpec.ValueSpec valueSpec,
                      Object current, boolean editable) {
            this.scope = scope;
            this.config = config;
            this.valueSpec = valueSpec;
            Object fallback = valueSpec.getDefault();
            // Integer is tested before the wider Number check, so an Integer default gives INTEGER
            // and any other Number gives DOUBLE; a default that is not Boolean, Number or Enum is
            // treated as a string list.
            this.type = fallback instanceof Boolean ? ValueType.BOOLEAN
                    : fallback instanceof Integer ? ValueType.INTEGER
                    : fallback instanceof Number ? ValueType.DOUBLE
                    : fallback instanceof Enum<?> ? ValueType.ENUM : ValueType.STRING_LIST;
            this.editable = editable;
            this.original = current;
            setDraft(current);
        }

        /** scope.path, for example server.corpseWater.enabled. */
        public String id() {
            return scope.name().toLowerCase(Locale.ROOT) + "." + String.join(".", path());
        }

        public List<String> path() {
            return config.getPath();
        }

        public Scope scope() {
            return scope;
        }

        public ValueType type() {
            return type;
        }

        public Object draft() {
            return draft;
        }

        public void setDraft(Object value) {
            draft = value;
            // Lists are shown comma-separated: [zombie, skeleton] becomes "zombie, skeleton".
            draftText = value instanceof List<?> list ? String.join(", ", list.stream().map(String::valueOf).toList())
                    : String.valueOf(value);
        }

        public String draftText() {
            return draftText;
        }

        /** Text that does not parse stays as the draft, so the entry reports invalid. */
        public void setDraftText(String text) {
            draftText = text;
            // Example: INTEGER text "12 " gives 12, while "abc" keeps the String "abc" and fails
            // as integer. STRING_LIST " a ,b" gives [a, b], and blank text gives an empty list.
            // BOOLEAN and ENUM keep the raw text, which their checks do not accept, so a valid
            // draft of those types has to come from setDraft.
            String trimmed = text.trim();
            try {
                draft = switch (type) {
                    case INTEGER -> Integer.parseInt(trimmed);
                    case DOUBLE -> Double.parseDouble(trimmed);
                    case STRING_LIST -> trimmed.isEmpty() ? List.of()
                            : Arrays.stream(text.split(",")).map(String::trim).toList();
                    default -> text;
                };
            } catch (NumberFormatException exception) {
                draft = text;
            }
        }

        public boolean editable() {
            return editable;
        }

        public boolean isValid() {
            return validationError().isEmpty();
        }

        /**
         * Type is checked before range: the draft "x" on an INTEGER entry gives
         * config.corpsebound.validation.integer, and an Integer outside the spec gives
         * config.corpsebound.validation.range; DOUBLE also rejects NaN and infinities first.
         */
        public Optional<String> validationError() {
            String key = switch (type) {
                case BOOLEAN -> draft instanceof Boolean ? null : "boolean";
                case INTEGER -> !(draft instanceof Integer) ? "integer" : valueSpec.test(draft) ? null : "range";
                case DOUBLE -> !(draft instanceof Double number) || !Double.isFinite(number) ? "number"
                        : valueSpec.test(draft) ? null : "range";
                case ENUM -> enumValues().contains(draft) ? null : "enum";
                case STRING_LIST -> valueSpec.test(draft) ? null : "entity_list";
            };
            return Optional.ofNullable(key).map(suffix -> "config.corpsebound.validation." + suffix);
        }

        /**
         * Only the draft changes, so the entry counts as changed until save whenever the default
         * differs from the original.
         */
        public void reset() {
            setDraft(defaultValue());
        }

        /**
         * Offers only the constants the spec accepts, in declaration order; a non-enum entry gets
         * an empty list.
         */
        public List<?> enumValues() {
            if (!(valueSpec.getDefault() instanceof Enum<?> fallback)) return List.of();
            return Arrays.stream(fallback.getDeclaringClass().getEnumConstants()).filter(valueSpec::test).toList();
        }

        public Object defaultValue() {
            return valueSpec.getDefault();
        }

        public ForgeConfigSpec.ValueSpec valueSpec() {
            return valueSpec;
        }

        private boolean changed() {
            return !Objects.equals(original, draft);
        }

        @SuppressWarnings("unchecked")
        private void store() {
            ((ForgeConfigSpec.ConfigValue<Object>) config).set(draft);
        }
    }
}
