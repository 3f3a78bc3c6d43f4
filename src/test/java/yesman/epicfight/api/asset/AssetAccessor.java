// Test-only stand-in for Epic Fight's animation asset handle.
package yesman.epicfight.api.asset;

public interface AssetAccessor {
}
