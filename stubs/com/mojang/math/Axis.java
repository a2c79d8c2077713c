// Plain stand-in for the host's (Minecraft's) Axis: a rotation axis that makes quaternions from angles.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    /** YP: the positive Y axis. */
    Axis f_252436_ = angle -> new Quaternionf().rotationY(angle);
    /** ZP: the positive Z axis. */
    Axis f_252403_ = angle -> new Quaternionf().rotationZ(angle);

    /** rotation (radians). */
    Quaternionf m_252961_(float radians);

    /** rotationDegrees. */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_((float) Math.toRadians(degrees));
    }
}
