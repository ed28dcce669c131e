/*
 * Shows one recording session's details, lets the user stop or resume it, and turns its markers
 * into video clips through a background service. SessionDetailsScreen observes the view model's
 * LiveData, loads the session once per id, and registers a broadcast receiver that writes progress
 * updates into local Compose state, which feeds VideoProgressDialog. GenerateVideoDialog collects
 * the seconds before and after each marker and a merge choice. Confirming saves the durations,
 * resets the progress state and then starts VideoProcessingService. Each TimestampItem checks on
 * its own whether its marker falls inside a video found for the session's time span, and swiping
 * it left reveals a delete action.
 */
package com.quamerex.metkaapp2.ui.screen

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quamerex.metkaapp2.data.entity.Session
import com.quamerex.metkaapp2.data.entity.Timestamp
import com.quamerex.metkaapp2.service.OverlayService
import com.quamerex.metkaapp2.service.VideoProcessingService
import com.quamerex.metkaapp2.utils.VideoUtils
import com.quamerex.metkaapp2.viewmodel.SessionDetailsViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * The default view model comes from the application-wide AndroidViewModelFactory, so it is shared
 * with anything else that asks for the same type in the same owner. Callers may pass another
 * instance.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionDetailsScreen(
    sessionId: Long,
    onNavigateBack: () -> Unit,
    viewModel: SessionDetailsViewModel = viewModel(
        factory = ViewModelProvider.AndroidViewModelFactory.getInstance(
            LocalContext.current.applicationContext as Application
        )
    )
) {
    val context = LocalContext.current
    // Session has no initial value, so everything below the top bar stays hidden until the
    // LiveData emits.
    val session by viewModel.session.observeAsState()
    val timestamps by viewModel.timestamps.observeAsState(emptyList())
    // These defaults show until the first emission, so the invalid count briefly equals the whole
    // timestamp list.
    val intersectingVideoCount by viewModel.intersectingVideoCount.observeAsState(0)
    val validMarkerCount by viewModel.validMarkerCount.observeAsState(0)
    val isLatestSession by viewModel.isLatestSession.observeAsState(false)
    var showGenerateDialog by remember { mutableStateOf(false) }
    
    // Progress dialog state
    var showProgressDialog by remember { mutableStateOf(false) }
    // Progress text and count are shown exactly as they are. An empty count hides that line in the
    // dialog.
    var progressText by remember { mutableStateOf("") }
    var progressCount by remember { mutableStateOf("") }
    var isProcessingComplete by remember { mutableStateOf(false) }
    
    // Keyed on sessionId, so a recomposition does not reload the session. Only a different id
    // does.
    LaunchedEffect(sessionId) {
        viewModel.loadSession(sessionId)
    }
    
    // Register progress receiver
    DisposableEffect(context) {
        // The receiver writes straight into Compose state, and each write triggers recomposition
        // of whatever reads it.
        val progressReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d("SessionDetailsScreen", "=== BROADCAST RECEIVED ===")
                Log.d("SessionDetailsScreen", "Intent: $intent")
                
                intent?.let {
                    // Missing extras fall back to an empty status and zero counts.
                    val status = it.getStringExtra(VideoProcessingService.EXTRA_PROGRESS_STATUS) ?: ""
                    val current = it.getIntExtra(VideoProcessingService.EXTRA_PROGRESS_CURRENT, 0)
                    val total = it.getIntExtra(VideoProcessingService.EXTRA_PROGRESS_TOTAL, 0)
                    
                    Log.d("SessionDetailsScreen", "Progress Status: $status")
                    Log.d("SessionDetailsScreen", "Progress Current: $current")
                    Log.d("SessionDetailsScreen", "Progress Total: $total")
                    
                    progressText = status
                    // Current 3 and total 7 give "3 of 7". A zero in either value gives an empty
                    // string, so the dialog shows only the status line.
                    progressCount = if (current > 0 && total > 0) {
                        "$current of $total"
                    } else ""
                    
                    // Completion is recognized only by the status text starting with "Completed".
                    // Any other status keeps the spinner showing.
                    if (status.startsWith("Completed")) {
                        // Nothing in the receiver sets this back to false. The reset happens on
                        // confirm and on dismiss.
                        isProcessingComplete = true
                    }
                }
            }
        }
        
        val filter = IntentFilter(VideoProcessingService.ACTION_PROGRESS_UPDATE)
        // RECEIVER_NOT_EXPORTED stops other apps from delivering to this receiver. Only the
        // progress action passes the filter.
        context.registerReceiver(progressReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        Log.d("SessionDetailsScreen", "Registered progress receiver for action: ${VideoProcessingService.ACTION_PROGRESS_UPDATE}")
        
        onDispose {
            // Runs when the screen leaves composition or the context key changes. A new context
            // registers a fresh receiver.
            context.unregisterReceiver(progressReceiver)
        }
    }
    
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopAppBar(
            title = { Text("Session Details") },
            navigationIcon = {
                IconButton(onClick = onNavigateBack) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                }
            }
        )
        
        Column(
            Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            session?.let { sess ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = "Session Information",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(bottom = 8.dp)
                        )
                        
                        // The formatter is rebuilt on every recomposition of the card and uses the
                        // device locale.
                        val dateFormat = SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault())
                        Text("Start: ${dateFormat.format(Date(sess.startTime))}")
                        sess.endTime?.let { endTime ->
                            Text("End: ${dateFormat.format(Date(endTime))}")
                            // Integer division truncates. A span of 150,000 ms becomes 150 s and
                            // then 2 minutes.
                            val duration = (endTime - sess.startTime) / 1000 / 60 // minutes
                            Text("Duration: ${duration} minutes")
                        }
                        Text("Total Markers: ${timestamps.size}")
                        Text("Valid Markers: $validMarkerCount")
                        // Derived rather than observed, so it depends on both counts being
                        // current.
                        Text("Invalid Markers: ${timestamps.size - validMarkerCount}")
                        Text("Intersecting Videos: $intersectingVideoCount")
                        Text("Clip Settings: ${sess.clipDurationBefore}s before, ${sess.clipDurationAfter}s after")
                    }
                }
                
                // Show different buttons based on session state
                if (sess.endTime == null) {
                    // Session is still active - show Stop button
                    Button(
                        onClick = { 
                            viewModel.endSession(sessionId)
                            // Stop overlay service when stopping recording
                            OverlayService.stopOverlay(context)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 16.dp)
                    ) {
                        // The button switches to Resume/Generate only after the session LiveData
                        // reports an endTime. Ending the session and stopping the overlay are both
                        // fired from the same click.
                        Text("Stop Recording")
                    }
                } else {
                    // Session is stopped - show Resume button if it's the latest session
                    if (isLatestSession) {
                        // Resume appears only for the latest session. It reopens the session in
                        // the view model and restarts the overlay for this id.
                        Button(
                            onClick = { 
                                viewModel.resumeSession(sessionId)
                                // Start overlay service when resuming
                                OverlayService.startOverlay(context, sessionId)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp)
                        ) {
                            Icon(Icons.Default.PlayArrow, contentDescription = "Resume")
                            Text("Resume")
                        }
                    }
                    
                    // This button only opens the dialog. Processing starts on confirm.
                    Button(
                        onClick = { 
                            showGenerateDialog = true
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 16.dp)
                    ) {
                        Text("Generate")
                    }
                }
                
                Text(
                    text = "Timestamps",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
                
                // No item key is given, so each row's remembered state follows its position in the
                // list. isValid is still recomputed because its effect is keyed on the timestamp
                // value.
                LazyColumn {
                    items(timestamps) { timestamp ->
                        TimestampItem(
                            timestamp = timestamp,
                            session = sess,
                            onDelete = { timestampId ->
                                viewModel.deleteTimestamp(timestampId)
                            }
                        )
                    }
                }
            }
        }
    }
    
    // Generate video dialog
    if (showGenerateDialog) {
        // Used only if the session is null when the dialog opens.
        val currentBefore = session?.clipDurationBefore ?: 5
        val currentAfter = session?.clipDurationAfter ?: 2
        
        // On confirm, the new durations are sent to the view model first. The progress state is
        // then reset so an earlier run's "Completed" status is cleared before the service starts.
        GenerateVideoDialog(
            currentBefore = currentBefore,
            currentAfter = currentAfter,
            onConfirm = { before, after, mergeIntoOne ->
                Log.d("SessionDetailsScreen", "Generate video confirmed for session $sessionId with $before sec before, $after sec after, merge: $mergeIntoOne")
                viewModel.updateClipDurations(sessionId, before, after)
                showGenerateDialog = false
                
                // Show progress dialog and start service
                showProgressDialog = true
                progressText = "Starting..."
                progressCount = ""
                isProcessingComplete = false
                
                VideoProcessingService.startProcessing(context, sessionId, mergeIntoOne)
            },
            onDismiss = { 
                showGenerateDialog = false
            }
        )
    }
    
    // Progress dialog
    if (showProgressDialog) {
        // Both this callback and the dialog ignore dismissal while processing runs.
        VideoProgressDialog(
            progressText = progressText,
            progressCount = progressCount,
            isComplete = isProcessingComplete,
            onDismiss = { 
                // Only allow dismiss when processing is complete
                if (isProcessingComplete) {
                    showProgressDialog = false
                    // Clearing the flag here leaves a clean state for the next run.
                    isProcessingComplete = false
                }
            }
        )
    }
}

/**
 * One marker row. It computes its own validity and supports swipe-left to delete.
 */
@Composable
fun TimestampItem(
    timestamp: Timestamp,
    session: Session,
    onDelete: (Long) -> Unit
) {
    val context = LocalContext.current

    // Shows only the time of day. The date is implied by the session.
    val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    val coroutineScope = rememberCoroutineScope()
    
    // Check if timestamp is valid (has intersecting videos)
    var isValid by remember { mutableStateOf(false) }
    
    // Swipe state
    val density = LocalDensity.current
    // Horizontal offset, read as dp. Zero means closed, and negative values shift the card left.
    val offsetX = remember { Animatable(0f) }
    // Compared against offsetX, so it is in dp as well.
    val snapThreshold = 80f
    // The measured card height, so the red background matches the card. It is zero until the first
    // measurement.
    var cardHeight by remember { mutableStateOf(0.dp) }
    
    // Reruns when the marker or the session bounds change. Every row runs its own content resolver
    // query for the whole session span.
    LaunchedEffect(timestamp.timestamp, session.startTime, session.endTime) {
        try {
            val intersectingVideos = VideoUtils.findIntersectingVideos(
                context.contentResolver,
                session.startTime,
                session.endTime
            )
            
            // Bounds are inclusive. A video with dateAdded 1000 and duration 500 covers 1000
            // through 1500, so a marker at 1500 is valid and one at 1501 is not.
            isValid = intersectingVideos.any { video ->
                timestamp.timestamp >= video.dateAdded && 
                timestamp.timestamp <= video.dateAdded + video.duration
            }
        } catch (e: Exception) {
            // Any failure of the lookup marks the row invalid.
            isValid = false
        }
    }
    
    // Children stack in order, so the card is drawn over the delete background.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
    ) {
        // Background with delete only
        if (abs(offsetX.value) > 0f) {
            // The background is composed only while the card is displaced, so no red shows at
            // rest.
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize()
            ) {
                // Takes the same quarter of the width as the swipe limit, so a fully opened card
                // exposes exactly this area.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .width(maxWidth * 0.25f)
                        .height(cardHeight)
                        .background(MaterialTheme.colorScheme.error),
                    contentAlignment = Alignment.Center
                ) {
                    // Deletes by id, then snaps the row closed so a row reusing this position does
                    // not start open.
                    IconButton(
                        onClick = {
                            onDelete(timestamp.id)
                            coroutineScope.launch { offsetX.snapTo(0f) }
                        }
                    ) {
                        Icon(
                            Icons.Default.Delete,
                            contentDescription = "Delete",
                            tint = MaterialTheme.colorScheme.onError
                        )
                    }
                }
            }
        }
        
        // Supplies maxWidth for both the card width and the swipe limit.
        BoxWithConstraints {
            // A 400 dp wide row gives a 100 dp limit.
            val maxSwipeDistance = maxWidth * 0.25f
            // The card itself
            Card(
                modifier = Modifier
                    .width(maxWidth)
                    .offset(x = offsetX.value.dp)
                    .onSizeChanged { size -> cardHeight = with(density) { size.height.toDp() } }
                    .pointerInput(Unit) {
                        // Marking each change consumed keeps other gesture handlers from also
                        // acting on the drag. Every drag delta launches its own snap.
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                coroutineScope.launch {
                                    // Snap open past the threshold, otherwise close
                                    val target = if (offsetX.value < -snapThreshold) -maxSwipeDistance.value else 0f
                                    // With a 100 dp limit, releasing at -90 animates to -100 and
                                    // releasing at -50 returns to 0.
                                    offsetX.animateTo(target)
                                }
                            }
                        ) { change, dragAmount ->
                            change.consume()
                            coroutineScope.launch {
                                // Clamping keeps the offset between the negative limit and 0, so
                                // the card never moves right. For example, -90 with a drag of -30
                                // stops at -100 when the limit is 100. The offset is in dp, the drag
                                // in pixels.
                                offsetX.snapTo((offsetX.value + dragAmount.toDp().value).coerceIn(-maxSwipeDistance.value, 0f))
                            }
                        }
                    }
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(dateFormat.format(Date(timestamp.timestamp)))
                    // isValid starts false, so each row reads "Invalid" until its query finishes.
                    Text(if (isValid) "Valid" else "Invalid")
                }
            }
        }
    }
}

/**
 * Edits are held as raw text and parsed only on confirm.
 */
@Composable
fun GenerateVideoDialog(
    currentBefore: Int,
    currentAfter: Int,
    onConfirm: (Int, Int, Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    // Seeded once while the dialog is shown. Closing removes it from composition, so reopening
    // seeds the fields again from the current values.
    var clipBeforeText by remember { mutableStateOf(currentBefore.toString()) }
    var clipAfterText by remember { mutableStateOf(currentAfter.toString()) }
    // Merging is selected by default every time the dialog opens.
    var mergeIntoOne by remember { mutableStateOf(true) }
    
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Generate Video Clips") },
        text = {
            Column {
                OutlinedTextField(
                    value = clipBeforeText,
                    onValueChange = { clipBeforeText = it },
                    label = { Text("Seconds before") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                
                OutlinedTextField(
                    value = clipAfterText,
                    onValueChange = { clipAfterText = it },
                    label = { Text("Seconds after") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        checked = mergeIntoOne,
                        onCheckedChange = { mergeIntoOne = it }
                    )
                    Text(
                        "Merge into one video",
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val before = clipBeforeText.toIntOrNull() ?: currentBefore
                    val after = clipAfterText.toIntOrNull() ?: currentAfter
                    onConfirm(before, after, mergeIntoOne)
                }
            ) {
                // Blank or non-numeric text such as "" or "5a" falls back to the opening value,
                // for example 5. Text such as "-3" parses and is passed on unchanged.
                Text("Grab")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel saves nothing and starts no processing.
                Text("Cancel")
            }
        }
    )
}

/**
 * Stateless. The caller owns all progress state and decides what dismissing means.
 */
@Composable
fun VideoProgressDialog(
    progressText: String,
    progressCount: String,
    isComplete: Boolean,
    onDismiss: () -> Unit
) {
    // Back presses and outside taps are ignored until processing completes.
    AlertDialog(
        onDismissRequest = { 
            if (isComplete) {
                onDismiss()
            }
        },
        title = {
            Text(if (isComplete) "Video Processing Complete" else "Processing Video")
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // On completion, the spinner and counts give way to a single message.
                if (isComplete) {
                    // Show completion message
                    Text(
                        text = "Your action cut is ready!",
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(16.dp)
                    )
                } else {
                    // Show circular progress indicator
                    CircularProgressIndicator(
                        modifier = Modifier.padding(bottom = 16.dp)
                    )
                    
                    // Show progress count if available
                    if (progressCount.isNotEmpty()) {
                        // Shown only when the receiver produced a count, which needs both values
                        // to be positive.
                        Text(
                            text = progressCount,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(bottom = 8.dp)
                        )
                    }
                    
                    // Show current status
                    Text(
                        text = progressText,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                }
            }
        },
        confirmButton = {
            if (isComplete) {
                // The only button, and it appears only on completion, so the dialog cannot be
                // closed while work is running.
                TextButton(onClick = onDismiss) {
                    Text("OK")
                }
            }
        }
    )
}
