// Stand-in for Forge's mod loader (net.minecraftforge.fml.ModLoader), for corpsebound's build and runs: it finds the
// mods on the class path and takes them through construction, registration, config loading and client setup.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModLoader {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private ModLoader() {
    }

    /**
     * Loads every mod that a META-INF/mods.toml on the class path names: constructs its @Mod class on its own bus,
     * subscribes its @Mod.EventBusSubscriber classes, posts RegisterEvent for each registry, loads the common (and on
     * a client, the client) configs from gameDir/config, and on a client makes the Minecraft instance and runs the
     * client setup. Returns the loaded mod ids.
     */
    public static List<String> loadMods(Dist dist, Path gameDir) {
        FMLEnvironment.dist = dist;
        FMLPaths.setGameDir(gameDir);
        Map<String, String> modClasses = new LinkedHashMap<>();
        Map<String, List<String>> subscribers = new LinkedHashMap<>();
        List<String> loaded = new ArrayList<>();
        List<String> found = scanModFiles(modClasses, subscribers);
        // Every mod found counts as loaded before the first is constructed.
        found.forEach(modId -> ModList.get().setLoaded(modId, true));
        for (String modId : found) {
            String modClass = modClasses.get(modId);
            if (modClass == null) continue;
            ModLoadingContext.setActiveMod(modId);
            try {
                Class.forName(modClass).getConstructor().newInstance();
                for (String subscriber : subscribers.getOrDefault(modId, List.of())) {
                    AutomaticEventSubscriber.inject(Class.forName(subscriber));
                }
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Could not construct mod " + modId, exception);
            }
            loaded.add(modId);
        }
        for (var key : List.of(ForgeRegistries.Keys.BLOCKS, ForgeRegistries.Keys.ITEMS, ForgeRegistries.Keys.ENTITY_TYPES,
                ForgeRegistries.Keys.MENU_TYPES, ForgeRegistries.Keys.SOUND_EVENTS, ForgeRegistries.Keys.PARTICLE_TYPES)) {
            loaded.forEach(modId -> ModLoadingContext.modEventBus(modId).post(new RegisterEvent(key)));
        }
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON);
        if (dist == Dist.CLIENT) {
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT);
            // An offline-mode user, as a game started without an account has.
            Minecraft minecraft = new Minecraft(new User("Player", java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes())));
            for (String modId : loaded) {
                IEventBus bus = ModLoadingContext.modEventBus(modId);
                minecraft.registerClientExtensions(bus);
                bus.post(new FMLClientSetupEvent());
            }
        }
        return loaded;
    }

    /** Each directory on the class path that holds a META-INF/mods.toml is a mod file: its ids, then its classes. */
    private static List<String> scanModFiles(Map<String, String> modClasses, Map<String, List<String>> subscribers) {
        List<String> ids = new ArrayList<>();
        try {
            for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources("META-INF/mods.toml"))) {
                if (!"file".equals(url.getProtocol())) continue;
                try (InputStream in = url.openStream()) {
                    List<Config> mods = TomlFormat.instance().createParser().parse(in).get("mods");
                    if (mods != null) mods.forEach(mod -> ids.add(mod.get("modId")));
                }
                scanClasses(Path.of(url.toURI()).getParent().getParent(), modClasses, subscribers);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (java.net.URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return ids;
    }

    /** Reads the annotations of every class under root without loading the classes. */
    private static void scanClasses(Path root, Map<String, String> modClasses, Map<String, List<String>> subscribers)
            throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                byte[] bytes = Files.readAllBytes(file);
                if (!new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1).contains("net/minecraftforge/fml/common/Mod")) continue;
                new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String name;

                    @Override
                    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                        this.name = name.replace('/', '.');
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (!MOD.equals(descriptor) && !SUBSCRIBER.equals(descriptor)) return null;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object value) {
                                if (MOD.equals(descriptor) && "value".equals(key)) modClasses.put((String) value, name);
                                if (SUBSCRIBER.equals(descriptor) && "modid".equals(key)) {
                                    subscribers.computeIfAbsent((String) value, id -> new ArrayList<>()).add(name);
                                }
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE);
            }
        }
    }
}
