package com.dramerel.curriculum

import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoMove
import com.dramerel.boardkernel.GoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * State for one lesson session, exposed as StateFlows. [tap] and [nextStep] drive the lesson forward.
 */
class LessonSessionViewModel(
    val lesson: Lesson,
    private val scope: CoroutineScope, // Used for delayed resets of the shake and capture flashes
    startStep: Int = 0,
    initialWrongAttempts: Int = 0,
) {
    private val _stepIndex = MutableStateFlow(0)
    val stepIndex: StateFlow<Int> = _stepIndex

    /**
     * first() throws on a lesson with no steps. This board is replaced by the applyStep call in
     * init.
     */
    private val _board = MutableStateFlow(setupStep(lesson.steps.first()))
    val board: StateFlow<GoBoard> = _board

    /** Correct points tapped in the current step */
    private val _foundPoints = MutableStateFlow<Set<GoPoint>>(emptySet())
    val foundPoints: StateFlow<Set<GoPoint>> = _foundPoints

    /** Correct points found in earlier steps of this lesson */
    private val _completedPoints = MutableStateFlow<Set<GoPoint>>(emptySet())
    val completedPoints: StateFlow<Set<GoPoint>> = _completedPoints

    /** Tip / prompt message */
    val message = MutableStateFlow(lesson.steps.first().prompt)

    private val _wrongAttempts = MutableStateFlow(0)
    val wrongAttempts: StateFlow<Int> = _wrongAttempts

    private val _finished = MutableStateFlow(false)
    val finished: StateFlow<Boolean> = _finished

    val showHint = MutableStateFlow(false)     // Whether the hint is shown
    val showExplain = MutableStateFlow(false)  // Show rule explanation after correct

    /** Point of the last move played */
    private val _lastMove = MutableStateFlow<GoPoint?>(null)
    val lastMove: StateFlow<GoPoint?> = _lastMove

    /** Stones captured by the last move; cleared after a short delay */
    private val _flashCaptures = MutableStateFlow<List<GoPoint>>(emptyList())
    val flashCaptures: StateFlow<List<GoPoint>> = _flashCaptures

    /** Set briefly after a wrong tap */
    val shake = MutableStateFlow(false)

    private var answers: List<GoPoint> = emptyList()

    private val step get() = lesson.steps[_stepIndex.value]

    init {
        // Clamps a saved step into range, e.g. startStep 9 with 5 steps resumes at index 4.
        val idx = startStep.coerceIn(0, lesson.steps.lastIndex)
        _stepIndex.value = idx
        _wrongAttempts.value = initialWrongAttempts.coerceAtLeast(0)
        // Runs after the property initialisers so the clamped step's board, answers and prompt
        // replace the first step's.
        applyStep(lesson.steps[idx])
    }

    /**
     * Shown 1-based, e.g. index 0 of 5 steps reads 第 1/5 关.
     */
    val progressText: String get() = "第 ${_stepIndex.value + 1}/${lesson.steps.size} 关"
    val hint: String get() = step.hint ?: "再仔细看看棋盘"
    val explain: String get() = step.explain
    val boardSize: Int get() = step.boardSize

    /** Builds the starting board for a step */
    private fun setupStep(s: LessonStep): GoBoard = CurriculumLoader.setupBoard(s)

    fun tap(point: GoPoint) {
        // Taps are ignored while the explanation is shown, so a solved step cannot be scored or
        // played again before nextStep.
        if (_finished.value || showExplain.value) return
        when (LessonStepKind.from(step.kind)) {
            LessonStepKind.SELECT_POINTS -> handleSelect(point)
            LessonStepKind.PLAY_MOVE -> handlePlay(point)
            // Kinds that LessonStepKind.from does not recognise make taps do nothing.
            null -> Unit
        }
    }

    private fun handleSelect(point: GoPoint) {
        if (point in _foundPoints.value) return
        if (point in answers) {
            _foundPoints.value = _foundPoints.value + point
            // Counts reach equality only through answer points, since wrong taps and repeats never
            // enter _foundPoints.
            if (_foundPoints.value.size == answers.size) {
                message.value = "全部找对啦！"
                showExplain.value = true
            } else {
                message.value = "对！还有 ${answers.size - _foundPoints.value.size} 个，继续找！"
            }
        } else {
            _wrongAttempts.value++
            shake.value = true
            message.value = "这个点不对哦，再想想～"
            // Each wrong tap starts its own 400 ms reset, so an earlier reset can end a later
            // shake early.
            scope.launch { delay(400); shake.value = false }
        }
    }

    private fun handlePlay(point: GoPoint) {
        if (point in answers) {
            try {
                // If play throws, the published board is left untouched because only the copy was
                // changed.
                val next = _board.value.clone()   // Play on a copy, then publish it
                val res = next.play(GoMove.Play(point), step.mover)
                // The board is published only after play succeeds.
                _board.value = next
                _lastMove.value = point
                _flashCaptures.value = res.capturedStones
                if (res.capturedStones.isNotEmpty()) {
                    // The capture flash clears after 700 ms, and only when something was captured.
                    scope.launch { delay(700); _flashCaptures.value = emptyList() }
                }
                message.value = "正确！"
                showExplain.value = true
            } catch (e: Exception) {
                // The move could not be played
                message.value = "咦，这一手下不了，再看看提示"
            }
        } else {
            _wrongAttempts.value++
            shake.value = true
            message.value = "不是这里哦，点「提示」看看吧～"
            scope.launch { delay(400); shake.value = false }
        }
    }

    fun nextStep() {
        showExplain.value = false
        // Must run before applyStep empties _foundPoints, or this step's points are lost.
        _completedPoints.value = _completedPoints.value + _foundPoints.value
        // On the last step the index stays put and only _finished is set.
        if (_stepIndex.value + 1 < lesson.steps.size) {
            _stepIndex.value++
            applyStep(lesson.steps[_stepIndex.value])
        } else {
            _finished.value = true
        }
    }

    private fun applyStep(s: LessonStep) {
        _board.value = setupStep(s)
        _foundPoints.value = emptySet()
        // Answers that CurriculumLoader.point cannot resolve are dropped, so answers.size can be
        // smaller than s.answers.size.
        answers = s.answers.mapNotNull { CurriculumLoader.point(it, s.boardSize) }
        message.value = s.prompt
        showHint.value = false
        showExplain.value = false
    }

    /** Three stars, one fewer per three wrong attempts, never below one */
    val earnedStars: Int get() = maxOf(1, 3 - minOf(2, _wrongAttempts.value / 3))

    /** After 3 wrong attempts, the first answer not yet found */
    val visualHintPoint: GoPoint?
        get() = if (_wrongAttempts.value >= 3) answers.firstOrNull { it !in _foundPoints.value } else null
}
