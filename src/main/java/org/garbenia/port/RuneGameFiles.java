package org.garbenia.port;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

final class RuneGameFiles {
  static final String STEAM =
      "https://store.steampowered.com/app/210950/Rune_Classic/";

  static final String[] FOLDERS = { "System", "Maps", "Textures", "Meshes", "Sounds", "Music" };

  static File portableRoot(Context context) {
    File external = context.getExternalFilesDir(null);
    return external == null ? null : new File(external, "portable");
  }

  static boolean isPortable(Context context) {
    File external = context.getExternalFilesDir(null);
    if (external == null) return false;
    return new File(context.getFilesDir(), "portable.txt").isFile()
        || new File(external, "portable.txt").isFile()
        || ready(new File(external, "portable/game")) && !ready(new File(context.getFilesDir(), "game"));
  }

  static boolean setPortable(Context context, boolean enabled) {
    File external = context.getExternalFilesDir(null);
    File marker = new File(context.getFilesDir(), "portable.txt");
    if (enabled) {
      if (external == null) return false;
      File root = new File(external, "portable");
      if ((!root.isDirectory()) && !root.mkdirs()) return false;
      try (FileOutputStream output = new FileOutputStream(marker)) {
        output.write("portable\n".getBytes(StandardCharsets.UTF_8));
      } catch (IOException e) {
        return false;
      }
      try (FileOutputStream output =
          new FileOutputStream(new File(external, "portable.txt"))) {
        output.write(
            "Open Rune portable mode enabled. Remove this file to use internal storage.\n"
                .getBytes(StandardCharsets.UTF_8));
      } catch (IOException ignored) {
      }
      return true;
    }
    marker.delete();
    if (external != null) new File(external, "portable.txt").delete();
    return true;
  }

  static File gameDir(Context context) {
    if (isPortable(context)) {
      File portable = portableRoot(context);
      if (portable != null) return new File(portable, "game");
    }
    return new File(context.getFilesDir(), "game");
  }

  static File configDir(Context context) {
    if (isPortable(context)) {
      File portable = portableRoot(context);
      if (portable != null) {
        File config = new File(portable, "config");
        config.mkdirs();
        return config;
      }
    }
    File config = new File(context.getFilesDir(), "config");
    config.mkdirs();
    return config;
  }

  static String lower(String value) {
    return value.toLowerCase(Locale.ROOT);
  }

  static File child(File directory, String name) {
    File[] children = directory.listFiles();
    if (children != null) {
      for (File child : children) {
        if (child.getName().equalsIgnoreCase(name)) return child;
      }
    }
    return new File(directory, name);
  }

  static boolean isLocaleExt(String extension) {
    return Arrays.asList(
        ".int",
        ".det",
        ".frt",
        ".est",
        ".itt",
        ".rut",
        ".plt",
        ".smt",
        ".jpt",
        ".kot")
        .contains(extension);
  }

  static boolean allowed(String folder, String name) {
    String lower = lower(name);
    String extension = lower.lastIndexOf('.') < 0 ? "" : lower.substring(lower.lastIndexOf('.'));
    if (folder.equals("System")) {
      return lower.equals("rune.exe")
          || lower.equals("default.ini")
          || lower.equals("defuser.ini")
          || extension.equals(".u")
          || isLocaleExt(extension);
    }
    if (folder.equals("Maps")) return extension.equals(".run") || isLocaleExt(extension);
    if (folder.equals("Textures")) return extension.equals(".utx");
    if (folder.equals("Meshes")) return extension.equals(".ums");
    if (folder.equals("Sounds"))
      return extension.equals(".uax")
          || extension.length() == 8 && extension.startsWith(".") && extension.endsWith("_uax");
    if (folder.equals("Music")) return extension.equals(".umx") || extension.equals(".ogg");
    return false;
  }

  static String canonical(String name) throws IOException {
    if (name.isEmpty()
        || name.equals(".")
        || name.equals("..")
        || name.indexOf('/') >= 0
        || name.indexOf('\\') >= 0
        || name.indexOf('\u0000') >= 0) {
      throw new IOException("Invalid file name in the selected folder.");
    }
    for (String known : new String[] {
            "Rune.exe", "Core.u", "Engine.u", "RuneI.u", "RMenu.u", "Default.ini", "DefUser.ini" }) {
      if (name.equalsIgnoreCase(known)) return known;
    }
    return name;
  }

  static boolean pkg(File file) throws IOException {
    if (file.length() <= 32) return false;
    try (InputStream input = new FileInputStream(file)) {
      return input.read() == 193
          && input.read() == 131
          && input.read() == 42
          && input.read() == 158;
    }
  }

  static void validate(File directory) throws IOException {
    File system = child(directory, "System");
    for (String name : new String[] { "Core.u", "Engine.u", "RuneI.u", "RMenu.u" }) {
      if (!pkg(child(system, name))) {
        throw new IOException("Missing or invalid System/" + name + ". Select the complete Rune Classic folder.");
      }
    }
    for (String name : new String[] { "Default.ini", "DefUser.ini", "Rune.exe" }) {
      if (child(system, name).length() == 0) {
        throw new IOException("Missing System/" + name + '.');
      }
    }
    if (!pkg(child(child(directory, "Maps"), "DM-Hildir.run"))) {
      throw new IOException("Missing or invalid Maps/DM-Hildir.run.");
    }
    for (String folder : new String[] { "Textures", "Meshes", "Sounds", "Music" }) {
      boolean found = false;
      File[] files = child(directory, folder).listFiles();
      if (files != null) {
        for (File file : files) {
          if (file.isFile() && allowed(folder, file.getName()) && file.length() > 32) {
            found = true;
            break;
          }
        }
      }
      if (!found) throw new IOException("Missing game files in " + folder + '.');
    }
    try {
      MessageDigest hash = MessageDigest.getInstance("SHA-1");
      byte[] buffer = new byte[65536];
      try (InputStream executable = new FileInputStream(child(system, "Rune.exe"))) {
        int read;
        while ((read = executable.read(buffer)) != -1) hash.update(buffer, 0, read);
      }
      StringBuilder digest = new StringBuilder();
      for (byte value : hash.digest()) digest.append(String.format(Locale.ROOT, "%02x", value & 255));
      String executableHash = digest.toString();
      if (!Arrays.asList(
              "2db721aa27f9a13c371de08af2c3fbb7ed0642f3",
              "4a517c7f96a27cf7e25534c80d50af8db4065276",
              "b644bb7f6ce07e284fb81e1ed496607f77080771").contains(executableHash)) {
        throw new IOException("Unsupported Rune executable. Use Rune Classic 1.10/1.11 or Rune Gold 1.07.");
      }
    } catch (NoSuchAlgorithmException e) {
      throw new IOException("Could not verify the Rune version.", e);
    }
  }

  static boolean ready(File directory) {
    try {
      validate(directory);
      return true;
    } catch (IOException | SecurityException e) {
      return false;
    }
  }

  static void prepare(File directory) throws IOException {
    File defaults = new File(directory, "System/Default.ini");
    String text = new String(Files.readAllBytes(defaults.toPath()), StandardCharsets.ISO_8859_1);
    StringBuilder output = new StringBuilder();
    boolean paths = false;
    String section = "";
    for (String originalLine : text.split("\\r?\\n")) {
      String line = originalLine;
      String trimmed = lower(line.trim());
      if (trimmed.startsWith("[") ) {
        section = trimmed;
      }
      String key = trimmed.split("=", 2)[0].trim();
      if (section.equals("[core.system]")) {
        if (key.equals("savepath")) line = "SavePath=..\\Save";
        else if (key.equals("cachepath")) line = "CachePath=..\\Cache";
        else if (key.equals("paths")) {
          if (!paths) {
            output.append("Paths=..\\System\\*.u\n")
                .append("Paths=..\\Maps\\*.run\n")
                .append("Paths=..\\Textures\\*.utx\n")
                .append("Paths=..\\Sounds\\*.uax\n")
                .append("Paths=..\\Music\\*.umx\n")
                .append("Paths=..\\Meshes\\*.ums\n");
          }
          paths = true;
          continue;
        }
      }
      output.append(line).append('\n');
    }
    try (FileOutputStream stream = new FileOutputStream(defaults)) {
      stream.write(output.toString().getBytes(StandardCharsets.ISO_8859_1));
      stream.getFD().sync();
    }
    new File(directory, "Save").mkdir();
    new File(directory, "Cache").mkdir();
    validate(directory);
  }

  static void removeStage(File directory) throws IOException {
    File[] children = directory.listFiles();
    if (children != null) for (File child : children) removeStage(child);
    if (directory.exists() && !directory.delete())
      throw new IOException("Could not remove incomplete import: " + directory.getName());
  }
}
