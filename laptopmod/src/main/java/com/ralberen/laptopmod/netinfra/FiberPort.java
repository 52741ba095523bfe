package com.ralberen.laptopmod.netinfra;

/**
 * Marker for blocks that fibre cables connect to.
 */
public interface FiberPort {
}
