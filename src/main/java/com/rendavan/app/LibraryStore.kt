/*
 * Keeps tanks, OC profiles, CCR machines, saved plans and user cylinder specs in one JSON file,
 * and exposes each as a Compose state list. On construction it loads the file or seeds defaults,
 * runs read-time migrations, then writes the file once. After that, every setter, upsert and
 * delete replaces a whole list and rewrites the whole file through save. Chain queries read plans
 * and resolve each plan's parameters through params.
 */
package com.rendavan.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rendavan.divekit.CylinderSpec
import com.rendavan.divekit.DiveProfile
import com.rendavan.divekit.DiveResidual
import com.rendavan.divekit.JSONStorage
import com.rendavan.divekit.PlanChain
import com.rendavan.divekit.PlannerSettings
import com.rendavan.divekit.ProfileLibrary
import com.rendavan.divekit.SavedPlan
import com.rendavan.divekit.SavedPlanSerializer
import com.rendavan.divekit.Tank
import com.rendavan.divekit.diveJson
import com.rendavan.divekit.migratingCCRCatalog
import com.rendavan.divekit.nowMillis
import java.io.File
import kotlinx.serialization.Serializable

/**
 * 本地持久库：装备(气瓶) / 参数方案 / 保存的计划 / 自定义气瓶 spec。
 *  单文件 library.json，所有写覆盖式落盘。
 *
 *  profiles/machines 读时经 divekit（ProfileLibrary.migrate）拆分归位，machines 可缺；
 *  **写仍用既有文档结构**（version 1）。
 */
class LibraryStore(context: Context) {
    private val file = File(context.filesDir, "library.json")

    /**
     * While this is true, save returns at once, so the many assignments in init write nothing
     * part-way; init clears it just before its single save.
     */
    private var loading = true   // init 批量读期间抑制落盘

    /**
     * The setters are private, so every change goes through a method that also calls save, which
     * keeps the file in step with the state.
     */
    var tanks by mutableStateOf<List<Tank>>(emptyList()); private set
    var profiles by mutableStateOf<List<DiveProfile>>(emptyList()); private set   // OC 参数方案（divekit）
    var machines by mutableStateOf<List<DiveProfile>>(emptyList()); private set   // CCR 参数方案（divekit）
    var plans by mutableStateOf<List<SavedPlan>>(emptyList()); private set
    var userSpecs by mutableStateOf<List<CylinderSpec>>(emptyList()); private set

    init {
        val d = JSONStorage.value(Document.serializer(), file)
        if (d != null) {
            tanks = d.tanks; userSpecs = d.userSpecs
            // 读时迁移：按 kind 拆开 profiles/machines，缺 machines 视为空。
            val migrated = ProfileLibrary.migrate(d.profiles, d.machines ?: emptyList())
            profiles = migrated.profiles
            // The order of these steps matters: the bailout-flag migration reads the plans only
            // after they have been converted, and the catalog merge then works on the machines
            // that result.
            machines = migrated.machines.map { it.convertedFromSC() }
            plans = d.plans.map { it.convertedFromSC() }
            machines = DiveProfile.migratingBailoutFlags(machines, plans)
            machines = migratingCCRCatalog(machines, CCRCatalogStore.bundled(context))
        } else {
            seedDefaults()
        }
        // This covers both a loaded file whose profiles list is empty and a seeded library, so
        // profiles is never empty after init.
        if (profiles.isEmpty()) profiles = listOf(DiveProfile.defaultOC())   // 自愈保底
        loading = false
        // The first save writes the migrated lists back, so an older file that lacks machines now
        // gets that key.
        save()
    }

    private fun save() {
        if (loading) return
        // **写仍用既有 Document 结构（version 1）**。
        JSONStorage.save(Document.serializer(),
            Document(tanks = tanks, profiles = profiles, machines = machines, plans = plans, userSpecs = userSpecs), file)
    }

    @JvmName("storesetTanks") fun setTanks(v: List<Tank>) { tanks = v; save() }
    @JvmName("storesetProfiles") fun setProfiles(v: List<DiveProfile>) { profiles = v; save() }
    @JvmName("storesetMachines") fun setMachines(v: List<DiveProfile>) { machines = v; save() }
    @JvmName("storesetPlans") fun setPlans(v: List<SavedPlan>) { plans = v; save() }
    @JvmName("storesetUserSpecs") fun setUserSpecs(v: List<CylinderSpec>) { userSpecs = v; save() }

    /** 规格合并表：自定义 userSpecs 在前，内置规格在后。 */
    val specTable: List<CylinderSpec> get() = userSpecs + CylinderSpec.builtIn

    val ocProfiles: List<DiveProfile> get() = profiles

    // ──── Chain ────
    /** 计算计划链上的残余；失败返回 null。 */
    fun residual(plan: SavedPlan, base: PlannerSettings): DiveResidual? {
        // Example: with plans [A, B], a draft with id B replaces B to give [A, B'], while a draft
        // with id C is appended to give [A, B, C]. The stored plans do not change.
        val all = plans.toMutableList().apply {   // 含未存草稿（同 id 覆盖，否则追加）
            val i = indexOfFirst { it.id == plan.id }
            if (i >= 0) this[i] = plan else add(plan)
        }
        // params is passed in so the chain can look up each plan's profile, and any exception from
        // PlanChain.residual turns into null.
        return runCatching { PlanChain.residual(plan, all, ::params, base) }.getOrNull()
    }

    /** 沿链向前收集前序计划（最早的在前）。 */
    fun predecessors(plan: SavedPlan): List<SavedPlan> {
        val out = mutableListOf<SavedPlan>()
        var cur = plan
        while (true) {
            // Each step adds the predecessor at the front, so for a chain A→B→C, calling with C
            // gives [B] and then [A, B].
            val p = PlanChain.predecessor(cur, plans) ?: return out
            // If a chain loops back to an id it has already collected, the loop stops instead of
            // running forever.
            if (out.any { it.id == p.id }) return out   // 环防护
            out.add(0, p); cur = p
        }
    }

    /** 某 plan 绑的参数方案（绑丢回首个/保底）。 */
    fun params(plan: SavedPlan): DiveProfile =
        ocProfiles.firstOrNull { it.id == plan.paramsProfileID } ?: ocProfiles.firstOrNull() ?: DiveProfile.defaultOC()

    /**
     * The JSON round trip makes a separate copy, so stamping modifiedAt never changes the caller's
     * object.
     */
    fun upsert(t: Tank) {
        // 深拷贝：不与调用方共享引用。
        val copy = diveJson.let { diveJson.decodeFromString(Tank.serializer(), diveJson.encodeToString(Tank.serializer(), t)) }
        // A tank with an existing id keeps its position, and a new id goes to the end.
        copy.modifiedAt = nowMillis(); tanks = tanks.let { l -> val i = l.indexOfFirst { it.id == t.id }; if (i >= 0) l.toMutableList().also { it[i] = copy } else l + copy }; save()
    }
    fun upsert(p: DiveProfile) {
        // 同 upsert(t)：深拷贝后写，不与调用方共享引用。
        val copy = diveJson.let {
            it.decodeFromString(DiveProfile.serializer(), it.encodeToString(DiveProfile.serializer(), p))
        }
        copy.modifiedAt = nowMillis()
        // isMachine 的入 machines，其余入 profiles。
        if (copy.isMachine) {
            // The id is looked up only in the list that the copy's isMachine flag selects.
            machines = machines.let { l -> val i = l.indexOfFirst { it.id == p.id }; if (i >= 0) l.toMutableList().also { it[i] = copy } else l + copy }
        } else {
            profiles = profiles.let { l -> val i = l.indexOfFirst { it.id == p.id }; if (i >= 0) l.toMutableList().also { it[i] = copy } else l + copy }
        }
        save()
    }
    /** 按 id 删除 machine 方案。 */
    fun deleteMachine(id: String) { machines = machines.filterNot { it.id == id }; save() }
    fun upsert(p: SavedPlan) {
        // 深拷贝后写（同上）；新计划放在最前。
        val copy = diveJson.let { diveJson.decodeFromString(SavedPlan.serializer(), diveJson.encodeToString(SavedPlan.serializer(), p)) }
        copy.modifiedAt = nowMillis()
        // Unlike tanks and profiles, new plans go to the front, while existing ids are replaced
        // where they stand.
        plans = plans.let { l -> val i = l.indexOfFirst { it.id == p.id }; if (i >= 0) l.toMutableList().also { it[i] = copy } else listOf(copy) + l }; save()
    }
    /**
     * When only one profile is left, the call does nothing, so at least one OC profile always
     * remains.
     */
    fun deleteProfile(id: String) { if (profiles.size > 1) { profiles = profiles.filterNot { it.id == id }; save() } }
    fun deleteTank(id: String) { tanks = tanks.filterNot { it.id == id }; save() }

    private fun seedDefaults() {
        // listOfNotNull drops a null result from Tank.fromSpec, which leaves the seeded tank list
        // empty.
        tanks = listOfNotNull(Tank.fromSpec(loc("空气"), 21.0, 0.0, "Catalina S80"))
        // 默认 OC 方案深拷贝后本地化名称
        val profile = diveJson.let {
            it.decodeFromString(DiveProfile.serializer(), it.encodeToString(DiveProfile.serializer(), DiveProfile.defaultOC()))
        }
        // The rename applies only to the serialized copy, not to the value returned by defaultOC.
        profile.name = loc(profile.name)
        profiles = listOf(profile)
    }

    /** 持久文档结构。 */
    @Serializable
    private data class Document(
        val version: Int = 1,
        val tanks: List<Tank> = emptyList(),
        val profiles: List<DiveProfile> = emptyList(),
        // 后加字段默认给，旧库缺此键也能解开。
        val machines: List<DiveProfile>? = null,
        val plans: List<@Serializable(with = SavedPlanSerializer::class) SavedPlan> = emptyList(),
        val userSpecs: List<CylinderSpec> = emptyList(),
    )
}
