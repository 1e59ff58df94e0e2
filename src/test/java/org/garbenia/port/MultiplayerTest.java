package org.garbenia.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Hosting, inviting, joining and bots from MainActivity's start: the test does Android's part for the services the
 * program starts and binds (RuneHostService, RuneBotService$BotN), nothing more.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {
    private Application app;
    private MainActivity activity;
    private ServiceController<RuneHostService> host;
    private int commands;

    @Before public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File maps = new File(app.getFilesDir(), "game/Maps");
        maps.mkdirs();
        Files.write(new File(maps, "DM-Hall.run").toPath(), new byte[1]);
        ShadowChoreographer.setPaused(true); // frames only as the test advances the clock
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(activity::ready);
    }

    @After public void end() {
        // Ends a match a failed test left running, so its server and bot threads end too.
        if (activity.hosting.active()) {
            activity.hosting.stop();
            serve();
        }
    }

    /** Runs the main looper while the engine, server, bots and worklets run, until done. */
    private void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            serve();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Android's part: creates and binds or commands the services that were started or bound. */
    private void serve() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!name.equals(RuneHostService.class.getName())) {
                try {
                    Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().bind();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            } else if (intent.hasExtra("matchName")) {
                host = Robolectric.buildService(RuneHostService.class, intent).create().startCommand(0, ++commands).bind();
            } else if (intent.getAction() != null) {
                host.withIntent(intent).startCommand(0, ++commands);
                if (shadowOf(host.get()).isStoppedBySelf()) host.destroy();
            }
        }
    }

    private Button button(String text) {
        Button found = null;
        for (View view : Collections.singletonList((View) activity.menu)) found = find(view, text, found);
        assertTrue(text, found != null && found.isEnabled());
        return found;
    }

    private static Button find(View view, String text, Button found) {
        // A host setting's button shows its value and names its setting in the content description.
        if (view instanceof Button && (((Button) view).getText().toString().equals(text)
                || String.valueOf(view.getContentDescription()).startsWith(text + ": "))) found = (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found = find(((ViewGroup) view).getChildAt(i), text, found);
        }
        return found;
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private void click(String... texts) {
        for (String text : texts) button(text).performClick();
    }

    /** The file's text, empty while it does not exist. */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Another device's host: the program's own RuneHosting, for a match on DM-Hall. */
    private static RuneHosting remoteHost(boolean discoverable, int bots) {
        RuneHosting remote = new RuneHosting(Robolectric.buildActivity(Activity.class).setup().get(), new RuneHosting.Listener() {
            @Override public void changed(String message) {}
            @Override public void join(File invitation) {}
        });
        RuneHostConfig config = new RuneHostConfig();
        config.discoverable = discoverable;
        config.bots = bots;
        config.maps.add("DM-Hall");
        remote.start(config, "");
        return remote;
    }

    private boolean botsJoined(int count) {
        return botsJoined(activity.hosting, count);
    }

    private static boolean botsJoined(RuneHosting hosting, int count) {
        File[] bots = new File(hosting.session, "bots").listFiles();
        int joined = 0;
        for (File bot : bots == null ? new File[0] : bots) {
            if (read(new File(bot, "host.log")).contains("OPEN_RUNE_BOT_JOINED")) joined++;
        }
        return hosting.bots == count && joined >= count && hosting.botMessage.equals("Bot joined.");
    }

    @Test public void hostPrivateMatchWithBotsAddRemoveAndStop() throws Exception {
        activity.menu.showMultiplayer();
        click("Host game", "Starting bots", "Starting bots", "Map rotation", "+  DM-Hall", "Back", "Start & join", "Host");
        RuneHosting hosting = activity.hosting;
        // With no Wi-Fi the match is offline, on this device only; the host joins it as player 1.
        until(() -> hosting.ready() && activity.multiplayerStatus().startsWith("Connected to 127.0.0.1:") && botsJoined(2));
        assertEquals("127.0.0.1", hosting.address);
        assertTrue(activity.multiplayerStatus().contains("player 1 of 4"));
        click("Add bot (2)");
        until(() -> botsJoined(3));
        click("Remove bot");
        until(() -> hosting.bots == 2);
        click("Stop hosted match", "Leave");
        until(() -> hosting.state.equals("stopped"));
        assertTrue(!activity.multiplayer() && !new File(hosting.session, "invitations/player2.rune-invite").exists());
    }

    @Test public void inviteAPlayerToAMatchOnWifi() throws Exception {
        // Robolectric's network gets a Wi-Fi address from the documentation range: the server
        // listens on this machine and nothing answers on that address, so the host's own join
        // fails there.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(network, wifi);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("192.0.2.10"), 24));
        shadowOf(connectivity).setLinkProperties(network, link);
        activity.menu.showMultiplayer();
        click("Host game", "Map rotation", "+  DM-Hall", "Back", "Start & join", "Host");
        RuneHosting hosting = activity.hosting;
        until(() -> hosting.ready() && activity.multiplayer());
        assertEquals("192.0.2.10", hosting.address);

        // Share player 2's invitation; the receiving app reads it through the provider.
        click("Invite players", "Share invitation");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        String invitation = read(new File(hosting.session, "invitations/player2.rune-invite"));
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            String shared = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(invitation, shared);
            assertTrue(shared.contains("192.0.2.10 ") && shared.contains(" DM-Hall 2 "));
        }
        // Saving it as a file goes through the system's picker.
        File saved = new File(app.getCacheDir(), "friend.rune-invite");
        click("Save invitation file");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(saved)));
        assertEquals(invitation, read(saved));
    }

    @Test public void publicMatchFoundAndJoinedWhileABotMakesRoom() throws Exception {
        // Another device hosts a public match with two bots; its host is the program's own RuneHosting.
        RuneHosting remote = remoteHost(true, 2);
        until(() -> { remote.poll(); return remote.ready() && botsJoined(remote, 2) && remote.discoveryStatus.contains("3 / 4 players"); });
        String key = remote.discoveryStatus.replaceAll(".* ", "");

        // Find games lists the match, and joining it takes the free slot (the bots joined in 2 and 3).
        activity.menu.showMultiplayer();
        click("Find games");
        String row = "Open Rune match · Deathmatch\nDM-Hall · 3 / 4 · Join";
        until(() -> find(activity.menu, row, null) != null);
        click(row);
        if (activity.menu.modal != null) click("Join");
        until(() -> activity.multiplayerStatus().contains("player 4 of 4"));

        // The host identity joins the same match, now full: a bot makes room.
        click("Leave match", "Leave");
        activity.menu.showMultiplayer();
        click("Advanced joining", "Join with host identity");
        editText(activity.menu.modal).setText(key.toUpperCase());
        click("Join");
        until(() -> { remote.poll(); return remote.bots == 1 && activity.multiplayerStatus().contains("player 3 of 4"); });
        assertEquals("A bot made room for a joining player.", remote.botMessage);
        remote.stop();
        until(() -> { remote.poll(); return remote.state.equals("stopped"); });
    }

    @Test public void openAnInvitationFileThenRejoinAStoppedMatch() throws Exception {
        // Player 4's invitation to a private match on this device reaches the player as a file.
        RuneHosting remote = remoteHost(false, 0);
        until(() -> { remote.poll(); return remote.ready(); });
        activity.menu.showMultiplayer();
        click("Advanced joining", "Open invitation file");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(remote.session, "invitations/player4.rune-invite"))));
        until(() -> activity.multiplayerStatus().startsWith("Connected to 127.0.0.1:"));
        assertTrue(activity.multiplayerStatus().contains("\nMap DM-Hall · player 4 of "));
        // The server counts the joined player in its slot.
        until(() -> read(new File(remote.session, "invitations/discovery-status.json")).contains("\"occupied\":[4]"));

        // Rejoining once the host has stopped ends in the engine's failure, not "Connected".
        click("Leave match", "Leave");
        remote.stop();
        until(() -> { remote.poll(); return remote.state.equals("stopped"); });
        activity.menu.showMultiplayer();
        click("Rejoin last match");
        until(() -> activity.multiplayer() && !activity.multiplayerWaiting());
        assertTrue(activity.multiplayerStatus().startsWith("Could not reach 127.0.0.1:"));

        // An unknown host identity: discovery's answer shows on the Advanced joining page.
        click("Leave match", "Leave");
        activity.menu.showMultiplayer();
        click("Advanced joining", "Join with host identity");
        editText(activity.menu.modal).setText("c".repeat(64));
        click("Join");
        until(() -> activity.menu.screen.equals("advancedJoin") && "That game is no longer listed.".equals(activity.menu.notice));
    }
}
