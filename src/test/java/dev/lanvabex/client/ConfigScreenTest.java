/*
 * Drives the mod's config screen the way a player would: it opens through the registered factory,
 * takes clicks two pixels inside a widget's corner, scrolls with the wheel and types keys, then
 * checks the config values, the server TOML file and the mod event bus. Buttons and fields are
 * found by their exact message text. A row's own buttons are found by rendering a frame, locating
 * the row's label text and taking the button whose 20-pixel band holds that y. Steps that need a
 * remote-server view set the current server to null, and a finally block restores game.server so
 * later steps, the file checks and close still see the integrated server.
 */
package dev.lanvabex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import dev.lanvabex.TestGame;
import dev.lanvabex.config.ServerConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ConfigScreenTest {
    /**
     * These labels are compared exactly with widget messages, so renaming an option on the screen
     * makes the lookups below throw an AssertionError.
     */
    private static final String WATER = "Water physics";
    private static final String STRENGTH = "Water-current strength";
    private static final String DENSITY = "Corpse density multiplier";

    /** A stepped number and a flipped switch saved from the mod's config screen stand in the config and its file, and reach the player as ServerConfigSyncPacket. */
    @Test
    void savedChangesReachConfigFileAndPlayer() throws IOException {
        try (TestGame game = new TestGame()) {
            List<ModConfigEvent.Reloading> received = new ArrayList<>();
            // The listener is added before anything changes, so it counts only the reloads that
            // the save causes; the size check of 1 also fails if one save fires two reloads.
            ModLoadingContext.modEventBus("corpsebound").addListener(EventPriority.NORMAL, false, ModConfigEvent.Reloading.class, received::add);
            Screen screen = open(game);
            click(screen, category(screen, WATER));
            // One press of "+" on the strength row is expected to move the field's text to 1.01,
            // which the assertion two lines down pins.
            click(screen, rowButton(screen, STRENGTH, "+"));
            // The ON button of this row is clicked once, and the checks after the save expect
            // water physics to read false.
            click(screen, rowButton(screen, "Enable water physics", "ON"));
            assertEquals("1.01", field(screen, STRENGTH).getValue());
            // As a guest of the server (no integrated server), the client shows the packet arriving.
            ServerLifecycleHooks.setCurrentServer(null);
            try {
                click(screen, button(screen, "SAVE"));
            } finally {
                // This is restored in finally, so a failing click still leaves the integrated
                // server in place for the file read and for TestGame.close.
                ServerLifecycleHooks.setCurrentServer(game.server);
            }
            assertNull(game.minecraft.f_91080_, "a successful save leaves the screen");
            assertEquals(1.01, ServerConfig.WATER_CURRENT_STRENGTH.get());
            assertFalse(ServerConfig.WATER_PHYSICS.get());
            // The file is parsed from the world's serverconfig directory, so the save is checked
            // on disk and not only in memory.
            CommentedConfig file = TomlFormat.instance().createParser()
                    .parse(Files.readString(game.worldDir.resolve("serverconfig").resolve("corpsebound-server.toml")));
            assertEquals(1.01, (Double) file.get("corpseWater.currentStrength"));
            assertEquals(false, file.get("corpseWater.enabled"));
            assertEquals(1, received.size());
            // The reload carries the mod's own ServerConfig spec, and its data already holds both
            // changed values.
            assertSame(ServerConfig.SPEC, received.get(0).getConfig().getSpec());
            assertEquals(1.01, (Double) received.get(0).getConfig().getConfigData().get("corpseWater.currentStrength"));
            assertEquals(false, received.get(0).getConfig().getConfigData().get("corpseWater.enabled"));
        }
    }

    /** Rules: an out-of-range number shows its validation message and keeps Save disabled; a remote server's rules are read-only. */
    @Test
    void invalidAndReadOnlyValuesCannotBeSaved() {
        try (TestGame game = new TestGame()) {
            Screen screen = open(game);
            click(screen, category(screen, WATER));
            EditBox density = field(screen, DENSITY);
            // The click focuses the field, so the key presses that follow reach it.
            click(screen, density);
            screen.m_7933_(GLFW.GLFW_KEY_END, 0, 0);
            while (!density.getValue().isEmpty()) screen.m_7933_(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
            // A density of 5 is expected to be outside the allowed range, which the disabled Save
            // and the messages below confirm.
            screen.charTyped('5', 0);
            assertFalse(button(screen, "SAVE").f_93623_, "Save stays disabled");
            GuiGraphics graphics = new GuiGraphics();
            // The mouse is placed 5 pixels below the field's top edge at x 200, inside the field,
            // so the frame includes its tooltip.
            screen.m_88315_(graphics, 200, density.m_252907_() + 5, 0.0F);
            assertTrue(drawn(graphics, "tooltip").contains("This value is outside the allowed range."), drawn(graphics, "tooltip"));
            assertTrue(drawn(graphics, "text").contains("Check the red values before saving."));
            // Clicking the disabled Save must leave the same screen open and the density at 1.0.
            click(screen, button(screen, "SAVE"));
            assertSame(screen, game.minecraft.f_91080_);
            assertEquals(1.0, ServerConfig.WATER_DENSITY_MULTIPLIER.get());
            // The screen is cleared so the second half opens a fresh screen with no leftover
            // invalid input.
            game.minecraft.m_91152_(null);

            ServerLifecycleHooks.setCurrentServer(null);
            try {
                screen = open(game);
                click(screen, category(screen, WATER));
                assertFalse(rowButton(screen, "Enable water physics", "ON").f_93623_, "server rules of a remote server are read-only");
                GuiGraphics footer = new GuiGraphics();
                screen.m_88315_(footer, 0, 0, 0.0F);
                assertTrue(drawn(footer, "text").contains("Client settings; server rules are read-only"));
            } finally {
                ServerLifecycleHooks.setCurrentServer(game.server);
                // Clearing the screen here as well keeps an open read-only screen from carrying
                // over if an assertion fails.
                game.minecraft.m_91152_(null);
            }
        }
    }

    /** Opened as the mod list does, through the mod's ConfigScreenFactory. */
    private static Screen open(TestGame game) {
        // orElseThrow fails the test when the mod has registered no ConfigScreenFactory.
        Screen screen = ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class)
                .orElseThrow().screenFunction().apply(game.minecraft, null);
        game.minecraft.m_91152_(screen);
        return screen;
    }

    /** Scrolls the sidebar with the wheel until the category shows. */
    private static Button category(Screen screen, String label) {
        // There are at most 40 passes. Widgets are checked before each scroll, so a category that
        // is already visible is found without scrolling.
        for (int notch = 0; notch < 40; notch++) {
            for (AbstractWidget widget : screen.widgets()) {
                if (widget instanceof Button button && label.equals(button.getMessage().getString())) return button;
            }
            screen.m_6050_(20, 100, -1);
        }
        throw new AssertionError("no category " + label);
    }

    private static Button button(Screen screen, String label) {
        // The first matching widget wins, so a label shared by several buttons resolves to the
        // earliest one in widget order.
        return (Button) screen.widgets().stream().filter(w -> w instanceof Button && label.equals(w.getMessage().getString()))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + label));
    }

    private static EditBox field(Screen screen, String option) {
        // Fields are matched on the option name carried as their message, not on their current
        // value.
        return (EditBox) screen.widgets().stream().filter(w -> w instanceof EditBox && option.equals(w.getMessage().getString()))
                .findFirst().orElseThrow(() -> new AssertionError("no field " + option));
    }

    /** A control on an option's row, found by the row's label (trimmed to fit) drawn on the frame. */
    private static Button rowButton(Screen screen, String option, String label) {
        GuiGraphics graphics = new GuiGraphics();
        // The frame is rendered with the mouse at 0, 0 so that no hover tooltip adds extra text.
        screen.m_88315_(graphics, 0, 0, 0.0F);
        // Drawn labels may be trimmed: "Water-current str..." becomes "Water-current str", which
        // is a prefix of STRENGTH. The length guard stops short strings such as "ON" or "+" from
        // counting as prefixes.
        int rowY = graphics.drawn().stream().filter(d -> "text".equals(d.kind()) && d.subject() instanceof String text
                        && text.length() > 6 && option.startsWith(text.replace("...", "")))
                .findFirst().orElseThrow(() -> new AssertionError("no row " + option)).y();
        // The button must cover rowY within 20 pixels of its top; for example, a label drawn at y
        // 85 matches a button whose top is between 66 and 85.
        return (Button) screen.widgets().stream().filter(w -> w instanceof Button && label.equals(w.getMessage().getString())
                && w.m_252907_() <= rowY && rowY < w.m_252907_() + 20).findFirst().orElseThrow(() -> new AssertionError("no " + label + " on " + option));
    }

    private static void click(Screen screen, AbstractWidget widget) {
        // Mouse button 0 is used, and the offset of 2 keeps the point inside the widget, not on
        // its border.
        screen.mouseClicked(widget.m_252754_() + 2, widget.m_252907_() + 2, 0);
    }

    private static String drawn(GuiGraphics graphics, String kind) {
        // Joining with newlines and then turning every newline into a space lets a message that
        // was wrapped or split across draws still match one contains check.
        return String.join("\n", graphics.drawn().stream().filter(d -> kind.equals(d.kind())).map(d -> String.valueOf(d.subject())).toList())
                .replace('\n', ' ');
    }
}
