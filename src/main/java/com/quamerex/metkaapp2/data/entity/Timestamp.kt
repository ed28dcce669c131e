/*
 * One time mark belonging to a session. The foreign key rejects a sessionId with no matching
 * session, and deleting a session deletes its marks. The index speeds up lookups by sessionId.
 */
package com.quamerex.metkaapp2.data.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "timestamps",
    foreignKeys = [
        ForeignKey(
            entity = Session::class,
            parentColumns = ["id"],
            childColumns = ["sessionId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("sessionId")]
)
data class Timestamp(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    val timestamp: Long // Unix timestamp in milliseconds
)
