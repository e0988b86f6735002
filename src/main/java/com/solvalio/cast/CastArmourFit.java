/*
 * Widens a humanoid model in place by assigning per-part scale factors. The head and hat grow
 * evenly on every axis, while the body, arms and legs grow only in width and depth, so their
 * height stays the same. Calling fit more than once has no further effect, because scales are
 * assigned rather than multiplied.
 */
package com.solvalio.cast;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

/** Scales the vanilla humanoid model's parts in place so armour fits around a wider body. */
public final class CastArmourFit {
    public static final float HEAD = 1.06f;
    public static final float BODY = 1.12f;
    public static final float ARM = 1.14f;
    public static final float LEG = 1.22f;

    private CastArmourFit() {}

    public static void fit(HumanoidModel<?> m) {
        widen(m.head, HEAD, true);
        widen(m.hat, HEAD, true);
        widen(m.body, BODY, false);
        widen(m.rightArm, ARM, false);
        widen(m.leftArm, ARM, false);
        widen(m.rightLeg, LEG, false);
        widen(m.leftLeg, LEG, false);
    }

    /** Scales width and depth; height too when {@code uniform} is set. */
    private static void widen(ModelPart part, float s, boolean uniform) {
        part.xScale = s;
        part.zScale = s;
        if (uniform) part.yScale = s;
    }
}
