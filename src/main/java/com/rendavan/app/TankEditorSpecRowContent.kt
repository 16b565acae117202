/*
 * Shows the current spec row: a label that takes the spare width, an optional brand logo, and the
 * tank's spec text aligned to the end.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.rendavan.divekit.CylinderSpec
import com.rendavan.divekit.Tank

@Composable
internal fun RowScope.TankEditorSpecRowContent(
    spec: CylinderSpec?,
    tank: MutableState<Tank>,
) {
    Text(loc("当前规格"), Modifier.weight(1f))
    // The logo comes from the spec argument, but the text below reads tank.value.spec. The logo
    // appears only when spec is non-null and has a brand logo.
    if (spec != null && cylinderBrandLogo(spec) != null) {
        CylinderBrandLogo(spec, size = 18.dp)
        Spacer(Modifier.width(8.dp))
    }
    Text(
        locTokens(tank.value.spec),
        textAlign = TextAlign.End,
        color = AppColors.secondary
    )
}
