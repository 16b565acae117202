/*
 * Renders a modal prompt that collects one line of text and hands it back through callbacks. The
 * dialog keeps its own string state, seeded from the initial value, and edits in the field update
 * it. Confirming calls onConfirm with the current text and then onDismiss, so the caller should
 * close the dialog only in onDismiss. Cancelling only calls onDismiss.
 */
package com.rendavan.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A dialog with an optional message and a single-line text field whose value is confirmed or dismissed.
@Composable
fun TextPromptDialog(
    title: String,
    message: String?,
    initial: String,
    placeholder: String,
    keyboard: KeyboardType,
    confirm: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, so initial is read only when the dialog first enters composition; a
    // later change to initial does not reset what the user typed.
    var text by remember { mutableStateOf(initial) }
    // A back press or outside tap goes straight to onDismiss, so the typed text is dropped without
    // calling onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = AppColors.cardRaised,
        title = { Text(title) },
        text = {
            Column {
                if (message != null) {
                    Text(
                        message,
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = AppColors.secondary,
                        fontSize = 14.sp,
                    )
                }
                // The field shows this state's value, not text, and onValueChange updates both, so
                // the two stay in step while text keeps the plain string for onConfirm.
                val selectAll = rememberSelectAllState(text)
                OutlinedTextField(
                    value = selectAll.value,
                    onValueChange = {
                        selectAll.value = it
                        text = it.text
                    },
                    modifier = Modifier.selectAllOnFocus(selectAll),
                    placeholder = { Text(placeholder) },
                    keyboardOptions = KeyboardOptions(keyboardType = keyboard),
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onConfirm(text)
                onDismiss()
            }) { Text(confirm) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}
