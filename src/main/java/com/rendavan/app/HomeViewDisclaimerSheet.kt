/*
 * Shows the disclaimer in its non-reacceptance form, closing by popping router.sheets.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

class HomeViewDisclaimerSheet(private val router: Router) {
    @Composable
    operator fun invoke() {
        DisclaimerView(requireAcceptance = false, onDone = { router.sheets.pop() })
    }
}
