/*
 * Builds the gas-blending screen from the shared app state. It reads the blender's current problem
 * and solution, and runs three effects that keep the problem consistent with the tank library and
 * the rounding settings. It then lays out a header of navigation buttons, a form body and a footer
 * with the result. The effects write back through setTank, editProblem or storeProblem.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rendavan.divekit.syncingCylinders
import kotlin.math.abs

@Composable
fun GasBlenderView() {
    val state = LocalApp.current
    val settings = state.settings
    val library = state.library
    val blender = state.blender
    val router = state.router
    val nav = router.blenderNav

    val solution = blender.solution()
    val problem = blender.problem
    val solveKey = blender.solveKey()

    // 求解键变化时重新求解
    LaunchedEffect(solveKey) {
        // Runs once when the view enters composition and again only when solveKey differs from its
        // previous value, so an ordinary recomposition does not trigger another solve.
        blender.resolve()
    }

    // 瓶库或所选气瓶变化时：同步被充瓶容积，再同步各气源气瓶
    LaunchedEffect(library.tanks, blender.tankID) {
        val tankID = blender.tankID
        if (tankID != null) {
            val tank = library.tanks.find { it.id == tankID }
            // If the selected id is no longer in the library, the selection is cleared rather than
            // keeping the old cylinder volume.
            if (tank == null) {
                blender.setTank(null)
            } else if (abs(blender.problem.cylinderVolume - tank.totalWaterVolume) > 1e-9) {
                blender.editProblem { it.cylinderVolume = tank.totalWaterVolume }
            }
        }
        val synced = syncingCylinders(blender.problem, library.tanks, blender.tankID)
        // The problem is stored only when syncing actually changed it, so the effect never writes
        // back an identical problem.
        if (synced != blender.problem) {
            blender.storeProblem(synced)
        }
    }

    // 小数位设置变化时，对输入取整（实时模式下跳过）
    LaunchedEffect(
        blender.settings.gasDecimals,
        blender.settings.pressureDecimals,
    ) {
        // Rounding is skipped while blender.live is non-null, so inputs stay untouched during live
        // mode.
        if (blender.live == null) {
            val r = blender.settings.roundingInputs(blender.problem)
            if (r != blender.problem) blender.storeProblem(r)
        }
    }

    // This is null when no tank is selected or the id is missing, and that null is passed on to
    // sectionRow1 and ResultBar.
    val tank = library.tanks.find { it.id == blender.tankID }

    AppScreen(
        title = loc("混气"),
        icon = { Icon(Icons.Default.Build, contentDescription = null) },
        header = {
            IconButton(onClick = { blenderPush(state) { blenderScreen(nav) } }) {
                Icon(Icons.Default.List, contentDescription = null)
            }
            IconButton(onClick = { blenderPush(state) { SuppliesManager() } }) {
                Icon(Icons.Default.Edit, contentDescription = null)
            }
            IconButton(onClick = { blenderPush(state) { BlendSettings() } }) {
                Icon(Icons.Default.Settings, contentDescription = null)
            }
            SettingsButton(onClick = { router.sheets.push { routerSheet(router) } })
        },
        footer = { ResultBar(state, tank, solution) },
        body = {
            FormSection(loc("被充瓶 → 目标")) {
                row { sectionRow1(router, blender, library, tank, settings) }
                row { sectionRow2(problem, blender) }
                row { sectionRow3(problem, blender) }
                row { sectionRow4(blender, problem) }
            }

            BlendSuppliesSections(state) { openSupplyEditor(state, it) }

            FormSection { row { settingsRow(blender, settings) } }

            Spacer(Modifier.height(16.dp))
        },
    )
}
