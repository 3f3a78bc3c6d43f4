/*
 * Shows a two-pane settings editor over one CorpseConfigSession: entries are grouped into
 * categories listed in a scrollable sidebar, and the selected category's entries are edited in the
 * right pane. Edits only change each entry's draft. refreshState lets Save through when the
 * session is dirty and valid, and saving runs asynchronously, with the saving flag gating controls
 * until the result is handed back on the client thread. Widgets are not patched in place:
 * scrolling, toggling, cycling, stepping, resetting and Enter all clear and rebuild them through
 * rebuildConfigWidgets, which recomputes the visible windows from the scroll offsets. register()
 * installs this screen as the mod's config screen factory.
 */
package dev.lanvabex.client;

import dev.lanvabex.LanvaBex;
import dev.lanvabex.client.config.CorpseConfigSession;
import dev.lanvabex.client.config.CorpseConfigText;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;
import org.lwjgl.glfw.GLFW;

public final class CorpseConfigScreen extends Screen {

    private static final int PAGE_MARGIN = 12;
    /**
     * HEADER_HEIGHT and FOOTER_HEIGHT bound the scrollable band: both slot counts subtract them,
     * and the wheel handler ignores positions above the header edge or inside the footer.
     */
    private static final int HEADER_HEIGHT = 66;
    private static final int FOOTER_HEIGHT = 62;
    private static final int CATEGORY_HEIGHT = 24;
    private static final int ROW_HEIGHT = 28;
    /**
     * Colours are ARGB with full alpha; ERROR replaces TEXT in an edit box whose entry fails
     * validation.
     */
    private static final int TEXT = 0xFFE2E8E9;
    private static final int MUTED_TEXT = 0xFF97A8AD;
    private static final int SIDEBAR_WIDTH = 164;
    private static final int ERROR = 0xFFFF8585;
    /**
     * Fixed sidebar order; collectCategories appends any category not listed here after these, in
     * the order it first met them.
     */
    private static final List<String> CATEGORY_ORDER = List.of(
            "client.display",
            "client.corpseInteraction",
            "server.corpseAutomation",
            "server.corpseContainers",
            "server.corpseDecay",
            "server.corpseBurial",
            "server.corpseCarrying",
            "server.ironAndBloodCompatibility",
            "client.fallback"
    );

    private final Screen parent;
    private final CorpseConfigSession session;
    private final List<Category> categories;
    /**
     * Edit boxes of the currently visible rows, keyed by entry so refreshState can recolour each
     * by validity; it also holds STRING_LIST boxes and is emptied on every rebuild.
     */
    private final Map<CorpseConfigSession.Entry, EditBox> numericFields = new LinkedHashMap<>();

    /**
     * Index into categories; selectedEntries and the title helpers read it whenever categories is
     * non-empty, so it must stay in range.
     */
    private int selectedCategory;
    /**
     * First visible sidebar button and first visible entry row; both are re-clamped on each
     * rebuild.
     */
    private int categoryScroll;
    private int entryScroll;
    private Button saveButton;
    private Button resetButton;
    /**
     * True from save() until the async result is handled; while set, m_7379_ does nothing, the
     * wheel falls back to super and controls are built with f_93623_ off.
     */
    private boolean saving;
    /**
     * Translation key shown in the footer in place of the scope line; a load error sets it at
     * construction, any edit clears it, and a failed save sets it.
     */
    private String statusKey;

    public CorpseConfigScreen(Screen parent) {
        super(text("title"));
        this.parent = parent;
        // Opened once per screen instance, so every rebuild edits the same session's drafts.
        this.session = CorpseConfigSession.open(Minecraft.m_91087_());
        this.categories = collectCategories();
        this.statusKey = session.loadError().orElse(null);
    }

    /**
     * Registers a factory that builds a fresh screen, with the previous screen as parent, each
     * time one is requested.
     */
    public static void register() {
        ModLoadingContext.get().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(CorpseConfigScreen::new)
        );
    }

    @Override
    protected void m_7856_() {
        // All widget creation goes through rebuildConfigWidgets, so this path and every later
        // rebuild produce the same layout.
        rebuildConfigWidgets();
    }

    private int sidebarWidth() {
        return SIDEBAR_WIDTH;
    }

    private int contentLeft() {
        return PAGE_MARGIN + sidebarWidth() + 10;
    }

    private int contentRight() {
        return f_96543_ - PAGE_MARGIN;
    }

    private int rowHeight() {
        return ROW_HEIGHT;
    }

    /**
     * Sidebar rows that fit between header and footer, at least one; e.g. with f_96544_ at 240,
     * (240 - 66 - 62 - 12) / 24 = 4.
     */
    private int visibleCategorySlots() {
        return Math.max(1, (f_96544_ - HEADER_HEIGHT - FOOTER_HEIGHT - PAGE_MARGIN) / CATEGORY_HEIGHT);
    }

    /**
     * Entry rows that fit, at least one, with a 14-pixel allowance; with f_96544_ at 240, (240 -
     * 66 - 62 - 14) / 28 = 3.
     */
    private int visibleEntrySlots() {
        return Math.max(1, (f_96544_ - HEADER_HEIGHT - FOOTER_HEIGHT - 14) / rowHeight());
    }

    private List<CorpseConfigSession.Entry> selectedEntries() {
        // Empty when no entries formed a category, so callers need not guard selectedCategory
        // themselves.
        return categories.isEmpty() ? List.of() : categories.get(selectedCategory).entries();
    }

    private void rebuildConfigWidgets() {
        // Starts from nothing: m_7522_(null), m_169413_() and clearing numericFields precede
        // re-adding every widget, so numericFields holds exactly the boxes added below.
        m_7522_(null);
        m_169413_();
        numericFields.clear();

        // Footer buttons sit 8 pixels into the footer band; Save and Reset are kept in fields for
        // refreshState, Cancel is not.
        var footerY = f_96544_ - FOOTER_HEIGHT + 8;
        saveButton = m_142416_(
                Button.m_253074_(upper("save"), button -> save())
                        .m_252987_(PAGE_MARGIN, footerY, 72, 20).m_253136_()
        );
        resetButton = m_142416_(
                Button.m_253074_(upper("reset"), button -> resetCategory())
                        .m_252987_(PAGE_MARGIN + 78, footerY, 72, 20).m_253136_()
        );
        Button cancel = m_142416_(
                Button.m_253074_(upper("cancel"), button -> m_7379_())
                        .m_252987_(f_96543_ - PAGE_MARGIN - 72, footerY, 72, 20).m_253136_()
        );
        // Cancel follows !saving, matching m_7379_, which also refuses to close while a save is
        // pending.
        cancel.f_93623_ = !saving;

        // Clamped on each rebuild because the slot count depends on f_96544_; e.g. 9 categories
        // and 4 slots allow offsets 0 to 5.
        categoryScroll = Mth.m_14045_(
                categoryScroll, 0, Math.max(0, categories.size() - visibleCategorySlots())
        );
        int categoryEnd = Math.min(categories.size(), categoryScroll + visibleCategorySlots());
        // Only the window from categoryScroll to categoryEnd gets buttons; each lambda captures
        // its own index, so a click selects that category.
        for (int index = categoryScroll; index < categoryEnd; index++) {
            int categoryIndex = index;
            var category = categories.get(index);
            var label = text("category." + category.id());
            // Positions are relative to the window's first row; the label is trimmed to 24 pixels
            // inside the sidebar, with the untrimmed label as tooltip.
            var button = m_142416_(new CategoryButton(
                    PAGE_MARGIN + 6, HEADER_HEIGHT + 8 + (index - categoryScroll) * CATEGORY_HEIGHT,
                    sidebarWidth() - 12, 20, trim(label, sidebarWidth() - 24),
                    ignored -> selectCategory(categoryIndex), index == selectedCategory
            ));
            button.m_257544_(Tooltip.m_257550_(label));
            button.f_93623_ = !saving;
        }

        var entries = selectedEntries();
        entryScroll = Mth.m_14045_(
                entryScroll, 0, Math.max(0, entries.size() - visibleEntrySlots())
        );
        int end = Math.min(entries.size(), entryScroll + visibleEntrySlots());
        for (int index = entryScroll; index < end; index++) {
            var entry = entries.get(index);
            // Row y is relative to the first visible entry, and controls sit 3 pixels below the
            // row top.
            int rowY = HEADER_HEIGHT + 8 + (index - entryScroll) * rowHeight();
            int controlY = rowY + 3;
            // BOOLEAN entries get an on/off toggle, ENUM a cycling button, STRING_LIST a wide edit
            // box, and any other type a numeric box between minus and plus steppers.
            if (entry.type() == CorpseConfigSession.ValueType.BOOLEAN) {
                var toggle = m_142416_(
                        Button.m_253074_(upper(Boolean.TRUE.equals(entry.draft()) ? "on" : "off"), button -> {
                                    // Flips the draft, treating a null draft as off so the first
                                    // click sets true, then rebuilds so the button label matches.
                                    entry.setDraft(!Boolean.TRUE.equals(entry.draft()));
                                    statusKey = null;
                                    rebuildConfigWidgets();
                                })
                                .m_252987_(contentRight() - 70, controlY, 58, 20).m_253136_()
                );
                toggle.f_93623_ = entry.editable() && !saving;
            } else if (entry.type() == CorpseConfigSession.ValueType.ENUM) {
                var cycle = m_142416_(
                        Button.m_253074_(enumLabel(entry.draft()), button -> cycle(entry))
                                .m_252987_(contentRight() - 140, controlY, 128, 20).m_253136_()
                );
                cycle.f_93623_ = entry.editable() && !saving;
                cycle.m_257544_(Tooltip.m_257550_(enumLabel(entry.draft())));
            } else if (entry.type() == CorpseConfigSession.ValueType.STRING_LIST) {
                int fieldWidth = listFieldWidth();
                var field = new EditBox(
                        f_96547_, contentRight() - fieldWidth - 12, controlY, fieldWidth, 20,
                        label(entry)
                );
                field.m_94199_(8192);
                field.m_94144_(entry.draftText());
                field.m_94202_(TEXT);
                field.m_94205_(MUTED_TEXT);
                field.m_94186_(entry.editable() && !saving);
                // Typing only calls refreshState instead of rebuilding, so this box object stays
                // in place while the user types and is recoloured by validity.
                field.m_94151_(value -> {
                    entry.setDraftText(value);
                    statusKey = null;
                    refreshState();
                });
                m_142416_(field);
                numericFields.put(entry, field);
            } else {
                // Numeric layout: minus at fieldX - 22, the 82-pixel box at fieldX, plus at fieldX
                // + 86, so the plus button ends at contentRight - 14.
                int fieldX = contentRight() - 118;
                var minus = m_142416_(
                        Button.m_253074_(Component.m_237113_("-"), button -> adjust(entry, -1))
                                .m_252987_(fieldX - 22, controlY, 18, 20).m_253136_()
                );
                minus.f_93623_ = entry.editable() && !saving;

                var field = new EditBox(f_96547_, fieldX, controlY, 82, 20, label(entry));
                field.m_94199_(32);
                field.m_94144_(entry.draftText());
                field.m_94202_(TEXT);
                field.m_94205_(MUTED_TEXT);
                field.m_94186_(entry.editable() && !saving);
                field.m_94151_(value -> {
                    entry.setDraftText(value);
                    statusKey = null;
                    refreshState();
                });
                m_142416_(field);
                numericFields.put(entry, field);

                var plus = m_142416_(
                        Button.m_253074_(Component.m_237113_("+"), button -> adjust(entry, 1))
                                .m_252987_(fieldX + 86, controlY, 18, 20).m_253136_()
                );
                plus.f_93623_ = entry.editable() && !saving;
            }
        }
        // Applies Save and Reset state and field colours to the freshly built widgets.
        refreshState();
    }

    private void refreshState() {
        if (saveButton != null) {
            // Save needs all three: no save pending, some draft changed, and every draft valid.
            saveButton.f_93623_ = !saving && session.dirty() && session.isValid();
            saveButton.m_93666_(upper(saving ? "saving" : "save"));
        }
        if (resetButton != null) {
            // Reset is offered if any entry in the selected category is editable, even when none
            // has changed.
            resetButton.f_93623_ = !saving && selectedEntries().stream()
                    .anyMatch(CorpseConfigSession.Entry::editable);
        }
        // An invalid draft turns its box text to ERROR; a valid one goes back to TEXT.
        numericFields.forEach((entry, field) ->
                field.m_94202_(entry.isValid() ? TEXT : ERROR));
    }

    private void selectCategory(int index) {
        selectedCategory = index;
        // A new category starts at its top row, since the old offset belongs to a different list.
        entryScroll = 0;
        rebuildConfigWidgets();
    }

    private void resetCategory() {
        // Only editable entries are reset; read-only ones keep their drafts.
        selectedEntries().stream()
                .filter(CorpseConfigSession.Entry::editable)
                .forEach(CorpseConfigSession.Entry::reset);
        statusKey = null;
        rebuildConfigWidgets();
    }

    private void cycle(CorpseConfigSession.Entry entry) {
        var values = entry.enumValues();
        if (values.isEmpty()) {
            return;
        }
        // indexOf gives -1 for a draft not in the list, so (-1 + 1) % size selects the first
        // value; from the last value it wraps, e.g. three values at index 2 give (2 + 1) % 3 = 0.
        int index = values.indexOf(entry.draft());
        entry.setDraft(values.get((index + 1) % values.size()));
        statusKey = null;
        rebuildConfigWidgets();
    }

    private void adjust(CorpseConfigSession.Entry entry, int direction) {
        // Stepping starts only from a valid draft; an invalid entry is left for the user to
        // correct in the box.
        if (!entry.isValid()) {
            return;
        }
        Object candidate;
        if (entry.type() == CorpseConfigSession.ValueType.INTEGER) {
            // Adds in long so a step past Integer.MAX_VALUE or below Integer.MIN_VALUE is refused
            // instead of wrapping.
            long number = ((Number) entry.draft()).longValue() + direction;
            if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
                return;
            }
            candidate = (int) number;
        } else {
            // Non-integers step by 0.1 for ids ending in gravity and 0.01 otherwise; BigDecimal
            // keeps decimal steps exact, e.g. 0.2 + 0.1 gives 0.3 rather than 0.30000000000000004.
            double step = entry.id().endsWith("gravity") ? 0.1D : 0.01D;
            candidate = BigDecimal.valueOf(((Number) entry.draft()).doubleValue())
                    .add(BigDecimal.valueOf(step).multiply(BigDecimal.valueOf(direction)))
                    .doubleValue();
        }
        // A candidate the valueSpec rejects is dropped and the draft stays as it was.
        if (!entry.valueSpec().test(candidate)) {
            return;
        }
        entry.setDraft(candidate);
        statusKey = null;
        rebuildConfigWidgets();
    }

    private void save() {
        // A second call while a save is pending is refused, and an invalid session is not saved.
        if (saving || !session.isValid()) {
            return;
        }
        // The flag is set and widgets rebuilt before the save starts, so the rebuilt controls
        // already reflect the pending save.
        saving = true;
        rebuildConfigWidgets();
        // The completion callback may run off the client thread, so its work is handed to the
        // client via execute before the screen is touched.
        session.save().whenComplete((result, failure) ->
                Minecraft.m_91087_().execute(() -> {
                    saving = false;
                    if (failure != null) {
                        // A thrown failure maps to the generic io_error key, whereas a result that
                        // reports no success shows its own message key.
                        LanvaBex.LOGGER.error("Could not save Corpsebound configuration", failure);
                        statusKey = "config.corpsebound.save.io_error";
                    } else if (result.success()) {
                        // On success the screen returns to its parent without rebuilding.
                        Minecraft.m_91087_().m_91152_(parent);
                        return;
                    } else {
                        statusKey = result.message();
                    }
                    rebuildConfigWidgets();
                }));
    }

    @Override
    public void m_7379_() {
        // While a save is pending the screen stays open until the callback either returns to the
        // parent or shows an error.
        if (!saving) {
            Minecraft.m_91087_().m_91152_(parent);
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The wheel goes to super while saving, for zero delta, or outside the band between header
        // and footer.
        if (saving || delta == 0.0D || mouseY < HEADER_HEIGHT || mouseY >= f_96544_ - FOOTER_HEIGHT) {
            return super.m_6050_(mouseX, mouseY, delta);
        }

        // A positive delta moves the window toward the start of the list.
        int direction = delta > 0.0D ? -1 : 1;
        if (mouseX >= PAGE_MARGIN && mouseX < PAGE_MARGIN + sidebarWidth()) {
            categoryScroll = Mth.m_14045_(
                    categoryScroll + direction, 0,
                    Math.max(0, categories.size() - visibleCategorySlots())
            );
        } else if (mouseX >= contentLeft() && mouseX < contentRight()) {
            // Entries scroll two rows per notch and categories one; both clamp so the last window
            // is full when the list is long enough.
            entryScroll = Mth.m_14045_(
                    entryScroll + direction * 2, 0,
                    Math.max(0, selectedEntries().size() - visibleEntrySlots())
            );
        } else {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        rebuildConfigWidgets();
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);

        int contentLeft = contentLeft();
        int contentRight = contentRight();

        graphics.m_280653_(f_96547_, text("title"), f_96543_ / 2, 12, 0xFFFFFF);
        graphics.m_280614_(f_96547_, text("categories"), PAGE_MARGIN + 6, HEADER_HEIGHT - 32, 0xFFFFFF, true);

        graphics.m_280056_(f_96547_, selectedCategoryTitle(), contentLeft + 4, HEADER_HEIGHT - 32, 0xFFFFFF, true);
        // The description is cut to a single line of the content width minus 8, with at least 1
        // passed as the limit.
        graphics.m_280056_(
                f_96547_, trimToWidth(selectedCategoryDescription(), Math.max(1, contentRight - contentLeft - 8)),
                contentLeft + 4, HEADER_HEIGHT - 18, MUTED_TEXT, false
        );

        var entries = selectedEntries();
        int rowY = HEADER_HEIGHT + 8;
        int start = entryScroll;
        // Uses the same row window as rebuildConfigWidgets, so labels line up with their controls.
        int end = Math.min(entries.size(), start + visibleEntrySlots());
        CorpseConfigSession.Entry hoveredEntry = null;
        for (int index = start; index < end; index++) {
            var entry = entries.get(index);
            int y = rowY + (index - start) * rowHeight();
            // Space kept free for the control on the right: list fields need their width plus 24,
            // other controls a fixed 170.
            int controlWidth = entry.type() == CorpseConfigSession.ValueType.STRING_LIST
                    ? listFieldWidth() + 24 : 170;
            graphics.m_280056_(
                    f_96547_, trimToWidth(label(entry).getString(), contentRight - contentLeft - controlWidth),
                    contentLeft + 4, y + 9, 0xFFFFFF, true
            );
            // The hovered row is only recorded here; its tooltip is drawn after super so it lands
            // on top of the widgets.
            if (mouseX >= contentLeft && mouseX < contentRight
                    && mouseY >= y && mouseY < y + rowHeight()) {
                hoveredEntry = entry;
            }
        }

        // Footer priority: a status key first, then the invalid notice, then the session's server
        // target scope.
        Component footer = statusKey != null
                ? CorpseConfigText.get(statusKey)
                : !session.isValid() ? text("invalid")
                : text("scope." + session.serverTarget().name().toLowerCase(Locale.ROOT));
        graphics.m_280056_(
                f_96547_, trimToWidth(footer.getString(), f_96543_ - PAGE_MARGIN * 2), PAGE_MARGIN,
                f_96544_ - FOOTER_HEIGHT + 36,
                statusKey == null && session.isValid() ? MUTED_TEXT : ERROR, false
        );

        // refreshState runs every frame, so Save and field colours track changes made without a
        // rebuild.
        refreshState();
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (hoveredEntry != null) {
            renderEntryTooltip(graphics, hoveredEntry, mouseX, mouseY);
        }
    }

    private int listFieldWidth() {
        // Half the content width, held within 60 to 288; e.g. a 400-pixel content area gives 200.
        return Math.max(60, Math.min(288, (contentRight() - contentLeft()) / 2));
    }

    private void renderEntryTooltip(GuiGraphics graphics, CorpseConfigSession.Entry entry,
                                    int mouseX, int mouseY) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Wrap width is the screen width minus 32, held within 80 to 320.
        int tooltipWidth = Math.max(80, Math.min(320, f_96543_ - 32));
        lines.addAll(f_96547_.m_92923_(label(entry), tooltipWidth));
        lines.addAll(f_96547_.m_92923_(
                text("option." + entry.id() + ".description"), tooltipWidth
        ));
        lines.addAll(f_96547_.m_92923_(
                text("default", displayValue(entry.defaultValue())), tooltipWidth
        ));
        // A range line is added only when the spec reports a range.
        if (entry.valueSpec().getRange() != null) {
            lines.addAll(f_96547_.m_92923_(
                    text("range", entry.valueSpec().getRange().toString()), tooltipWidth
            ));
        }
        if (!entry.editable()) {
            lines.addAll(f_96547_.m_92923_(text("read_only"), tooltipWidth));
        }
        // A validation error, if any, comes last and in red.
        entry.validationError().ifPresent(error ->
                lines.addAll(f_96547_.m_92923_(CorpseConfigText.get(error).m_6881_()
                        .m_130940_(ChatFormatting.RED), tooltipWidth)));
        graphics.m_280245_(f_96547_, lines, mouseX, mouseY);
    }

    private String trimToWidth(String value, int maxWidth) {
        if (f_96547_.m_92895_(value) <= maxWidth) {
            return value;
        }
        String suffix = "...";
        int end = value.length();
        // Drops characters from the end until the prefix plus "..." fits; if nothing fits, the
        // loop reaches zero and only "..." is returned.
        while (end > 0 && f_96547_.m_92895_(value.substring(0, end) + suffix) > maxWidth) {
            end--;
        }
        return end == 0 ? suffix : value.substring(0, end) + suffix;
    }

    /**
     * Used for sidebar labels; the result is a plain literal built from value.getString() with a
     * single ellipsis character, so any styling of value is lost.
     */
    private Component trim(Component value, int maxWidth) {
        if (f_96547_.m_92852_(value) <= maxWidth) {
            return value;
        }
        return Component.m_237113_(
                f_96547_.m_92834_(value.getString(), Math.max(0, maxWidth - f_96547_.m_92895_("…"))) + "…"
        );
    }

    private static Component label(CorpseConfigSession.Entry entry) {
        return text("option." + entry.id());
    }

    private static Component enumLabel(Object value) {
        // Enum constants are translated by their lower-cased name under enum.; any other value is
        // shown as its string form.
        return value instanceof Enum<?> constant
                ? text("enum." + constant.name().toLowerCase(Locale.ROOT))
                : Component.m_237113_(String.valueOf(value));
    }

    /**
     * Formats a default value for the tooltip: enums and booleans as translated labels, anything
     * else through String.valueOf.
     */
    private static Object displayValue(Object value) {
        if (value instanceof Enum<?>) {
            return enumLabel(value);
        }
        if (value instanceof Boolean bool) {
            return text(bool ? "on" : "off");
        }
        return String.valueOf(value);
    }

    private static Component text(String suffix, Object... args) {
        return CorpseConfigText.get("gui.corpsebound.config." + suffix, args);
    }

    private String selectedCategoryTitle() {
        // Falls back to fixed English text when there are no categories.
        return categories.isEmpty() ? "CONFIGURATION"
                : text("category." + categories.get(selectedCategory).id())
                .getString().toUpperCase(Locale.ROOT);
    }

    private String selectedCategoryDescription() {
        return categories.isEmpty() ? "Review and tune Corpsebound's settings."
                : text("category." + categories.get(selectedCategory).id() + ".description").getString();
    }

    private static Component upper(String suffix) {
        // Buttons show the translated text upper-cased as a plain literal, so any styling is lost.
        return Component.m_237113_(text(suffix).getString().toUpperCase(Locale.ROOT));
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter triggers a rebuild that re-creates every box from its entry's draftText, and the
        // key is consumed rather than passed to super.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            rebuildConfigWidgets();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private List<Category> collectCategories() {
        Map<String, List<CorpseConfigSession.Entry>> grouped = new LinkedHashMap<>();
        for (var entry : session.entries()) {
            String categoryId;
            // Client entries are sorted into a category by their last path segment, with unknown
            // names going to client.fallback; server entries use their first segment, e.g. a path
            // starting with corpseDecay goes to server.corpseDecay, so paths must be non-empty.
            if (entry.scope() == CorpseConfigSession.Scope.CLIENT) {
                categoryId = switch (entry.path().get(entry.path().size() - 1)) {
                    case "enabled", "renderStyle", "farSimulationDistance" -> "client.display";
                    case "lootInput" -> "client.corpseInteraction";
                    default -> "client.fallback";
                };
            } else {
                categoryId = "server." + entry.path().get(0);
            }
            grouped.computeIfAbsent(categoryId, ignored -> new ArrayList<>()).add(entry);
        }

        List<Category> result = new ArrayList<>();
        // Listed categories come out in CATEGORY_ORDER with entries sorted by translated label;
        // remove leaves only unlisted groups, which are appended with entries unsorted, in
        // insertion order.
        for (String key : CATEGORY_ORDER) {
            var entries = grouped.remove(key);
            if (entries != null) {
                entries.sort(Comparator.comparing(entry -> label(entry).getString()));
                result.add(new Category(key, entries));
            }
        }
        grouped.forEach((key, entries) -> result.add(new Category(key, entries)));
        return result;
    }

    private record Category(String id, List<CorpseConfigSession.Entry> entries) {
    }

    private static final class CategoryButton extends Button {
        private final boolean selected;

        CategoryButton(int x, int y, int width, int height, Component label, OnPress press,
                       boolean selected) {
            super(x, y, width, height, label, press, f_252438_);
            this.selected = selected;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.m_87963_(graphics, mouseX, mouseY, partialTick);
            // A selected button gets a one-pixel line of colour -1 across its top and bottom rows,
            // drawn after the normal rendering.
            if (selected) {
                graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + 1, -1);
                graphics.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1, m_252754_() + f_93618_,
                        m_252907_() + f_93619_, -1);
            }
        }
    }
}
