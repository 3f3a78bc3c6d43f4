// Stand-in for Forge's net.minecraftforge.common.ForgeHooks, for corpsebound's build and runs.
package net.minecraftforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public class ForgeHooks {
    /**
     * Takes a ServerPlayer, where Forge's takes any Player.
     */
    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(ServerPlayer player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hitVec);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }
}
