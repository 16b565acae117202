/*
 * Localizes supply and cooling-mode names for display and runs the blender module's screen stack,
 * where pushed screens cover GasBlenderView and back pops them before leaving the module.
 */
package com.rendavan.app

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import com.rendavan.divekit.BlendSupply
import com.rendavan.divekit.CoolingMode

// Localizes only the trailing supply kind of a name like "<prefix> <kind>".
fun supplyTitle(name: String): String {
    for (k in BlendSupply.Kind.entries) {
        if (name.endsWith(" ${k.title}")) {
            // Drops the kind title and its space, keeping the prefix as written and localizing
            // only the kind.
            return name.dropLast(k.title.length + 1) + " " + loc(k.title)
        }
    }
    return loc(name)
}

fun supplyKindTitle(name: String): String {
    for (k in BlendSupply.Kind.entries) {
        // Unlike supplyTitle, the prefix is discarded, so only the localized kind is returned.
        if (name == k.title || name.endsWith(" ${k.title}")) return loc(k.title)
    }
    return supplyTitle(name)
}

val CoolingMode.title: String
    get() = loc(when (this) {
        CoolingMode.air -> "空气"
        CoolingMode.water -> "水浴"
        CoolingMode.fan -> "风扇"
    })

fun blenderPush(state: AppState, screen: @Composable () -> Unit) =
    state.router.blenderNav.push(screen)

@Composable
fun GasBlenderRoot() {
    val state = LocalApp.current
    val nav = state.router.blenderNav
    // The two handlers have opposite conditions, so exactly one is enabled at a time.
    BackHandler(enabled = nav.stack.isNotEmpty()) { nav.pop() }
    // With an empty stack, back leaves the blender module.
    BackHandler(enabled = nav.stack.isEmpty()) { state.router.setModule(null) }
    if (nav.stack.lastOrNull() != null) nav.stack.last()() else GasBlenderView()
}
