// Stand-in for Forge's net.minecraftforge.common.ToolActions, for corpsebound's build and runs.
package net.minecraftforge.common;

public class ToolActions {
    public static final ToolAction SHOVEL_DIG = ToolAction.get("shovel_dig");
}
