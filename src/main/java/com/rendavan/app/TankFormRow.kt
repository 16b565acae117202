/*
 * Wraps TankRowContent in a FormRow whose tap calls pickCylinder with the router, targetTankID and
 * the shared supply state.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rendavan.divekit.BlendProblem
import com.rendavan.divekit.BlendSupply
import com.rendavan.divekit.Gas
import com.rendavan.divekit.InputRange
import com.rendavan.divekit.Tank
import com.rendavan.divekit.diveJson
import com.rendavan.divekit.syncingCylinders

@Composable
fun TankFormRow(
    targetTankID: String?,
    router: Router,
    supply: MutableState<BlendSupply>,
    tank: Tank?
) {
    FormRow({ pickCylinder(router, targetTankID, supply) }) {
        TankRowContent(tank)
    }
}

/*
 * Form row that picks a tank and rewrites the blend problem so that its cylinder volume, cylinder
 * sync and starting gas all match the chosen tank.
 */
@Composable
fun TankFormRow(
    router: Router,
    store: BlenderStore,
    library: LibraryStore,
    cylinder: Tank?,
    settings: AppSettings,
) {
    FormRow({
        pickTank(router, "选择气瓶", selectedID = store.tankID) { t ->
            store.setTank(t.id)
            // 同步所选气瓶的水容积与气体 O2/He；问题经 JSON 深拷贝后再修改。
            val (o2, he) = InputRange.gas(t.o2, t.he)
            val copied = diveJson.decodeFromString(
                BlendProblem.serializer(),
                diveJson.encodeToString(BlendProblem.serializer(), store.problem),
            )
            // The volume is set before syncingCylinders runs, so the sync sees the chosen tank's
            // total water volume.
            copied.cylinderVolume = t.totalWaterVolume
            val synced = copied.syncingCylinders(library.tanks, t.id)
            // A second copy is made of the synced result before startGas is assigned, so the final
            // starting gas is the tank's O2/He whatever the sync produced.
            val updated = diveJson.decodeFromString(
                BlendProblem.serializer(),
                diveJson.encodeToString(BlendProblem.serializer(), synced),
            )
            updated.startGas = Gas.trimix(o2, he)
            // Storing happens once at the end, so only the finished problem is published.
            store.storeProblem(updated)
        }
    }) {
        TankCylinderRow(cylinder, settings)
    }
}
