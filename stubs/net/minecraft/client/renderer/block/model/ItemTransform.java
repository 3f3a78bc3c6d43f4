// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.block.model.ItemTransform, for corpsebound's build and runs.
package net.minecraft.client.renderer.block.model;

import org.joml.Vector3f;

/**
 * Holds values only; the game's class also applies them to poses.
 */
public class ItemTransform {
    public static final ItemTransform NO_TRANSFORM =
            new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F), new Vector3f());

    public final Vector3f f_111755_;
    public final Vector3f f_111756_;
    public final Vector3f f_111757_;
    public final Vector3f rightRotation;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale, Vector3f rightRotation) {
        this.f_111755_ = rotation;
        this.f_111756_ = translation;
        this.f_111757_ = scale;
        this.rightRotation = rightRotation;
    }
}
