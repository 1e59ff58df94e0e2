/*
 * Fixed build constants: release version, build, protocol and rules numbers, repository path.
 */
package org.garbenia.port;

final class OpenRuneBuild {
  static final String VERSION = "1.2.17";
  static final int BUILD = 64;
  static final int PROTOCOL = 25;
  static final int RULES = 42;
  static final String REPOSITORY = "example-dev/open-rune";
}
