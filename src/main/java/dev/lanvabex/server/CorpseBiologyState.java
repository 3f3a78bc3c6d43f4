/*
 * Holds per-corpse biology flags and scales and saves them in a nested Biology compound. The
 * timing checks compare ticks since death with a delay the caller passes in. Flies apply to
 * rotten, human and animal corpses. Fresh decay applies only to human and animal corpses, and
 * beginFreshDecay latches it so it fires once. load repairs missing or invalid values instead of
 * failing.
 */
package dev.lanvabex.server;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

final class CorpseBiologyState {

    enum Kind { NONE, ROTTEN, HUMAN, ANIMAL, SKELETON }

    Kind kind = Kind.NONE;

    double healthScale = 1D;

    boolean bones;

    boolean singlePortion;

    boolean lootAllowed;

    boolean initialized;

    boolean freshDecayDone;

    boolean fliesAttempted;

    boolean maggotsDone;

    /**
     * Transient: save does not write it, and load resets it to false.
     */
    boolean spawnEffect;

    ResourceLocation fallbackMeat;

    boolean cookedAtDeath;

    boolean hideEligible;

    double hideScale = 1D;

    ResourceLocation fallbackHide;

    /**
     * Rotten corpses wait rotDelay, while human and animal corpses wait burialDelay. NONE,
     * SKELETON and uninitialized states never get flies. fliesAttempted is not checked here.
     */
    boolean flyDue(long deathTime, long gameTime, long rotDelay, long burialDelay) {
        if (!initialized || kind != Kind.ROTTEN && kind != Kind.HUMAN && kind != Kind.ANIMAL) return false;
        return elapsed(deathTime, gameTime, kind == Kind.ROTTEN ? rotDelay : burialDelay);
    }

    boolean decayDue(long deathTime, long gameTime, long burialDelay) {
        return initialized && !freshDecayDone && (kind == Kind.HUMAN || kind == Kind.ANIMAL)
                && elapsed(deathTime, gameTime, burialDelay);
    }

    /**
     * Checks and latches in one step: the first due call sets freshDecayDone and returns true.
     * Later calls return false because decayDue then fails.
     */
    boolean beginFreshDecay(long deathTime, long gameTime, long burialDelay) {
        if (!decayDue(deathTime, gameTime, burialDelay)) return false;

        freshDecayDone = true;
        return true;
    }

    private static boolean elapsed(long deathTime, long gameTime, long delay) {
        // A game time earlier than the death time never counts as elapsed, and a negative delay
        // counts as zero.
        return gameTime >= deathTime && gameTime - deathTime >= Math.max(0L, delay);
    }

    void save(CompoundTag all) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Kind", kind.name());
        tag.m_128347_("HealthScale", healthScale);
        tag.m_128379_("Bones", bones);
        tag.m_128379_("SinglePortion", singlePortion);
        tag.m_128379_("LootAllowed", lootAllowed);
        tag.m_128379_("Initialized", initialized);
        tag.m_128379_("FreshDecayDone", freshDecayDone);
        tag.m_128379_("FliesAttempted", fliesAttempted);
        tag.m_128379_("MaggotsDone", maggotsDone);
        if (fallbackMeat != null) tag.m_128359_("FallbackMeat", fallbackMeat.toString());
        tag.m_128379_("CookedAtDeath", cookedAtDeath);
        tag.m_128379_("HideEligible", hideEligible);
        tag.m_128347_("HideScale", hideScale);
        if (fallbackHide != null) tag.m_128359_("FallbackHide", fallbackHide.toString());
        all.m_128365_("Biology", tag);
    }

    void load(CompoundTag all) {
        CompoundTag tag = all.m_128469_("Biology");
        // An unrecognized kind name falls back to NONE instead of aborting the load.
        try { kind = Kind.valueOf(tag.m_128461_("Kind")); } catch (IllegalArgumentException ignored) { kind = Kind.NONE; }
        double scale = tag.m_128459_("HealthScale");
        // A missing key reads as 0, so an absent or invalid scale becomes 1.
        healthScale = Double.isFinite(scale) && scale > 0D ? scale : 1D;
        bones = tag.m_128471_("Bones");
        singlePortion = tag.m_128471_("SinglePortion");
        lootAllowed = tag.m_128471_("LootAllowed");
        initialized = tag.m_128471_("Initialized");
        freshDecayDone = tag.m_128471_("FreshDecayDone");
        fliesAttempted = tag.m_128471_("FliesAttempted");
        // Tags saved without MaggotsDone derive it: it is true for initialized rotten corpses, or
        // when fresh decay has already run.
        maggotsDone = tag.m_128441_("MaggotsDone")
                ? tag.m_128471_("MaggotsDone")
                : initialized && kind == Kind.ROTTEN || freshDecayDone;
        fallbackMeat = tag.m_128441_("FallbackMeat") ? ResourceLocation.m_135820_(tag.m_128461_("FallbackMeat")) : null;
        cookedAtDeath = tag.m_128471_("CookedAtDeath");
        hideEligible = tag.m_128471_("HideEligible");
        double hide = tag.m_128459_("HideScale");
        // The hide scale gets the same repair, plus a cap of 128.
        hideScale = Double.isFinite(hide) && hide > 0D ? Math.min(128D, hide) : 1D;
        fallbackHide = tag.m_128441_("FallbackHide") ? ResourceLocation.m_135820_(tag.m_128461_("FallbackHide")) : null;
        spawnEffect = false;
    }
}
