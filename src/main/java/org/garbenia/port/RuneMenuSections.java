/*
 * Static lookup tables for a settings menu: sections(id) maps a page id to an ordered list of
 * section keys, and title, subtitle, keys and help map each section key to its heading, one-line
 * summary, setting keys and explanatory text. The methods share no state and can be called in any
 * order, so a caller can walk sections() and pass each returned key to the other four. Every
 * lookup switches on a String, so a null argument throws NullPointerException. An unknown key does
 * not fail; it falls to each method's default branch.
 */
package org.garbenia.port;

/**
 * Has no fields or instances, and every method is package-private and static, so only classes in
 * this package can call them.
 */
final class RuneMenuSections {
	/**
	 * Returns the heading for a section key. Keys with no case of their own, including "support"
	 * from the last page of sections(), get the about heading through the default branch.
	 */
	static String title(String key) {
		switch (key) {
		case "display": return "Display & performance";
		case "camera": return "Camera & field of view";
		case "lighting": return "Lighting & shadows";
		case "textures": return "Textures & surfaces";
		case "effects": return "Effects & weather";
		case "volume": return "Volume";
		case "soundEffects": return "Sound effects";
		case "spatial": return "Environmental & headphone audio";
		case "input": return "Look & keyboard";
		case "touch": return "Touch controls";
		case "gamepad": return "Controller";
		case "vibration": return "Vibration";
		case "hud": return "HUD & FPS display";
		case "language": return "Language";
		case "campaign": return "Campaign";
		case "combat": return "Laws of Battle";
		case "physics": return "Physics";
		case "enemies": return "Enemy behavior";
		case "connection": return "Connection smoothing";
		case "updates": return "Updates";
		case "crash-report": return "Report a bug / crash";
		case "diagnostics": return "Diagnostics";
		// The default also takes misspelled or unknown keys, so a wrong key shows the about
		// heading instead of throwing.
		default: return "About & licenses";
		}
	}

	/**
	 * Returns the one-line summary shown under a title. Its cases match title() key for key, so
	 * the same keys reach the same default.
	 */
	static String subtitle(String key) {
		switch (key) {
		case "display": return "Render scale, upscaling, anti-aliasing, FPS & refresh";
		case "camera": return "FOV angle and automatic widescreen framing";
		case "lighting": return "Remastered lighting, ambient occlusion, dynamic shadows, TAA";
		case "textures": return "WIP 2x/4x texture packs, filtering, material maps, detail";
		case "effects": return "Selective HDR bloom, water caustics, snow & Nordic rain, gore";
		case "volume": return "Master, music, and sound effects levels";
		case "soundEffects": return "Optional layered remastered sound pack";
		case "spatial": return "Room reverb, occlusion, and stereo HRTF";
		case "input": return "Sensitivity, vertical inversion, target lock-on, keybinds";
		case "touch": return "On-screen controls, opacity, and touch layout editor";
		case "gamepad": return "Connected controller status and control reference";
		case "vibration": return "Rumble output, combat hitstop, perfect parry & riposte";
		case "hud": return "HUD style, layout editor, FPS counter, nameplates";
		case "language": return "In-game text and localized audio language";
		case "campaign": return "Difficulty and single-player character selection";
		case "combat": return "Kick, shield bash, dual-wield, and combat rules";
		case "physics": return "Ragdolls, prop throwing, and physics playground";
		case "enemies": return "Humanoid enemy spacing, defense, and combat AI";
		case "connection": return "Adaptive interpolation for online play";
		case "updates": return "Check for new Open Rune releases";
		case "crash-report": return "Open a pre-filled GitHub issue or share last-crash.txt";
		case "diagnostics": return "Optional network troubleshooting counters";
		default: return "Open Rune info, licenses, and developer tools";
		}
	}

	/**
	 * Returns a page's section keys in the order listed. Every call builds a new array, so a
	 * caller may reorder or modify it without affecting later calls.
	 */
	static String[] sections(String id) {
		switch (id) {
		// No key appears in more than one of these arrays, so each section belongs to exactly one
		// page.
		case "Video": return new String[] { "display", "camera", "lighting", "textures", "effects" };
		case "Audio": return new String[] { "volume", "soundEffects", "spatial" };
		case "Controls": return new String[] { "input", "touch", "gamepad", "vibration" };
		case "Interface": return new String[] { "hud", "language" };
		case "Gameplay": return new String[] { "campaign", "combat", "enemies", "physics" };
		case "Connection": return new String[] { "connection" };
		// Any id not matched above gets this list, not just the about page. "support" is the only
		// key here with no case of its own in title, subtitle or keys.
		default: return new String[] { "updates", "crash-report", "diagnostics", "support" };
		}
	}

	/**
	 * Returns the setting keys shown in a section, in order. Setting keys are separate from
	 * section keys even where the strings match, as with "hud", "touch" and "language". Sections
	 * such as gamepad, combat, updates, crash-report and support fall to the default and get an
	 * empty array, so a caller must handle a section that has no setting rows.
	 */
	static String[] keys(String section) {
		switch (section) {
		case "display": return new String[] { "graphicsPreset", "resolution", "scalingMethod", "aa", "fps", "refresh", "pacing", "fpsManual", "refreshManual" };
		case "camera": return new String[] { "fov", "wideView" };
		case "lighting": return new String[] { "pixelLighting", "materialLighting", "environmentProbes",
			"volumetricFog", "ssgi", "reflections", "ambientOcclusion", "shadowLights", "taa" };
		case "textures": return new String[] { "texturePack", "filter", "materialMaps", "detail", "depth" };
		case "effects": return new String[] { "bloom", "cinematicPost", "screenFlashes", "sharp", "shadow", "fireEffects", "smoothAnimation", "gore", "snow", "water" };
		case "volume": return new String[] { "master", "music", "effects" };
		case "soundEffects": return new String[] { "soundRemaster" };
		case "spatial": return new String[] { "environment", "hrtf" };
		case "input": return new String[] { "sensitivity", "invert", "targetLock" };
		case "touch": return new String[] { "touch", "opacity" };
		case "vibration": return new String[] { "rumble", "rumbleOutput", "rumbleStrength", "combatImpact", "perfectParry" };
		case "hud": return new String[] { "hud", "counter", "playerNames", "classicDeathMessages" };
		case "language": return new String[] { "language" };
		case "campaign": return new String[] { "difficulty", "autoPickup" };
		case "physics": return new String[] { "physics" };
		case "enemies": return new String[] { "tactics" };
		case "connection": return new String[] { "networkSmoothing" };
		case "diagnostics": return new String[] { "networkDiagnostics" };
		// Returns a zero-length array rather than null, so callers can loop over the result
		// without a null check.
		default: return new String[0];
		}
	}

	/**
	 * Returns the help text for a section, with paragraphs separated by a blank line ("\n\n"), so
	 * splitting on that sequence gives one entry per paragraph. Camera, volume, spatial, input and
	 * vibration have no case and show the generic default text.
	 */
	static String help(String section) {
		switch (section) {
		case "display": return "Changes apply immediately.\n\nRendering resolution changes the 3D scene. Menus and HUD stay sharp.\n\nFrame rate target and display refresh are separate controls.";
		case "soundEffects": return "Layered gameplay sounds are WIP and require the optional sound pack.\n\nRestart Open Rune after changing this setting. Music and dialogue keep their original recordings. Missing or incompatible effects use the original sound.";
		case "lighting": return "Lighting mode sets the overall style.\n\nAmbient occlusion is Experimental.\n\nAdditional shadow lights require Remastered lighting.";
		case "textures": return "Select WIP 2× or WIP 4× to download the shared texture pack. Open Rune asks before downloading. Missing textures stay original.\n\n2× and 4× describe texture size, not display scaling.\n\nMaterial maps require Remastered lighting.";
		case "effects": return "Visual changes only.\n\nCompare original visuals temporarily restores original presentation without overwriting your choices.\n\nFull scene water reflections cost more GPU time.";
		case "campaign": return "Difficulty applies to a new campaign. Loaded saves retain their difficulty.\n\nChoose any installed character for your next campaign session.";
		case "combat": return "Campaign preferences apply locally. Multiplayer uses the host’s combat rules.\n\nNormal-combat leap and rush belong in Match rules when hosting.";
		case "physics": return "Use picks up nearby loose props. Attack or Throw launches a held prop. Existing corpse controls also work with articulated bodies.\n\nStandard is the default, with stronger knockbacks and lively articulated bodies. Cinematic uses gentler forces. Legacy uses original gameplay physics. The host chooses online.";
		case "enemies": return "Tactical humanoids use spacing, defense and combat moves.\n\nBosses, scripted scenes and other creatures retain their original behavior. Multiplayer bots use host rules.";
		case "connection": return "Adaptive varies a short visual buffer for remote movement.\n\nYour controls remain responsive. Damage and blocking remain host-controlled.\n\nDetailed counters are under About & support → Diagnostics.";
		case "touch": return "Touch controls automatically hide when a controller is connected. The Menu button stays available. Double-tap the center of the right camera stick to jump, or the left Move stick to toggle target lock-on.\n\nThe layout editor has its own Save layout and Cancel actions.";
		case "hud": return "Reposition and resize individual HUD elements in the editor. Bars can be horizontal or vertical.\n\nLayout changes are saved only with Save layout.";
		case "language": return "Selects the localization extension used for Rune's text (.int, .det, .frt, .itt, .est) and localized audio packages (such as .det_uax). Requires matching localized game files.\n\nAuto follows Language= in System/Rune.ini. Restart Open Rune after changing language.";
		case "diagnostics": return "Optional troubleshooting information.\n\nTransmission timeouts are not a direct packet-loss measurement. Diagnostics do not change gameplay.";
		case "gamepad": return "The detected controller and current bindings are shown here.\n\nFor feedback strength and output, open Controls → Vibration.";
		case "updates": return "Published stable releases only.\n\nRelease versions are separate from network and gameplay compatibility. Open the release page for complete notes and downloads.";
		case "crash-report": return "Open Rune automatically saves crash details locally to last-crash.txt.\n\nNothing is uploaded automatically. Tap Report on GitHub to copy the full log to your clipboard and open a pre-filled issue.";
		case "support": return "Open Rune is an independent SurrealEngine fork. Original game assets remain the property of their owners.\n\nDeveloper tools are separated from normal play.";
		// Also returned for unknown keys, so a typo in a section key gives this generic text
		// rather than an error.
		default: return "Changes apply immediately.\n\nSelect a setting for its explanation. Back returns to the previous screen without undoing saved choices.";
		}
	}
}
