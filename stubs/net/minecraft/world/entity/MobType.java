// Stand-in for the game's (or its loader's) net.minecraft.world.entity.MobType, for corpsebound's build and runs.
package net.minecraft.world.entity;

public class MobType {
    public static final MobType UNDEFINED = new MobType();
    public static final MobType f_21641_ = new MobType(); // undead
    public static final MobType f_21642_ = new MobType(); // arthropod
}
