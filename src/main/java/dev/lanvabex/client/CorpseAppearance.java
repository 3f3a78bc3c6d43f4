/*
 * Holds an immutable description of how a corpse is drawn: its skin texture, its arm and
 * outer-layer flags, the armour and held items it shows, an optional live entity to take its look
 * from, and at most one captured model visual plus optional blood when built through the
 * with-methods. Each with-method returns a new record that changes one aspect and copies the rest.
 * Order of calls matters: the polar bear and generic entity setters clear blood, so blood applied
 * before them is lost, while the humanoid setter keeps it.
 */
package dev.lanvabex.client;

import dev.lanvabex.client.render.CapturedEntityVisual;
import dev.lanvabex.client.render.CapturedHumanoidBloodVisual;
import dev.lanvabex.client.render.CapturedHumanoidVisual;
import dev.lanvabex.client.render.CapturedPolarBearVisual;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * The texture component is the one drawn; the three visual setters overwrite it with the captured
 * visual's own texture so the two stay in step.
 */
public record CorpseAppearance(
		ResourceLocation texture,
		boolean slimArms,
		boolean mainArmLeft,
		boolean jacketVisible,
		boolean leftSleeveVisible,
		boolean rightSleeveVisible,
		boolean leftPantsLegVisible,
		boolean rightPantsLegVisible,
		boolean hatVisible,
		// Live entity the corpse's look is taken from; may be null.
		LivingEntity visualSource,
		// The dead entity's worn armour and held items.
		ItemStack headItem,
		ItemStack chestItem,
		ItemStack legsItem,
		ItemStack feetItem,
		ItemStack mainHandItem,
		ItemStack offhandItem,
		CapturedHumanoidVisual capturedVisual,
		CapturedPolarBearVisual capturedPolarBearVisual,
		CapturedEntityVisual capturedEntityVisual,
		CapturedHumanoidBloodVisual capturedBloodVisual
) {

	/**
	 * Builds an appearance without blood by passing null as the last component, for callers that
	 * have no blood data.
	 */
	public CorpseAppearance(
			ResourceLocation texture,
			boolean slimArms,
			boolean mainArmLeft,
			boolean jacketVisible,
			boolean leftSleeveVisible,
			boolean rightSleeveVisible,
			boolean leftPantsLegVisible,
			boolean rightPantsLegVisible,
			boolean hatVisible,
			LivingEntity visualSource,
			ItemStack headItem,
			ItemStack chestItem,
			ItemStack legsItem,
			ItemStack feetItem,
			ItemStack mainHandItem,
			ItemStack offhandItem,
			CapturedHumanoidVisual capturedVisual,
			CapturedPolarBearVisual capturedPolarBearVisual,
			CapturedEntityVisual capturedEntityVisual
	) {
		this(texture, slimArms, mainArmLeft,
				jacketVisible, leftSleeveVisible, rightSleeveVisible,
				leftPantsLegVisible, rightPantsLegVisible, hatVisible,
				visualSource,
				headItem, chestItem, legsItem, feetItem, mainHandItem, offhandItem,
				capturedVisual, capturedPolarBearVisual, capturedEntityVisual, null);
	}

	/**
	 * A null replacement keeps the current texture instead of clearing it. Every other component,
	 * including the live entity and any captured visual, is carried over, so the new texture can
	 * differ from a captured visual's texture.
	 */
	public CorpseAppearance withTexture(ResourceLocation replacement) {
		return new CorpseAppearance(
				replacement == null ? texture : replacement, slimArms, mainArmLeft,
				jacketVisible, leftSleeveVisible, rightSleeveVisible,
				leftPantsLegVisible, rightPantsLegVisible, hatVisible,
				visualSource, headItem, chestItem, legsItem, feetItem,
				mainHandItem, offhandItem, capturedVisual, capturedPolarBearVisual,
				capturedEntityVisual, capturedBloodVisual);
	}

	// Keeps everything but the live entity reference.
	public CorpseAppearance withoutVisualSource() {
		// When there is no live entity, nothing would change, so the same instance is returned
		// rather than a new copy.
		if (visualSource == null) {
			return this;
		}
		return new CorpseAppearance(
				texture, slimArms, mainArmLeft,
				jacketVisible, leftSleeveVisible, rightSleeveVisible,
				leftPantsLegVisible, rightPantsLegVisible, hatVisible,
				null, headItem, chestItem, legsItem, feetItem,
				mainHandItem, offhandItem,
				capturedVisual, capturedPolarBearVisual, capturedEntityVisual,
				capturedBloodVisual);
	}

	public CorpseAppearance withPolarBearVisual(CapturedPolarBearVisual replacement) {
		// A null visual leaves the record untouched, so any existing captured visual, blood and
		// live entity all remain.
		if (replacement == null) {
			return this;
		}
		// Replaces the other captured visuals, the blood and the live entity reference.
		return new CorpseAppearance(
				replacement.texture(), slimArms, mainArmLeft,
				jacketVisible, leftSleeveVisible, rightSleeveVisible,
				leftPantsLegVisible, rightPantsLegVisible, hatVisible,
				null, headItem, chestItem, legsItem, feetItem,
				mainHandItem, offhandItem, null, replacement, null, null);
	}

	/**
	 * Unlike the polar bear and generic entity setters, this keeps the current blood visual,
	 * because blood is stored as a humanoid visual. It still drops the live entity and the other
	 * two captured visuals, and a null argument returns this unchanged.
	 */
	public CorpseAppearance withHumanoidVisual(CapturedHumanoidVisual replacement) {
		if (replacement == null) {
			return this;
		}
		return new CorpseAppearance(
				replacement.texture(), slimArms, mainArmLeft,
				jacketVisible, leftSleeveVisible, rightSleeveVisible,
				leftPantsLegVisible, rightPantsLegVisible, hatVisible,
				null, headItem, chestItem, legsItem, feetItem,
				mainHandItem, offhandItem, replacement, null, null,
				capturedBloodVisual);
	}

	/**
	 * Clears the humanoid and polar bear visuals, the blood and the live entity, so only this
	 * visual and its texture remain; a null argument returns this unchanged.
	 */
	public CorpseAppearance withEntityVisual(CapturedEntityVisual replacement) {
		if (replacement == null) {
			return this;
		}
		return new CorpseAppearance(
				replacement.texture(), slimArms, mainArmLeft,
				jacketVisible, leftSleeveVisible, rightSleeveVisible,
				leftPantsLegVisible, rightPantsLegVisible, hatVisible,
				null, headItem, chestItem, legsItem, feetItem,
				mainHandItem, offhandItem, null, null, replacement, null);
	}

	// Drops the captured model visuals while keeping texture, equipment and blood.
	public CorpseAppearance withoutCapturedVisuals() {
		// The live entity reference is kept here, unlike the visual setters, so the corpse can
		// still draw from it once the captured visuals are gone.
		return new CorpseAppearance(
				texture, slimArms, mainArmLeft,
				jacketVisible, leftSleeveVisible, rightSleeveVisible,
				leftPantsLegVisible, rightPantsLegVisible, hatVisible,
				visualSource, headItem, chestItem, legsItem, feetItem,
				mainHandItem, offhandItem, null, null, null, capturedBloodVisual);
	}

	public CorpseAppearance withEquipment(
			ItemStack head, ItemStack chest, ItemStack legs, ItemStack feet,
			ItemStack mainHand, ItemStack offhand
	) {
		// Each of the six stacks goes through copyOrEmpty, so a null slot becomes empty and later
		// changes to the caller's stacks don't alter this corpse.
		return new CorpseAppearance(
				texture, slimArms, mainArmLeft,
				jacketVisible, leftSleeveVisible, rightSleeveVisible,
				leftPantsLegVisible, rightPantsLegVisible, hatVisible,
				visualSource,
				copyOrEmpty(head), copyOrEmpty(chest), copyOrEmpty(legs),
				copyOrEmpty(feet), copyOrEmpty(mainHand), copyOrEmpty(offhand),
				capturedVisual, capturedPolarBearVisual, capturedEntityVisual,
				capturedBloodVisual);
	}

	public CorpseAppearance withBloodVisual(CapturedHumanoidBloodVisual replacement) {
		// A null or empty blood visual keeps the current one, so this method can add or replace
		// blood but never clear it.
		if (replacement == null || replacement.isEmpty()) {
			return this;
		}
		return new CorpseAppearance(
				texture, slimArms, mainArmLeft,
				jacketVisible, leftSleeveVisible, rightSleeveVisible,
				leftPantsLegVisible, rightPantsLegVisible, hatVisible,
				visualSource,
				headItem, chestItem, legsItem, feetItem, mainHandItem, offhandItem,
				capturedVisual, capturedPolarBearVisual, capturedEntityVisual,
				replacement);
	}

	// Copies the stack so later changes to the source don't reach the corpse;
	// null and empty stacks become the shared empty stack.
	private static ItemStack copyOrEmpty(ItemStack stack) {
		return stack == null || stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();
	}

}
