/*
 * Lists the two tool modules, planner and blender, as plain enum constants.
 */
package com.rendavan.app

/**
 * Tools entry modules.
 */
enum class AppModule {
    planner,
    blender,
}
