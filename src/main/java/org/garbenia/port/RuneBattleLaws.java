/*
 * Encodes battle laws as a 16-bit mask in which bit i matches NAMES[i] and HELP[i], and keeps the
 * campaign's mask in preferences. The campaign reader builds the stored mask once from older
 * per-feature settings, then strips locked bits on every read. The writer strips those bits again
 * and notifies the settings listener. effective() applies the rule that Crossed-weapon block and
 * Dual-sword start need Dual wield.
 */
package org.garbenia.port;

final class RuneBattleLaws {
    /**
     * Each constant is one bit, and its position is the index of its entry in NAMES and HELP; for
     * example LEAP = 16 = bit 4 = "Giant leap".
     */
    static final int DUAL = 4, CROSS = 8, LEAP = 16, NORMAL = 2048, SPIDER = 4096,
            DUAL_SWORDS = 16384, ALL_UNDEAD = 32768;
    /**
     * ALL covers all 16 bits; HOST_DEFAULT sets bits 0 to 13, leaving Dual-sword start and Undead
     * roster off.
     */
    static final int ALL = 65535, HOST_DEFAULT = 16383;
    /**
     * Sets bits 0-3, 5-11 and 13, so Giant leap and Spider Monkeys start off, as their help text
     * states.
     */
    static final int CAMPAIGN_DEFAULT = 12271;
    /**
     * These bits are removed from every campaign mask that is read or written, so the campaign can
     * never enable them.
     */
    static final int CAMPAIGN_LOCKED = LEAP | DUAL_SWORDS | ALL_UNDEAD;

    static final String[] NAMES = {"Kick", "Shield bash", "Dual wield", "Crossed-weapon block",
            "Giant leap", "Shield rush", "Two-handed aerial slam",
            "Corpse pickup & throw", "Loose prop interaction", "Physical knockdowns",
            "Tactical campaign enemies", "Special moves without rage", "Spider Monkeys",
            "Weapon finishers", "Dual-sword start", "Undead roster"};
    /**
     * Kept in the same order as NAMES, so each entry is looked up by the same bit index; both
     * arrays have 16 entries to cover ALL.
     */
    static final String[] HELP = {"F / right-stick click / Kick button. Faster close-range kick; raised shields absorb most force. A strong sword strike to an exposed kicking leg can sever it; survivors hop and bleed.",
            "Double-tap Block with a shield. Shield swipe, brief stun and head recoil on a clean hit.",
            "Pick up a second compatible one-handed weapon with Use; Attack alternates weapons. Shields stay stowed.",
            "Hold Block while dual wielding. Weaker protection than a shield; requires Dual wield.",
            "Double-tap Jump in a direction. Multiplayer only; always disabled for everyone in the campaign.",
            "Hold Block and press Attack with a shield. Stow the weapon and charge forward; knockdowns follow the physical-knockdown law.",
            "Jump, tap Jump again while airborne, then Attack with a two-handed weapon. Flip upward and slam down hard.",
            "Use near an intact, finished corpse to lift it. Attack or Throw launches it; Use drops it. Eligible humanoids can do this too.",
            "Use lifts safe loose stools, kegs and buckets; Attack or Throw launches them; Use drops them. Kick can shove them. Requires Standard or Cinematic physics; scripted scenery stays protected.",
            "Strong impacts can knock eligible living fighters into recoverable ragdolls. Shield rush can do this even with Legacy physics. No extra control; bosses and scripted actors stay protected.",
            "Eligible campaign humanoids use spacing, defense and permitted special moves. Multiplayer bots always obey the selected laws.",
            "Leap and shield rush need no bloodlust. Uncheck to require bloodlust; their cooldowns and individual checkboxes still apply.",
            "Jump toward a wall, then Use (Ctrl / left-stick click / Use button) to grab. Move to climb or traverse; Jump pushes away; Use or Crouch drops. Original pull-up motion. Bots need a clear exit. Campaign default: Off.",
            "Attack or throw a weapon at an exposed back, or punish a missed swing or shield-bash stun. A clean hit can kill at full health. One or two swords can hold a defeated enemy. Press Attack again or step away to pull free. Kicks deal ordinary damage.",
            "Multiplayer only; every fighter spawns with twin Viking short swords ready to dual wield. Requires Dual wield. Default: Off.",
            "Multiplayer only; every fighter spawns as an undead warrior with thick black ichor. Default: Off."};

    static int campaign(RuneSettings s) {
        // First run: derive the campaign laws from the older individual settings.
        if (!s.prefs.contains("laws.campaign")) {
            // Bits 0-2 follow the kick, bash and dualWield settings; a setting that reads as 0
            // clears its bit, and any other value keeps the default.
            int v = CAMPAIGN_DEFAULT; String[] k={"kick","bash","dualWield"};
            for (int i=0;i<3;i++) if (s.get(k[i])==0) v&=~(1<<i);
            // 0x20 is bit 5 (Shield rush) and 0x400 is bit 10 (Tactical campaign enemies).
            if (s.get("bloodlustMoves")==0) v&=~0x20;
            if (s.get("tactics")==0) v&=~0x400;
            if (s.get("normalBloodlust")==0) v&=~NORMAL;
            // Writing the key means this migration runs only once; the setter also writes it, so
            // calling the setter first skips the migration.
            s.prefs.edit().putInt("laws.campaign",v).apply();
        }
        // Masks to 16 bits and drops the locked bits; for example, a stored 0xFFFFFFFF returns
        // 65535 - 16 - 16384 - 32768 = 16367.
        return s.prefs.getInt("laws.campaign",CAMPAIGN_DEFAULT)&ALL&~CAMPAIGN_LOCKED;
    }

    /**
     * Without Dual wield, Crossed-weapon block and Dual-sword start are cleared too: 16384|8 gives
     * 0, while 16384|8|4 passes unchanged.
     */
    static int effective(int laws) { return (laws&DUAL)==0 ? laws&~(DUAL_SWORDS|CROSS) : laws; }

    /**
     * Stores the sanitized mask without comparing it to the old value, then notifies with the key
     * "laws" only if a listener is set.
     */
    static void campaign(RuneSettings s,int v){s.prefs.edit().putInt("laws.campaign",v&ALL&~CAMPAIGN_LOCKED).apply();if(s.listener!=null)s.listener.changed("laws");}

}
