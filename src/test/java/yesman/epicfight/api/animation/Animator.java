// Test-only stand-in for Epic Fight's animator: the animation it plays for each living motion.
package yesman.epicfight.api.animation;

import java.util.HashMap;
import java.util.Map;

import yesman.epicfight.api.asset.AssetAccessor;

public class Animator {
    public final Map<LivingMotion, AssetAccessor> livingAnimations = new HashMap<>();

    public void addLivingAnimation(LivingMotion motion, AssetAccessor animation) {
        livingAnimations.put(motion, animation);
    }
}
