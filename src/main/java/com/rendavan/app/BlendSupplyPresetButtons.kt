/*
 * Shows a row of outlined buttons that each overwrite the O2 and He percentages of the shared
 * blend supply with a fixed preset. A click writes a copy of the current supply back into the
 * MutableState. Other fields such as pressure and outlet temperature are kept, and any composable
 * reading that state recomposes.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rendavan.divekit.BlendSupply

internal class BlendSupplyPresetButtons(private val supply: MutableState<BlendSupply>) {
    @Composable
    operator fun invoke() {
        Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Quick presets: label, O2 %, He %
            val presets: List<Triple<String, Double, Double>> = listOf(Triple("He", 0.0, 100.0), Triple("O₂", 100.0, 0.0), Triple(loc("空气"), 21.0, 0.0), Triple("EAN32", 32.0, 0.0))
            // Each triple is label, O2, then He, so the He preset is 0 O2 and 100 He; the values
            // are stored as given.
            for ((name, o2, he) in presets) {
                OutlinedButton(onClick = {
                    supply.value = supply.value.copy(o2 = o2, he = he)
                }, contentPadding = PaddingValues(horizontal = 12.dp)) {
                    Text(name)
                }
            }
        }
    }
}
