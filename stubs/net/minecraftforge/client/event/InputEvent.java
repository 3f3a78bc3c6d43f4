// Stand-in for the game's (or its loader's) net.minecraftforge.client.event.InputEvent, for corpsebound's build and runs.
package net.minecraftforge.client.event;

import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;

public class InputEvent extends net.minecraftforge.eventbus.api.Event {
    /** Posted for an attack (button 0), use (1) or pick-block (2) key click; cancelling stops the vanilla action. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends net.minecraftforge.client.event.InputEvent {
        private final int button;
        private final InteractionHand hand;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(int button, InteractionHand hand) {
            this.button = button;
            this.hand = hand;
        }

        public boolean isAttack() {
            return button == 0;
        }

        public boolean isUseItem() {
            return button == 1;
        }

        public boolean isPickBlock() {
            return button == 2;
        }

        public InteractionHand getHand() {
            return hand;
        }

        public void setSwingHand(boolean value) {
            swingHand = value;
        }
    }
}
