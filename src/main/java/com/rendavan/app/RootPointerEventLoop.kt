/*
 * The loop never returns by itself; it stops only when the enclosing pointer-input coroutine is
 * cancelled.
 */
package com.rendavan.app

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Drains pointer events without consuming them, so descendant taps keep
 *  working while this scope is mounted. */
internal suspend fun AwaitPointerEventScope.awaitPointerEventLoop() {
    while (true) {
        awaitPointerEvent()
    }
}
