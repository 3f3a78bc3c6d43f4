// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.entity.layers.LlamaDecorLayer, for corpsebound's build and runs.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.LlamaModel;
import net.minecraft.world.entity.animal.horse.Llama;

public class LlamaDecorLayer extends RenderLayer<Llama, LlamaModel<Llama>> {
    private final LlamaModel<Llama> f_117216_;

    public LlamaDecorLayer(LlamaModel<Llama> model) {
        this.f_117216_ = model;
    }
}
