/*
 * Stores a corpse's appearance on a player-head stack. create encodes the spawn packet, with all
 * six equipment stacks emptied, into a byte array on the stack's tag, together with the ash stage
 * and optional visual data. appearance and visualState read those back, and the client renders the
 * item through the corpse head renderer. On the server, a stack of this item held in a player's
 * inventory is swapped for a plain player head that keeps the same tag.
 */
package dev.lanvabex;

import dev.lanvabex.client.render.CorpseHeadItemRenderer;
import dev.lanvabex.network.SpawnCorpsePacket;

import io.netty.buffer.Unpooled;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** A player-head item carrying the encoded appearance of a corpse. */
public final class CorpseHeadItem extends Item {
    public CorpseHeadItem() {
        super(new Properties().m_41487_(1));
    }

    /** Stores the equipment-free appearance and the ash stage. */
    public static ItemStack create(SpawnCorpsePacket source, int previousAshStage) {
        return create(source, previousAshStage, CorpseVisualState.NONE);
    }

    public static ItemStack create(SpawnCorpsePacket source, int previousAshStage, CorpseVisualState visual) {
        ItemStack stack = new ItemStack(Items.f_42680_);
        SpawnCorpsePacket headOnly = source.withEquipment(ItemStack.f_41583_, ItemStack.f_41583_,
                ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_);
        FriendlyByteBuf encoded = new FriendlyByteBuf(Unpooled.buffer());
        // The buffer is released in finally, so an encoding failure does not leave it allocated.
        try {
            SpawnCorpsePacket.encode(headOnly, encoded);
            byte[] payload = new byte[encoded.readableBytes()];
            encoded.readBytes(payload);
            stack.m_41784_().m_128382_("CorpseHeadAppearance", payload);
            stack.m_41784_().m_128405_("HeadAshStage", previousAshStage);
            // Visual keys are written only for a state other than NONE. Absent integer keys read
            // back as zero.
            if (!visual.equals(CorpseVisualState.NONE)) {
                stack.m_41784_().m_128405_("HeadDecayStage", visual.decayStage());
                stack.m_41784_().m_128359_("HeadDeathCause", visual.cause().name());
                stack.m_41784_().m_128405_("HeadVisualFlags", visual.flags());
            }
        } finally {
            encoded.release();
        }
        stack.m_41714_(Component.m_237115_("item.corpsebound.corpse_head"));
        return stack;
    }

    /** Copies the stack as a plain player head, keeping its tag and falling back to the default name. */
    public static ItemStack vanillaCopy(ItemStack source) {
        ItemStack copy = new ItemStack(Items.f_42680_, source.m_41613_());
        if (source.m_41782_()) copy.m_41751_(source.m_41783_().m_6426_());
        if (!copy.m_41788_()) copy.m_41714_(Component.m_237115_("item.corpsebound.corpse_head"));
        return copy;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity carrier, int slot, boolean selected) {
        // Acts only on the server, and only when the slot index is in range and holds this exact
        // stack instance, so a stale slot argument cannot overwrite another item.
        if (!level.f_46443_ && carrier instanceof Player player
                && slot >= 0 && slot < player.m_150109_().m_6643_()
                && player.m_150109_().m_8020_(slot) == stack) {
            player.m_150109_().m_6836_(slot, vanillaCopy(stack));
        }
    }

    /** Reads the decay stage, death cause and visual flags stored on the stack. */
    public static CorpseVisualState visualState(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag gives NONE. A tag without the visual keys still builds a state from
        // their defaults.
        return tag == null ? CorpseVisualState.NONE : new CorpseVisualState(tag.m_128451_("HeadDecayStage"),
                CorpseDeathCause.fromName(tag.m_128461_("HeadDeathCause")), tag.m_128451_("HeadVisualFlags"));
    }

    public static SpawnCorpsePacket appearance(ItemStack stack) {
        if (!stack.m_41782_()) return null;
        byte[] payload = stack.m_41783_().m_128463_("CorpseHeadAppearance");
        // Rejects empty payloads and payloads over 1 MiB (1 << 20 bytes) before decoding. A
        // payload that makes decode throw a RuntimeException also yields null, so callers must
        // handle null.
        if (payload.length == 0 || payload.length > 1 << 20) return null;
        FriendlyByteBuf decoded = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload));
        try {
            return SpawnCorpsePacket.decode(decoded);
        } catch (RuntimeException malformed) {
            return null;
        } finally {
            decoded.release();
        }
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Routes client rendering of this item to the shared corpse head renderer.
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return CorpseHeadItemRenderer.instance();
            }
        });
    }
}
