/*
 * When the "firstperson" mod is loaded, registers a reflective proxy for its ActivationHandler
 * interface. The proxy answers preventFirstperson with whether ClientCorpseManager reports the
 * local player as carrying. The body of register runs at most once per class load, and any
 * reflective or linkage failure is logged as a warning.
 */
package dev.lanvabex.client;

import dev.lanvabex.LanvaBex;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

@OnlyIn(Dist.CLIENT)
public final class FirstPersonModelCarryCompat {

    /**
     * Set before the reflective calls, so a failed registration is not attempted again.
     */
    private static boolean registered;
    /**
     * Keeps a reference to the registered proxy. It is reset to null if registration fails.
     */
    private static Object activationHandler;

    private FirstPersonModelCarryCompat() {}

    public static void register() {
        if (registered || !ModList.get().isLoaded("firstperson")) {
            return;
        }
        registered = true;
        try {
            Class<?> api = Class.forName("dev.tr7zw.firstperson.api.FirstPersonAPI");
            Class<?> handlerType = Class.forName("dev.tr7zw.firstperson.api.ActivationHandler");
            Method registerHandler = api.getMethod("registerPlayerHandler", Object.class);
            // The carry state is read again on every preventFirstperson call. toString, hashCode
            // and equals are given identity behaviour, and any other method returns null.
            activationHandler = Proxy.newProxyInstance(handlerType.getClassLoader(), new Class<?>[]{handlerType},
                    (proxy, method, arguments) -> switch (method.getName()) {
                        case "preventFirstperson" -> isLocalPlayerCarrying();
                        case "toString" -> "CorpseboundFirstPersonCarryHandler";
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> arguments != null && arguments.length == 1 && proxy == arguments[0];
                        default -> null;
                    });
            registerHandler.invoke(null, activationHandler);
            LanvaBex.LOGGER.info("Enabled FirstPerson Model corpse carry compatibility");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            activationHandler = null;
            LanvaBex.LOGGER.warn("FirstPerson Model is present but its public activation API is incompatible; Corpsebound will keep its ordinary first-person hand renderer", exception);
        }
    }

    private static boolean isLocalPlayerCarrying() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Returns false when there is no local player yet.
        return player != null && ClientCorpseManager.isPlayerCarrying(player.m_20148_());
    }
}
