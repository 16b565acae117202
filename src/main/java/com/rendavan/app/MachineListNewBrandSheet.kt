/*
 * Shows the new-machine brand list as a sheet whose onPop pops router.sheets.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

/**
 * 列表页"新建机型"的 sheet：品牌列表，关闭时弹出 sheets 栈。
 */
@Composable
fun MachineListNewBrandSheet(router: Router) {
    NewMachineBrandList(
        onPop = { router.sheets.pop() }
    )
}
