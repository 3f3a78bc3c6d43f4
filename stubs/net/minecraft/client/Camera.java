// Stand-in for the game's (or its loader's) net.minecraft.client.Camera, for corpsebound's build and runs.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The view's position and rotation; each frame places it at the player's eyes. */
public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float xRot;
    private float yRot;

    public void setup(Vec3 position, float xRot, float yRot) {
        this.position = position;
        this.xRot = xRot;
        this.yRot = yRot;
    }

    public Vec3 m_90583_() {
        return position;
    }

    public float m_90589_() {
        return xRot;
    }

    public float m_90590_() {
        return yRot;
    }
}
