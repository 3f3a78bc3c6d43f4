package dev.lanvabex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.lanvabex.TestGame;
import dev.lanvabex.network.ModNetwork;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

class ConfigSyncTest {
    /** The server's config bytes reach the client as ServerConfigSyncPacket; a client of a remote server takes them, an integrated one keeps its own. */
    @Test
    void remoteClientTakesTheSyncedServerConfig() throws IOException {
        try (TestGame game = new TestGame()) {
            byte[] toml = serverToml(game, "currentStrength = 1.0", "currentStrength = 2.5");
            ModNetwork.syncServerConfig(game.server, toml);
            assertEquals(1.0, ServerConfig.WATER_CURRENT_STRENGTH.get(), "the integrated client shares the server's config");
            asRemoteClient(game, () -> ModNetwork.syncServerConfig(game.server, toml));
            assertEquals(2.5, ServerConfig.WATER_CURRENT_STRENGTH.get());
        }
    }

    /** Rules: payloads outside 1..32768 bytes or a missing server fail on the caller; a payload that does not parse leaves the client's values. */
    @Test
    void badPayloadsAreRefused() throws IOException {
        try (TestGame game = new TestGame()) {
            assertThrows(IllegalArgumentException.class, () -> ModNetwork.syncServerConfig(game.server, new byte[0]));
            assertThrows(IllegalArgumentException.class, () -> ModNetwork.syncServerConfig(game.server, new byte[32_769]));
            assertThrows(IllegalArgumentException.class, () -> ModNetwork.syncServerConfig(null, new byte[] {1}));
            asRemoteClient(game, () -> ModNetwork.syncServerConfig(game.server, "[corpseWater\ncurrentStrength = ".getBytes(StandardCharsets.UTF_8)));
            assertEquals(1.0, ServerConfig.WATER_CURRENT_STRENGTH.get());
        }
    }

    private static byte[] serverToml(TestGame game, String from, String to) throws IOException {
        String text = Files.readString(game.worldDir.resolve("serverconfig").resolve("corpsebound-server.toml"));
        assertEquals(true, text.contains(from), text);
        return text.replace(from, to).getBytes(StandardCharsets.UTF_8);
    }

    /** The client stands as one of a remote server: no integrated server runs in its JVM. */
    static void asRemoteClient(TestGame game, Runnable action) {
        ServerLifecycleHooks.setCurrentServer(null);
        try {
            action.run();
        } finally {
            ServerLifecycleHooks.setCurrentServer(game.server);
        }
    }
}
