/*
 * Defines the two labels of an update prompt as RowScope lambdas, so they fit Material button
 * content slots.
 */
package com.rendavan.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rendavan.divekit.UpdateCheck
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val updateNowLabel: @Composable RowScope.() -> Unit = {
                    Text(
                        loc("去更新"),
                    )
                }

/**
 * Same shape as the label above, with different text.
 */
private val laterLabel: @Composable RowScope.() -> Unit = {
                    Text(
                        loc("以后再说"),
                    )
                }

/*
 * Shows an update dialog only for copies of the app not installed from the Play Store. A
 * LaunchedEffect keyed on enabled checks the installer, then a 24-hour throttle stored in
 * state.prefs, then fetches the remote entry off the main thread. If UpdateCheck.shouldPrompt
 * accepts that entry, it goes into Compose state, which makes the dialog appear. Every way of
 * closing the dialog runs closeAndPersist, which may record a skipped version and then clears the
 * entry.
 */
/** 更新提示。
 *  行为：① 仅非 Play 商店安装时启用，Play 装的全静音；
 *       ② 每 24h 最多在后台拉一次 latest.json；
 *       ③ 远端版本需提示且未被跳过 → 弹窗，点确认按钮打开下载链接；
 *       ④ 关闭弹窗时仅当勾选「本次更新不提示」才记 skippedVersion。
 *  非阻塞：拉取失败静默吞掉。*/
@Composable
internal fun UpdatePrompt(enabled: Boolean) {
    val ctx = LocalContext.current
    val state = LocalApp.current
    var entry by remember { mutableStateOf<UpdateCheck.Entry?>(null) }

    LaunchedEffect(enabled) {
        if (!enabled) return@LaunchedEffect
        // 仅 sideload 触发；Play 商店安装 installer = com.android.vending，直接静音。
        if (installedFromPlay(ctx)) return@LaunchedEffect
        // 24h 节流：别冷启就拉
        val now = System.currentTimeMillis()
        // The window is 24 × 3600 × 1000 = 86,400,000 ms, so a check stored at 10:00 blocks every
        // launch until 10:00 the next day. A stored time later than now gives a negative
        // difference, so the check is skipped then too.
        if (now - state.prefs.getLong(KEY_LAST_CHECK, 0L) < 24 * 3600L * 1000L) return@LaunchedEffect
        val fetched = fetchLatest() ?: return@LaunchedEffect   // 断网 / 非 200 / 解析失败 → 静默
        // The timestamp is saved only after a successful fetch, so a failed fetch is retried on
        // the next launch. A fetched version that needs no prompt still starts the 24-hour wait.
        state.prefs.edit().putLong(KEY_LAST_CHECK, now).apply()
        val skippedVersion = state.prefs.getString(KEY_SKIPPED, null)
        if (UpdateCheck.shouldPrompt("2.0.7", fetched.version, skippedVersion)) {
            entry = fetched
        }
    }

    // Nothing is composed until the effect sets entry. Clearing entry removes the dialog on the
    // next recomposition.
    val shownEntry = entry ?: return

    // Starts unchecked each time the dialog enters composition.
    var neverShowAgain by remember { mutableStateOf(false) }

    // All three exits (outside dismiss, later, download) go through here, so the skip is saved
    // only when the box is ticked, whichever button is used.
    fun closeAndPersist() {
        if (neverShowAgain) state.prefs.edit().putString(KEY_SKIPPED, shownEntry.version).apply()
        entry = null
    }

    // The confirm button is disabled when the entry has no url. A failed activity launch, such as
    // no app able to open the link, is swallowed and the dialog still closes.
    AlertDialog(
        onDismissRequest = { closeAndPersist() },
        confirmButton = {
            TextButton(
                onClick = {
                    shownEntry.url?.let { url ->
                        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    }
                    closeAndPersist()
                },
                enabled = shownEntry.url != null,
            ) {
                Text(loc("去下载"))
            }
        },
        dismissButton = {
            TextButton(onClick = { closeAndPersist() }) {
                Text(loc("稍后"))
            }
        },
        title = { Text(locf("发现新版本 %@", shownEntry.version)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(locf("当前版本 %@", "2.0.7"), color = AppColors.secondary, fontSize = 14.sp)
                // Notes are picked for the resolved app language. When there are none, no notes
                // text is shown; long notes are capped at 240 dp and scroll.
                shownEntry.notes(Strings.language.resolved)?.let {
                    Text(it, fontSize = 14.sp, modifier = Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState()))
                }
                // The whole row toggles the same state as the checkbox, so tapping the label also
                // ticks it.
                Row(
                    Modifier.fillMaxWidth().clickable { neverShowAgain = !neverShowAgain },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = neverShowAgain, onCheckedChange = { neverShowAgain = it })
                    Text(loc("本次更新不提示"))
                }
            }
        },
    )
}

/** 当前 APK 是否由 Play 商店（installer = com.android.vending）安装。
 *  API 30+ 用 getInstallSourceInfo，更早版本用 getInstallerPackageName；
 *  查询失败时视为非 Play 安装。*/
private fun installedFromPlay(context: Context): Boolean = runCatching {
    val pm = context.packageManager
    // API 30 and later use getInstallSourceInfo; older versions fall back to the deprecated call.
    val installer = if (Build.VERSION.SDK_INT >= 30) {
        pm.getInstallSourceInfo(context.packageName).installingPackageName
    } else {
        @Suppress("DEPRECATION") pm.getInstallerPackageName(context.packageName)
    }
    // A null or any other installer gives false, and so does any thrown exception through
    // getOrDefault, which leaves the prompt active.
    installer == "com.android.vending"
}.getOrDefault(false)

/** 拉取 latest.json 中的 android 段。
 *  非阻塞：非 200 / 网络 / 解析任一失败 → null，由调用方静默处理。*/
private suspend fun fetchLatest(): UpdateCheck.Entry? = withContext(Dispatchers.IO) {
    try {
        // Both timeouts are 5 seconds and caching is off, so every check reaches the server.
        // The feed is BuildConfig.UPDATE_URL unless the rendavan.updateUrl setting points elsewhere.
        val conn = (URL(System.getProperty("rendavan.updateUrl") ?: BuildConfig.UPDATE_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000; readTimeout = 5000; useCaches = false
        }
        try {
            // Returning from inside the inner try still runs the finally block, so the connection
            // is always disconnected.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
            val body = conn.inputStream.bufferedReader().readText()
            // Yields null if parsing fails or the document has no android section.
            UpdateCheck.parse(body)?.android
        } finally { conn.disconnect() }
    } catch (_: Throwable) { null }
}

/**
 * Both keys live in state.prefs: the millisecond time of the last successful fetch and the version
 * string the user chose to skip.
 */
private const val KEY_LAST_CHECK = "updateLastCheck"
private const val KEY_SKIPPED = "updateSkippedVersion"
