/*
 * Shows the tank library and pops navigation when it is closed.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

@Composable
fun TankLibraryScreen(nav: Nav) {
    TankLibraryView(onBack = nav::pop)
}
