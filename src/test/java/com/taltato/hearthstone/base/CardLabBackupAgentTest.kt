package com.taltato.hearthstone.base

import android.app.backup.BackupAgent
import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardLabBackupAgentTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun fileRestoreReplacesTheOldFileInsteadOfWritingThroughIt() {
        val agent = Robolectric.buildBackupAgent(CardLabBackupAgent::class.java).create().get()
        val other = folder.newFile("other").apply { writeText("kept") }
        val destination = File(agent.filesDir, "settings.preferences_pb")
        Files.createSymbolicLink(destination.toPath(), other.toPath())
        val data = folder.newFile("data").apply { writeText("restored") }

        ParcelFileDescriptor.open(data, ParcelFileDescriptor.MODE_READ_ONLY).use {
            agent.onRestoreFile(it, data.length(), destination, BackupAgent.TYPE_FILE, -1, 0)
        }

        assertFalse(Files.isSymbolicLink(destination.toPath()))
        assertEquals("restored", destination.readText())
        assertEquals("kept", other.readText())
    }
}
