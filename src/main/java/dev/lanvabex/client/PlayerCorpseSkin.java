/*
 * Decides whether a player skin layer is drawn on a corpse. The public overload gathers the local
 * values from Minecraft, and the package-private overload applies the rule to plain predicates.
 */
package dev.lanvabex.client;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;

public final class PlayerCorpseSkin {

    private PlayerCorpseSkin() {}

    /** Uses the local options for the viewer's own corpse and the source player's tracked parts otherwise. */
    public static boolean shown(UUID owner, Player source, PlayerModelPart part) {
        Minecraft minecraft = Minecraft.m_91087_();
        return shown(
                owner,
                minecraft.m_91094_().m_240411_(),
                part,
                minecraft.f_91066_::m_168416_,
                source == null ? null : source::m_36170_);
    }

    /**
     * On another player's corpse with no source player, tracked is null, so every layer is shown.
     */
    static boolean shown(
            UUID owner,
            UUID local,
            PlayerModelPart part,
            Predicate<PlayerModelPart> options,
            Predicate<PlayerModelPart> tracked) {
        // Only the viewer's own corpse consults the option predicate. The source player's
        // predicate is ignored even when present.
        if (owner.equals(local)) return options.test(part);
        return tracked == null || tracked.test(part);
    }
}
