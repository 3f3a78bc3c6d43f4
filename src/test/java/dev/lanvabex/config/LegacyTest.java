/*
 * Checks the move from the old lanvabex namespace to corpsebound for server config files,
 * default-config files and registry ids. Config tests edit files in the world's serverconfig
 * folder, call TestGame.restart() so the migration runs at server start, and read the results from
 * ServerConfig and from the saved TOML. LegacyConfigMigration.marker(path) names the file that
 * records an import was done for a canonical path; deleting it makes a world eligible again.
 */
package dev.lanvabex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import dev.lanvabex.ModItems;
import dev.lanvabex.ModMenus;
import dev.lanvabex.ModParticles;
import dev.lanvabex.ModSounds;
import dev.lanvabex.TestGame;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.FMLConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

import org.junit.jupiter.api.Test;

class LegacyTest {
    /**
     * 2.5 differs from the 1.0 held in the canonical file, so an import shows. 1.75 is the stored
     * rope length the migration rewrites (to 2.8).
     */
    private static final String LEGACY = "[corpseWater]\ncurrentStrength = 2.5\n[corpseUtilities]\nhangingRopeLength = 1.75\n";

    /** A world that only has the old lanvabex-server.toml starts with its values, corrected (rope 1.75 becomes 2.8), saved and marked imported. */
    @Test
    void legacyServerConfigIsImportedOnce() throws IOException {
        try (TestGame game = new TestGame()) {
            Path dir = game.worldDir.resolve("serverconfig");
            Path canonical = dir.resolve("corpsebound-server.toml");
            // Both the canonical file and its marker go, leaving the legacy file as the only
            // source; a canonical file that is present keeps its values, as the next test shows.
            Files.delete(canonical);
            Files.delete(LegacyConfigMigration.marker(canonical));
            Files.writeString(dir.resolve("lanvabex-server.toml"), LEGACY);
            game.restart();
            assertEquals(2.5, ServerConfig.WATER_CURRENT_STRENGTH.get());
            assertEquals(2.8, ServerConfig.HANGING_ROPE_LENGTH.get());
            assertEquals(1.0, ServerConfig.WATER_DENSITY_MULTIPLIER.get(), "keys the old file lacks take their defaults");
            // Reading the TOML back from disk checks that the corrected values were written to the
            // canonical file, not only held in memory.
            CommentedConfig saved = read(canonical);
            assertEquals(2.5, (Double) saved.get("corpseWater.currentStrength"));
            assertEquals(2.8, (Double) saved.get("corpseUtilities.hangingRopeLength"));
            assertTrue(Files.exists(LegacyConfigMigration.marker(canonical)));

            // The saved 0.5 would return to 2.5 if the import ran again on this restart.
            ServerConfig.WATER_CURRENT_STRENGTH.set(0.5);
            ServerConfig.SPEC.save();
            game.restart();
            assertEquals(0.5, ServerConfig.WATER_CURRENT_STRENGTH.get(), "the marker stops a second import");
        }
    }

    /** Rules: a canonical file from an earlier run is never replaced; only a stored 1.75 rope is rewritten; prepare() copies an old default-config file for new worlds. */
    @Test
    void migrationLeavesWhatItDoesNotOwn() throws IOException {
        // The default-config folder lies under the game directory, outside any world, so it
        // outlives each TestGame and is cleaned up in the finally block.
        Path defaults = FMLPaths.GAMEDIR.get().resolve(FMLConfig.defaultConfigPath());
        try (TestGame game = new TestGame()) {
            Path dir = game.worldDir.resolve("serverconfig");
            Path canonical = dir.resolve("corpsebound-server.toml");
            Files.delete(LegacyConfigMigration.marker(canonical));
            Files.writeString(dir.resolve("lanvabex-server.toml"), LEGACY);
            // 1.76 sits just off 1.75, so keeping it shows that only the exact stored value is
            // rewritten; the edit needs the file to contain 2.8.
            Files.writeString(canonical, Files.readString(canonical).replace("hangingRopeLength = 2.8", "hangingRopeLength = 1.76"));
            // An epoch timestamp makes the canonical file older than the legacy file just written,
            // so its kept values show that file age does not decide the import.
            Files.setLastModifiedTime(canonical, FileTime.fromMillis(0));
            game.restart();
            assertEquals(1.0, ServerConfig.WATER_CURRENT_STRENGTH.get());
            assertEquals(1.76, ServerConfig.HANGING_ROPE_LENGTH.get());
            // The marker is written even though nothing was imported, so later starts skip the
            // legacy file.
            assertTrue(Files.exists(LegacyConfigMigration.marker(canonical)));

            Files.createDirectories(defaults);
            Files.writeString(defaults.resolve("lanvabex-server.toml"), "[corpseWater]\ndensityMultiplier = 1.5\n");
            // prepare() runs here without a restart and works on the default-config folder; the
            // marker next to the canonical default file shows it handled that folder.
            LegacyConfigMigration.prepare();
            assertTrue(Files.exists(LegacyConfigMigration.marker(defaults.resolve("corpsebound-server.toml"))));
        }
        // A TestGame started after prepare() is a new world, so its density of 1.5 comes from the
        // default folder.
        try (TestGame fresh = new TestGame()) {
            assertEquals(1.5, ServerConfig.WATER_DENSITY_MULTIPLIER.get(), "a new world takes the imported defaults");
        } finally {
            // The third name is the marker of the canonical default file; all three are removed so
            // later tests start with no defaults.
            for (String name : List.of("lanvabex-server.toml", "corpsebound-server.toml", "corpsebound-server.toml.namespace-imported")) {
                Files.deleteIfExists(defaults.resolve(name));
            }
        }
    }

    /** The old lanvabex ids of the item, menu, sound and particle entries resolve to the current ones (a saved legacy head loads and becomes a player head in an inventory), and a world's missing old ids are remapped (ids with no counterpart or in other namespaces are left alone). */
    @Test
    void oldRegistryIdsResolve() {
        try (TestGame game = new TestGame()) {
            assertSame(ModItems.CORPSE_HEAD.get(), ForgeRegistries.ITEMS.getValue(old("corpse_head")));
            assertSame(ModItems.TAXIDERMY_KIT.get(), ForgeRegistries.ITEMS.getValue(old("taxidermy_kit")));
            assertSame(ModMenus.CORPSE.get(), ForgeRegistries.MENU_TYPES.getValue(old("corpse")));
            assertSame(ModSounds.BODY_FALL.get(), ForgeRegistries.SOUND_EVENTS.getValue(old("body_fall")));
            assertSame(ModParticles.CORPSE_FLY.get(), ForgeRegistries.PARTICLE_TYPES.getValue(old("corpse_fly")));
            // A saved stack tag with the old string id and a count of one; loading it must yield
            // the current head item.
            CompoundTag saved = new CompoundTag();
            saved.m_128359_("id", "lanvabex:corpse_head");
            saved.m_128344_("Count", (byte) 1);
            ItemStack head = ItemStack.m_41712_(saved);
            assertSame(ModItems.CORPSE_HEAD.get(), head.m_41720_(), "a saved old id loads");
            game.player.m_150109_().items.set(9, head);
            game.tick(1);
            assertTrue(game.player.m_150109_().items.get(9).m_150930_(Items.f_42680_), "the legacy head becomes a player head");

            ResourceLocation elsewhere = new ResourceLocation("elsewhere", "taxidermy_kit");
            // Missing ids for two registries are posted to the Forge bus in a hand-built event, so
            // the mod's handler fills in each mapping's target.
            MissingMappingsEvent event = new MissingMappingsEvent(Map.<ResourceKey<? extends Registry<?>>, Collection<ResourceLocation>>of(
                    ForgeRegistries.Keys.ITEMS, List.of(old("taxidermy_kit"), old("gone"), elsewhere),
                    ForgeRegistries.Keys.SOUND_EVENTS, List.of(old("body_fall"))));
            MinecraftForge.EVENT_BUS.post(event);
            Map<ResourceLocation, Object> targets = new HashMap<>();
            // Mappings the handler leaves alone keep a null target, which the last two checks
            // read.
            event.getAllMappings().forEach(mapping -> targets.put(mapping.getKey(), mapping.getTarget()));
            assertSame(ModItems.TAXIDERMY_KIT.get(), targets.get(old("taxidermy_kit")));
            assertSame(ModSounds.BODY_FALL.get(), targets.get(old("body_fall")));
            assertNull(targets.get(old("gone")));
            assertNull(targets.get(elsewhere));
        }
    }

    private static ResourceLocation old(String path) {
        return new ResourceLocation("lanvabex", path);
    }

    /**
     * Parses the raw file with night-config's TOML parser, bypassing ServerConfig.
     */
    private static CommentedConfig read(Path file) throws IOException {
        return TomlFormat.instance().createParser().parse(Files.readString(file));
    }
}
