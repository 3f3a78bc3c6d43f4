/*
 * Declares the client-side Forge configuration for corpse ragdolls, looting input, fly particles
 * and corpse appearance. The static initializer pushes one section per group onto a single builder
 * and defines each typed value with its default and, for numbers, its allowed range. It pops each
 * section when done and builds SPEC only after every value is defined. Other code reads the public
 * value handles, and SPEC is the spec those handles belong to.
 */
package dev.lanvabex.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Client presentation and interaction settings.
 */
public final class ClientConfig {

    /**
     * Assigned last in the static block, so it holds every value defined before it.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Each handle is bound to a key path made of the enclosing pushed section and its define name,
     * for example ragdolls.enabled.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.EnumValue<RagdollRenderStyle> RENDER_STYLE;
    public static final ForgeConfigSpec.IntValue NEAR_SIMULATION_DISTANCE;
    public static final ForgeConfigSpec.IntValue FAR_SIMULATION_DISTANCE;
    public static final ForgeConfigSpec.IntValue FAR_TICK_INTERVAL;
    public static final ForgeConfigSpec.DoubleValue GRAVITY;
    public static final ForgeConfigSpec.IntValue SOLVER_ITERATIONS;

    public static final ForgeConfigSpec.EnumValue<CorpseLootInput> LOOT_INPUT;

    public static final ForgeConfigSpec.IntValue FLY_COUNT;
    public static final ForgeConfigSpec.IntValue FLY_BUDGET;
    public static final ForgeConfigSpec.IntValue FLY_DISTANCE;

    public static final ForgeConfigSpec.BooleanValue DECAY_VISUALS;
    public static final ForgeConfigSpec.BooleanValue DEATH_VISUALS;
    public static final ForgeConfigSpec.BooleanValue BLOOD_DECALS;

    static {
        // One builder collects all four sections, so every value ends up in the same spec.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.push("ragdolls");
        ENABLED = builder.comment("Master switch for client-side death ragdolls.")
                .define("enabled", true);
        RENDER_STYLE = builder.comment("Corpse rendering style. Compatible models keep their real parts and UVs; "
                        + "unknown upright models use articulated texture boxes, while unknown animal shapes stay intact.")
                .defineEnum("renderStyle", RagdollRenderStyle.RIGID_BOXES);
        // The near bound (8–128, default 32) and the far bound (16–256, default 64) are checked
        // separately. With the defaults, a body 40 blocks away is past the near distance but
        // within the far one, so by these descriptions it updates every farTickInterval (4) ticks.
        NEAR_SIMULATION_DISTANCE = builder.comment("Full-rate simulation distance in blocks.")
                .defineInRange("nearSimulationDistance", 32, 8, 128);
        FAR_SIMULATION_DISTANCE = builder.comment("Maximum simulation and render distance in blocks.")
                .defineInRange("farSimulationDistance", 64, 16, 256);
        FAR_TICK_INTERVAL = builder.comment("Ticks between simulation updates outside the near distance.")
                .defineInRange("farTickInterval", 4, 2, 10);
        GRAVITY = builder.comment("Downward acceleration in blocks per second squared.")
                .defineInRange("gravity", 18.0D, 1.0D, 40.0D);
        SOLVER_ITERATIONS = builder.comment("Constraint iterations. Higher is firmer but costs more CPU.")
                .defineInRange("solverIterations", 6, 2, 12);
        // Each pop closes the section opened by the matching push. If the pairs were unbalanced,
        // later keys would nest under the wrong path.
        builder.pop();

        builder.push("corpseInteraction");
        // The value is stored by constant name. Its acceptsRightClick decides mouse looting:
        // RIGHT_CLICK always accepts, SHIFT_RIGHT_CLICK accepts only while shift is held, and
        // KEYBIND never accepts.
        LOOT_INPUT = builder.comment("Mouse looting mode (the dedicated key is also available in every mode): "
                        + "RIGHT_CLICK, SHIFT_RIGHT_CLICK, or KEYBIND. The dedicated Open corpse inventory key defaults "
                        + "to G and works with held items. Mouse looting requires empty hands unless the server enables "
                        + "allowHeldItemRightClick. Whole-creature loot also supports plain right click. Carrying remains Ctrl + right click.")
                .defineEnum("lootInput", CorpseLootInput.RIGHT_CLICK);
        builder.pop();

        builder.push("corpseFlies");
        // The per-corpse count (0–8) and the global budget (0–512) are separate limits. With the
        // defaults of 6 and 128, the budget covers 21 full groups, since 128 / 6 rounds down to
        // 21.
        FLY_COUNT = builder.comment("Corpsebound's own animated fly particles per decaying body. "
                        + "No other mod required. 0 disables this visual.")
                .defineInRange("fliesPerCorpse", 6, 0, 8);
        FLY_BUDGET = builder.comment("Global maximum owned fly particles. Nearest bodies take priority; reduced/minimal Minecraft particles are respected.")
                .defineInRange("particleBudget", 128, 0, 512);
        FLY_DISTANCE = builder.comment("Maximum corpse fly visibility distance in blocks. Distant groups are removed and restored when nearby.")
                .defineInRange("renderDistance", 32, 4, 64);
        builder.pop();

        builder.push("corpseAppearance");
        DECAY_VISUALS = builder.comment("Show five visual decay stages while preserving captured model geometry and UVs.")
                .define("decayVisuals", true);
        DEATH_VISUALS = builder.comment("Show saved death-cause marks, frost, discoloration and burns on corpse skins.")
                .define("deathCauseVisuals", true);
        BLOOD_DECALS = builder.comment("Show bounded original blood pools and drag trails for bloody deaths. "
                        + "With Iron & Blood, use its bleeding eligibility and keep its own pool. No extra entities or server AI.")
                .define("bloodDecals", true);
        builder.pop();

        // Built after the last pop, so every section is closed and all handles above belong to
        // this spec.
        SPEC = builder.build();
    }

    /**
     * Holds only static state and is never instantiated.
     */
    private ClientConfig() {
    }
}
