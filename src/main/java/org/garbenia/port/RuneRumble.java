/*
 * Plays rumble for game events: a handler loop polls a packed event value every 16 ms and turns it
 * into a one-shot vibration on either a controller's vibrator or the device's own. resolve()
 * chooses the output lazily and caches it until an input-device callback, a mode change or a
 * different selected controller marks it stale. configure sets the on switch, strength and output
 * mode, and foreground starts or stops the loop. close stops playback and unregisters the device
 * listener that the constructor registered.
 */
package org.garbenia.port;

import android.content.Context;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.InputDevice;

import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

final class RuneRumble implements InputManager.InputDeviceListener {
	private final Context context;
	private final InputManager inputs;
	private final IntSupplier controller;
	private final LongSupplier poll;
	/**
	 * A Handler built with no Looper binds to the constructing thread, so device callbacks and
	 * ticks both run there.
	 */
	private final Handler handler = new Handler();
	private final AudioAttributes audio = new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
	private Vibrator output;
	private int outputId = Integer.MIN_VALUE;
	private int lastController = Integer.MIN_VALUE;
	private int mode;
	private int intensity = 65;
	private boolean enabled = true;
	private boolean foreground;
	private boolean dirty = true;
	private final boolean trace;
	private long end;
	private long lastStart;
	private int priority;
	private String status = "Checking vibration support…";

	RuneRumble(Context context, IntSupplier controller, LongSupplier poll, boolean trace) {
		this.context = context;
		this.controller = controller;
		this.poll = poll;
		this.trace = trace;
		inputs = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
		inputs.registerInputDeviceListener(this, handler);
	}

	/**
	 * Clamps percent to 0..100. A changed mode forces the output to be chosen again, and any
	 * playing effect is cancelled before that happens.
	 */
	void configure(boolean on, int percent, int select) {
		if (mode != select) {
			dirty = true;
		}
		enabled = on;
		intensity = Math.max(0, Math.min(100, percent));
		mode = select;
		stop();
		resolve();
	}

	String status() {
		resolve();
		if (!enabled) return "Rumble is off";
		if (intensity == 0) return "Rumble intensity is zero";
		return status;
	}

	/**
	 * Removing pending ticks before posting a new one keeps at most one loop running, even if this
	 * is called twice with true.
	 */
	void foreground(boolean visible) {
		foreground = visible;
		handler.removeCallbacks(tick);
		stop();
		if (visible) {
			dirty = true;
			handler.post(tick);
		}
	}

	void stop() {
		if (output != null) {
			try {
				output.cancel();
			} catch (RuntimeException ignored) {}
		}
		end = 0L;
		priority = 0;
	}

	void play(long packed, boolean preview) {
		if (packed == 0L || !foreground || !enabled || intensity == 0) {
			return;
		}
		resolve();
		if (output == null) {
			return;
		}
		// The packed value is read as: bits 0-9 base duration in ms, bits 10-17 and 18-25 left and
		// right strength, bits 30-32 priority. Bits 26-29 are only logged.
		int baseMs = (int) (packed & 0x3ff);
		int leftStrength = (int) ((packed >> 10) & 0xff);
		int rightStrength = (int) ((packed >> 18) & 0xff);
		int newPriority = (int) ((packed >> 30) & 0x7);
		long now = SystemClock.uptimeMillis();
		// While an effect is still running, a new one is dropped unless it has higher priority and
		// at least 40 ms have passed since the last start. Previews skip this check.
		if (!preview && now < end && (newPriority <= priority || now - lastStart < 40)) {
			return;
		}
		// Example: strengths 255 and 128 at intensity 65 give dominant 0.65 and amplitude
		// round(165.75)=166. Without amplitude control, a 100 ms base becomes round(100×0.7375)=74
		// ms, so strength is expressed as pulse length.
		float dominant = Math.max(leftStrength, rightStrength) / 255f * intensity / 100f;
		if (dominant <= 0f) {
			return;
		}
		try {
			int amplitude = output.hasAmplitudeControl() ? Math.max(1, Math.round(255f * dominant)) : -1;
			int durationMs = amplitude == -1 ? Math.max(8, Math.round(baseMs * (0.25f + dominant * 0.75f))) : baseMs;
			if (preview) {
				durationMs = 400;
			} else {
				durationMs = Math.max(8, Math.min(180, durationMs));
			}
			output.vibrate(VibrationEffect.createOneShot(durationMs, amplitude), audio);
			lastStart = now;
			end = now + durationMs;
			priority = newPriority;
			if (trace) {
				Log.i("RuneRumble", "play event=" + ((packed >> 26) & 0xf) + " output=" + outputId
						+ " ms=" + durationMs + " amplitude=" + amplitude + " preview=" + preview);
			}
		} catch (RuntimeException failure) {
			stop();
			status = "Vibration request failed";
			Log.w("RuneRumble", status, failure);
		}
	}

	void close() {
		foreground(false);
		inputs.unregisterInputDeviceListener(this);
	}

	@Override
	public void onInputDeviceAdded(int id) {
		dirty = true;
	}

	@Override
	public void onInputDeviceChanged(int id) {
		dirty = true;
		if (id == outputId) {
			stop();
		}
	}

	@Override
	public void onInputDeviceRemoved(int id) {
		dirty = true;
		if (id == outputId) {
			stop();
			output = null;
		}
	}

	/**
	 * Does nothing unless the output is marked stale or the selected controller id has changed.
	 * Mode 2 never uses a controller, mode 1 never falls back to the device vibrator, and outputId
	 * -1 marks the device vibrator.
	 */
	private void resolve() {
		int chosen = controller.getAsInt();
		if (!dirty && chosen == lastController) return;
		stop();
		output = null;
		outputId = Integer.MIN_VALUE;
		dirty = false;
		lastController = chosen;
		try {
			if (mode != 2) {
				InputDevice selected = InputDevice.getDevice(chosen);
				if (selected != null) {
					output = controllerVibrator(selected);
					if (output != null) outputId = selected.getId();
				} else {
					int gamepadCount = 0;
					for (int id : InputDevice.getDeviceIds()) {
						Vibrator found = controllerVibrator(InputDevice.getDevice(id));
						if (found != null) {
							output = found;
							outputId = id;
							gamepadCount++;
						}
					}
					// Several rumble-capable controllers and none selected: pick none
					if (gamepadCount > 1) {
						output = null;
						outputId = Integer.MIN_VALUE;
					}
				}
			}
			if (output == null && mode != 1) {
				Vibrator device = Build.VERSION.SDK_INT >= 31
						? ((VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()
						: ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
				if (device != null && device.hasVibrator()) {
					output = device;
					outputId = -1;
				}
			}
			status = output == null ? "No supported vibration output"
					: (outputId == -1 ? "Device vibration" : InputDevice.getDevice(outputId).getName())
							+ (output.hasAmplitudeControl() ? " · variable strength" : " · pulse-length strength");
			if (trace) Log.i("RuneRumble", "output=" + outputId + ' ' + status);
		} catch (RuntimeException failure) {
			output = null;
			status = "Vibration unavailable";
			Log.w("RuneRumble", status, failure);
		}
	}

	private Vibrator controllerVibrator(InputDevice device) {
		if (device == null || !RuneController.gamepad(device)) return null;
		Vibrator found = Build.VERSION.SDK_INT >= 31
				? device.getVibratorManager().getDefaultVibrator() : device.getVibrator();
		return found != null && found.hasVibrator() ? found : null;
	}

	/**
	 * Reschedules itself every 16 ms only while in the foreground. A poll that returns 0 plays
	 * nothing.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!foreground) return;
			resolve();
			play(poll.getAsLong(), false);
			handler.postDelayed(this, 16);
		}
	};
}
