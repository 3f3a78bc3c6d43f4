// Stand-in for Curios' top.theillusivec4.curios.api.event.CurioDropsEvent, for corpsebound's build and runs.
package top.theillusivec4.curios.api.event;

import java.util.Collection;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;

/** Posted with the curio items a dead entity drops; those still in the list afterwards are added to the level. */
@net.minecraftforge.eventbus.api.Cancelable
public class CurioDropsEvent extends net.minecraftforge.event.entity.living.LivingEvent {
    private final DamageSource source;
    private final Collection<ItemEntity> drops;

    public CurioDropsEvent(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops) {
        super(entity);
        this.source = source;
        this.drops = drops;
    }

    public DamageSource getSource() {
        return source;
    }

    public Collection<ItemEntity> getDrops() {
        return drops;
    }
}
