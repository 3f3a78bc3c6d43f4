// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.culling.Frustum, for corpsebound's build and runs.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** Nothing is culled. */
public class Frustum {
    public boolean m_113029_(AABB box) {
        return true;
    }
}
