/*
 * Enumerates two ragdoll render styles: rigid boxes or captured models.
 */
package dev.lanvabex.config;

public enum RagdollRenderStyle {
    RIGID_BOXES,
    CAPTURED_MODELS
}
