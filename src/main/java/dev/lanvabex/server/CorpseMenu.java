/*
 * Builds the menu for looting a corpse: a 54-slot grid indexed by page, an optional six-slot
 * equipment panel, then the player's 27 inventory slots and 9 hotbar slots. On the server the grid
 * is a PagedGeneralContainer that maps each visible index to page * 54 + index in the corpse's
 * general container. On the client it is a plain 54-slot SimpleContainer, built from a row count
 * and a flag read from the opening buffer. A page change starts with requestPageChange on the
 * client, is applied on the server by a button id through m_6366_ and setServerPage, and returns
 * to the client through the synchronized DataSlot, which clears the pending request. Each click
 * and shift-click runs inside a nesting-aware loot transaction that compares the tracked corpse's
 * loot count before and after and passes any drop to CorpseRotHazards.infest.
 */
package dev.lanvabex.server;

import dev.lanvabex.ModMenus;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Paged corpse container shared by all supported row counts.
 *
 * A large corpse is not collapsed into one container. The server keeps every
 * item and exposes six rows at a time.
 */
public final class CorpseMenu extends AbstractContainerMenu {
    /**
     * imageWidth is this plus baseTextureX, so 176 without the equipment panel and 210 with it.
     */
    public static final int BASE_TEXTURE_WIDTH = 176;
    public static final int EQUIPMENT_PANEL_WIDTH = 34;

    /**
     * Button ids handled by m_6366_; each moves the server page by one in its direction.
     */
    public static final int PREVIOUS_PAGE_BUTTON = 0;
    public static final int NEXT_PAGE_BUTTON = 1;

    /**
     * Armor slots are 18 apart; the main hand sits 22 below the feet slot, so the hands are set
     * off from the armor column.
     */
    public static final int HEAD_Y = 18;
    public static final int CHEST_Y = 36;
    public static final int LEGS_Y = 54;
    public static final int FEET_Y = 72;
    public static final int MAIN_HAND_Y = 94;
    public static final int OFF_HAND_Y = 112;

    public static final int CONTENT_Y = 18;

    // Equipment slots sit in a separate panel to the left of the loot grid.
    public static final int EQUIPMENT_X = 8;
    /**
     * 9 * 6 = 54, which is both the minimum size checked for the grid container and the number of
     * page-relative slots added.
     */
    public static final int SLOTS_PER_ROW = 9;
    public static final int ROWS_PER_PAGE = 6;
    public static final int SLOTS_PER_PAGE = SLOTS_PER_ROW * ROWS_PER_PAGE;
    public static final int SLOT_SPACING = 18;
    private static final int PLAYER_HOTBAR_GAP = 4;
    /**
     * Applies only with the equipment panel: one loot row gives a vanilla height of 114 + 18 =
     * 132, which is raised to 138.
     */
    private static final int SIDEBAR_MIN_HEIGHT = 138;

    /**
     * Row counts from both constructors and from the client buffer are clamped to 1..3640; 3640
     * rows give 32760 slots over 607 pages.
     */
    private static final int MAX_GENERAL_ROWS = 3640;
    private final Container generalInventory;
    private final Container equipmentInventory;
    /**
     * Non-null only for server construction. requestPageChange refuses when it is set and
     * setServerPage refuses when it is null, so each side runs only its own half of paging.
     */
    private final @Nullable PagedGeneralContainer pagedGeneralInventory;
    /**
     * Null on the client, where isFor is always false and both loot tracking and the growth
     * refresh are skipped.
     */
    private final @Nullable UUID corpseId;
    /**
     * Fixed at construction; if the corpse later holds more rows, the shift-click path queues a
     * menu refresh instead of changing this value.
     */
    private final int generalRows;
    private final int generalSlotCount;
    /**
     * Row count of the first page, min(6, generalRows); it fixes the layout height, while
     * currentPageRows can be smaller on the last page.
     */
    private final int visibleRows;
    private final int pageCount;
    private final boolean equipmentSlotsVisible;
    private final int baseTextureX;
    private final int lootX;
    private final int playerInventoryX;
    private final int imageWidth;
    /**
     * Menu indices run 0-53 for the grid, 54-59 for equipment when shown, then 27 inventory slots
     * and 9 hotbar slots. With the panel hidden, equipmentMenuStart is -1 and the player slots
     * start at 54.
     */
    private final int equipmentMenuStart;
    private final int equipmentMenuEnd;
    private final int playerInventoryStart;
    private final int playerHotbarStart;
    private final int playerInventoryY;
    private final int vanillaImageHeight;
    private final int imageHeight;
    private final DataSlot synchronizedPage;
    /**
     * Zero-based. On the server only setServerPage writes it; on the client only
     * acceptSynchronizedPage does.
     */
    private int page;

    // Page requested on the client and not yet confirmed by the server, or -1
    // when none is pending. A stale synchronized value must not override it.
    private int requestedPage = -1;

    // Nesting depth of loot transactions. A quick-move performed inside one
    // clicked() call belongs to the same transaction.
    private int lootTransactionDepth;
    /**
     * Read only while trackedLoot is non-null; it holds the outermost transaction's starting loot
     * count.
     */
    private long lootBeforeTransaction;
    private @Nullable ServerCorpseRecord trackedLoot;

    /** Client construction from synchronized layout metadata. */
    public CorpseMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        // Reads the row count and then the equipment flag; this order must match what the server
        // writes when it opens the menu.
        this(containerId, playerInventory, readClientLayout(extraData));
    }

    private CorpseMenu(int containerId, Inventory playerInventory, ClientLayout clientLayout) {
        this(
                containerId,
                playerInventory,
                clientLayout.general(),
                clientLayout.equipment(),
                null,
                clientLayout.rows(),
                clientLayout.equipmentSlotsVisible()
        );
    }

    /** Server construction. */
    public CorpseMenu(
            int containerId,
            Inventory playerInventory,
            CorpseInventory corpseInventory,
            UUID corpseId,
            int rows,
            boolean equipmentSlotsVisible
    ) {
        // Wrapping the corpse inventory makes every grid slot resolve against the current page
        // instead of the first 54 stacks.
        this(
                containerId,
                playerInventory,
                new PagedGeneralContainer(corpseInventory),
                corpseInventory.equipmentContainer(),
                corpseId,
                rows,
                equipmentSlotsVisible
        );
    }

    private CorpseMenu(
            int containerId,
            Inventory playerInventory,
            Container generalInventory,
            Container equipmentInventory,
            @Nullable UUID corpseId,
            int requestedRows,
            boolean equipmentSlotsVisible
    ) {
        super(ModMenus.CORPSE.get(), containerId);
        // Example: a requested 0 becomes 1, so there is always at least one row and one page.
        this.generalRows = clamp(requestedRows, 1, MAX_GENERAL_ROWS);
        this.generalSlotCount = generalRows * SLOTS_PER_ROW;
        // Only the container size is checked here; the real row count may be larger, because
        // paging covers the rest.
        if (generalInventory.m_6643_() < SLOTS_PER_PAGE) {
            throw new IllegalArgumentException("Corpse page inventory needs 54 visible slots");
        }
        if (equipmentInventory.m_6643_() < 6) {
            throw new IllegalArgumentException("Corpse equipment inventory needs 6 slots");
        }

        this.generalInventory = generalInventory;
        this.equipmentInventory = equipmentInventory;
        // The instanceof test is what separates the two sides: only the server passes a
        // PagedGeneralContainer.
        this.pagedGeneralInventory = generalInventory instanceof PagedGeneralContainer paged ? paged : null;
        this.corpseId = corpseId;
        this.equipmentSlotsVisible = equipmentSlotsVisible;
        // With the panel, baseTextureX is 34, so both the loot grid and the player inventory start
        // at x 42 and the image is 210 wide; without it they start at x 8.
        this.baseTextureX = equipmentSlotsVisible ? EQUIPMENT_PANEL_WIDTH : 0;
        this.lootX = baseTextureX + EQUIPMENT_X;
        this.playerInventoryX = baseTextureX + EQUIPMENT_X;
        this.imageWidth = BASE_TEXTURE_WIDTH + baseTextureX;

        // Example: 14 rows give visibleRows 6 and pageCount (14 + 5) / 6 = 3.
        this.visibleRows = Math.min(ROWS_PER_PAGE, generalRows);
        this.pageCount = rowsFor(generalRows, ROWS_PER_PAGE);

        // Example: 3 visible rows put the player inventory at y 31 + 54 = 85 and give a vanilla
        // height of 114 + 54 = 168.
        this.playerInventoryY = 31 + visibleRows * SLOT_SPACING;
        this.vanillaImageHeight = 114 + visibleRows * SLOT_SPACING;
        this.imageHeight = equipmentSlotsVisible
                ? Math.max(vanillaImageHeight, SIDEBAR_MIN_HEIGHT)
                : vanillaImageHeight;

        // Keeps the current zero-based page in sync between server and client.
        synchronizedPage = m_38895_(new DataSlot() {
            @Override
            public int m_6501_() {
                return page;
            }

            @Override
            public void m_6422_(int value) {
                acceptSynchronizedPage(value);
            }
        });

        // Both containers are opened for the player here and are closed for the same player in
        // m_6877_.
        generalInventory.m_5856_(playerInventory.f_35978_);
        equipmentInventory.m_5856_(playerInventory.f_35978_);

        // Indices 0 through 53 are page-relative. The paged container resolves
        // the current page whenever one of these slots is accessed.
        for (int slot = 0; slot < SLOTS_PER_PAGE; slot++) {
            // Example: local slot 10 is column 1, row 1, so it sits at x lootX + 18 and y 36.
            m_38897_(new PagedCorpseSlot(
                    this,
                    generalInventory,
                    slot,
                    lootX + (slot % SLOTS_PER_ROW) * SLOT_SPACING,
                    CONTENT_Y + (slot / SLOTS_PER_ROW) * SLOT_SPACING
            ));
        }

        // When the panel is shown this is 54, the first index after the grid.
        this.equipmentMenuStart = equipmentSlotsVisible ? f_38839_.size() : -1;
        if (equipmentSlotsVisible) {
            // Indices 0 to 3 run head, chest, legs, feet; moveToEmptyArmorSlot relies on the same
            // mapping.
            m_38897_(new ArmorCorpseSlot(equipmentInventory, 0, EQUIPMENT_X, HEAD_Y, EquipmentSlot.HEAD, InventoryMenu.f_39693_));
            m_38897_(new ArmorCorpseSlot(equipmentInventory, 1, EQUIPMENT_X, CHEST_Y, EquipmentSlot.CHEST, InventoryMenu.f_39694_));
            m_38897_(new ArmorCorpseSlot(equipmentInventory, 2, EQUIPMENT_X, LEGS_Y, EquipmentSlot.LEGS, InventoryMenu.f_39695_));
            m_38897_(new ArmorCorpseSlot(equipmentInventory, 3, EQUIPMENT_X, FEET_Y, EquipmentSlot.FEET, InventoryMenu.f_39696_));
            m_38897_(new CorpseSlot(equipmentInventory, 4, EQUIPMENT_X, MAIN_HAND_Y));

            // The offhand slot shows the vanilla shield icon when empty.
            CorpseSlot offhand = new CorpseSlot(equipmentInventory, 5, EQUIPMENT_X, OFF_HAND_Y);
            offhand.setBackground(InventoryMenu.f_39692_, InventoryMenu.f_39697_);
            m_38897_(offhand);
        }
        this.equipmentMenuEnd = f_38839_.size();

        // Uses player inventory indices 9 to 35 (column + (row + 1) * 9), so row 0 holds indices 9
        // to 17.
        this.playerInventoryStart = f_38839_.size();
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < SLOTS_PER_ROW; ++column) {
                m_38897_(new Slot(
                        playerInventory,
                        column + (row + 1) * SLOTS_PER_ROW,
                        playerInventoryX + column * SLOT_SPACING,
                        playerInventoryY + row * SLOT_SPACING
                ));
            }
        }
        this.playerHotbarStart = f_38839_.size();
        // The hotbar, player indices 0 to 8, sits 3 * 18 + 4 = 58 below the top of the inventory
        // rows.
        int hotbarY = playerInventoryY + 3 * SLOT_SPACING + PLAYER_HOTBAR_GAP;
        for (int column = 0; column < SLOTS_PER_ROW; ++column) {
            m_38897_(new Slot(playerInventory, column, playerInventoryX + column * SLOT_SPACING, hotbarY));
        }
    }

    public int generalRows() {
        return generalRows;
    }

    public int generalSlotCount() {
        return generalSlotCount;
    }

    /**
     * Example: a last page with 2 rows gives 18, so local slots 18 to 53 are inactive.
     */
    public int currentPageSlotCount() {
        return currentPageRows() * SLOTS_PER_ROW;
    }

    public int visibleRows() {
        return visibleRows;
    }

    public boolean equipmentSlotsVisible() {
        return equipmentSlotsVisible;
    }

    public int baseTextureX() {
        return baseTextureX;
    }

    /** Left edge of the loot grid. */
    public int lootX() {
        return lootX;
    }

    public int playerInventoryX() {
        return playerInventoryX;
    }

    public int imageWidth() {
        return imageWidth;
    }

    public int equipmentX() {
        return EQUIPMENT_X;
    }

    public int pageCount() {
        return pageCount;
    }

    public int page() {
        return page;
    }

    /**
     * True between requesting a page change and receiving the server's page.
     * During that interval the visible slots still belong to the old page, so
     * accepting clicks would modify the wrong stacks.
     */
    public boolean pageTransitionPending() {
        return requestedPage >= 0;
    }

    public int currentPageRows() {
        // Example: 14 rows on page 2 leave 14 - 12 = 2 rows. The floor of 1 keeps the count
        // positive even when page is out of step with generalRows.
        int remaining = generalRows - page * ROWS_PER_PAGE;
        return Math.max(1, Math.min(ROWS_PER_PAGE, remaining));
    }

    public int playerInventoryY() {
        return playerInventoryY;
    }

    public int vanillaImageHeight() {
        return vanillaImageHeight;
    }

    public int imageHeight() {
        return imageHeight;
    }

    /**
     * Covers the grid and the equipment panel, meaning every index before the player inventory.
     */
    public boolean isCorpseMenuSlot(int menuSlot) {
        return menuSlot >= 0 && menuSlot < playerInventoryStart;
    }

    public boolean isEquipmentMenuSlot(int menuSlot) {
        return equipmentSlotsVisible
                && menuSlot >= equipmentMenuStart
                && menuSlot < equipmentMenuEnd;
    }

    public boolean isFor(UUID requestedCorpseId) {
        // False on the client, where corpseId is null.
        return corpseId != null && corpseId.equals(requestedCorpseId);
    }

    /**
     * Client-side page request. Clears the visible slots right away and waits
     * for the server to confirm the new page.
     */
    public boolean requestPageChange(int direction) {
        // Returns false on the server, which has the paged container, and while a request is
        // pending, so only one page request is in flight at a time.
        if (pagedGeneralInventory != null || pageTransitionPending()) {
            return false;
        }
        if (direction != -1 && direction != 1) {
            return false;
        }

        // Example: page 0 with direction -1 gives -1, which is rejected, as is pageCount with
        // direction +1 on the last page.
        int requestedPage = page + direction;
        if (requestedPage < 0 || requestedPage >= pageCount) {
            return false;
        }

        this.requestedPage = requestedPage;
        // Only the client copy of the visible stacks is emptied; no server stack changes.
        generalInventory.m_6211_();
        return true;
    }

    /**
     * Commit a validated page change on the server. Only the visible window
     * moves; no item is created or destroyed by menu navigation.
     */
    private boolean setServerPage(int requestedPage) {
        // Guards against a client asking past either end; for example, the previous button on page
        // 0 asks for -1 and changes nothing.
        if (pagedGeneralInventory == null || requestedPage < 0 || requestedPage >= pageCount) {
            return false;
        }

        page = requestedPage;
        // Both are updated: page is read by the DataSlot and currentPageRows, and the container's
        // page resolves the slots.
        pagedGeneralInventory.setPage(requestedPage);
        // Runs after both updates, so it sees the new page.
        m_182423_();
        return true;
    }

    /**
     * Accept a synchronized page value if it is in range and matches any
     * pending request.
     */
    private void acceptSynchronizedPage(int requestedPage) {
        // Example: after asking for page 2, a late value of 1 is ignored; when 2 arrives, page
        // becomes 2 and the pending mark is cleared.
        if (requestedPage < 0 || requestedPage >= pageCount) {
            return;
        }
        if (pageTransitionPending() && requestedPage != this.requestedPage) {
            return;
        }
        this.page = requestedPage;
        this.requestedPage = -1;
    }

    @Override
    public boolean m_6366_(Player player, int buttonId) {
        // Unknown ids return false, as do moves that setServerPage rejects.
        boolean changed = switch (buttonId) {
            case PREVIOUS_PAGE_BUTTON -> setServerPage(page - 1);
            case NEXT_PAGE_BUTTON -> setServerPage(page + 1);
            default -> false;
        };
        return changed;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Both containers must allow the player, so the menu stays valid only while each backing
        // container does.
        return generalInventory.m_6542_(player) && equipmentInventory.m_6542_(player);
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        generalInventory.m_5785_(player);
        equipmentInventory.m_5785_(player);
    }

    /**
     * Shift-click, grouped into a single loot transaction. Player stacks go to
     * empty armor slots first, then the visible page, then the rest of the
     * corpse storage.
     */
    @Override
    public ItemStack m_7648_(Player player, int menuSlot) {
        // The finally block keeps the depth counter balanced even when the move throws.
        beginLootTransaction(player);
        try {
            return moveLootStack(player, menuSlot);
        } finally {
            endLootTransaction(player);
        }
    }

    private ItemStack moveLootStack(Player player, int menuSlot) {
        // Indices outside the slot list, negative or too large, move nothing.
        if (menuSlot < 0 || menuSlot >= f_38839_.size()) {
            return ItemStack.f_41583_;
        }

        Slot source = f_38839_.get(menuSlot);
        // Empty slots and inactive paged slots (pending page change or rows past the last page)
        // move nothing.
        if (!source.m_6657_() || !source.m_6659_()) {
            return ItemStack.f_41583_;
        }

        ItemStack sourceStack = source.m_7993_();
        // This copy gives the count to compare after the move and the stack returned when
        // something moved.
        ItemStack original = sourceStack.m_41777_();

        if (menuSlot < playerInventoryStart) {
            // Stacks from the grid or equipment go to the player slots, searched from the end of
            // the list.
            if (!m_38903_(sourceStack, playerInventoryStart, f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else {
            // Stacks of this one item are never shift-clicked into the corpse; CorpseSlot refuses
            // it as well.
            if (sourceStack.m_150930_(Items.f_42680_)) {
                return ItemStack.f_41583_;
            }
            boolean moved = moveToEmptyArmorSlot(sourceStack);
            if (!sourceStack.m_41619_()) {
                // The limit is the current page's slot count, so on a 2-row last page only local
                // slots 0 to 17 are tried.
                moved |= m_38903_(sourceStack, 0, currentPageSlotCount(), false);
            }
            // Whatever did not fit on the visible page goes into the rest of the corpse storage;
            // this runs only on the server.
            if (!sourceStack.m_41619_() && pagedGeneralInventory != null) {
                int before = sourceStack.m_41613_();
                ItemStack remainder = pagedGeneralInventory.insertGeneral(sourceStack);
                // The remainder is a separate stack, so the source is shrunk by the count actually
                // inserted.
                int inserted = before - remainder.m_41613_();
                if (inserted > 0) {
                    sourceStack.m_41774_(inserted);
                    moved = true;
                    // Runs when the corpse now reports more rows than this menu was built with;
                    // the refresh needs a live server player and a corpse id.
                    if (pagedGeneralInventory.generalRows() > generalRows
                            && player instanceof ServerPlayer serverPlayer
                            && corpseId != null
                            && serverPlayer.m_20194_() != null) {
                        ServerCorpseManager.queueMenuRefreshAfterGrowth(serverPlayer, corpseId);
                    }
                }
            }
            // When nothing went into the corpse, the stack moves between the player's main
            // inventory and hotbar: main slots go to the hotbar and hotbar slots go to the main
            // inventory.
            if (!moved) {
                if (menuSlot < playerHotbarStart) {
                    if (!m_38903_(sourceStack, playerHotbarStart, f_38839_.size(), false)) {
                        return ItemStack.f_41583_;
                    }
                } else if (!m_38903_(sourceStack, playerInventoryStart, playerHotbarStart, false)) {
                    return ItemStack.f_41583_;
                }
            }
        }

        // A fully moved stack leaves the source set to empty; a partial move only marks the slot
        // changed.
        if (sourceStack.m_41619_()) {
            source.m_5852_(ItemStack.f_41583_);
        } else {
            source.m_6654_();
        }
        // An unchanged count means nothing moved, so empty is returned and the take callback below
        // is skipped.
        if (sourceStack.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }
        source.m_142406_(player, sourceStack);
        return original;
    }

    /**
     * Ignores clicks on inactive slots and wraps every other click in a loot
     * transaction.
     */
    @Override
    public void m_150399_(int menuSlot, int button, ClickType clickType, Player player) {
        // Indices outside the list, such as clicks outside the window, still go to the default
        // handling; only clicks on inactive slots are dropped.
        if (menuSlot >= 0 && menuSlot < f_38839_.size() && !f_38839_.get(menuSlot).m_6659_()) {
            return;
        }
        beginLootTransaction(player);
        try {
            super.m_150399_(menuSlot, button, clickType, player);
        } finally {
            endLootTransaction(player);
        }
    }

    /**
     * Snapshot the rotting loot count once for a whole interaction.
     */
    private void beginLootTransaction(Player player) {
        // Only the outermost call takes a snapshot. A quick-move started by a click sees a depth
        // of 1 and joins the click's transaction.
        if (lootTransactionDepth++ != 0) {
            return;
        }
        // Tracking needs a server player and a corpse id; otherwise trackedLoot stays null and the
        // end step does nothing.
        trackedLoot = player instanceof ServerPlayer serverPlayer && corpseId != null
                ? ServerCorpseManager.trackedRottenLoot(serverPlayer, corpseId)
                : null;
        if (trackedLoot != null) {
            lootBeforeTransaction = trackedLoot.lootItemCount();
        }
    }

    private void endLootTransaction(Player player) {
        // Only the outermost end acts, and only when a record was tracked at the start.
        if (--lootTransactionDepth != 0 || trackedLoot == null) {
            return;
        }
        ServerCorpseRecord corpse = trackedLoot;
        trackedLoot = null;
        // Example: 40 loot items before and 32 after give 8. The cast holds because a record is
        // tracked only for a ServerPlayer.
        long difference = lootBeforeTransaction - corpse.lootItemCount();
        if (difference != 0L) {
            CorpseRotHazards.infest((ServerPlayer) player, corpse, difference);
        }
    }

    /**
     * Puts armor into its matching equipment slot only when the panel is shown and that slot is
     * empty; an occupied slot is never swapped or merged.
     */
    private boolean moveToEmptyArmorSlot(ItemStack stack) {
        if (!equipmentSlotsVisible) {
            return false;
        }
        EquipmentSlot equipmentSlot = LivingEntity.m_147233_(stack);
        int equipmentIndex = switch (equipmentSlot) {
            case HEAD -> 0;
            case CHEST -> 1;
            case LEGS -> 2;
            case FEET -> 3;
            default -> -1;
        };
        if (equipmentIndex < 0) {
            return false;
        }
        // Example: a chestplate maps to index 1, so with the panel shown it targets menu slot 54 +
        // 1 = 55.
        int menuSlot = equipmentMenuStart + equipmentIndex;
        if (f_38839_.get(menuSlot).m_6657_()) {
            return false;
        }
        return m_38903_(stack, menuSlot, menuSlot + 1, false);
    }

    private static ClientLayout readClientLayout(FriendlyByteBuf extraData) {
        // The client clamps again, so a bad buffer value cannot give a row count outside 1..3640.
        int rows = clamp(extraData.m_130242_(), 1, MAX_GENERAL_ROWS);
        boolean equipmentSlotsVisible = extraData.readBoolean();
        // The client containers have exactly the minimum sizes that the constructor checks: 54 and
        // 6.
        return new ClientLayout(
                new SimpleContainer(SLOTS_PER_PAGE),
                new SimpleContainer(6),
                rows,
                equipmentSlotsVisible
        );
    }

    private static int rowsFor(int count, int perRow) {
        // Ceiling division with a floor of 1: 13 rows over 6 give (13 + 5) / 6 = 3 pages, and 0
        // gives 1.
        return Math.max(1, (count + perRow - 1) / perRow);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Reports a fixed size of 54 and translates each local index through absoluteSlot. Indices
     * past the end of the backing container read as empty and ignore writes and removals.
     */
    private static final class PagedGeneralContainer implements Container {
        private final CorpseInventory owner;
        private final Container backing;
        private int page;

        private PagedGeneralContainer(CorpseInventory owner) {
            this.owner = owner;
            this.backing = owner.generalContainer();
        }

        private ItemStack insertGeneral(ItemStack stack) {
            return owner.insertGeneral(stack);
        }

        private int generalRows() {
            return owner.visibleGeneralRows();
        }

        private void setPage(int page) {
            // A negative page is floored at 0; the menu's range checks stop out-of-range pages
            // before they reach here.
            this.page = Math.max(0, page);
        }

        @Override
        public int m_6643_() {
            return SLOTS_PER_PAGE;
        }

        @Override
        public boolean m_7983_() {
            // Only the current page is checked, so other pages may still hold items when this
            // returns true.
            for (int slot = 0; slot < SLOTS_PER_PAGE; slot++) {
                if (!m_8020_(slot).m_41619_()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ItemStack m_8020_(int slot) {
            int absolute = absoluteSlot(slot);
            return absolute < 0 ? ItemStack.f_41583_ : backing.m_8020_(absolute);
        }

        @Override
        public ItemStack m_7407_(int slot, int amount) {
            int absolute = absoluteSlot(slot);
            return absolute < 0 ? ItemStack.f_41583_ : backing.m_7407_(absolute, amount);
        }

        @Override
        public ItemStack m_8016_(int slot) {
            int absolute = absoluteSlot(slot);
            return absolute < 0 ? ItemStack.f_41583_ : backing.m_8016_(absolute);
        }

        @Override
        public void m_6836_(int slot, ItemStack stack) {
            int absolute = absoluteSlot(slot);
            if (absolute >= 0) {
                backing.m_6836_(absolute, stack);
            }
        }

        /**
         * Limits, change marking, validity and open/close go straight to the whole backing
         * container, not to the page.
         */
        @Override
        public int m_6893_() {
            return backing.m_6893_();
        }

        @Override
        public void m_6596_() {
            backing.m_6596_();
        }

        @Override
        public boolean m_6542_(Player player) {
            return backing.m_6542_(player);
        }

        @Override
        public void m_5856_(Player player) {
            backing.m_5856_(player);
        }

        @Override
        public void m_5785_(Player player) {
            backing.m_5785_(player);
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            int absolute = absoluteSlot(slot);
            return absolute >= 0 && backing.m_7013_(absolute, stack);
        }

        @Override
        public boolean m_271862_(Container destination, int slot, ItemStack stack) {
            int absolute = absoluteSlot(slot);
            return absolute >= 0 && backing.m_271862_(destination, absolute, stack);
        }

        /**
         * Clears only the current page's slots, leaving stacks on other pages untouched.
         */
        @Override
        public void m_6211_() {
            for (int slot = 0; slot < SLOTS_PER_PAGE; slot++) {
                int absolute = absoluteSlot(slot);
                if (absolute >= 0) {
                    backing.m_6836_(absolute, ItemStack.f_41583_);
                }
            }
        }

        private int absoluteSlot(int localSlot) {
            if (localSlot < 0 || localSlot >= SLOTS_PER_PAGE) {
                return -1;
            }

            // Computed as a long so that a large page cannot overflow. Example: a backing size of
            // 100 on page 1 maps local 45 to 99, while local 46 gives 100 and returns -1.
            long absolute = page * (long) SLOTS_PER_PAGE + localSlot;
            return absolute >= backing.m_6643_() ? -1 : (int) absolute;
        }
    }

    private record ClientLayout(
            SimpleContainer general,
            SimpleContainer equipment,
            int rows,
            boolean equipmentSlotsVisible
    ) {
    }

    /**
     * Refuses the one excluded item and otherwise leaves the decision to the container's own check
     * for this index.
     */
    private static class CorpseSlot extends Slot {
        private CorpseSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return !stack.m_150930_(Items.f_42680_) && f_40218_.m_7013_(m_150661_(), stack);
        }
    }

    /**
     * Corpse slot that is inactive while a page change is pending or when it
     * lies beyond the rows of the current page.
     */
    private static final class PagedCorpseSlot extends CorpseSlot {
        private final CorpseMenu menu;
        private final int localSlot;

        private PagedCorpseSlot(CorpseMenu menu, Container container, int slot, int x, int y) {
            super(container, slot, x, y);
            this.menu = menu;
            this.localSlot = slot;
        }

        @Override
        public boolean m_6659_() {
            // Example: on a 2-row last page, local slot 20 is inactive, and every grid slot is
            // inactive while a page change is pending.
            return !menu.pageTransitionPending() && localSlot < menu.currentPageSlotCount();
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // Placing and taking both require the slot to be active, so no stack can enter or
            // leave a slot that is out of date or past the page.
            return m_6659_() && super.m_5857_(stack);
        }

        @Override
        public boolean m_8010_(Player player) {
            return m_6659_() && super.m_8010_(player);
        }
    }

    /**
     * Accepts only a stack whose equipment slot matches the expected one, and both limit overrides
     * hold it to a single item.
     */
    private static final class ArmorCorpseSlot extends CorpseSlot {
        private final EquipmentSlot expected;

        private ArmorCorpseSlot(Container container, int slot, int x, int y,
                                EquipmentSlot expected, ResourceLocation emptyIcon) {
            super(container, slot, x, y);
            this.expected = expected;
            setBackground(InventoryMenu.f_39692_, emptyIcon);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return !stack.m_150930_(Items.f_42680_)
                    && LivingEntity.m_147233_(stack) == expected
                    && f_40218_.m_7013_(m_150661_(), stack);
        }

        @Override
        public int m_6641_() {
            return 1;
        }

        @Override
        public int m_5866_(ItemStack stack) {
            return 1;
        }
    }
}
