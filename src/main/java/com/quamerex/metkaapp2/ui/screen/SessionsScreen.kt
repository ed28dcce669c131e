/*
 * Draws the sessions list and swaps in a session's details. SessionsScreen observes two LiveData
 * values from MainViewModel: all sessions and the active session. The active one decides between
 * the start button and the mark and stop pair. openSessionId survives recreation and, when set,
 * replaces the whole list with SessionDetailsScreen. Each SessionItem card shares one Animatable
 * offset with SessionItemBoxContent, the panel drawn behind it, and with SwipeDragDetector, which
 * takes the card's drag input.
 */
package com.quamerex.metkaapp2.ui.screen

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quamerex.metkaapp2.data.entity.Session
import com.quamerex.metkaapp2.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * All sessions, newest first, with the buttons that start, mark and stop a session. A tap on a
 * card opens its details in place of the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionsScreen(
    viewModel: MainViewModel = viewModel(
        factory = ViewModelProvider.AndroidViewModelFactory.getInstance(
            LocalContext.current.applicationContext as Application
        )
    )
) {
    // Starts as an empty list rather than null until the first emission arrives.
    val sessions by viewModel.allSessions.observeAsState(emptyList())
    // Observed here also because endCurrentSession and addTimestampToCurrentSession read its last
    // value.
    val activeSession by viewModel.activeSession.observeAsState()
    // Saved across rotation and recreation. Null shows the list, and an id shows that session's
    // details.
    var openSessionId by rememberSaveable { mutableStateOf<Long?>(null) }

    // The early return means the list and its buttons are not composed while details are open.
    openSessionId?.let { sessionId ->
        BackHandler { openSessionId = null }
        SessionDetailsScreen(sessionId = sessionId, onNavigateBack = { openSessionId = null })
        return
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("Sessions") })
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            // A null active session means none is running, so only the start button is offered.
            if (activeSession == null) {
                Button(
                    onClick = { viewModel.startNewSession() },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)
                ) {
                    Text("Start Session")
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Button(onClick = { viewModel.addTimestampToCurrentSession() }, modifier = Modifier.weight(1f)) {
                        Text("Mark")
                    }
                    Button(onClick = { viewModel.endCurrentSession() }, modifier = Modifier.weight(1f)) {
                        Text("Stop Session")
                    }
                }
            }
            LazyColumn {
                // Keying by id makes each card keep its own swipe offset and measured height when
                // sessions are added or removed around it.
                items(sessions, key = { it.id }) { session ->
                    SessionItem(
                        session = session,
                        onClick = { openSessionId = session.id },
                        onDelete = { viewModel.deleteSession(it) }
                    )
                }
            }
        }
    }
}

/**
 * One session card. Swiping it left reveals the red delete panel behind it.
 */
@Composable
fun SessionItem(session: Session, onClick: () -> Unit, onDelete: (Long) -> Unit) {
    val dateFormat = SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault())
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Horizontal card offset in pixels: 0 is closed, and negative values slide the card left to
    // uncover the panel.
    val offsetX = remember { Animatable(0f) }
    // Measured card height in dp. It is written by onSizeChanged and passed to the panel.
    val cardHeight = remember { mutableStateOf(0.dp) }

    BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // The card opens as far as the panel is wide, a quarter of the width.
        val maxSwipeDistance = constraints.maxWidth * 0.25f
        // Keyed on session and onDelete, so when the slot shows another session the panel is
        // rebuilt and deletes the session shown now.
        val boxContent = remember(onDelete, session, coroutineScope, offsetX) {
            SessionItemBoxContent(onDelete, session, coroutineScope, offsetX, cardHeight)
        }
        // Rebuilt when the width changes, because both distances derive from it.
        val swipeDetector = remember(coroutineScope, offsetX, maxSwipeDistance) {
            SwipeDragDetector(coroutineScope, offsetX, maxSwipeDistance / 2, maxSwipeDistance)
        }
        // The panel is composed only while the card is pulled left. It comes before the card, so
        // the card draws over it.
        if (offsetX.value < 0f) with(boxContent) { invoke() }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .onSizeChanged { size -> cardHeight.value = with(density) { size.height.toDp() } }
                .pointerInput(swipeDetector, swipeDetector)
                .clickable(onClick = onClick)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = "Start: ${dateFormat.format(Date(session.startTime))}",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Medium
                )
                // A null endTime means the session is still running and shows as "Active".
                Text(session.endTime?.let { "End: ${dateFormat.format(Date(it))}" } ?: "Active")
            }
        }
    }
}
