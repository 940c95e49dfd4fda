/*
 * Holds the app's shared services as a process-wide singleton. init() builds the key-value store
 * first and passes it to each persistent store and tuner. It then wires the narrator to duck
 * background music, restores the voice and music choices from stored flags, and loads the
 * curriculum, puzzle and famous-game catalogs from classpath JSON. Every lateinit property throws
 * if read before init() has run, so init() must be called first. The voiceEnabled and bgmEnabled
 * setters write back to the same store, so a choice outlasts a restart.
 */
package com.dramerel.app

import com.dramerel.flowguard.DifficultyDirector
import com.dramerel.flowguard.DifficultyTuning
import com.dramerel.flowguard.FlowDepthTracker
import com.dramerel.flowguard.InterruptionGate
import com.dramerel.flowguard.RestReminder
import com.dramerel.gamification.ProgressStore
import com.dramerel.interestdashboard.InterestStatsStore
import com.dramerel.kvstore.KeyValueStore
import com.dramerel.narrator.Narrator
import com.dramerel.onboarding.OnboardingStore
import com.dramerel.privacy.GuardianConsentGate
import com.dramerel.puzzles.PuzzleLadder
import com.dramerel.rankchallenge.RankStore
import com.dramerel.sharecard.ShareCardEngine
import com.dramerel.soundfx.BgmPlayer
import com.dramerel.soundfx.SoundFx
import com.dramerel.soundfx.SoundFxPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object AppServices {
    lateinit var kv: KeyValueStore; private set
    lateinit var progress: ProgressStore; private set
    lateinit var rank: RankStore; private set
    lateinit var puzzleLadder: PuzzleLadder; private set
    lateinit var difficultyDirector: DifficultyDirector; private set
    lateinit var flowDepth: FlowDepthTracker; private set
    lateinit var gate: InterruptionGate; private set
    lateinit var restReminder: RestReminder; private set
    lateinit var narrator: Narrator; private set
    lateinit var soundFx: SoundFxPlayer; private set
    lateinit var bgm: BgmPlayer; private set
    lateinit var scope: CoroutineScope; private set
    lateinit var consentGate: GuardianConsentGate; private set
    lateinit var interest: InterestStatsStore; private set
    lateinit var onboarding: OnboardingStore; private set
    lateinit var shareCards: ShareCardEngine; private set

    var curriculumLevels: List<com.dramerel.curriculum.CurriculumLevel> = emptyList()
        private set
    var puzzlePool: List<com.dramerel.puzzles.Puzzle> = emptyList()
        private set
    var famousGames: List<com.dramerel.famousgames.FamousGame> = emptyList()
        private set

    /**
     * Volatile so the unlocked first check in init() sees the write made inside the lock by
     * another thread.
     */
    @Volatile private var initialized = false

    fun init() {
        // Double-checked locking: the fast path skips the lock, and the recheck under it stops two
        // racing callers from building services twice.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            kv = PreferencesKeyValueStore()
            // SupervisorJob keeps one failed child coroutine from cancelling its siblings in this
            // shared scope.
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
            progress = ProgressStore(kv)
            rank = RankStore(kv)
            consentGate = GuardianConsentGate(kv)
            interest = InterestStatsStore(kv)
            onboarding = OnboardingStore(kv)
            shareCards = ShareCardEngine(kv)
            puzzleLadder = PuzzleLadder(kv)
            difficultyDirector = DifficultyDirector(kv)
            flowDepth = FlowDepthTracker(kv)
            gate = InterruptionGate()
            // RestReminder receives the gate, so the gate must be built before it.
            restReminder = RestReminder(gate)
            narrator = Narrator()
            soundFx = SoundFxPlayer()
            bgm = BgmPlayer()
            // Voice stays on until the user has toggled it; BGM keeps the player's default until touched.
            narrator.isEnabled = kv.getBool("voiceEnabled2") || !kv.getBool("voiceTouched2")
            // The stored flag is applied only once touched; otherwise the player keeps its own
            // default.
            if (kv.getBool("bgmTouched2")) bgm.setEnabled(kv.getBool("bgmEnabled2"))
            // Duck BGM while the narrator speaks so voice leads.
            narrator.onSpeakStart = { bgm.duck() }
            narrator.onSpeakEnd = { bgm.unduck() }
            // Maps a catalog name to "<name>.json" on the classpath and yields null when there is
            // no class loader or the resource is missing.
            val reader: (String) -> java.io.InputStream? = {
                AppServices::class.java.classLoader?.getResourceAsStream("$it.json")
            }
            curriculumLevels = com.dramerel.curriculum.CurriculumCatalog.loadAll(reader)
            puzzlePool = com.dramerel.puzzles.PuzzleCatalog.loadAll(reader)
            famousGames = com.dramerel.famousgames.FamousGameLoader.loadAll(reader)
            // Set last, so a caller that sees true finds every field assigned.
            initialized = true
        }
    }

    /**
     * Engine registry whose visit counts are tuned per level by [DifficultyTuning].
     */
    fun flowTunedRegistry(): com.dramerel.playai.EngineRegistry {
        // Built fresh on each call from the current store, so init() must already have run.
        val tuning = DifficultyTuning(kv)
        // -Ddramerel.engineUrl=... points the KataGo levels at another gateway (e.g. the stubs/ one).
        return com.dramerel.playai.EngineRegistry(
            System.getProperty("dramerel.engineUrl", "https://engine.example/katago"),
            visitsTransform = { level, base -> tuning.visits(level, base) },
        )
    }

    /**
     * Voice toggle. Setting it marks the voice setting as touched, so the explicit choice is persisted
     * and respected from then on.
     */
    var voiceEnabled: Boolean
        get() = narrator.isEnabled
        set(on) {
            narrator.isEnabled = on
            // Cuts off any speech already in progress when voice is switched off.
            if (!on) narrator.stop()
            kv.putBool("voiceTouched2", true)
            kv.putBool("voiceEnabled2", on)
        }

    /**
     * Uses the same touched/enabled flag pair as voice, which init() reads back on the next
     * launch.
     */
    var bgmEnabled: Boolean
        get() = bgm.isEnabled()
        set(on) { bgm.setEnabled(on); kv.putBool("bgmTouched2", true); kv.putBool("bgmEnabled2", on) }

    fun playSound(fx: SoundFx) = soundFx.play(fx)
}
