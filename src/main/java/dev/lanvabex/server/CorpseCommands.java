/*
 * Registers the corpsebound command, which needs permission level 2. clear removes corpses within
 * 32 blocks, clear <radius> [players|mobs|all] takes a radius from 1 to 512 and an optional
 * filter, and all uses an unbounded radius. Every form goes through clear, which calls
 * ServerCorpseManager.clearCorpses at the source's level and position and reports the count.
 */
package dev.lanvabex.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class CorpseCommands {

	private CorpseCommands() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Without a filter word, the radius form clears every corpse kind.
		var radius = Commands.m_82129_("radius", DoubleArgumentType.doubleArg(1D, 512D))
				.executes(context -> clear(context.getSource(), DoubleArgumentType.getDouble(context, "radius"), "all"));
		// Each loop pass captures its own filter value, so each literal passes its own filter
		// string.
		for (String filter : new String[] { "players", "mobs", "all" }) {
			radius.then(Commands.m_82127_(filter)
					.executes(context -> clear(
							context.getSource(), DoubleArgumentType.getDouble(context, "radius"), filter)));
		}
		dispatcher.register(Commands.m_82127_("corpsebound")
				.requires(source -> source.m_6761_(2))
				.then(Commands.m_82127_("clear")
						.executes(context -> clear(context.getSource(), 32D, "all"))
						.then(radius))
				.then(Commands.m_82127_("all")
						.executes(context -> clear(
								context.getSource(), Double.POSITIVE_INFINITY, "all"))));
	}

	/**
	 * The removed count becomes the command's result, and the feedback message is sent with the
	 * second argument set to true.
	 */
	private static int clear(CommandSourceStack source, double radius, String filter) {
		int removed = ServerCorpseManager.clearCorpses(source.m_81372_(), source.m_81371_(), radius, filter);
		source.m_288197_(() -> Component.m_237113_("Removed " + removed
				+ " corpses; remaining items dropped. Only loaded corpses in this dimension are affected; "
				+ "buried, carried or open corpses are skipped."), true);
		return removed;
	}
}
