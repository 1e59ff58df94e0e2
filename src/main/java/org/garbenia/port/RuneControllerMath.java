/*
 * Stateless number helpers for stick deadzones and trigger hysteresis, used by the controller.
 */
package org.garbenia.port;

/** Pure controller calculations. */
final class RuneControllerMath {
  /**
   * Rescales input past the clamped 0..0.95 limit to 0..1, keeping the sign; with minimum 0.2, raw
   * -0.6 gives -(0.4/0.8) = -0.5, and NaN or infinite input gives 0.
   */
  static float deadzone(float raw, float minimum) {
    float limit = Math.min(.95f, Math.max(0, minimum));
    if (!Float.isFinite(raw) || Math.abs(raw) <= limit) return 0;
    return Math.copySign(Math.min(1, (Math.abs(raw) - limit) / (1 - limit)), raw);
  }

  /** Hysteresis: a held trigger is released at a lower threshold than it takes to press it. */
  static boolean trigger(float value, boolean active) {
    return value > (active ? .35f : .55f);
  }
}
