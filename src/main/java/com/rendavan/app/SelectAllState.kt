/*
 * Wraps a text field's value and focus as Compose state, so callers can select the whole text or
 * replace it from outside.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/// Text field state that can select all of its text.
class SelectAllState(initial: String) {
    var value by mutableStateOf(TextFieldValue(initial))
    var focused by mutableStateOf(false)
    internal var focusTick by mutableStateOf(0)

    fun selectAll() {
        // The selection spans 0 to the text length, so "12.5" gets 0..4; the text itself is kept.
        value = value.copy(selection = TextRange(0, value.text.length))
    }

    /// Update text from an external source: reset only when the string actually changed,
    /// putting the cursor at the end.
    fun sync(text: String) {
        // Comparing the text first keeps the user's cursor and selection when the same string is
        // pushed again.
        if (value.text != text) value = TextFieldValue(text, TextRange(text.length))
    }
}

@Composable
fun rememberSelectAllState(initial: String): SelectAllState = remember { SelectAllState(initial) }

/// Selects the whole text each time the field gains focus; the selection is applied after the
/// focusing tap has placed its cursor.
fun Modifier.selectAllOnFocus(state: SelectAllState): Modifier = composed {
    LaunchedEffect(state.focusTick) { if (state.focusTick > 0) state.selectAll() }
    onFocusChanged {
        if (it.isFocused && !state.focused) state.focusTick++
        state.focused = it.isFocused
    }
}
