/*
 * Turns Android gamepad key and motion events into keyboard keys, analog stick values and menu
 * navigation for a Host. It follows only one controller at a time. key() and motion() each let the
 * first device with meaningful input claim the slot through select(). They then update the shared
 * held state (buttons, hat, triggers) and call publish(), which compares the wanted key set with
 * the keys already sent, so the host sees only press and release changes. While the host reports a
 * menu, motion drives a repeating navigation direction instead. reset() releases everything and
 * frees the slot, and the device listener callbacks keep the connected flag current.
 */
package org.garbenia.port;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashSet;

/** Native Android game-controller button and axis translation. */
final class RuneController implements InputManager.InputDeviceListener {
  private static final String TAG = "RuneController";
  /**
   * Marks no device for both active and lastDevice; InputDevice.getDevice returns null for it,
   * which gamepad() rejects.
   */
  private static final int NO_DEVICE = Integer.MIN_VALUE;

  /**
   * Callbacks the controller drives; controllerMenu() is asked on every handled motion event and
   * every repeat tick, and its answer chooses between navigation and gameplay output.
   */
  interface Host {
    boolean controllerMenu();
    void controllerAxes(float moveX, float moveY, float lookX, float lookY);
    float controllerSensitivity();
    boolean controllerInvert();
    void controllerNavigate(int keyCode);
    void controllerKey(int keyCode, boolean pressed);
    void controllerConnectionChanged();
  }

  private final Handler handler = new Handler();
  private final InputManager manager;
  private final Host host;
  /**
   * Raw Android key codes held on the active device, added on ACTION_DOWN and removed on
   * ACTION_UP.
   */
  private final HashSet<Integer> buttons = new HashSet<Integer>();
  /**
   * Mapped key codes the host has been told are pressed; publish() diffs against this set so
   * presses and releases are sent only when a key's state changes.
   */
  private final HashSet<Integer> sent = new HashSet<Integer>();
  private final boolean trace;
  /**
   * Device id whose input is accepted; the first device to send meaningful input claims it until
   * reset().
   */
  private int active = NO_DEVICE;
  /**
   * Current menu navigation direction as a DPAD key code, or 0 when no direction is held.
   */
  private int nav = 0;
  /**
   * Last gamepad seen sending input while it was or could become the active one, returned by
   * feedbackDevice(); cleared when that device is removed.
   */
  private int lastDevice = NO_DEVICE;
  private boolean connected;
  private float hatX;
  private float hatY;
  private boolean leftTrigger;
  private boolean rightTrigger;
  private long lastTrace;

  /**
   * Auto-repeat for menu navigation: the first tick comes 350 ms after a direction starts, then
   * every 120 ms while the direction holds and the host is still in a menu; leaving the menu ends
   * the chain but leaves nav set.
   */
  private final Runnable repeat = new Runnable() {
    @Override public void run() {
      if (nav != 0 && host.controllerMenu()) {
        host.controllerNavigate(nav);
        handler.postDelayed(this, 120L);
      }
    }
  };

  RuneController(Context context, Host host, boolean trace) {
    this.host = host;
    this.trace = trace;
    manager = (InputManager)context.getSystemService(Context.INPUT_SERVICE);
    // Device callbacks are posted to this handler, which belongs to the constructing thread's
    // looper, the same thread that runs the repeat runnable.
    manager.registerInputDeviceListener(this, handler);
    // connected starts false, so the host hears controllerConnectionChanged here only if a gamepad
    // is already attached.
    refreshConnection();
    Log.i(TAG, "Connected: " + status());
  }

  int feedbackDevice() { return lastDevice; }

  /**
   * Notes the sending device for feedback without claiming the slot or changing any button state.
   */
  void observe(KeyEvent event) {
    if (gamepad(event.getDevice()) &&
        (active == NO_DEVICE || active == event.getDeviceId())) lastDevice = event.getDeviceId();
  }

  boolean connected() { return connected; }

  /**
   * The host is told only when the any-gamepad-present flag flips, not on every device event.
   */
  private void refreshConnection() {
    boolean found = false;
    for (int id : InputDevice.getDeviceIds()) {
      if (gamepad(InputDevice.getDevice(id))) { found = true; break; }
    }
    if (found != connected) {
      connected = found;
      host.controllerConnectionChanged();
    }
  }

  /**
   * A device qualifies when its sources include every bit of either the gamepad or the joystick
   * source.
   */
  static boolean gamepad(InputDevice device) {
    return device != null &&
      ((device.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
        (device.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK);
  }

  /**
   * Prefers the active device's name, then the first gamepad found, then a fixed message.
   */
  String status() {
    InputDevice selected = InputDevice.getDevice(active);
    if (gamepad(selected)) return selected.getName();
    for (int id : InputDevice.getDeviceIds()) {
      InputDevice device = InputDevice.getDevice(id);
      if (gamepad(device)) return device.getName();
    }
    return "No controller connected";
  }

  /**
   * Claims the slot when it is free and reports whether this device holds it; callers consume and
   * ignore events from any other device while one is latched.
   */
  private boolean select(int device) {
    if (active == NO_DEVICE) {
      active = device;
      Log.i(TAG, "Active device " + device + ": " + status());
    }
    if (active == device && gamepad(InputDevice.getDevice(device))) lastDevice = device;
    return active == device;
  }

  /**
   * Maps a controller button to a keyboard key code, or 0 for unmapped buttons, which publish()
   * drops; several buttons share a key, e.g. BUTTON_X and BUTTON_R2 both give ENTER.
   */
  static int mapping(int code) {
    switch (code) {
      case KeyEvent.KEYCODE_DPAD_UP: return KeyEvent.KEYCODE_2;
      case KeyEvent.KEYCODE_DPAD_DOWN: return KeyEvent.KEYCODE_4;
      case KeyEvent.KEYCODE_DPAD_LEFT: return KeyEvent.KEYCODE_1;
      case KeyEvent.KEYCODE_DPAD_RIGHT: return KeyEvent.KEYCODE_3;
      case KeyEvent.KEYCODE_BUTTON_A: return KeyEvent.KEYCODE_SPACE;
      case KeyEvent.KEYCODE_BUTTON_B: return KeyEvent.KEYCODE_C;
      case KeyEvent.KEYCODE_BUTTON_X:
      case KeyEvent.KEYCODE_BUTTON_R2: return KeyEvent.KEYCODE_ENTER;
      case KeyEvent.KEYCODE_BUTTON_Y: return KeyEvent.KEYCODE_CTRL_LEFT;
      case KeyEvent.KEYCODE_BUTTON_L1:
      case KeyEvent.KEYCODE_BUTTON_L2: return KeyEvent.KEYCODE_CTRL_RIGHT;
      case KeyEvent.KEYCODE_BUTTON_R1: return KeyEvent.KEYCODE_Q;
      case KeyEvent.KEYCODE_BUTTON_THUMBL: return KeyEvent.KEYCODE_L;
      case KeyEvent.KEYCODE_BUTTON_THUMBR: return KeyEvent.KEYCODE_F;
      case KeyEvent.KEYCODE_BUTTON_SELECT: return KeyEvent.KEYCODE_E;
      default: return 0;
    }
  }

  /**
   * Returns true to consume the event; devices that are not gamepads pass through unless the code
   * is a gamepad button.
   */
  boolean key(KeyEvent event) {
    int code = event.getKeyCode();
    if (!gamepad(event.getDevice()) && !KeyEvent.isGamepadButton(code)) return false;
    // Only a down event can claim a free slot, so a release left over from before reset() does not
    // latch a device.
    if (active == NO_DEVICE && event.getAction() != KeyEvent.ACTION_DOWN) return true;
    if (!select(event.getDeviceId())) return true;
    if (event.getAction() == KeyEvent.ACTION_DOWN) buttons.add(code);
    else if (event.getAction() == KeyEvent.ACTION_UP) buttons.remove(code);
    // Only the first down of a held key is logged; repeated downs re-add the code and republish,
    // which changes nothing.
    if (trace && event.getRepeatCount() == 0)
      Log.i(TAG, "button device=" + active + " code=" + code +
          " down=" + (event.getAction() == KeyEvent.ACTION_DOWN) + " mapped=" + mapping(code));
    publish();
    return true;
  }

  /**
   * Rebuilds the whole wanted set each time, so a key driven by two sources, such as BUTTON_R2 and
   * the right trigger both giving ENTER, stays down until both let go.
   */
  private void publish() {
    HashSet<Integer> target = new HashSet<Integer>();
    for (int code : buttons) {
      int mapped = mapping(code);
      if (mapped != 0) target.add(mapped);
    }
    if (leftTrigger) target.add(KeyEvent.KEYCODE_CTRL_RIGHT);
    if (rightTrigger) target.add(KeyEvent.KEYCODE_ENTER);
    // Hat axes count as pressed beyond half deflection; hatX of -1 adds KEYCODE_1, the same key
    // DPAD_LEFT maps to.
    if (hatX < -.5f) target.add(KeyEvent.KEYCODE_1);
    if (hatX > .5f) target.add(KeyEvent.KEYCODE_3);
    if (hatY < -.5f) target.add(KeyEvent.KEYCODE_2);
    if (hatY > .5f) target.add(KeyEvent.KEYCODE_4);
    // Releases go out before presses, and the loop walks a copy because sent is modified inside
    // it.
    for (int code : new HashSet<Integer>(sent)) {
      if (!target.contains(code)) {
        host.controllerKey(code, false);
        sent.remove(code);
      }
    }
    for (int code : target) if (sent.add(code)) host.controllerKey(code, true);
  }

  /**
   * Reads axis when the device reports a motion range for it on this event's source, otherwise
   * reads fallback; without a device object the fallback is read.
   */
  private static float axis(MotionEvent event, int axis, int fallback) {
    InputDevice device = event.getDevice();
    return event.getAxisValue(device == null || device.getMotionRange(axis, event.getSource()) == null ? fallback : axis);
  }

  /**
   * Uses axis, or fallback when the device has no range for axis, and applies a deadzone of the range's flat
   * value but at least 0.16; for AXIS_Z with AXIS_RX, a device reporting only RX is read from RX.
   */
  private static float stick(MotionEvent event, int axis, int fallback) {
    InputDevice device = event.getDevice();
    int primary = device == null || device.getMotionRange(axis, event.getSource()) == null ? fallback : axis;
    InputDevice.MotionRange range = device == null ? null : device.getMotionRange(primary, event.getSource());
    return RuneControllerMath.deadzone(event.getAxisValue(primary),
        range != null ? Math.max(.16f, range.getFlat()) : .16f);
  }

  boolean motion(MotionEvent event) {
    // Motion from sources without the joystick bits is left for the caller.
    if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) return false;
    float moveX = stick(event, MotionEvent.AXIS_X, MotionEvent.AXIS_X);
    float moveY = stick(event, MotionEvent.AXIS_Y, MotionEvent.AXIS_Y);
    float lookX = stick(event, MotionEvent.AXIS_Z, MotionEvent.AXIS_RX);
    float lookY = stick(event, MotionEvent.AXIS_RZ, MotionEvent.AXIS_RY);
    float left = axis(event, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE);
    float right = axis(event, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS);
    float hx = event.getAxisValue(MotionEvent.AXIS_HAT_X), hy = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
    // A device at rest, with both triggers under 0.35, cannot claim a free slot, so idle noise
    // from a second controller does not take over.
    if (active == NO_DEVICE && moveX == 0 && moveY == 0 && lookX == 0 && lookY == 0 &&
        left < .35f && right < .35f && hx == 0 && hy == 0) return true;
    if (!select(event.getDeviceId())) return true;
    // In a menu, stick and hat only drive navigation; hat, trigger and axis state keep their old
    // values and nothing is published.
    if (host.controllerMenu()) {
      // A hat beyond half deflection overrides the left stick, and the larger component picks the
      // direction: navX 0.8 with navY -0.6 gives DPAD_RIGHT, while both under 0.5 clears it.
      float navX = Math.abs(hx) > .5f ? hx : moveX, navY = Math.abs(hy) > .5f ? hy : moveY;
      int next = Math.max(Math.abs(navX), Math.abs(navY)) < .5f ? 0 :
          (Math.abs(navX) > Math.abs(navY) ? (navX < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT)
          : (navY < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN));
      // Only a change of direction restarts the repeat chain; holding the same direction leaves
      // the pending repeat alone.
      if (nav != next) {
        handler.removeCallbacks(repeat);
        nav = next;
        if (nav != 0) { host.controllerNavigate(nav); handler.postDelayed(repeat, 350L); }
      }
      return true;
    }
    hatX = hx;
    hatY = hy;
    // Trigger hysteresis keeps a pressed trigger down until it falls to 0.35.
    leftTrigger = RuneControllerMath.trigger(left, leftTrigger);
    rightTrigger = RuneControllerMath.trigger(right, rightTrigger);
    publish();
    float sensitivity = host.controllerSensitivity();
    // Both Y axes are negated so pushing up gives positive values, and invert flips look Y back;
    // sensitivity scales only the look axes.
    host.controllerAxes(moveX, -moveY, lookX * sensitivity, -lookY * sensitivity * (host.controllerInvert() ? -1 : 1));
    // Axis tracing is limited to one line per 500 ms.
    if (trace && SystemClock.uptimeMillis() - lastTrace > 500) {
      lastTrace = SystemClock.uptimeMillis();
      Log.i(TAG, "axes device=" + active + " move=" + moveX + "," + (-moveY) +
          " look=" + lookX + "," + lookY + " triggers=" + left + "," + right);
    }
    return true;
  }

  /**
   * Releases every sent key and zeroes the host's axes, then frees the slot so the next meaningful
   * input from any device can claim it.
   */
  void reset() {
    handler.removeCallbacks(repeat);
    nav = 0;
    buttons.clear();
    hatX = hatY = 0;
    leftTrigger = rightTrigger = false;
    // sent is walked before it is cleared, so the host gets one release for each key it had
    // pressed.
    for (int code : sent) host.controllerKey(code, false);
    sent.clear();
    host.controllerAxes(0, 0, 0, 0);
    active = NO_DEVICE;
  }

  /**
   * Releases held input before stopping device notifications.
   */
  void close() { reset(); manager.unregisterInputDeviceListener(this); }
  @Override public void onInputDeviceAdded(int deviceId) { refreshConnection(); Log.i(TAG, "Device added: " + status()); }
  @Override public void onInputDeviceRemoved(int deviceId) {
    // Removing the active device releases its keys; removing any other device only updates the
    // connection flag.
    if (active == deviceId) reset();
    if (lastDevice == deviceId) lastDevice = NO_DEVICE;
    refreshConnection();
    Log.i(TAG, "Device removed: " + deviceId);
  }
  @Override public void onInputDeviceChanged(int deviceId) {
    // A changed active device is dropped and must be claimed again by fresh input.
    if (active == deviceId) reset();
    refreshConnection();
  }
}
