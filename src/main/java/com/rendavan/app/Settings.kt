/*
 * Defines the rows of an about and settings screen: detail rows with a title and text, a
 * placeholder label, and a language picker.
 */
package com.rendavan.app

import androidx.compose.runtime.Composable

private val techStackRow: @Composable () -> Unit = { DetailRow("Kotlin / Jetpack Compose", loc("原生 Android 应用，全部用 Kotlin 编写，界面为 Jetpack Compose。")) }

private val engineRow: @Composable () -> Unit = { DetailRow(loc("DiveKit 计算引擎"), loc("减压、气体和配气计算全部在本机完成，不联网，并有自动化测试覆盖。")) }

/**
 * The language names go in as one literal string, without loc.
 */
private val languagesRow: @Composable () -> Unit = { DetailRow(loc("9 种语言"), "简体中文 · 繁體中文 · English · 日本語 · 한국어 · Deutsch · Français · Español · Italiano") }

private val creditsPlaceholderRow: @Composable () -> Unit = { LabelRow(loc("名单待补充")) }

/**
 * The picker gets every AppLanguage entry, the current Strings.language, each entry's title as its
 * text, and a callback passing the chosen entry to Strings.applyLanguage.
 */
private val languagePickerRow: @Composable () -> Unit = {
        PickerRow(
            loc("语言"),
            AppLanguage.entries,
            Strings.language,
            { it.title },
            { Strings.applyLanguage(it) },
        )
    }
