/*
 * Keeps the read-only bundled CCR catalog and a user patch set, and merges the two each time the
 * catalog is read. The patch set is Compose state. It is loaded at construction from a JSON file
 * in filesDir, or starts empty when that load yields null. all, visible and the brand and model
 * lookups recompute from the current patches on every access. Every change builds a new edits copy
 * and passes it to update, which sets the state and then writes the file, so the UI and the disk
 * stay in step. Bundled items can be edited, reverted or hidden, and only user-created items can
 * be deleted.
 */
package com.rendavan.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rendavan.divekit.CCRBrand
import com.rendavan.divekit.CCRCatalog
import com.rendavan.divekit.CCRCatalogEdits
import com.rendavan.divekit.CCRModel
import com.rendavan.divekit.JSONStorage
import java.io.File
import java.util.UUID

/**
 * CCR 目录存储 + 用户自定义叠加层。
 *
 * 出厂目录（内置 `ccr-master.json`）只读；用户的所有改动以补丁（[CCRCatalogEdits]）持久化，运行时
 * 与出厂合并得到展示目录 [visible]。
 */
class CCRCatalogStore(context: Context) {
    /** 出厂目录（内置 bundled，从不写入）。 */
    val base: CCRCatalog = bundled(context)

    private val file = File(context.filesDir, "ccr-catalog.json")

    /**
     * Because this is mutableStateOf, Compose readers of all and visible recompose when it is
     * replaced; the private setter leaves update as the only writer.
     */
    var edits: CCRCatalogEdits by mutableStateOf(
        JSONStorage.value(CCRCatalogEdits.serializer(), file) ?: CCRCatalogEdits()
    )
        private set

    /** 叠加用户改动后的完整目录（含隐藏项）。 */
    val all: CCRCatalog get() = edits.applied(base)

    /** 过滤掉隐藏型号后对用户展示的目录。 */
    val visible: CCRCatalog get() = edits.visible(all)

    /**
     * Lookups go through all, so hidden models and edited bundled entries are still found here.
     */
    fun brand(id: String?): CCRBrand? = all.brand(id)

    fun model(id: String?): CCRModel? = all.model(id)

    fun isHidden(m: CCRModel): Boolean = m.id in edits.hiddenModels

    /** 品牌 id 是否来自内置目录。 */
    fun isBundledBrand(id: String): Boolean = base.brand(id) != null

    /** 型号 id 是否来自内置目录。 */
    fun isBundledModel(id: String): Boolean = base.model(id) != null

    /** 内置品牌是否被用户编辑过。 */
    fun isEditedBrand(id: String): Boolean =
        isBundledBrand(id) && edits.brands.any { it.id == id }

    /** 内置型号是否被用户编辑过。 */
    fun isEditedModel(id: String): Boolean =
        isBundledModel(id) && edits.models.any { it.id == id }

    /** 标题：型号的显示名，否则品牌名。 */
    fun title(brandID: String?, modelID: String?): String? =
        model(modelID)?.let { all.displayName(it) } ?: brand(brandID)?.name

    /** 保存（新建或覆盖）一个品牌的补丁。 */
    fun save(b: CCRBrand) {
        val list = edits.brands.toMutableList()
        // This is an upsert keyed by id: an existing patch is replaced in its own position,
        // otherwise the new one is appended, so saving the same id twice leaves one entry.
        val i = list.indexOfFirst { it.id == b.id }
        if (i >= 0) list[i] = b else list.add(b)
        update(edits.copy(brands = list))
    }

    /** 保存（新建或覆盖）一款型号的补丁。 */
    fun save(m: CCRModel) {
        val list = edits.models.toMutableList()
        val i = list.indexOfFirst { it.id == m.id }
        if (i >= 0) list[i] = m else list.add(m)
        update(edits.copy(models = list))
    }

    /** 隐藏 / 恢复一款型号。 */
    fun setHidden(hidden: Boolean, modelID: String) {
        // The file is rewritten even when the id was already in, or already absent from, the
        // hidden set.
        update(
            edits.copy(
                hiddenModels = if (hidden) edits.hiddenModels + modelID
                else edits.hiddenModels - modelID
            )
        )
    }

    /** 把内置品牌恢复为出厂（丢弃对它的编辑）。 */
    fun revertBrand(id: String) {
        // Dropping the patch makes applied fall back to the bundled entry.
        update(edits.copy(brands = edits.brands.filter { it.id != id }))
    }

    /** 把内置型号恢复为出厂。 */
    fun revertModel(id: String) {
        update(edits.copy(models = edits.models.filter { it.id != id }))
    }

    /** 删除你新建的品牌（及其下的新建型号）；内置品牌不可删。 */
    fun deleteBrand(id: String) {
        // Bundled brands are never removed.
        if (isBundledBrand(id)) return
        // Only user-created models of this brand go. For example, a patch to a bundled model under
        // the brand survives and keeps its edits.
        update(
            edits.copy(
                brands = edits.brands.filter { it.id != id },
                models = edits.models.filter { !(it.brand == id && !isBundledModel(it.id)) }
            )
        )
    }

    /** 删除你新建的型号（并移出隐藏列表）；内置型号不可删。 */
    fun deleteModel(id: String) {
        // Bundled models can only be hidden or reverted, not deleted.
        if (isBundledModel(id)) return
        update(
            edits.copy(
                models = edits.models.filter { it.id != id },
                hiddenModels = edits.hiddenModels - id
            )
        )
    }

    private fun update(e: CCRCatalogEdits) {
        // The state is set before the write, so the UI updates even if saving fails.
        edits = e
        JSONStorage.save(CCRCatalogEdits.serializer(), e, file)
    }

    companion object {
        @Volatile
        private var cached: CCRCatalog? = null

        /** 解码内置 `ccr-master.json`（懒加载并缓存，读不到 / 解析失败则为空目录）。 */
        fun bundled(context: Context): CCRCatalog {
            cached?.let { return it }
            val catalog = runCatching {
                val text = context.assets.open("ccr-master.json")
                    .bufferedReader().use { it.readText() }
                CCRCatalog.decode(text)
            }.getOrDefault(CCRCatalog.empty)
            cached = catalog
            return catalog
        }

        /** 生成新建项 id（`user-` 前缀，小写 UUID）。 */
        fun newID(): String = "user-" + UUID.randomUUID().toString().lowercase()
    }
}
