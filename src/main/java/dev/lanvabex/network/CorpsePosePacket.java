/*
 * Sends a corpse pose: an anchor position plus up to 19 points stored relative to it as flat x,y,z
 * triples. encode turns every coordinate into a short using one scale for the whole packet. That
 * scale is the finest of four that keeps the largest magnitude in range, and its index goes on the
 * wire so decode can divide back. sequence and sleeping pass through unchanged for
 * ClientPacketHandler.
 */
package dev.lanvabex.network;

import dev.lanvabex.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CorpsePosePacket(UUID corpseId, int sequence, boolean sleeping,
                               double anchorX, double anchorY, double anchorZ,
                               float[] relativePoints) {
    /**
     * The scales run finest first, with steps from 1/256 up to 1/4. encode searches upward from
     * index 0 and decode indexes straight in, so the order matters.
     */
    private static final float[] SCALES = { 256F, 64F, 16F, 4F };
    private static final int MAX_POINTS = 19;

    /**
     * The array must hold whole triples, at most MAX_POINTS of them; the array built in decode
     * meets this by construction.
     */
    public CorpsePosePacket {
        if (relativePoints == null || relativePoints.length % 3 != 0
                || relativePoints.length / 3 > MAX_POINTS)
            throw new IllegalArgumentException("Invalid corpse pose point array");
    }

    public Vec3 anchor() { return new Vec3(anchorX, anchorY, anchorZ); }

    public static void encode(CorpsePosePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.corpseId);
        buffer.m_130130_(packet.sequence);
        buffer.writeBoolean(packet.sleeping);
        buffer.writeDouble(packet.anchorX);
        buffer.writeDouble(packet.anchorY);
        buffer.writeDouble(packet.anchorZ);
        buffer.writeByte(packet.relativePoints.length / 3);

        float maximum = 0F;
        for (float coordinate : packet.relativePoints) maximum = Math.max(maximum, Math.abs(coordinate));
        // Use the finest scale that still fits every coordinate into a short
        int scaleId = 0;
        while (scaleId < SCALES.length - 1 && maximum * SCALES[scaleId] > Short.MAX_VALUE) scaleId++;
        float scale = SCALES[scaleId];
        buffer.writeByte(scaleId);
        for (float coordinate : packet.relativePoints) {
            int quantized = Math.round(coordinate * scale);
            // The clamp keeps oversized coordinates from wrapping into shorts with the wrong sign.
            buffer.writeShort(Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, quantized)));
        }
    }

    public static CorpsePosePacket decode(FriendlyByteBuf buffer) {
        UUID id = buffer.m_130259_(); int sequence = buffer.m_130242_(); boolean sleeping = buffer.readBoolean();
        double x = buffer.readDouble(), y = buffer.readDouble(), z = buffer.readDouble();
        int pointCount = buffer.readUnsignedByte();
        if (pointCount > MAX_POINTS) throw new IllegalArgumentException("Too many corpse pose points");
        int scaleId = buffer.readUnsignedByte();
        if (scaleId >= SCALES.length) throw new IllegalArgumentException("Invalid corpse pose scale");
        float scale = SCALES[scaleId];
        float[] points = new float[pointCount * 3];
        // Precision is 1/scale; for example, 0.3 at scale 256 rounds 76.8 to 77 and decodes as
        // about 0.3008.
        for (int i = 0; i < points.length; i++) points[i] = buffer.readShort() / scale;
        return new CorpsePosePacket(id, sequence, sleeping, x, y, z, points);
    }

    public static void handle(CorpsePosePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handle(packet)));
        context.setPacketHandled(true);
    }
}
