/*
 * Draws a paged container screen for a CorpseMenu. The background is stitched together from the
 * 256x256 generic chest texture, and paging works through "<" and ">" buttons or the scroll wheel.
 * The constructor copies its layout numbers from the menu. m_7286_ draws the loot area at the
 * current page's row count, pads it to the menu's fixed visible row count, and draws the player
 * inventory section below. Every page change goes through changePage: the menu must accept it
 * first, and only then is 0 (back) or 1 (forward) passed to m_105208_ with the menu's f_38840_.
 * Button state is recomputed every frame and after each page change.
 */
package dev.lanvabex.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.lanvabex.server.CorpseMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class CorpseScreen extends AbstractContainerScreen<CorpseMenu> {

    /**
     * Every background piece is cut from this one sheet, so each scaled blit declares a 256x256
     * texture size.
     */
    private static final ResourceLocation VANILLA_CONTAINER =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/container/generic_54.png");
    private static final int VANILLA_TEXT = 0x404040;
    /**
     * An 18-pixel square cut from (7, 17) of the sheet. It holds the 1-pixel border around a
     * 16-pixel slot, which is why drawVanillaSlot shifts each frame up and left by 1.
     */
    private static final int SLOT_FRAME_U = 7;
    private static final int SLOT_FRAME_V = 17;
    private static final int SLOT_FRAME_SIZE = 18;
    /**
     * Thickness in pixels of the sidebar's edges and corners in the nine-slice drawing of
     * drawVanillaSidebarPanel.
     */
    private static final int PANEL_BORDER = 4;
    private static final int VANILLA_CONTENT_HEIGHT = 222;

    /**
     * Both stay null until m_7856_ runs, which is why updatePageButtons returns early while either
     * is null.
     */
    private Button previousPage;
    private Button nextPage;

    public CorpseScreen(CorpseMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = menu.imageWidth();
        this.f_97727_ = menu.imageHeight();
        this.f_97728_ = menu.lootX();
        this.f_97729_ = 6;
        this.f_97730_ = menu.playerInventoryX();
        // The second label drawn in m_280003_ uses this y. For example, 6 visible rows give 20 +
        // 108 = 128.
        this.f_97731_ = 20 + menu.visibleRows() * 18;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The buttons sit 144 and 162 pixels into the 176-pixel main panel, 2 pixels down, at
        // 14x14. The next button's right edge is therefore flush with the panel edge (162 + 14 =
        // 176).
        previousPage = m_142416_(Button.m_253074_(Component.m_237113_("<"), button -> changePage(-1))
                .m_252987_(f_97735_ + f_97732_.baseTextureX() + 144, f_97736_ + 2, 14, 14)
                .m_253136_());
        nextPage = m_142416_(Button.m_253074_(Component.m_237113_(">"), button -> changePage(1))
                .m_252987_(f_97735_ + f_97732_.baseTextureX() + 162, f_97736_ + 2, 14, 14)
                .m_253136_());
        // Sets visibility before the first frame so paging buttons don't flash on a single-page
        // corpse.
        updatePageButtons();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Runs every frame so the buttons follow the menu's page, page count and pending flag even
        // when these change outside changePage.
        updatePageButtons();
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableBlend();
        // The sidebar fills the strip from the left offset to baseTextureX. The main panel starts
        // right after it, so the two never overlap.
        if (f_97732_.equipmentSlotsVisible()) {
            drawVanillaSidebarPanel(graphics);
        }
        int mainX = f_97735_ + f_97732_.baseTextureX();
        // Each slot row is 18 pixels plus a 17-pixel title band. For example, with 4 rows on the
        // current page and 6 visible rows, the heights are 89 and 125.
        int pageUpperHeight = f_97732_.currentPageRows() * 18 + 17;
        int fixedUpperHeight = f_97732_.visibleRows() * 18 + 17;

        graphics.m_280218_(VANILLA_CONTAINER, mainX, f_97736_, 0, 0, 176, pageUpperHeight);
        // A short last page leaves a gap here, 36 pixels in the example above. Filling it keeps
        // the player section at the same y on every page.
        int blankHeight = fixedUpperHeight - pageUpperHeight;
        if (blankHeight > 0) {
            // Stretches the single 176x1 texel row at v = 8 down the gap, so the gap shows plain
            // panel without slot frames.
            graphics.m_280411_(VANILLA_CONTAINER, mainX, f_97736_ + pageUpperHeight, 176, blankHeight, 0, 8, 176, 1, 256, 256);
        }
        // Copies the player inventory section from v = 126. It is 96 pixels tall and ends at the
        // sheet's 222-pixel content edge.
        graphics.m_280218_(VANILLA_CONTAINER, mainX, f_97736_ + fixedUpperHeight, 0, 126, 176, 96);

        // These y values must match the equipment slot positions in the menu. Four frames are
        // spaced 18 pixels apart, and after a 4-pixel gap come two more at 94 and 112.
        if (f_97732_.equipmentSlotsVisible()) {
            drawVanillaSlot(graphics, 18);
            drawVanillaSlot(graphics, 36);
            drawVanillaSlot(graphics, 54);
            drawVanillaSlot(graphics, 72);
            drawVanillaSlot(graphics, 94);
            drawVanillaSlot(graphics, 112);
        }
        RenderSystem.disableBlend();
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, VANILLA_TEXT, false);
        graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, VANILLA_TEXT, false);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        // Uses the same fixed height as the background, so scrolling over the blank padding of a
        // short page still turns pages.
        int upperHeight = f_97732_.visibleRows() * 18 + 17;
        int mainX = f_97735_ + f_97732_.baseTextureX();
        boolean overCorpseLoot = mouseX >= mainX && mouseX < mainX + 176
                && mouseY >= f_97736_ && mouseY < f_97736_ + upperHeight;
        // With one page, when the cursor is outside the loot area, or on a zero delta, the event
        // falls through to the inherited handling.
        if (f_97732_.pageCount() > 1 && overCorpseLoot && scrollDelta != 0.0D) {
            // A positive delta (scrolling up) goes back one page, and a negative delta goes
            // forward.
            changePage(scrollDelta > 0.0D ? -1 : 1);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollDelta);
    }

    private void drawVanillaSlot(GuiGraphics graphics, int slotY) {
        graphics.m_280218_(VANILLA_CONTAINER,
                f_97735_ + f_97732_.equipmentX() - 1, f_97736_ + slotY - 1,
                SLOT_FRAME_U, SLOT_FRAME_V, SLOT_FRAME_SIZE, SLOT_FRAME_SIZE);
    }

    /**
     * Nine-slice drawing. A 1x1 texel at (4, 128) is stretched over the interior. 1-pixel strips
     * of the sheet's top, bottom, left and right borders are stretched along each edge. Each 4x4
     * corner is copied unscaled from (0,0), (172,0), (0,218) and (172,218).
     */
    private void drawVanillaSidebarPanel(GuiGraphics graphics) {
        int panelX = f_97735_;
        int panelWidth = f_97732_.baseTextureX();
        // Stops 1 pixel short of imageHeight. The bottom edge and corners are drawn ending at this
        // height.
        int panelHeight = f_97732_.imageHeight() - 1;
        int interiorWidth = panelWidth - PANEL_BORDER * 2;
        int interiorHeight = panelHeight - PANEL_BORDER * 2;
        graphics.m_280411_(VANILLA_CONTAINER, panelX + PANEL_BORDER, f_97736_ + PANEL_BORDER,
                interiorWidth, interiorHeight, PANEL_BORDER, 128, 1, 1, 256, 256);
        graphics.m_280411_(VANILLA_CONTAINER, panelX + PANEL_BORDER, f_97736_,
                interiorWidth, PANEL_BORDER, PANEL_BORDER, 0, 1, PANEL_BORDER, 256, 256);
        graphics.m_280411_(VANILLA_CONTAINER, panelX + PANEL_BORDER, f_97736_ + panelHeight - PANEL_BORDER,
                interiorWidth, PANEL_BORDER, PANEL_BORDER, 218, 1, PANEL_BORDER, 256, 256);
        graphics.m_280411_(VANILLA_CONTAINER, panelX, f_97736_ + PANEL_BORDER,
                PANEL_BORDER, interiorHeight, 0, PANEL_BORDER, PANEL_BORDER, 1, 256, 256);
        graphics.m_280411_(VANILLA_CONTAINER, panelX + panelWidth - PANEL_BORDER, f_97736_ + PANEL_BORDER,
                PANEL_BORDER, interiorHeight, 172, PANEL_BORDER, PANEL_BORDER, 1, 256, 256);
        graphics.m_280218_(VANILLA_CONTAINER, panelX, f_97736_,
                0, 0, PANEL_BORDER, PANEL_BORDER);
        graphics.m_280218_(VANILLA_CONTAINER, panelX + panelWidth - PANEL_BORDER, f_97736_,
                172, 0, PANEL_BORDER, PANEL_BORDER);
        graphics.m_280218_(VANILLA_CONTAINER, panelX, f_97736_ + panelHeight - PANEL_BORDER,
                0, 218, PANEL_BORDER, PANEL_BORDER);
        graphics.m_280218_(VANILLA_CONTAINER, panelX + panelWidth - PANEL_BORDER,
                f_97736_ + panelHeight - PANEL_BORDER, 172, 218, PANEL_BORDER, PANEL_BORDER);
    }

    private void changePage(int direction) {
        // If the menu refuses, for example at a first or last page or during a pending transition,
        // nothing is sent and the button state is left as it is.
        if (!f_97732_.requestPageChange(direction)) return;
        // Skips the send when f_96541_ or its f_91072_ is not available, but still refreshes the
        // buttons below.
        if (f_96541_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, direction < 0 ? 0 : 1);
        }
        // Refreshing at once disables both buttons while the menu reports a pending transition, so
        // a double click can't queue two changes.
        updatePageButtons();
    }

    private void updatePageButtons() {
        if (previousPage == null || nextPage == null) return;
        boolean paged = f_97732_.pageCount() > 1;
        previousPage.f_93624_ = paged;
        nextPage.f_93624_ = paged;
        // Hidden with one page. With several pages, both are shown but disabled until the pending
        // transition ends.
        boolean ready = paged && !f_97732_.pageTransitionPending();
        previousPage.f_93623_ = ready && f_97732_.page() > 0;
        // For example, with 3 pages on page index 2, 2 + 1 < 3 is false, so only the previous
        // button stays enabled.
        nextPage.f_93623_ = ready && f_97732_.page() + 1 < f_97732_.pageCount();
    }
}
