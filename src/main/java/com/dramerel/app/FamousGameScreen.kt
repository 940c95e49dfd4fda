/*
 * Shows a list of famous games and, once one is picked, a step-by-step replay of it on the board.
 * The list screen keeps the chosen game in its own state and swaps itself for the replay screen
 * until its back callback clears that state. The replay screen holds a move index from 0 to the
 * game's move count and asks FamousGameReplay for the board, the last move and the commentary at
 * that index. Manual buttons and a timed auto-play loop share that index and the playing flag.
 */
package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.famousgames.FamousGame
import com.dramerel.famousgames.FamousGameReplay
import kotlinx.coroutines.delay

@Composable
fun FamousGameListScreen(modifier: Modifier = Modifier) {
    // Read once per composition lifetime, so the list does not pick up later changes to the
    // service's games.
    val games = remember { AppServices.famousGames }
    var selected by remember { mutableStateOf<FamousGame?>(null) }
    val current = selected
    // Returns early so the replay screen fully replaces the list instead of drawing over it.
    if (current != null) {
        FamousGameScreen(game = current, onBack = { selected = null })
        return
    }
    Column(modifier.fillMaxSize().background(warmBackground)) {
        Text(
            "名局研究",
            modifier = Modifier.padding(16.dp),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            color = inkText
        )
        if (games.isEmpty()) {
            Text("名局加载失败，请检查 FamousGames.json", modifier = Modifier.padding(24.dp), color = secondaryText)
        } else {
            LazyColumn(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying rows by id keeps each row tied to its game if the list order changes.
                items(games, key = { it.id }) { game ->
                    Column(Modifier.fillMaxWidth().clickable { selected = game }.padding(12.dp)) {
                        Text(game.title, fontWeight = FontWeight.Bold, color = inkText)
                        Text("${game.year} · ${game.players}", fontSize = 12.sp, color = secondaryText)
                    }
                }
            }
        }
    }
}

@Composable
fun FamousGameScreen(game: FamousGame, onBack: () -> Unit) {
    // Replay and the step and playing state are keyed on the game id, so picking another game
    // starts again at step 0 and paused.
    val replay = remember(game.id) { FamousGameReplay(game) }
    var step by remember(game.id) { mutableIntStateOf(0) }
    var playing by remember(game.id) { mutableStateOf(false) }

    // Auto-play: advance one move every 1.6 s, stop at the last move.
    LaunchedEffect(playing, game.id) {
        // Turning playing off changes an effect key, so the running coroutine is cancelled and the
        // relaunched one leaves the loop at once.
        while (playing) {
            delay(1600)
            // At the end, the loop ends on its own: if step equals moves.size, the next tick sets
            // playing to false instead of advancing.
            if (step < game.moves.size) step += 1 else playing = false
        }
    }

    DisposableEffect(game.id) {
        // Stops auto-play when the screen leaves composition or the game changes.
        onDispose { playing = false }
    }

    val commentary = remember(step, game.id) {
        // Falls back to the story at step 0 and to the epilogue at any later step with no
        // commentary. For example, step 0 gives the story and step 12 with no note gives the
        // epilogue.
        replay.commentary(step) ?: if (step == 0) game.story else game.epilogue
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(warmBackground)
            // Scrolls so the step buttons below the board stay reachable in a short window.
            .verticalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            OutlinedButton(onClick = onBack) { Text("返回") }
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(game.title, fontWeight = FontWeight.Bold, color = inkText)
                Text("${game.year} · ${game.players}", fontSize = 12.sp, color = secondaryText)
            }
            HeaderEndSpacer()
        }

        val board = replay.board(step)
        val last = replay.lastMove(step)
        // Board taps are ignored here, so the screen stays read-only.
        BoardView(board, last, Modifier.padding(horizontal = 16.dp)) { }

        Text(
            "第 $step 手 / 共 ${game.moves.size} 手",
            fontSize = 12.sp,
            color = secondaryText,
            fontWeight = FontWeight.Bold
        )
        Text(
            commentary,
            modifier = Modifier.padding(horizontal = 20.dp),
            fontSize = 13.sp,
            color = inkText,
            textAlign = TextAlign.Center
        )

        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // Each manual step also stops auto-play. The index is clamped, so pressing this at
            // step 0 leaves it at 0.
            OutlinedButton(onClick = { playing = false; step = (step - 1).coerceAtLeast(0) }) { Text("<") }
            Button(
                onClick = { playing = false; step = (step + 1).coerceAtMost(game.moves.size) },
                colors = ButtonDefaults.buttonColors(containerColor = accentOrange)
            ) { Text(">", color = androidx.compose.ui.graphics.Color.White) }
            // Pressing play at the last move waits one 1.6 s tick and then pauses again without
            // moving.
            OutlinedButton(onClick = { playing = !playing }) {
                Text(if (playing) "⏸" else "▶", fontSize = 18.sp)
            }
            // Jumps to the final position, whose commentary falls back to the epilogue unless the
            // replay has a note for that step.
            OutlinedButton(onClick = { playing = false; step = game.moves.size }) { Text("终章") }
        }
    }
}

@Composable
private fun HeaderEndSpacer() {
    // The 8 dp padding on every side gives an empty space 16 dp wide at the end of the header row.
    Spacer(Modifier.padding(8.dp))
}
