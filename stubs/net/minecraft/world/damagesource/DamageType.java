// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType, for corpsebound's build and runs.
package net.minecraft.world.damagesource;

// The element type of Registries' damage type key and of DamageTypeTags; holds the death message id.
public class DamageType {
    private final String msgId;

    public DamageType(String msgId) {
        this.msgId = msgId;
    }

    public String msgId() { return msgId; }
}
