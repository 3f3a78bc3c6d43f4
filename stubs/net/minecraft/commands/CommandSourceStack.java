// Stand-in for the game's (or its loader's) net.minecraft.commands.CommandSourceStack, for corpsebound's build and runs.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;
    // What was reported to this source, so a caller can read it back.
    private final List<Component> successes = new ArrayList<>();
    private final List<Component> failures = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity, int permissionLevel) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public Vec3 m_81371_() {
        return position;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * The game's version sends the message to the source and, when broadcastToAdmins is set, to
     * operators; here broadcastToAdmins is ignored, the supplier is always called and the result
     * is only recorded.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        successes.add(message.get());
    }

    /**
     * Stored as given, with none of the red styling the game adds.
     */
    public void sendFailure(Component message) {
        failures.add(message);
    }

    public List<Component> successes() {
        return successes;
    }

    public List<Component> failures() {
        return failures;
    }
}
