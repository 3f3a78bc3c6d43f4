/*
 * A sphere with a position, a velocity and a separately interpolated render position. In each
 * substep integrate saves the step start, clears contacts, applies air drag and gravity, and moves
 * the point. Collision code then moves it further and reports normals through addContact, after
 * which finishSubstep rebuilds velocity from the real displacement, cancels motion into the
 * contacts and applies ground friction. For rendering, setRenderTarget starts a blend from where
 * the render position currently sits toward the simulated position, advanceRenderTick moves that
 * blend along each tick, and renderX/Y/Z add the partial tick and reuse a cached result.
 */
package dev.lanvabex.client.physics;

public final class PointMass {
    /**
     * Exponential drag rates per second; with a 0.05 s step, air keeps exp(-0.015) ≈ 0.985 of the
     * velocity and ground friction keeps exp(-0.35) ≈ 0.705 of horizontal velocity.
     */
    private static final float AIR_DRAG_PER_SECOND = 0.30f;
    private static final float GROUND_DRAG_PER_SECOND = 7.0f;
    /**
     * Cap on the length of the velocity vector, not on each component.
     */
    private static final float MAX_SPEED = 12.0f;

    public float x;
    public float y;
    public float z;
    public final float radius;
    /**
     * Never negative, because the constructor clamps it; zero makes the mass immovable in
     * resolveProbe.
     */
    public final float inverseMass;

    /**
     * The render position goes from the from point to the target point over renderDurationTicks
     * ticks, and renderElapsedTicks counts the ticks done; one elapsed tick out of one means the
     * blend has finished.
     */
    private float renderFromX;
    private float renderFromY;
    private float renderFromZ;
    private float renderTargetX;
    private float renderTargetY;
    private float renderTargetZ;
    private int renderElapsedTicks;
    private int renderDurationTicks = 1;

    /**
     * The cached render position is valid only for the elapsed ticks, duration and partial tick
     * bits it was computed with.
     */
    private boolean renderCacheValid;
    private int cachedRenderElapsedTicks;
    private int cachedRenderDurationTicks;
    private int cachedPartialTickBits;
    private float cachedRenderX;
    private float cachedRenderY;
    private float cachedRenderZ;
    private float stepStartX;
    private float stepStartY;
    private float stepStartZ;
    private float velocityX;
    private float velocityY;
    private float velocityZ;
    /**
     * Sum of the normals reported since integrate last cleared it, left unnormalized until
     * finishSubstep.
     */
    private float contactNormalX;
    private float contactNormalY;
    private float contactNormalZ;
    private boolean grounded;

    /**
     * Render state starts settled on the spawn position, one elapsed tick of one, and a non-finite
     * or too fast start velocity is zeroed or scaled down.
     */
    public PointMass(float x, float y, float z, float radius, float inverseMass, float velocityX, float velocityY,
            float velocityZ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.renderFromX = x;
        this.renderFromY = y;
        this.renderFromZ = z;
        this.renderTargetX = x;
        this.renderTargetY = y;
        this.renderTargetZ = z;
        this.renderElapsedTicks = 1;
        this.stepStartX = x;
        this.stepStartY = y;
        this.stepStartZ = z;
        this.radius = radius;
        this.inverseMass = Math.max(0f, inverseMass);
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.velocityZ = velocityZ;
        clampVelocity(MAX_SPEED);
    }

    /** Advances the render interpolation by one tick until the target is reached. */
    public void advanceRenderTick() {
        if (renderElapsedTicks < renderDurationTicks) {
            renderElapsedTicks++;
            renderCacheValid = false;
        }
    }

    /** Stores the latest simulated position and smoothly retargets to it over the given interval. */
    public void setRenderTarget(int intervalTicks) {
        // Blending at partial tick 0 starts the new move from where the render position sits at
        // this tick, so retargeting during a blend does not jump; an interval below 1 becomes 1.
        float blend = renderBlend(0f);
        renderFromX = lerp(renderFromX, renderTargetX, blend);
        renderFromY = lerp(renderFromY, renderTargetY, blend);
        renderFromZ = lerp(renderFromZ, renderTargetZ, blend);
        renderTargetX = x;
        renderTargetY = y;
        renderTargetZ = z;
        renderElapsedTicks = 0;
        renderDurationTicks = Math.max(1, intervalTicks);
        renderCacheValid = false;
    }

    /** Moves the point to an authoritative position and blends the render position to it over the given interval. */
    public void setAuthoritativeTarget(float targetX, float targetY, float targetZ, int intervalTicks) {
        float blend = renderBlend(0f);
        renderFromX = lerp(renderFromX, renderTargetX, blend);
        renderFromY = lerp(renderFromY, renderTargetY, blend);
        renderFromZ = lerp(renderFromZ, renderTargetZ, blend);
        x = targetX;
        y = targetY;
        z = targetZ;
        renderTargetX = targetX;
        renderTargetY = targetY;
        renderTargetZ = targetZ;
        renderElapsedTicks = 0;
        renderDurationTicks = Math.max(1, intervalTicks);
        renderCacheValid = false;
        // stop also moves the step start to the new position, so a later finishSubstep does not
        // read the jump as velocity.
        stop();
    }

    /** Moves the point and its render position immediately to an authoritative position. */
    public void snapAuthoritativeTarget(float targetX, float targetY, float targetZ) {
        x = targetX;
        y = targetY;
        z = targetZ;
        renderFromX = targetX;
        renderFromY = targetY;
        renderFromZ = targetZ;
        renderTargetX = targetX;
        renderTargetY = targetY;
        renderTargetZ = targetZ;
        // One elapsed tick of one gives a blend of 1, so rendering shows the new position at once.
        renderElapsedTicks = 1;
        renderDurationTicks = 1;
        renderCacheValid = false;
        stepStartX = targetX;
        stepStartY = targetY;
        stepStartZ = targetZ;
        contactNormalX = 0f;
        contactNormalY = 0f;
        contactNormalZ = 0f;
        grounded = false;
        stop();
    }

    /**
     * Must run before collision resolution and finishSubstep in each substep. Drag, then gravity,
     * then the speed cap act on velocity before the move, so a positive gravity pulls Y down in
     * this same step.
     */
    public void integrate(float deltaSeconds, float gravity) {
        stepStartX = x;
        stepStartY = y;
        stepStartZ = z;
        contactNormalX = 0f;
        contactNormalY = 0f;
        contactNormalZ = 0f;
        grounded = false;

        float air = (float) Math.exp(-AIR_DRAG_PER_SECOND * deltaSeconds);
        velocityX *= air;
        velocityY = velocityY * air - gravity * deltaSeconds;
        velocityZ *= air;
        clampVelocity(MAX_SPEED);

        x += velocityX * deltaSeconds;
        y += velocityY * deltaSeconds;
        z += velocityZ * deltaSeconds;
    }

    /**
     * Normals add up, but grounded is set when any single normal has Y above 0.55.
     */
    void addContact(float normalX, float normalY, float normalZ) {
        contactNormalX += normalX;
        contactNormalY += normalY;
        contactNormalZ += normalZ;
        grounded |= normalY > 0.55f;
    }

    /**
     * Velocity comes from the real displacement, so collision pushes become velocity changes: y
     * going from 10 to 9.98 over 0.05 s gives -0.4. A delta of zero or less leaves velocity
     * unchanged.
     */
    public void finishSubstep(float deltaSeconds) {
        if (deltaSeconds <= 0f) return;

        float inverseDelta = 1f / deltaSeconds;
        velocityX = (x - stepStartX) * inverseDelta;
        velocityY = (y - stepStartY) * inverseDelta;
        velocityZ = (z - stepStartZ) * inverseDelta;

        // Only the part of the velocity moving into the averaged normal is removed. Normal (0, 1,
        // 0) and velocity (2, -3, 0) give an inward speed of -3 and a result of (2, 0, 0); normals
        // that cancel to nearly zero skip this step.
        float normalLengthSquared = contactNormalX * contactNormalX
                + contactNormalY * contactNormalY
                + contactNormalZ * contactNormalZ;
        if (normalLengthSquared > 1e-8F) {
            float inverseNormalLength = 1f / (float) Math.sqrt(normalLengthSquared);
            float nx = contactNormalX * inverseNormalLength;
            float ny = contactNormalY * inverseNormalLength;
            float nz = contactNormalZ * inverseNormalLength;
            float inwardSpeed = velocityX * nx + velocityY * ny + velocityZ * nz;
            if (inwardSpeed < 0f) {
                velocityX -= nx * inwardSpeed;
                velocityY -= ny * inwardSpeed;
                velocityZ -= nz * inwardSpeed;
            }
        }

        // Friction slows only horizontal motion, and downward speed is dropped while grounded.
        if (grounded) {
            float friction = (float) Math.exp(-GROUND_DRAG_PER_SECOND * deltaSeconds);
            velocityX *= friction;
            velocityZ *= friction;
            if (velocityY < 0f) velocityY = 0f;
        }
        clampVelocity(MAX_SPEED);
    }

    public float speedSquared() { return velocityX * velocityX + velocityY * velocityY + velocityZ * velocityZ; }

    /**
     * Squared distance from the last render target, which is how far the simulation has moved
     * since the last retarget.
     */
    public float movementSquared() {
        float dx = x - renderTargetX;
        float dy = y - renderTargetY;
        float dz = z - renderTargetZ;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isGrounded() { return grounded; }
    float stepStartX() { return stepStartX; }
    float stepStartY() { return stepStartY; }
    float stepStartZ() { return stepStartZ; }

    public float renderX(float partialTick) {
        updateRenderCache(partialTick);
        return cachedRenderX;
    }

    public float renderY(float partialTick) {
        updateRenderCache(partialTick);
        return cachedRenderY;
    }

    public float renderZ(float partialTick) {
        updateRenderCache(partialTick);
        return cachedRenderZ;
    }

    public void stop() {
        velocityX = 0f;
        velocityY = 0f;
        velocityZ = 0f;
        stepStartX = x;
        stepStartY = y;
        stepStartZ = z;
    }

    private void clampVelocity(float maximumSpeed) {
        if (!Float.isFinite(velocityX) || !Float.isFinite(velocityY) || !Float.isFinite(velocityZ)) {
            velocityX = 0f;
            velocityY = 0f;
            velocityZ = 0f;
            return;
        }

        float speedSquared = speedSquared();
        float maximumSquared = maximumSpeed * maximumSpeed;
        if (speedSquared > maximumSquared) {
            float scale = maximumSpeed / (float) Math.sqrt(speedSquared);
            velocityX *= scale;
            velocityY *= scale;
            velocityZ *= scale;
        }
    }

    /**
     * The linear fraction is elapsed ticks plus the clamped partial tick, over the duration,
     * clamped to 0..1. Over more than one tick it moves 35% of the way toward smoothstep: with
     * duration 4, elapsed 1 and partial 0.5, linear 0.375 and smooth 0.3164 give 0.3545.
     */
    private float renderBlend(float partialTick) {
        float elapsed = renderElapsedTicks + Math.max(0f, Math.min(1f, partialTick));
        float linear = Math.max(0f, Math.min(1f, elapsed / renderDurationTicks));
        if (renderDurationTicks <= 1) return linear;
        float smooth = linear * linear * (3f - 2f * linear);
        return linear + (smooth - linear) * 0.35f;
    }

    private void updateRenderCache(float partialTick) {
        // Comparing the raw bits means that only the exact same partial tick reuses the cache, so
        // the three render axes at one partial tick compute the blend once.
        int partialBits = Float.floatToIntBits(partialTick);
        if (renderCacheValid
                && cachedRenderElapsedTicks == renderElapsedTicks
                && cachedRenderDurationTicks == renderDurationTicks
                && cachedPartialTickBits == partialBits) {
            return;
        }

        float blend = renderBlend(partialTick);
        cachedRenderX = lerp(renderFromX, renderTargetX, blend);
        cachedRenderY = lerp(renderFromY, renderTargetY, blend);
        cachedRenderZ = lerp(renderFromZ, renderTargetZ, blend);

        cachedRenderElapsedTicks = renderElapsedTicks;
        cachedRenderDurationTicks = renderDurationTicks;
        cachedPartialTickBits = partialBits;
        renderCacheValid = true;
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
