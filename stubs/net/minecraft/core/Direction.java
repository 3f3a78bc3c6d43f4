// Stand-in for Minecraft's net.minecraft.core.Direction, for corpsebound's build and runs.
package net.minecraft.core;

public enum Direction {
    DOWN(0, 0),
    UP(0, 0),
    NORTH(0, -1),
    SOUTH(0, 1),
    WEST(-1, 0),
    EAST(1, 0);

    private final int stepX;
    private final int stepZ;

    /**
     * Unlike the game's Direction, no y step is kept for DOWN or UP.
     */
    Direction(int stepX, int stepZ) {
        this.stepX = stepX;
        this.stepZ = stepZ;
    }

    public int getStepX() { return stepX; }

    public int getStepZ() { return stepZ; }

    public enum Axis {
        X, Y, Z;

        public double choose(double x, double y, double z) {
            return this == X ? x : this == Y ? y : z;
        }
    }
}
