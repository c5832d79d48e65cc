/*
 * Tests the backup agent's file restore and its backup settings in the manifest under Robolectric.
 * The first test places a symbolic link where a restored file lands. It checks that the restore
 * replaces the link rather than writing through it into the link's target. The second test checks
 * that the agent is registered and that the app uses full backup only.
 */
package com.taltato.hearthstone.base

import android.app.backup.BackupAgent
import android.content.pm.ApplicationInfo
import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CardLabBackupAgentTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun fileRestoreReplacesTheOldFileInsteadOfWritingThroughIt() {
        val agent = Robolectric.buildBackupAgent(CardLabBackupAgent::class.java).create().get()
        val other = folder.newFile("other").apply { writeText("kept") }
        val destination = File(agent.filesDir, "settings.preferences_pb")
        // destination is a link to other, so a restore that followed links would put "restored"
        // into other.
        Files.createSymbolicLink(destination.toPath(), other.toPath())
        val data = folder.newFile("data").apply { writeText("restored") }

        ParcelFileDescriptor.open(data, ParcelFileDescriptor.MODE_READ_ONLY).use {
            // The size passed is the data file's length, and the data is read from a read-only
            // descriptor on that file.
            agent.onRestoreFile(it, data.length(), destination, BackupAgent.TYPE_FILE, -1, 0)
        }

        // All three checks must hold together: the link is gone, the new content is in place, and
        // the former target still reads "kept".
        assertFalse(Files.isSymbolicLink(destination.toPath()))
        assertEquals("restored", destination.readText())
        assertEquals("kept", other.readText())
    }

    @Test
    fun theAppIsBackedUpWholeSoFileRestoresReachTheAgent() {
        // Key-value backup would call the agent's no-op onBackup/onRestore and never onRestoreFile.
        val info = RuntimeEnvironment.getApplication().applicationInfo
        assertEquals(CardLabBackupAgent::class.java.name, info.backupAgentName)
        // Infix and binds tighter than !=, so this tests only the masked flag bit.
        assertTrue(info.flags and ApplicationInfo.FLAG_FULL_BACKUP_ONLY != 0)
    }
}
