/*
 * Holds the blender screen's state in Compose-observable properties and persists it as JSON in
 * three files: settings, the working problem with tank and recent mixes, and user recipes with
 * stars. Each mutator assigns its property and then rewrites that property's whole document, so
 * the files always reflect the latest edit. At construction, stored input and recipes replace the
 * defaults, and a one-time seed stars a default recipe. resolve() runs the solver on a background
 * dispatcher under a time limit and tags each result with a key. The key covers the model, ambient
 * temperature and encoded problem, so state() hides results that no longer match.
 */
package com.rendavan.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rendavan.divekit.BlendProblem
import com.rendavan.divekit.BlendProblemSerializer
import com.rendavan.divekit.BlendSolution
import com.rendavan.divekit.BlendSupply
import com.rendavan.divekit.Gas
import com.rendavan.divekit.GasRecipe
import com.rendavan.divekit.GasRecipes
import com.rendavan.divekit.GasSerializer
import com.rendavan.divekit.JSONStorage
import com.rendavan.divekit.RecentMixes
import com.rendavan.divekit.diveJson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable

class BlenderStore(context: Context, val app: AppSettings) {
    /**
     * SupervisorJob keeps one failed solver job from cancelling the scope, so later resolves can
     * still launch work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val settingsFile = File(context.filesDir, "blender.json")
    private val inputFile = File(context.filesDir, "blender2.json")
    private val recipesFile = File(context.filesDir, "blender-recipes.json")

    /**
     * Starts from defaults whenever JSONStorage.value yields null for the settings file.
     */
    var settings: BlenderSettings by mutableStateOf(
        JSONStorage.value(BlenderSettings.serializer(), settingsFile)
            ?: BlenderSettings()
    )
        private set

    fun updateSettings(s: BlenderSettings) {
        settings = s
        JSONStorage.save(BlenderSettings.serializer(), s, settingsFile)
    }

    inline fun editSettings(block: (BlenderSettings) -> BlenderSettings) {
        updateSettings(block(settings))
    }

    var problem: BlendProblem by mutableStateOf(example)
        private set

    var tankID: String? by mutableStateOf(null)
        private set

    var recentTargets: List<Gas> by mutableStateOf(emptyList())
        private set

    var recentTopUps: List<Gas> by mutableStateOf(emptyList())
        private set

    /**
     * All four input fields go into one document, so changing any one of them rewrites the others
     * too.
     */
    private fun saveInput() {
        JSONStorage.save(
            InputDoc.serializer(),
            InputDoc(problem, tankID, recentTargets, recentTopUps),
            inputFile
        )
    }

    fun storeProblem(p: BlendProblem) {
        problem = p
        saveInput()
    }

    fun editProblem(block: BlendProblem.() -> Unit) {
        // Deep copy through a JSON round trip so the block never mutates the stored problem.
        val p = diveJson.decodeFromString(
            BlendProblem.serializer(),
            diveJson.encodeToString(BlendProblem.serializer(), problem)
        )
        // The block edits only the copy; storeProblem then swaps it in and persists it, so
        // observers see one new value.
        p.block()
        storeProblem(p)
    }

    fun setTank(id: String?) {
        tankID = id
        saveInput()
    }

    fun recordTarget(g: Gas) {
        recentTargets = RecentMixes.adding(g, recentTargets)
        saveInput()
    }

    fun recordTopUp(g: Gas) {
        recentTopUps = RecentMixes.adding(g, recentTopUps)
        saveInput()
    }

    var userRecipes: List<GasRecipe> by mutableStateOf(emptyList())
        private set
    var starred: Set<String> by mutableStateOf(emptySet())
        private set

    // Live, in-memory mixing session (not persisted).
    var live: LiveBlendSession? by mutableStateOf(null)

    fun resetLive() {
        live = null
    }

    /**
     * This block runs after the property initializers above it, so stored values replace the
     * example problem and empty lists. Declaring it before userRecipes or starred would let their
     * initializers overwrite what it loads.
     */
    init {
        JSONStorage.value(InputDoc.serializer(), inputFile)?.let {
            problem = it.problem
            tankID = it.tankID
            recentTargets = it.recentTargets
            recentTopUps = it.recentTopUps
        }
        // With no recipes file, seeded stays 0, so a fresh install also gets the star. saveRecipes
        // writes seedVersion, so on the next launch 1 < 1 fails and the star is not re-added after
        // the user removes it.
        var seeded = 0
        JSONStorage.value(RecipesDoc.serializer(), recipesFile)?.let {
            userRecipes = it.user
            starred = it.starred.toSet()
            seeded = it.seeded ?: 0
        }
        // Star the default recipe once for stores written before seeding existed.
        if (seeded < seedVersion) {
            starred = starred + GasRecipes.ean28ID
            saveRecipes()
        }
    }

    // ── Apply a preset: sets the blend target (and pressure if the preset has one) ──
    fun apply(r: GasRecipe) {
        editProblem {
            targetGas = r.gas
            r.pressure?.let { p -> targetPressure = p }
        }
    }

    // ── User recipes (local-only CRUD + starring) ──
    val allRecipes: List<GasRecipe>
        get() = GasRecipes.sorted(GasRecipes.builtIns + userRecipes, starred)

    fun isStarred(r: GasRecipe) = starred.contains(r.id)

    fun toggleStar(r: GasRecipe) {
        // Presence decides the direction, so calling this twice restores the original set.
        starred = if (starred.contains(r.id)) starred - r.id else starred + r.id
        saveRecipes()
    }

    /** Add or replace a user recipe (built-ins are immutable). */
    fun upsertRecipe(r: GasRecipe) {
        if (r.builtIn) return
        val i = userRecipes.indexOfFirst { it.id == r.id }
        // A replaced recipe keeps its list position; a new id is appended.
        userRecipes = if (i >= 0) userRecipes.toMutableList().apply { this[i] = r } else userRecipes + r
        saveRecipes()
    }

    fun deleteRecipe(r: GasRecipe) {
        if (r.builtIn) return
        userRecipes = userRecipes.filter { it.id != r.id }
        // Drops the star too, so no starred id outlives its recipe.
        starred = starred - r.id
        saveRecipes()
    }

    private fun saveRecipes() {
        // Stars are written sorted so the file's contents do not depend on set iteration order.
        JSONStorage.save(RecipesDoc.serializer(), RecipesDoc(userRecipes, starred.sorted(), seedVersion), recipesFile)
    }

    @Serializable
    private data class RecipesDoc(
        val user: List<GasRecipe> = emptyList(),
        val starred: List<String> = emptyList(),
        val seeded: Int? = null,
    )

    // ── Resolve, debounced + time-limited ──
    // Results are keyed by solver model, ambient temperature and problem. Alternatives
    // are generated only when no ready solution is found and arrive afterwards.

    var solved: Solved? by mutableStateOf(null)
        private set

    /**
     * Any edit that changes the problem's JSON encoding, such as a new target pressure, yields a
     * different key.
     */
    fun solveKey(): String =
        "${settings.model.name}|${settings.ambientC}|${diveJson.encodeToString(BlendProblem.serializer(), problem)}"

    /** The result for the current problem, or null once it's changed (until re-resolved). */
    fun state(): Solved? = solved?.takeIf { it.key == solveKey() }

    fun solution(): BlendSolution? = state()?.solution

    /**
     * The work runs on Dispatchers.Default in the store's scope; after 6,000 ms without a result
     * this returns null.
     */
    private suspend fun <T> withTimeLimit(work: () -> T): T? {
        val d = scope.async { kotlinx.coroutines.runInterruptible { work() } }
        try {
            return withTimeoutOrNull(6_000) { d.await() }
        } finally {
            d.cancel()
        }
    }

    suspend fun resolve() {
        val key = solveKey()
        if (solved?.key == key) return // already resolved this exact problem
        val p = problem
        val s = settings.solver
        // If the calling coroutine is cancelled during this pause, for example by a newer edit,
        // the solve never starts.
        kotlinx.coroutines.delay(120) // debounce
        // The problem and solver are captured at entry together with the key, so if the user edits
        // meanwhile, state() will not show the result.
        val sol = withTimeLimit { s.solveCore(p) }
        if (sol == null) {
            // Timed out: record the failure.
            solved = Solved(key, null, timedOut = true)
            return
        }
        // Only ready and needsDrain count as finished; any other status is stored with
        // searching set and then gets alternatives.
        val resolved = sol.status == BlendSolution.Status.ready ||
            sol.status == BlendSolution.Status.needsDrain
        solved = Solved(key, sol, searching = !resolved)
        if (resolved) return
        val alts = withTimeLimit { s.alternatives(p, sol) }
        val finalAlts = alts ?: emptyList() // timed out → no alternatives
        // A timeout here gives an empty alternatives list with timedOut set; a finished search gives
        // timedOut false.
        solved = Solved(key, sol.copy(alternatives = finalAlts), timedOut = alts == null)
    }

    companion object {
        const val seedVersion = 1

        /**
         * A getter builds fresh supplies on every call, so callers never share mutable instances.
         */
        val exampleSupplies: List<BlendSupply>
            get() = listOf(
                BlendSupply(
                    o2 = 0.0, he = 100.0,
                    pressure = 150.0, volume = 50.0,
                ),
                BlendSupply(
                    o2 = 100.0,
                    pressure = 80.0, volume = 50.0,
                ),
                BlendSupply(
                    o2 = 100.0,
                    pressure = 110.0, volume = 50.0,
                ),
                BlendSupply(
                    o2 = 21.0,
                    pressure = 300.0,
                    kind = BlendSupply.Kind.compressor,
                ),
            )

        /**
         * Also rebuilt per access, so edits to the stored problem never alter the example.
         */
        val example: BlendProblem
            get() = BlendProblem(
                24.0,
                Gas.trimix(18.0, 45.0),
                50.0,
                Gas.trimix(21.0, 35.0),
                220.0,
                exampleSupplies,
            )
    }

    /**
     * Problem and gases need the divekit serializers, applied per field and per list element.
     */
    @Serializable
    private data class InputDoc(
        @Serializable(with = BlendProblemSerializer::class) val problem: BlendProblem,
        val tankID: String? = null,
        val recentTargets: List<@Serializable(with = GasSerializer::class) Gas> = emptyList(),
        val recentTopUps: List<@Serializable(with = GasSerializer::class) Gas> = emptyList(),
    )
}
