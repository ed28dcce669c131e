/*
 * One session row, holding its start time, an end time left null while active, and two clip
 * durations.
 */
package com.quamerex.metkaapp2.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sessions")
data class Session(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val startTime: Long, // Unix timestamp in milliseconds
    val endTime: Long? = null,
    val clipDurationBefore: Int = 5,
    val clipDurationAfter: Int = 2
)
