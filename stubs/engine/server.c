/*
 * Stand-in for the game engine's dedicated server and its headless bot client, the parts of the
 * engine that RuneHostService (nativeServe, nativeStop) and RuneBotService (nativeRun) run. The
 * engine itself is not in this repository; this plain C does their part on this machine.
 *
 * The server listens over TCP on all of this device's addresses (the system picks the port), writes one
 * invitation per player slot into <session>/invitations (OPEN-RUNE-INVITE-5: address, port, map,
 * slot, match number, the slot's secret, the host identity, players, mode, teams, arena size,
 * limbs, laws) and keeps <session>/invitations/discovery-status.json {"updated","occupied"} fresh
 * with the slots whose players are connected. A client joins with "JOIN <slot> <secret>\n" from its
 * invitation and gets "WELCOME <slot>\n"; a later join of the same slot replaces the earlier
 * player, as when a joining player takes a bot's slot. When asked to stop, the server drops its
 * players and removes the invitations and the status.
 *
 * The client's join (server_join) serves the bot client and the engine's own player. The bot client
 * joins with its --rune-join invitation, appends OPEN_RUNE_BOT_JOINED to host.log in its bot
 * folder and stays in the match until the server drops it.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#define SERVER_SLOTS 16
#define SERVER_PENDING 16

/* Running servers by session path, so nativeStop ends the right one. */
static struct { char session[1024]; volatile int stop, used; } server_runs[8];
static pthread_mutex_t server_lock = PTHREAD_MUTEX_INITIALIZER;

static long long server_now(void)
{
  struct timeval now;
  gettimeofday(&now, NULL);
  return (long long)now.tv_sec * 1000 + now.tv_usec / 1000;
}

static void server_random(unsigned char *bytes, size_t count)
{
  int fd = open("/dev/urandom", O_RDONLY);
  size_t done = 0;
  while (fd >= 0 && done < count) {
    ssize_t n = read(fd, bytes + done, count - done);
    if (n <= 0) break;
    done += (size_t)n;
  }
  if (fd >= 0) close(fd);
  for (; done < count; done++) bytes[done] = (unsigned char)rand();
}

static void server_hex(char *out, size_t bytes)
{
  unsigned char raw[32];
  server_random(raw, bytes);
  for (size_t i = 0; i < bytes; i++) sprintf(out + 2 * i, "%02x", raw[i]);
}

/* Writes beside the target and renames, so readers never see a partial file. */
static int server_write(const char *path, const char *text)
{
  char temporary[1100];
  snprintf(temporary, sizeof temporary, "%s.tmp", path);
  FILE *file = fopen(temporary, "w");
  if (!file) return -1;
  fputs(text, file);
  if (fclose(file) != 0) return -1;
  return rename(temporary, path);
}

/* Copies args[i] that starts with prefix into out; returns 1 when found. */
static int server_arg(JNIEnv *env, jobjectArray args, const char *prefix, char *out, size_t size)
{
  jsize count = (*env)->GetArrayLength(env, args);
  for (jsize i = 0; i < count; i++) {
    jstring item = (jstring)(*env)->GetObjectArrayElement(env, args, i);
    const char *text = item ? (*env)->GetStringUTFChars(env, item, NULL) : NULL;
    int found = text && strncmp(text, prefix, strlen(prefix)) == 0;
    if (found) snprintf(out, size, "%s", text + strlen(prefix));
    if (text) (*env)->ReleaseStringUTFChars(env, item, text);
    if (item) (*env)->DeleteLocalRef(env, item);
    if (found) return 1;
  }
  return 0;
}

static int server_number(JNIEnv *env, jobjectArray args, const char *prefix, int fallback)
{
  char value[32];
  return server_arg(env, args, prefix, value, sizeof value) ? atoi(value) : fallback;
}

JNIEXPORT void JNICALL Java_org_garbenia_port_RuneHostService_nativeStop(JNIEnv *env, jclass cls, jstring session)
{
  const char *path = (*env)->GetStringUTFChars(env, session, NULL);
  pthread_mutex_lock(&server_lock);
  for (int i = 0; i < 8; i++)
    if (server_runs[i].used && strcmp(server_runs[i].session, path) == 0) server_runs[i].stop = 1;
  pthread_mutex_unlock(&server_lock);
  (*env)->ReleaseStringUTFChars(env, session, path);
}

JNIEXPORT jint JNICALL Java_org_garbenia_port_RuneHostService_nativeServe(JNIEnv *env, jclass cls, jstring files,
    jstring session, jobjectArray args)
{
  char address[64] = "127.0.0.1", maps[2048] = "", folder[1024], path[1100], text[1024];
  const char *value = (*env)->GetStringUTFChars(env, session, NULL);
  snprintf(folder, sizeof folder, "%s", value);
  (*env)->ReleaseStringUTFChars(env, session, value);
  server_arg(env, args, "--rune-net-address=", address, sizeof address);
  server_arg(env, args, "--rune-net-maps=", maps, sizeof maps);
  int players = server_number(env, args, "--rune-net-players=", 4);
  int mode = server_number(env, args, "--rune-net-mode=", 1);
  int teams = server_number(env, args, "--rune-net-teams=", 2);
  int arena = server_number(env, args, "--rune-net-arena-size=", 1);
  int limbs = server_number(env, args, "--rune-net-limbs=", 0);
  int laws = server_number(env, args, "--rune-net-laws=", 0);
  /* The first map of the rotation is the one played first. */
  char *comma = strchr(maps, ',');
  if (comma) *comma = 0;
  if (players < 2 || players > SERVER_SLOTS || !maps[0]) return 2;

  int run = -1;
  pthread_mutex_lock(&server_lock);
  for (int i = 0; i < 8 && run < 0; i++)
    if (!server_runs[i].used) {
      run = i;
      server_runs[i].used = 1;
      server_runs[i].stop = 0;
      snprintf(server_runs[i].session, sizeof server_runs[i].session, "%s", folder);
    }
  pthread_mutex_unlock(&server_lock);
  if (run < 0) return 3;

  /* It listens on all of this device's addresses (bound stays INADDR_ANY); the match's address
     goes into the invitations. */
  struct sockaddr_in bound = {0};
  socklen_t length = sizeof bound;
  bound.sin_family = AF_INET;
  int listener = socket(AF_INET, SOCK_STREAM, 0), one = 1;
  if (listener >= 0) setsockopt(listener, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
  if (listener < 0 || bind(listener, (struct sockaddr *)&bound, sizeof bound) != 0 || listen(listener, 16) != 0
      || getsockname(listener, (struct sockaddr *)&bound, &length) != 0) {
    if (listener >= 0) close(listener);
    server_runs[run].used = 0;
    return 4;
  }

  /* One match number and host identity per run, one secret per slot. */
  unsigned char raw[4];
  server_random(raw, 4);
  unsigned long match = ((unsigned long)raw[0] << 24 | raw[1] << 16 | raw[2] << 8 | raw[3]) | 1;
  char identity[65], secrets[SERVER_SLOTS + 1][33];
  server_hex(identity, 32);
  snprintf(path, sizeof path, "%s/invitations", folder);
  mkdir(path, 0700);
  for (int slot = 1; slot <= players; slot++) {
    server_hex(secrets[slot], 16);
    snprintf(text, sizeof text, "OPEN-RUNE-INVITE-5\n%s %d %s %d %lu %s %s %d %d %d %d %d %d\n", address,
        ntohs(bound.sin_port), maps, slot, match, secrets[slot], identity, players, mode, teams, arena, limbs, laws);
    snprintf(path, sizeof path, "%s/invitations/player%d.rune-invite", folder, slot);
    server_write(path, text);
  }

  int joined[SERVER_SLOTS + 1], pending[SERVER_PENDING];
  char buffers[SERVER_PENDING][128];
  size_t filled[SERVER_PENDING];
  for (int i = 0; i <= SERVER_SLOTS; i++) joined[i] = -1;
  for (int i = 0; i < SERVER_PENDING; i++) pending[i] = -1;
  while (!server_runs[run].stop) {
    int used = snprintf(text, sizeof text, "{\"updated\":%lld,\"occupied\":[", server_now());
    for (int slot = 1, first = 1; slot <= players; slot++)
      if (joined[slot] >= 0) {
        used += snprintf(text + used, sizeof text - used, first ? "%d" : ",%d", slot);
        first = 0;
      }
    snprintf(text + used, sizeof text - used, "]}");
    snprintf(path, sizeof path, "%s/invitations/discovery-status.json", folder);
    server_write(path, text);

    struct pollfd fds[1 + SERVER_PENDING + SERVER_SLOTS];
    int count = 0;
    fds[count++] = (struct pollfd){listener, POLLIN, 0};
    for (int i = 0; i < SERVER_PENDING; i++) fds[count++] = (struct pollfd){pending[i], POLLIN, 0};
    for (int slot = 1; slot <= SERVER_SLOTS; slot++) fds[count++] = (struct pollfd){joined[slot], POLLIN, 0};
    if (poll(fds, count, 250) < 0 && errno != EINTR) break;
    if (fds[0].revents & POLLIN) {
      int client = accept(listener, NULL, NULL);
      for (int i = 0; client >= 0 && i < SERVER_PENDING; i++)
        if (pending[i] < 0) {
          pending[i] = client;
          filled[i] = 0;
          client = -1;
        }
      if (client >= 0) close(client);
    }
    for (int i = 0; i < SERVER_PENDING; i++) {
      if (pending[i] < 0 || !(fds[1 + i].revents & (POLLIN | POLLHUP | POLLERR))) continue;
      ssize_t n = read(pending[i], buffers[i] + filled[i], sizeof buffers[i] - 1 - filled[i]);
      if (n > 0) filled[i] += (size_t)n;
      buffers[i][filled[i]] = 0;
      char *end = strchr(buffers[i], '\n');
      if (n > 0 && !end && filled[i] < sizeof buffers[i] - 1) continue;
      int slot = 0;
      char secret[64] = "";
      if (end && sscanf(buffers[i], "JOIN %d %63s", &slot, secret) == 2 && slot >= 1 && slot <= players
          && strcmp(secret, secrets[slot]) == 0) {
        if (joined[slot] >= 0) close(joined[slot]);
        joined[slot] = pending[i];
        snprintf(text, sizeof text, "WELCOME %d\n", slot);
        if (write(joined[slot], text, strlen(text)) < 0) {
          close(joined[slot]);
          joined[slot] = -1;
        }
      } else {
        if (write(pending[i], "REFUSED\n", 8) < 0) {}
        close(pending[i]);
      }
      pending[i] = -1;
    }
    /* A joined player sends nothing more; readable means gone. */
    for (int slot = 1; slot <= SERVER_SLOTS; slot++) {
      char ignored[64];
      if (joined[slot] >= 0 && fds[SERVER_PENDING + slot].revents
          && read(joined[slot], ignored, sizeof ignored) <= 0) {
        close(joined[slot]);
        joined[slot] = -1;
      }
    }
  }

  for (int slot = 1; slot <= SERVER_SLOTS; slot++)
    if (joined[slot] >= 0) close(joined[slot]);
  for (int i = 0; i < SERVER_PENDING; i++)
    if (pending[i] >= 0) close(pending[i]);
  close(listener);
  for (int slot = 1; slot <= players; slot++) {
    snprintf(path, sizeof path, "%s/invitations/player%d.rune-invite", folder, slot);
    unlink(path);
  }
  snprintf(path, sizeof path, "%s/invitations/discovery-status.json", folder);
  unlink(path);
  pthread_mutex_lock(&server_lock);
  server_runs[run].used = 0;
  pthread_mutex_unlock(&server_lock);
  return 0;
}

/* The client's join, for bots and the engine's player: connects to host:port, giving up after a few
   seconds, and joins slot with its secret. Returns the connected socket, or -1 with why saying what
   failed. */
int server_join(const char *host, int port, int slot, const char *secret, char *why, size_t size)
{
  struct sockaddr_in target = {0};
  target.sin_family = AF_INET;
  target.sin_port = htons((unsigned short)port);
  struct timeval wait = {5, 0};
  struct pollfd writable;
  int fd = socket(AF_INET, SOCK_STREAM, 0), error = 0;
  socklen_t length = sizeof error;
  if (fd >= 0) fcntl(fd, F_SETFL, O_NONBLOCK);
  writable = (struct pollfd){fd, POLLOUT, 0};
  if (fd < 0 || inet_pton(AF_INET, host, &target.sin_addr) != 1
      || (connect(fd, (struct sockaddr *)&target, sizeof target) != 0
          && (errno != EINPROGRESS || poll(&writable, 1, 5000) != 1
              || getsockopt(fd, SOL_SOCKET, SO_ERROR, &error, &length) != 0 || error))) {
    if (fd >= 0) close(fd);
    snprintf(why, size, "could not reach %s:%d", host, port);
    return -1;
  }
  fcntl(fd, F_SETFL, 0);
  setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &wait, sizeof wait);
  char line[128];
  snprintf(line, sizeof line, "JOIN %d %s\n", slot, secret);
  ssize_t n = send(fd, line, strlen(line), MSG_NOSIGNAL);
  n = n > 0 ? read(fd, line, sizeof line - 1) : -1;
  line[n > 0 ? n : 0] = 0;
  if (strncmp(line, "WELCOME ", 8) != 0) {
    close(fd);
    snprintf(why, size, "the host at %s:%d refused the invitation", host, port);
    return -1;
  }
  wait.tv_sec = 0;
  setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &wait, sizeof wait);
  return fd;
}

static void bot_log(const char *folder, const char *line)
{
  char path[1100];
  snprintf(path, sizeof path, "%s/host.log", folder);
  FILE *log = fopen(path, "a");
  if (!log) return;
  fputs(line, log);
  fclose(log);
}

JNIEXPORT jint JNICALL Java_org_garbenia_port_RuneBotService_nativeRun(JNIEnv *env, jclass cls, jstring files,
    jstring botDir, jobjectArray args)
{
  char folder[1024], invitation[1024], text[1100] = "", line[256];
  const char *value = (*env)->GetStringUTFChars(env, botDir, NULL);
  snprintf(folder, sizeof folder, "%s", value);
  (*env)->ReleaseStringUTFChars(env, botDir, value);
  FILE *file = server_arg(env, args, "--rune-join=", invitation, sizeof invitation) ? fopen(invitation, "r") : NULL;
  size_t size = file ? fread(text, 1, sizeof text - 1, file) : 0;
  if (file) fclose(file);
  text[size] = 0;
  char header[32], host[64], map[64], secret[64];
  int port = 0, slot = 0;
  unsigned long match = 0;
  if (sscanf(text, "%31s %63s %d %63s %d %lu %63s", header, host, &port, map, &slot, &match, secret) != 7
      || strncmp(header, "OPEN-RUNE-INVITE-", 17) != 0) {
    bot_log(folder, "OPEN_RUNE_BOT_FAILED unreadable invitation\n");
    return 1;
  }
  char why[160];
  int fd = server_join(host, port, slot, secret, why, sizeof why);
  if (fd < 0) {
    snprintf(line, sizeof line, "OPEN_RUNE_BOT_FAILED %s\n", why);
    bot_log(folder, line);
    return 1;
  }
  snprintf(line, sizeof line, "OPEN_RUNE_BOT_JOINED slot %d on %s\n", slot, map);
  bot_log(folder, line);
  /* Plays until the server drops this bot: the match ended or a player took the slot. */
  while (read(fd, line, sizeof line) > 0) {}
  close(fd);
  bot_log(folder, "OPEN_RUNE_BOT_LEFT\n");
  return 0;
}
