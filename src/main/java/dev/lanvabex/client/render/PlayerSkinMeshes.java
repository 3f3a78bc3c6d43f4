package dev.lanvabex.client.render;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

/** Cached mesh views of the player skin overlay layers. */
final class PlayerSkinMeshes {
    /**
     * Keyed by part identity and kept until clear(). The inner part used on the first call for an
     * outer part stays bound for all later calls.
     */
    private static final Map<ModelPart, ArticulatedPartMesh> BAKED = new IdentityHashMap<>();

    private PlayerSkinMeshes() {
    }

    /** Snapshots a plain overlay layer as if it were visible; subclasses are snapshotted as they are. */
    static ArticulatedPartMesh snapshot(ModelPart layer) {
        // Only a plain ModelPart has its flags forced. Both flags are restored even if the
        // snapshot throws.
        if (layer.getClass() != ModelPart.class) {
            return ArticulatedPartMesh.snapshot(layer);
        }
        boolean visible = layer.f_104207_;
        boolean skip = layer.f_233556_;
        try {
            layer.f_104207_ = true;
            layer.f_233556_ = false;
            return ArticulatedPartMesh.snapshot(layer);
        } finally {
            layer.f_104207_ = visible;
            layer.f_233556_ = skip;
        }
    }

    /** Express an oversized skin layer in its base part's coordinate space. */
    static ArticulatedPartMesh bind(ArticulatedPartMesh outer, ArticulatedPartMesh inner) {
        return outer.withBinding(inner.centerX(), inner.middleY(), inner.centerZ(), inner.height());
    }

    static ArticulatedPartMesh baked(ModelPart outer, ModelPart inner) {
        return BAKED.computeIfAbsent(outer, part -> bind(snapshot(part), ArticulatedPartMesh.of(inner)));
    }

    static void clear() {
        BAKED.clear();
    }
}
