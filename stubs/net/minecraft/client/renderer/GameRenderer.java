// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.GameRenderer, for corpsebound's build and runs.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera m_109153_() {
        return mainCamera;
    }
}
