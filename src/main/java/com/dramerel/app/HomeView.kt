/*
 * Builds the home screen as one scrolling list: a greeting, three progress stats, a resume card,
 * one section per curriculum level with its lessons, and cards that switch tabs or open puzzles.
 * Progress is read from AppServices.progress as collected state, so changes to stars or the streak
 * recompose the stats and rows. Two remembered flags, the selected lesson and the puzzle toggle,
 * replace the whole list with LessonScreen or PuzzleScreen. Their close callbacks reset the flag,
 * which brings the list back. Lock state is passed down the tree: a lesson can be opened only when
 * its level is unlocked and the lesson itself is unlocked.
 */
package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.curriculum.CurriculumLevel
import com.dramerel.curriculum.Lesson
import com.dramerel.gamification.LessonCheckpoint
import com.dramerel.gamification.completedLessons
import com.dramerel.gamification.isLevelUnlocked

/** Home: RPG-style map of levels → lessons, plus shortcuts to the other tabs. */
@Composable
fun HomeView(selectedTab: (Int) -> Unit, modifier: Modifier = Modifier) {
    val progress = AppServices.progress
    val stars by progress.stars.collectAsState()
    val checkpoints by progress.checkpoints.collectAsState()
    val streakDays by progress.streakDays.collectAsState()
    var selectedLesson by remember { mutableStateOf<Lesson?>(null) }
    var showPuzzles by remember { mutableStateOf(false) }
    // The curriculum is read once, on first composition, and kept across recompositions; later
    // changes to AppServices.curriculumLevels are not picked up here.
    val levels = remember { AppServices.curriculumLevels }

    // An open lesson takes over the whole screen and is checked before the puzzle flag, so if both
    // are set the lesson wins. The return skips the list entirely until onClose clears the
    // selection.
    selectedLesson?.let {
        LessonScreen(lesson = it, onClose = { selectedLesson = null })
        return
    }
    if (showPuzzles) {
        PuzzleScreen(onClose = { showPuzzles = false })
        return
    }

    LazyColumn(
        modifier = modifier.fillMaxSize().background(warmBackground),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { GreetingHeader() }

        if (levels.isEmpty()) {
            // With no levels, only the greeting and this error card are shown; its click handler
            // does nothing, and no stats, levels or feature cards appear.
            item { FeatureCard("📚", boardGreen, "课程加载失败", "Missing curriculum/curriculum.json") {} }
        } else {
            item {
                // Completed and total counts are summed across every level, e.g. levels of 3 and 4
                // lessons with 2 finished give "2/7".
                val done = levels.sumOf { progress.completedLessons(it) }
                val total = levels.sumOf { it.lessons.size }
                Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The chip shows the sum of every per-lesson star value in the map, not the
                    // number of lessons with stars.
                    StatChip("⭐", stars.values.sum().toString(), "星星", Modifier.weight(1f))
                    StatChip("🔥", streakDays.toString(), "连续天数", Modifier.weight(1f))
                    StatChip("📗", "$done/$total", "已通关", Modifier.weight(1f))
                }
            }
            item {
                // The resume target is the first lesson, in curriculum order across all levels,
                // whose star count is missing or zero. It is null once every lesson has at least
                // one star, and ResumeCard then points to puzzles instead.
                val nextLesson = levels.flatMap { it.lessons }.firstOrNull { (stars[it.id] ?: 0) == 0 }
                ResumeCard(nextLesson, onGoPuzzle = { showPuzzles = true }, onSelect = { selectedLesson = it })
            }
            levels.forEachIndexed { idx, level ->
                item(key = "level-$idx") {
                    LevelSection(level, idx, levels, onSelect = { selectedLesson = it })
                }
            }
            item {
                FeatureCard("🏆", accentOrange, "L5 段位挑战", "在对弈吧里赢棋攒积分，从入门生一路升到三段") {
                    // The Int passed to selectedTab is a tab index that the caller interprets;
                    // this card sends 1 and the next card sends 2.
                    selectedTab(1)
                }
            }
            item {
                FeatureCard("📖", boardGreen, "L6 名局研究", "大师们的神之一手，一步一故事") {
                    selectedTab(2)
                }
            }
            item {
                FeatureCard("🧩", Color(0xFF3D7BE0), "死活题闯关", "难度跟着你走：连对升档、连错降档，越做越上头") {
                    showPuzzles = true
                }
            }
            item {
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}

/** 首页顶部的问候卡片。 */
@Composable
private fun GreetingHeader() {
    // Modifier order matters: padding before background leaves an outer margin, and padding after
    // it insets the content inside the rounded card.
    Row(
        modifier = Modifier
            .padding(start = 16.dp, end = 16.dp, top = 16.dp)
            .fillMaxWidth()
            .background(white92, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("🦁", fontSize = 34.sp)
        Column {
            Text("你好，小棋手！", color = inkText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("今天也和昊昊大师一起闯关吧", color = secondaryText, fontSize = 13.sp)
        }
    }
}

/**
 * One labelled figure in the stats row; the caller passes weight(1f) so the three chips share the
 * width equally.
 */
@Composable
private fun StatChip(icon: String, value: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(white80, RoundedCornerShape(14.dp))
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(icon, fontSize = 22.sp)
        Text(value, color = inkText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = secondaryText, fontSize = 12.sp)
    }
}

@Composable
private fun ResumeCard(next: Lesson?, onGoPuzzle: () -> Unit, onSelect: (Lesson) -> Unit) {
    // The whole card is clickable. It opens the next lesson when there is one and otherwise runs
    // onGoPuzzle. The inner padding comes after clickable, so the touch area covers the padded
    // content.
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .shadow(3.dp, RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(listOf(accentOrange.copy(alpha = 0.18f), white92)), RoundedCornerShape(16.dp))
            .clickable { if (next != null) onSelect(next) else onGoPuzzle() }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(if (next != null) "🦁" else "🏆", fontSize = 34.sp)
        Column(Modifier.weight(1f)) {
            Text(
                if (next != null) "继续冒险" else "全部通关！",
                color = inkText, fontWeight = FontWeight.Bold,
            )
            val s = if (next != null) {
                // This reads the checkpoint directly from progress instead of from collected
                // state.
                val ckpt = AppServices.progress.checkpoint(next.id)
                // stepIndex is zero-based and shown one-based, e.g. stepIndex 2 reads "第 3 关". A
                // checkpoint at step 0 counts as not started, so only the title is shown.
                if (ckpt != null && ckpt.stepIndex > 0) "接着上次 · 第 ${ckpt.stepIndex + 1} 关 · ${next.title}"
                else next.title
            } else {
                "去「对弈吧」挑战段位吧"
            }
            Text(s, color = secondaryText, fontSize = 13.sp)
        }
        Text(if (next != null) "▶" else "›", color = accentOrange, fontSize = 20.sp)
    }
}

/**
 * Renders one level header with its done/total count, then a row for each lesson in it. The
 * level's lock state comes from isLevelUnlocked, which is given the level's index and the full
 * level list.
 */
@Composable
private fun LevelSection(
    level: CurriculumLevel,
    index: Int, levels: List<CurriculumLevel>,
    onSelect: (Lesson) -> Unit,
) {
    val progress = AppServices.progress
    val stars by progress.stars.collectAsState()
    val checkpoints by progress.checkpoints.collectAsState()
    val unlocked = progress.isLevelUnlocked(index, levels)
    val done = progress.completedLessons(level)
    Column {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(if (unlocked) "🗺️" else "🔒", fontSize = 18.sp)
            Column(Modifier.weight(1f)) {
                Text("${level.id} · ${level.title}", color = if (unlocked) inkText else secondaryText, fontWeight = FontWeight.Bold)
                Text(level.subtitle, color = secondaryText, fontSize = 12.sp)
            }
            Text("$done/${level.lessons.size}", color = if (unlocked) boardGreen else secondaryText, fontWeight = FontWeight.Bold)
        }
        Column(
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A lesson is unlocked only when both its level and the lesson itself, judged by its
            // index within the level, are unlocked. Lessons with no star entry are treated as
            // having 0 stars.
            level.lessons.forEachIndexed { idx, lesson ->
                val lessonUnlocked = unlocked && progress.isUnlocked(idx, level.lessons)
                // The checkpoint comes from the collected map, so the resume hint updates when
                // progress saves a step.
                val ckpt = checkpoints[lesson.id]
                LessonRow(
                    lesson, idx, stars[lesson.id] ?: 0, ckpt,
                    unlocked = lessonUnlocked,
                    onClick = { if (lessonUnlocked) onSelect(lesson) },
                )
            }
        }
    }
}

@Composable
private fun LessonRow(lesson: Lesson, index: Int, stars: Int, checkpoint: LessonCheckpoint?, unlocked: Boolean, onClick: () -> Unit) {
    // Locked rows use a translucent background and have clicking disabled. The onClick passed in
    // by LevelSection also checks the lock, so a locked lesson is never selected.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(2.dp, RoundedCornerShape(14.dp))
            .background(if (unlocked) white92 else Color(0x99FFFFFF), RoundedCornerShape(14.dp))
            .clickable(enabled = unlocked, onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(
            modifier = Modifier.size(46.dp).background(if (unlocked) accentOrange else Color(0x4D9E9E9E), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Lesson numbers are shown one-based from the position within the level.
            Text((index + 1).toString(), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f)) {
            Text(lesson.title, color = if (unlocked) inkText else secondaryText, fontWeight = FontWeight.Bold)
            // Hints are chosen in priority order: locked, already starred (practise again),
            // partway through via a checkpoint beyond step 0, and finally not started.
            val s = when {
                !unlocked -> "先拿到上一课的星星哦"
                stars > 0 -> "再练一次"
                checkpoint != null && checkpoint.stepIndex > 0 -> "接着上次 · 第 ${checkpoint.stepIndex + 1} 关"
                else -> "点我开始冒险"
            }
            Text(s, color = secondaryText, fontSize = 12.sp)
        }
        // This always draws three stars, filling one for each index below the star count, e.g. 2
        // gives "★★☆". Values above 3 still show three filled stars, and values of 0 or less show
        // none.
        val starsStr = buildString { repeat(3) { append(if (it < stars) "★" else "☆") } }
        Text(starsStr, color = Color(0xFFF5B301), fontSize = 14.sp)
    }
}

@Composable
private fun FeatureCard(icon: String, tint: Color, title: String, subtitle: String, onClick: () -> Unit) {
    // A shared tappable card: a tinted icon tile, a title and subtitle, and a chevron. The tint is
    // used only at 15% alpha behind the icon, and the whole row runs onClick.
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .shadow(2.dp, RoundedCornerShape(14.dp))
            .background(white92, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(44.dp).background(tint.copy(alpha = 0.15f), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            Text(icon, fontSize = 22.sp)
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = inkText, fontWeight = FontWeight.Bold)
            Text(subtitle, color = secondaryText, fontSize = 12.sp)
        }
        Text("›", color = secondaryText, fontSize = 16.sp)
    }
}
