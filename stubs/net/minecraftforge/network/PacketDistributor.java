// Stand-in for Forge's net.minecraftforge.network.PacketDistributor, for corpsebound's build and runs.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> List.of(player.get()));

    private final Function<Supplier<T>, List<ServerPlayer>> players;

    private PacketDistributor(Function<Supplier<T>, List<ServerPlayer>> players) {
        this.players = players;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> players.apply(input));
    }

    /** The players a message goes to (resolved when it is sent). */
    public record PacketTarget(Supplier<List<ServerPlayer>> players) {
    }
}
