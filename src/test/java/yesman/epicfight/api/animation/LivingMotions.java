// Test-only stand-in for Epic Fight's living motions.
package yesman.epicfight.api.animation;

public enum LivingMotions implements LivingMotion {
    DEATH
}
