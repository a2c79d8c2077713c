/*
 * Plain three-constant enum with no fields or methods.
 */
package com.mivinor.lootrun;

public enum TaskSource {
    BUILTIN,
    CONFIG,
    WORLD
}
