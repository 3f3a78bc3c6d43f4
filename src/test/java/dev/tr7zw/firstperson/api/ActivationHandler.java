// Test-only stand-in for FirstPerson Model's activation handler: asked whether the first-person model is kept off.
package dev.tr7zw.firstperson.api;

public interface ActivationHandler {
    boolean preventFirstperson();
}
