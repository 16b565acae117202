/*
 * Starts the app: it loads strings, gets one AppState, and composes Navigation inside AppTheme
 * with that state provided through LocalApp.
 */
package com.rendavan.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider

/**
 * App 入口。
 *
 * 把 [AppState] 通过 [LocalApp] 提供给整个 Compose 树，**不要**在子屏幕里各自
 * `AppState.get(...)` 造一个新实例。
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Strings.load runs before setContent, so it finishes before any screen composes.
        Strings.load(this)
        val app = AppState.get(this)
        setContent {
            AppTheme {
                CompositionLocalProvider(LocalApp provides app) {
                    Navigation()
                }
            }
        }
    }
}
