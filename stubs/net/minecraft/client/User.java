// Stand-in for Minecraft's net.minecraft.client.User, for corpsebound's build and runs.
package net.minecraft.client;

import java.util.UUID;

/** The signed-in account: its name and profile id. */
public record User(String name, UUID profileId) {
    public UUID m_240411_() {
        return profileId;
    }
}
