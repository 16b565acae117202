/*
 * Provides the app state to every screen through LocalApp and composes the root: the disclaimer
 * until it is accepted (remembered in the "settings" preferences), then the home pane with the
 * chosen module, the planner's tabs each with its own Nav, and the top of router.sheets on top.
 */
package com.rendavan.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

/** The one [AppState], provided by MainActivity. */
val LocalApp = staticCompositionLocalOf<AppState> { error("LocalApp not provided") }

@Composable
fun Navigation() {
    val app = LocalApp.current
    val router = app.router
    var accepted by remember { mutableStateOf(app.prefs.getBoolean(KEY_DISCLAIMER, false)) }
    // MainActivity draws edge to edge, so the root keeps content clear of the system bars.
    Box(Modifier.fillMaxSize().safeDrawingPadding()) {
        if (!accepted) {
            DisclaimerView(requireAcceptance = true) {
                app.prefs.edit().putBoolean(KEY_DISCLAIMER, true).apply()
                accepted = true
            }
        } else {
            val sheets = router.sheets.stack
            // Every layer stays composed, so a screen under a sheet keeps its state; only the top
            // layer is left to semantics.
            Box(Modifier.fillMaxSize().covered(sheets.isNotEmpty())) {
                when (router.module) {
                    null -> HomeView()
                    AppModule.planner -> PlannerRoot()
                    AppModule.blender -> GasBlenderRoot()
                }
            }
            sheets.forEachIndexed { i, sheet ->
                // The pointer loop keeps taps from falling through to the layer below; the sheet's
                // own back handler, composed later, wins over this one.
                Box(Modifier.fillMaxSize().pointerInput(Unit) { awaitPointerEventScope { awaitPointerEventLoop() } }.covered(i < sheets.lastIndex)) {
                    BackHandler { router.sheets.pop() }
                    sheet()
                }
            }
        }
    }
    UpdatePrompt(enabled = accepted)
}

/** Home pane: pick a module; settings, about and disclaimer open as sheets. */
@Composable
fun HomeView() {
    val router = LocalApp.current.router
    AppScreen(
        title = stringResource(R.string.app_name),
        trailing = { SettingsButton { router.sheets.push { HomeViewGeneralSettingsSheet(router)() } } },
    ) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(painterResource(R.drawable.deco_logo), null, Modifier.size(96.dp))
            AccentButton(loc("Deco Planner"), modifier = Modifier.fillMaxWidth()) { router.open(AppModule.planner) }
            Image(painterResource(R.drawable.gas_blend_logo), null, Modifier.size(96.dp))
            AccentButton(loc("混气"), modifier = Modifier.fillMaxWidth()) { router.open(AppModule.blender) }
            TextButton(onClick = { router.sheets.push { HomeViewAboutSheet(router)() } }) { Text(loc("关于")) }
            TextButton(onClick = { router.sheets.push { HomeViewDisclaimerSheet(router)() } }) { Text(loc("使用前必读")) }
        }
    }
}

val PlannerTab.title: String
    get() = loc(when (this) {
        PlannerTab.plans -> "计划"; PlannerTab.profiles -> "Profile"
        PlannerTab.machines -> "循环呼吸器"; PlannerTab.tanks -> "气瓶库"
    })

/** Planner module: the current tab shows the top of its own Nav, or the tab's root screen. */
@Composable
fun PlannerRoot() {
    val router = LocalApp.current.router
    val nav = router.tabNav.getValue(router.plannerTab)
    BackHandler(enabled = nav.stack.isNotEmpty()) { nav.pop() }
    // With an empty stack, back leaves the planner module.
    BackHandler(enabled = nav.stack.isEmpty()) { router.module = null }
    Scaffold(
        bottomBar = {
            NavigationBar {
                for (tab in PlannerTab.entries) {
                    NavigationBarItem(
                        selected = tab == router.plannerTab,
                        onClick = { router.plannerTab = tab },
                        icon = {
                            when (tab) {
                                PlannerTab.plans -> Icon(Icons.Default.List, null)
                                PlannerTab.profiles -> Icon(painterResource(R.drawable.ic_oc), null, Modifier.size(24.dp))
                                PlannerTab.machines -> Icon(painterResource(R.drawable.ic_ccr), null, Modifier.size(24.dp))
                                PlannerTab.tanks -> Icon(painterResource(R.drawable.ic_tanks), null, Modifier.size(24.dp))
                            }
                        },
                        label = { Text(tab.title) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            if (nav.stack.lastOrNull() != null) nav.stack.last()() else when (router.plannerTab) {
                PlannerTab.plans -> PlanListView()
                PlannerTab.profiles -> ProfileListView()
                PlannerTab.machines -> MachineListView()
                PlannerTab.tanks -> TankLibraryView()
            }
        }
    }
}

private fun Modifier.covered(covered: Boolean): Modifier = if (covered) clearAndSetSemantics {} else this

private const val KEY_DISCLAIMER = "disclaimerAccepted"
