/*
 * Keeps the screen stack in a snapshot state list, so a push or pop recomposes whatever reads it.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf

/// 屏幕栈：子屏幕用 push/pop/popToRoot 导航。
class Nav {
    val stack = mutableStateListOf<@Composable () -> Unit>()
    fun push(screen: @Composable () -> Unit) { stack.add(screen) }
    /**
     * Calling pop on an empty stack does nothing.
     */
    fun pop() { if (stack.isNotEmpty()) stack.removeAt(stack.size - 1) }
    fun popToRoot() { stack.clear() }
}
