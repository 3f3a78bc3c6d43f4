// Stand-in for the game's (or its loader's) net.minecraftforge.client.event.RenderLivingEvent, for corpsebound's build and runs.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted around a living entity's render; cancelling Pre skips the entity. */
public abstract class RenderLivingEvent<T extends net.minecraft.world.entity.LivingEntity, M extends net.minecraft.client.model.EntityModel<T>> extends net.minecraftforge.eventbus.api.Event {
    private final T entity;
    private final LivingEntityRenderer<T, M> renderer;

    /**
     * Forge's event also carries the pose stack, buffer source, packed light and partial tick;
     * only entity and renderer are kept here.
     */
    protected RenderLivingEvent(T entity, LivingEntityRenderer<T, M> renderer) {
        this.entity = entity;
        this.renderer = renderer;
    }

    public T getEntity() {
        return entity;
    }

    public LivingEntityRenderer<T, M> getRenderer() {
        return renderer;
    }

    @Cancelable
    public static class Pre<T extends net.minecraft.world.entity.LivingEntity, M extends net.minecraft.client.model.EntityModel<T>> extends net.minecraftforge.client.event.RenderLivingEvent<T, M> {
        public Pre(T entity, LivingEntityRenderer<T, M> renderer) {
            super(entity, renderer);
        }
    }

    public static class Post<T extends net.minecraft.world.entity.LivingEntity, M extends net.minecraft.client.model.EntityModel<T>> extends net.minecraftforge.client.event.RenderLivingEvent<T, M> {
        public Post(T entity, LivingEntityRenderer<T, M> renderer) {
            super(entity, renderer);
        }
    }
}
