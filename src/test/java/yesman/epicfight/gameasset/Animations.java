// Test-only stand-in for Epic Fight's animation table.
package yesman.epicfight.gameasset;

import yesman.epicfight.api.asset.AssetAccessor;

public final class Animations {
    public static final AssetAccessor EMPTY_ANIMATION = new AssetAccessor() {
    };
    public static final AssetAccessor BIPED_DEATH = new AssetAccessor() {
    };

    private Animations() {
    }
}
