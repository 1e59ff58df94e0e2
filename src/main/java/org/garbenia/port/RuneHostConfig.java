/*
 * The settings of the next match hosted on this device, edited by the menu's host pages and read
 * by RuneHosting.start. normalize keeps the config consistent with the installed game whenever a
 * host page is built and never throws; validate refuses, with a message for the menu, a config
 * that can't be hosted. Maps come from the game's Maps folder, by the prefix of the mode: DM- for
 * both deathmatch modes, AR- for arena and HB- for headball.
 */
package org.garbenia.port;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class RuneHostConfig {
    static final String[] MODES = {"dm", "tdm", "arena", "headball"};
    static final String[] NAMES = {"Deathmatch", "Team Deathmatch", "Arena", "HeadBall"};

    int laws, physics = 1;
    boolean normalBloodlust;
    /** The map rotation in play order, at most 32 names without the .run extension. */
    final List<String> maps = new ArrayList<>();
    String matchName = "Open Rune match";
    String mode = "dm";
    boolean discoverable;
    /** players includes the host and the bots; one of 2, 4, 6, 8, 12 or 16. */
    int players = 4, bots, score = 20, minutes = 10, teams = 2, arenaSize = 1;
    boolean limbs;

    String name() {
        int index = Arrays.asList(MODES).indexOf(mode);
        return index < 0 ? mode : NAMES[index];
    }

    /** Map names of game/Maps/*.run whose prefix fits the current mode, sorted. */
    ArrayList<String> available(File game) {
        String prefix = mode.equals("arena") ? "AR-" : mode.equals("headball") ? "HB-" : "DM-";
        ArrayList<String> result = new ArrayList<>();
        File[] files = game == null ? null : RuneGameFiles.child(game, "Maps").listFiles();
        if (files == null || !Arrays.asList(MODES).contains(mode)) return result;
        for (File file : files) {
            String name = file.getName();
            if (!RuneGameFiles.lower(name).endsWith(".run")) continue;
            name = name.substring(0, name.length() - 4);
            // The same shape that RuneInvitation accepts for an invitation's map.
            if (name.startsWith(prefix) && name.matches("(DM-|AR-|HB-)[A-Za-z0-9_-]{1,45}")) result.add(name);
        }
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    void normalize(File game) {
        if (!Arrays.asList(MODES).contains(mode)) mode = MODES[0];
        maps.retainAll(available(game));
        while (maps.size() > 32) maps.remove(maps.size() - 1);
        bots = Math.max(0, Math.min(bots, players - 1));
        teams = Math.max(2, Math.min(4, teams));
        arenaSize = Math.max(1, Math.min(4, arenaSize));
    }

    void validate(File game) {
        if (matchName == null || !matchName.matches("[ -~]{1,48}")) {
            throw new IllegalArgumentException("Use 1–48 simple letters, numbers or symbols for the match name.");
        }
        if (maps.isEmpty()) throw new IllegalArgumentException("Choose at least one map.");
        List<String> choices = available(game);
        for (String map : maps) {
            if (!choices.contains(map)) throw new IllegalArgumentException(map + " is not available for " + name() + ".");
        }
        if (bots < 0 || bots >= players) {
            throw new IllegalArgumentException("Starting bots must leave a player slot for you.");
        }
        if (score == 0 && minutes == 0) throw new IllegalArgumentException("Set a score limit or a time limit.");
    }
}
