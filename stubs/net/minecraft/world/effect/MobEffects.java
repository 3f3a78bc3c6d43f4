// Stand-in for the game's (or its loader's) net.minecraft.world.effect.MobEffects, for corpsebound's build and runs.
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect f_19604_ = new MobEffect("effect.minecraft.nausea");
    public static final MobEffect f_19613_ = new MobEffect("effect.minecraft.weakness");
}
