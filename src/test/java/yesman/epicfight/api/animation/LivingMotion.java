// Test-only stand-in for Epic Fight's living motion type.
package yesman.epicfight.api.animation;

public interface LivingMotion {
}
