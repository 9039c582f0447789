/* Stand-in for SDL2's native library, libSDL2: empty, as GameActivity calls nothing in it. */
