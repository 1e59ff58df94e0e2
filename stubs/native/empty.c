/*
 * Stand-in for the engine's SDL2, OpenAL and SurrealVideo libraries, which are not rebuilt here:
 * an empty library under each name, so that System.loadLibrary finds them. The engine stand-in
 * (stubs/engine) does not use them.
 */
