/*
 * Stand-in for the game engine and renderer that MainActivity drives through its natives (the
 * real ones are the native libraries the app loads, which are not rebuilt here). It is plain C
 * with an in-memory world and draws nothing on the surface it is given. nativeRun starts a world
 * from its arguments (save directory, game directory; the campaign's first map is LocalMap= from
 * the game's System/Default.ini), reports ready, and ticks at about 60 Hz until nativeQuit or a
 * newer nativeRun: it measures its own frame rate for the HUD and notices a match's server dropping
 * the player. Sessions start, save and load Save<slot>.sav and Save<slot>.mapname in the save
 * directory; a new campaign also writes the checkpoint, slot 10. Attack (Enter) and Kick (F, when
 * battle law bit 0 allows it) strike: each strike queues a rumble event, fills bloodlust and wounds
 * the opponent that every session but the physics playground has, whose counter hurts the player
 * unless Block (right Ctrl) is held, until the player dies. Joining reads an invitation file for
 * its address, port, map, slot, secret, players and laws, then joins the match's server off the
 * tick through the client's join of server.c; the connection stays open until the player leaves,
 * joins again, starts another scene or quits, or the server drops the player. The roster is twelve
 * colours whose previews are solid fills shaded by skin and yaw. Everything input gives it
 * (settings, keys, sticks, surface, name) is kept and written to native-run.log in the app's files
 * folder, the engine log that the crash reporter reads.
 */
#include <jni.h>
#include <ctype.h>
#include <math.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define SETTINGS 256
#define KEYS 512
#define KEY_ENTER 66
#define KEY_F 34
#define KEY_CTRL_RIGHT 114

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *engine_log;
static char game[1024], saves[1024], start_map[128], map[128], player[64], fps_text[32];
static char message[160], notice[160], address[64], secret[64], link_status[160];
static int generation, quitting, ready, session, arena, dead, multiplayer, waiting, target_lock;
static int health, bloodlust, score, opponent, port, slot, players, match_laws, message_ticks;
static int joins, connection = -1;
static int settings[SETTINGS], keys[KEYS];
static float sticks[3][2], turned[12];
static long long rumble;

static const char *names[12] = {"Crimson", "Amber", "Azure", "Emerald", "Violet", "Ivory",
                                "Umber", "Slate", "Teal", "Rose", "Gold", "Ash"};
static const unsigned colours[12] = {0xb02a2a, 0xd08a2a, 0x2a6ad0, 0x2a9a4a, 0x7a3ab0, 0xe8e0cc,
                                     0x6a4a2a, 0x5a6a7a, 0x2a9a9a, 0xd07a9a, 0xd4af37, 0x9a9a9a};

/* Callers hold the lock. */
static void say(const char *format, ...)
{
    va_list args;
    if (!engine_log) return;
    va_start(args, format);
    vfprintf(engine_log, format, args);
    va_end(args);
    fputc('\n', engine_log);
    fflush(engine_log);
}

static void tell(char *text, const char *format, ...)
{
    va_list args;
    va_start(args, format);
    vsnprintf(text, 160, format, args);
    va_end(args);
    if (text == message) message_ticks = 180;
}

static void copy(JNIEnv *env, jstring from, char *to, size_t size)
{
    const char *text = (*env)->GetStringUTFChars(env, from, NULL);
    snprintf(to, size, "%s", text);
    (*env)->ReleaseStringUTFChars(env, from, text);
}

static void make_dirs(const char *path)
{
    char part[1024];
    snprintf(part, sizeof part, "%s", path);
    for (char *p = part + 1; *p; p++)
        if (*p == '/') { *p = 0; mkdir(part, 0700); *p = '/'; }
    mkdir(part, 0700);
}

/* server.c: the client's join, shared with the bots. */
int server_join(const char *host, int port, int slot, const char *secret, char *why, size_t size);

/* Callers hold the lock. Closes the match's connection and makes a pending join stale. */
static void hang_up(void)
{
    if (connection >= 0) close(connection);
    connection = -1;
    joins++;
}

/* Joins the match's server for join number mine, without the lock while connecting. */
static void *connect_match(void *mine)
{
    char host[64], key[64], why[160];
    pthread_mutex_lock(&lock);
    int at = port, seat = slot, current = (long)mine == joins;
    snprintf(host, sizeof host, "%s", address);
    snprintf(key, sizeof key, "%s", secret);
    pthread_mutex_unlock(&lock);
    int fd = current ? server_join(host, at, seat, key, why, sizeof why) : -1;
    pthread_mutex_lock(&lock);
    if ((long)mine != joins) {
        if (fd >= 0) close(fd);
    } else if (fd >= 0) {
        waiting = 0;
        connection = fd;
        snprintf(link_status, sizeof link_status, "Connected to %s:%d", host, at);
        say("connected to %s:%d slot %d", host, at, seat);
    } else {
        waiting = 0;
        snprintf(link_status, sizeof link_status, "%s", why);
        link_status[0] = toupper(link_status[0]);
        say("join failed: %s", why);
    }
    pthread_mutex_unlock(&lock);
    return NULL;
}

/* Starts a fighter's life in a fresh scene of the given kind, out of any match. */
static void begin(int is_arena, int has_opponent)
{
    hang_up();
    session = 1; arena = is_arena; dead = 0; multiplayer = 0; waiting = 0;
    health = 100; bloodlust = 0; score = 0; opponent = has_opponent ? 100 : 0;
}

static int save_game(int number)
{
    char path[1200];
    FILE *file;
    make_dirs(saves);
    snprintf(path, sizeof path, "%s/Save%d.sav", saves, number);
    if (!(file = fopen(path, "w"))) return 0;
    fprintf(file, "%s\n%d %d %d %d %d\n", map, arena, health, bloodlust, score, opponent);
    fclose(file);
    snprintf(path, sizeof path, "%s/Save%d.mapname", saves, number);
    if ((file = fopen(path, "w"))) { fprintf(file, "%s\n", map); fclose(file); }
    say("saved slot %d map %s", number, map);
    return 1;
}

static int load_game(int number)
{
    char path[1200], name[128] = "";
    int values[5];
    FILE *file;
    snprintf(path, sizeof path, "%s/Save%d.sav", saves, number);
    if (!(file = fopen(path, "r"))) return 0;
    int read = fgets(name, sizeof name, file) != NULL && fscanf(file, "%d %d %d %d %d", values, values + 1,
                                                                values + 2, values + 3, values + 4) == 5;
    fclose(file);
    if (!read) return 0;
    name[strcspn(name, "\r\n")] = 0;
    begin(values[0], 0);
    snprintf(map, sizeof map, "%s", name);
    health = values[1]; bloodlust = values[2]; score = values[3]; opponent = values[4];
    say("loaded slot %d map %s", number, map);
    return 1;
}

static void strike(int kick)
{
    /* Rumble layout: ms in bits 0-9, left and right strength from bit 10 and 18, event from 26,
       priority from 30. */
    rumble = (kick ? 120 : 90) | (long long)(kick ? 255 : 220) << 10 | (long long)(kick ? 200 : 160) << 18
             | (long long)(kick ? 2 : 1) << 26 | (long long)(kick ? 3 : 2) << 30;
    bloodlust = bloodlust + 10 > 100 ? 100 : bloodlust + 10;
    say("strike %s", kick ? "kick" : "attack");
    if (opponent <= 0) return;
    opponent -= kick ? 20 : 34;
    if (opponent <= 0) {
        score++;
        opponent = 100;
        tell(message, "Opponent defeated · score %d", score);
        return;
    }
    tell(message, "You strike · opponent at %d%%", opponent);
    if (keys[KEY_CTRL_RIGHT]) return;
    health -= 25;
    if (health > 0) return;
    health = 0;
    dead = 1;
    tell(message, "You have fallen");
    say("player died");
}

JNIEXPORT jint JNICALL Java_org_garbenia_port_MainActivity_nativeRun(JNIEnv *env, jclass cls, jstring files,
                                                                    jstring config, jobjectArray args)
{
    char path[1200], line[256], folder[1024];
    struct timespec tick = {0, 16666667}, now, counted;
    int frames = 0, mine, count = (*env)->GetArrayLength(env, args);
    FILE *defaults;
    pthread_mutex_lock(&lock);
    mine = ++generation;
    hang_up();
    quitting = ready = session = arena = dead = multiplayer = waiting = 0;
    map[0] = start_map[0] = message[0] = notice[0] = fps_text[0] = saves[0] = 0;
    memset(keys, 0, sizeof keys);
    memset(sticks, 0, sizeof sticks);
    rumble = 0;
    for (int i = 0; i < count; i++) {
        jstring arg = (jstring)(*env)->GetObjectArrayElement(env, args, i);
        copy(env, arg, path, sizeof path);
        if (!strncmp(path, "--save-directory=", 17)) snprintf(saves, sizeof saves, "%.1000s", path + 17);
        else if (strncmp(path, "--", 2)) snprintf(game, sizeof game, "%.1000s", path);
    }
    copy(env, files, folder, sizeof folder);
    snprintf(path, sizeof path, "%s/native-run.log", folder);
    if (engine_log) fclose(engine_log);
    engine_log = fopen(path, "w");
    snprintf(path, sizeof path, "%s/System/Default.ini", game);
    if ((defaults = fopen(path, "r"))) {
        while (fgets(line, sizeof line, defaults))
            if (!strncmp(line, "LocalMap=", 9) && !start_map[0]) {
                line[strcspn(line, "\r\n")] = 0;
                snprintf(start_map, sizeof start_map, "%.120s", line + 9);
            }
        fclose(defaults);
    }
    copy(env, config, folder, sizeof folder);
    say("engine start game=%s config=%s saves=%s map=%s", game, folder, saves, start_map);
    for (int i = 0; i < SETTINGS; i++)
        if (settings[i]) say("setting %d=%d", i, settings[i]);
    say("player name %s", player);
    ready = 1;
    pthread_mutex_unlock(&lock);
    clock_gettime(CLOCK_MONOTONIC, &counted);
    for (;;) {
        nanosleep(&tick, NULL);
        pthread_mutex_lock(&lock);
        if (quitting || mine != generation) break;
        clock_gettime(CLOCK_MONOTONIC, &now);
        double seconds = now.tv_sec - counted.tv_sec + (now.tv_nsec - counted.tv_nsec) / 1e9;
        if (++frames, seconds >= 1) {
            snprintf(fps_text, sizeof fps_text, "%.0f FPS", frames / seconds);
            frames = 0;
            counted = now;
        }
        if (message_ticks > 0 && --message_ticks == 0) message[0] = 0;
        /* The server sends nothing after its welcome: readable means it dropped the player. */
        struct pollfd server = {connection, POLLIN, 0};
        if (connection >= 0 && poll(&server, 1, 0) == 1 && read(connection, line, sizeof line) <= 0) {
            hang_up();
            snprintf(link_status, sizeof link_status, "Disconnected from %s:%d", address, port);
            say("disconnected from %s:%d", address, port);
        }
        pthread_mutex_unlock(&lock);
    }
    if (mine == generation) {
        ready = 0;
        say("engine stop");
        fclose(engine_log);
        engine_log = NULL;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_org_garbenia_port_MainActivity_nativeQuit(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    quitting = 1;
    hang_up();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_garbenia_port_MainActivity_nativeSurface(JNIEnv *env, jclass cls, jobject surface,
                                                                        jint width, jint height)
{
    pthread_mutex_lock(&lock);
    if (surface) say("surface %dx%d", width, height);
    else say("surface released");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_garbenia_port_MainActivity_nativeMenuSetting(JNIEnv *env, jclass cls, jint id, jint value)
{
    pthread_mutex_lock(&lock);
    if (id == 33 && value) {
        target_lock = !target_lock;
        say("target lock %s", target_lock ? "on" : "off");
    } else if (id >= 0 && id < SETTINGS) {
        settings[id] = value;
        say("setting %d=%d", id, value);
    }
    pthread_mutex_unlock(&lock);
}

/* The host's laws in a match, else the campaign laws (setting 0). */
JNIEXPORT jint JNICALL Java_org_garbenia_port_MainActivity_nativeBattleLaws(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    int laws = multiplayer ? match_laws : settings[0];
    pthread_mutex_unlock(&lock);
    return laws;
}

JNIEXPORT jstring JNICALL Java_org_garbenia_port_MainActivity_nativeTexturePackStatus(JNIEnv *env, jclass cls)
{
    char path[1200];
    struct stat info;
    pthread_mutex_lock(&lock);
    snprintf(path, sizeof path, "%s/TexturePacks/OpenRune-release/index.tsv", game);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, stat(path, &info) == 0 ? "Remastered texture pack installed"
                                                            : "Remastered texture pack not installed");
}

JNIEXPORT void JNICALL Java_org_garbenia_port_MainActivity_nativePlayerName(JNIEnv *env, jclass cls, jstring name)
{
    pthread_mutex_lock(&lock);
    copy(env, name, player, sizeof player);
    say("player name %s", player);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_garbenia_port_MainActivity_nativeKey(JNIEnv *env, jclass cls, jint code, jboolean down)
{
    pthread_mutex_lock(&lock);
    if (code >= 0 && code < KEYS && keys[code] != down) {
        keys[code] = down;
        say("key %d %s", code, down ? "down" : "up");
        int laws = multiplayer ? match_laws : settings[0];
        if (down && session && !dead && (code == KEY_ENTER || (code == KEY_F && (laws & 1)))) strike(code == KEY_F);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_garbenia_port_MainActivity_nativeMotion(JNIEnv *env, jclass cls, jint stick, jfloat x, jfloat y)
{
    static const char *kinds[3] = {"move", "camera", "look"};
    pthread_mutex_lock(&lock);
    if (stick >= 0 && stick < 3 && (sticks[stick][0] != x || sticks[stick][1] != y)) {
        sticks[stick][0] = x;
        sticks[stick][1] = y;
        say("%s %.3f,%.3f", kinds[stick], x, y);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_org_garbenia_port_MainActivity_nativeState(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    int state = ready | session << 1 | dead << 2 | (session && arena) << 3 | multiplayer << 4 | waiting << 5;
    pthread_mutex_unlock(&lock);
    return state;
}

JNIEXPORT jstring JNICALL Java_org_garbenia_port_MainActivity_nativeMetadata(JNIEnv *env, jclass cls)
{
    char text[1400];
    pthread_mutex_lock(&lock);
    snprintf(text, sizeof text, "%s\n%s\nsav", map, saves);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jboolean JNICALL Java_org_garbenia_port_MainActivity_nativeSession(JNIEnv *env, jclass cls, jint kind, jint number)
{
    int done = 0;
    pthread_mutex_lock(&lock);
    say("session %d slot %d", kind, number);
    if (!ready) kind = 0;
    switch (kind) {
    case 1: /* new campaign */
        begin(0, 1);
        snprintf(map, sizeof map, "%s", start_map);
        save_game(10);
        done = 1;
        break;
    case 2: case 6: /* quick save, save */
        done = session && !multiplayer && !dead && save_game(number);
        if (done) tell(notice, "Game saved");
        break;
    case 3: /* respawn in a match */
        if ((done = multiplayer && dead)) health = 100, dead = 0;
        break;
    case 4: /* retry checkpoint */
        done = load_game(10);
        break;
    case 5: /* combat arena */
        begin(1, 1);
        done = 1;
        break;
    case 7: /* load */
        done = load_game(number);
        break;
    case 8: /* restart the practice fight */
        if ((done = session && arena)) begin(1, 1);
        break;
    case 9: /* physics playground */
        begin(0, 0);
        done = 1;
        break;
    }
    pthread_mutex_unlock(&lock);
    return done;
}

JNIEXPORT jboolean JNICALL Java_org_garbenia_port_MainActivity_nativeJoin(JNIEnv *env, jclass cls, jstring path)
{
    char name[1024], text[1025], token[14][64];
    int count = 0, length = 0;
    FILE *file;
    pthread_mutex_lock(&lock);
    if (!path) {
        if (multiplayer) say("left %s:%d", address, port);
        hang_up();
        multiplayer = waiting = session = dead = 0;
        map[0] = 0;
        pthread_mutex_unlock(&lock);
        return 1;
    }
    copy(env, path, name, sizeof name);
    if ((file = fopen(name, "r"))) {
        length = fread(text, 1, sizeof text - 1, file);
        fclose(file);
    }
    text[length] = 0;
    for (char *word = strtok(text, " \t\r\n"); word && count < 14; word = strtok(NULL, " \t\r\n"))
        snprintf(token[count++], 64, "%s", word);
    if (count < 8 || strncmp(token[0], "OPEN-RUNE-INVITE-", 17)) {
        say("invitation %s unreadable", name);
        pthread_mutex_unlock(&lock);
        return 0;
    }
    begin(0, 1);
    multiplayer = waiting = 1;
    snprintf(address, sizeof address, "%s", token[1]);
    snprintf(map, sizeof map, "%s", token[3]);
    snprintf(secret, sizeof secret, "%s", token[6]);
    port = atoi(token[2]);
    slot = atoi(token[4]);
    players = count > 8 ? atoi(token[8]) : 2;
    match_laws = count > 13 ? atoi(token[13]) : settings[0];
    snprintf(link_status, sizeof link_status, "Connecting to %s:%d", address, port);
    say("join %s:%d map %s slot %d of %d laws %d", address, port, map, slot, players, match_laws);
    pthread_t joiner;
    if (pthread_create(&joiner, NULL, connect_match, (void *)(long)joins) == 0) pthread_detach(joiner);
    pthread_mutex_unlock(&lock);
    return 1;
}

JNIEXPORT jstring JNICALL Java_org_garbenia_port_MainActivity_nativeMultiplayerStatus(JNIEnv *env, jclass cls)
{
    char text[400] = "";
    pthread_mutex_lock(&lock);
    if (multiplayer)
        snprintf(text, sizeof text, "%s\nMap %s · player %d of %d\nScore %d", link_status, map, slot, players, score);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, text);
}

/* Only the twelfth character has a second skin. */
static int skins(int character) { return character == 11 ? 2 : 1; }

JNIEXPORT jstring JNICALL Java_org_garbenia_port_MainActivity_nativeRoster(JNIEnv *env, jclass cls)
{
    char text[600] = "";
    for (int i = 0; i < 12; i++)
        snprintf(text + strlen(text), sizeof text - strlen(text), "%c%s|%s|%d\n", names[i][0] + 32, names[i] + 1,
                 names[i], skins(i));
    return (*env)->NewStringUTF(env, text);
}

/* Fills pixels with the character's colour, darker for a later skin and shaded by the yaw; NaN
   keeps the last yaw. */
JNIEXPORT jint JNICALL Java_org_garbenia_port_MainActivity_nativePreview(JNIEnv *env, jclass cls, jint character,
                                                                        jint skin, jintArray pixels, jfloat yaw)
{
    if (character < 0 || character >= 12 || skin < 0 || skin >= skins(character)) return -1;
    pthread_mutex_lock(&lock);
    if (!isnan(yaw)) turned[character] = yaw;
    yaw = turned[character];
    pthread_mutex_unlock(&lock);
    if (!pixels) return 0;
    float shade = (0.75f + 0.25f * cosf(yaw)) * (skin ? 0.6f : 1.0f);
    unsigned colour = colours[character], fill = 0xff000000u;
    for (int shift = 0; shift < 24; shift += 8)
        fill |= (unsigned)(((colour >> shift) & 0xff) * shade) << shift;
    jsize count = (*env)->GetArrayLength(env, pixels);
    jint *values = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (jsize i = 0; i < count; i++) values[i] = (jint)fill;
    (*env)->ReleaseIntArrayElements(env, pixels, values, 0);
    return 1;
}

JNIEXPORT jstring JNICALL Java_org_garbenia_port_MainActivity_nativeHud(JNIEnv *env, jclass cls, jfloatArray stats)
{
    char text[600];
    /* Bar mask (health 1, bloodlust 8), then value and maximum per bar. */
    jfloat values[12] = {0};
    pthread_mutex_lock(&lock);
    if (session) {
        values[0] = 1 | 8;
        values[1] = health; values[2] = 100;
        values[7] = bloodlust; values[8] = 100;
    }
    char score_text[32] = "";
    if (session && (arena || multiplayer)) snprintf(score_text, sizeof score_text, "%d", score);
    snprintf(text, sizeof text, "%s\x1f%s\x1e%s\x1e%s", message, score_text, fps_text, notice);
    notice[0] = 0;
    pthread_mutex_unlock(&lock);
    (*env)->SetFloatArrayRegion(env, stats, 0, 12, values);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jlong JNICALL Java_org_garbenia_port_MainActivity_nativeRumble(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    long long event = rumble;
    rumble = 0;
    pthread_mutex_unlock(&lock);
    return event;
}
