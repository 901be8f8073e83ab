/*
 * Keeps an undo/redo history of one photo book as JSON snapshot files in the app cache.
 * startSession must run first: it wipes old backups, sets the book id that names the backup folder
 * and writes the base snapshot. After that, recordPageChange saves a new version only when the
 * serialized book differs from the newest snapshot. undo and loadNextBook move file names between
 * the two stacks and rebuild a PhotoBook from the chosen file. saveCallBack must be assigned
 * before these calls, since each one reports the undo and redo state through it.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook

import com.alnoro.wrenda.commonlibrary.database.BackupStorage
import com.alnoro.wrenda.commonlibrary.tools.Logger
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.helper.AnalyticsTracker
import com.zalrolix.wrenda.mode.PhotoBook
import java.io.File
import java.util.LinkedList
import org.json.JSONObject

object UndoRedoManager {
    /**
     * A counter embedded in snapshot file names. It is reset per session and raised only by
     * recordPageChange, so undo never lowers it.
     */
    private var version = 0
    private val backupRootDir: String = PurpleRainApp.getLastInstance().cacheDir.absolutePath + File.separator + "photobook_backup"

    private lateinit var bookBackupDir: String
    private lateinit var photoBook: PhotoBook
    private lateinit var uuid: String

    /**
     * Both lists are used as stacks whose head is the newest entry: push, pop and peek all act on
     * the front.
     */
    private val redoStack: LinkedList<String> = LinkedList()
    private val undoStack: LinkedList<String> = LinkedList()

    interface SaveCallBack {
        fun onUndoRedoStateChanged(canUndo: Boolean, canRedo: Boolean)
    }

    lateinit var saveCallBack: SaveCallBack

    fun startSession(photoBook: PhotoBook) {
        clearBackups()

        // The stacks and counter are reset after the backup wipe, so no stored name points to a
        // removed file.
        version = 0
        redoStack.clear()
        undoStack.clear()

        photoBook.currentPageIndex = -1

        setPhotoBook(photoBook)
        // uuid must be set before prepareBackupDir, and bookBackupDir must be set before
        // saveSnapshot, because the write path is built from it.
        uuid = photoBook.bookId

        prepareBackupDir()

        val filePath = createVersionFileName()
        undoStack.push(filePath)
        saveSnapshot(filePath)
    }


    fun setPhotoBook(photoBook: PhotoBook) {
        UndoRedoManager.photoBook = photoBook
    }

    fun clearBackups() {
        BackupStorage.removeBackupJSONFromInternalStorage(backupRootDir)
    }

    /**
     * 创建存放备份的目录
     */
    private fun prepareBackupDir() {
        bookBackupDir = backupRootDir + File.separator + uuid
        val dir = File(bookBackupDir)
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }

    private fun getBackupFilePath(fileName: String): String {
        return bookBackupDir + File.separator + fileName
    }

    private fun createVersionFileName(): String {
        return "version_" + version + "_time_" + System.currentTimeMillis() + ".json"
    }

    fun recordPageChange(pageIndex: Int) {
        // This also returns early before startSession, because isBookChanged reports no change
        // while the undo stack is empty.
        if (!isBookChanged()) return
        Logger.i("UndoRedoManager", "pageIndex = $pageIndex")

        photoBook.currentPageIndex = pageIndex
        version++
        val filePath = createVersionFileName()

        //undoList有最大容量
        if (undoStack.size > Int.MAX_VALUE) {
            val deleteFileName = undoStack.pollLast()
            deleteFileName?.let { deleteBackupFile(it) }
        }

        saveSnapshot(filePath)
        undoStack.push(filePath)

        // A new edit starts a new branch: every redo snapshot is deleted from disk and forgotten.
        redoStack.forEach {
            deleteBackupFile(getBackupFilePath(it))
        }
        redoStack.clear()
        saveCallBack.onUndoRedoStateChanged(canUndo(), hasRedoSteps())
    }

    fun refreshUndoRedoState() {
        saveCallBack.onUndoRedoStateChanged(canUndo(), hasRedoSteps())
    }

    private fun saveSnapshot(filePath: String) {
        val jsonObject = photoBook.saveToStorage()
        writeBackupFile(jsonObject, filePath)
    }

    fun updateCurrentSnapshot() {
        // Overwrites the newest snapshot in place, without a new version and without changing
        // either stack.
        val filePath = undoStack.peekFirst()
        if (filePath != null) {
            val jsonObject = photoBook.saveToStorage()
            writeBackupFile(jsonObject, filePath)
        }
    }

    private fun hasRedoSteps(): Boolean = redoStack.isNotEmpty()
    /**
     * The bottom entry is the session's base snapshot and is never popped, so undo needs at least
     * two entries.
     */
    fun canUndo(): Boolean = undoStack.size > 1

    /**
     * Pops the current version and loads the one below it. With an undo stack of v2, v1, v0, this
     * moves v2 to the redo stack and returns the book from v1. With isUndo false, the popped name
     * is discarded instead of becoming redoable.
     */
    fun loadPreviousBook(isUndo: Boolean = true): PhotoBook? {
        if (!canUndo()) {
            return null
        }
        logUndoRedoStacks("loadPreviousBook")
        val fileName = undoStack.pop()
        if (isUndo) {
            redoStack.push(fileName)
        }
        saveCallBack.onUndoRedoStateChanged(canUndo(), hasRedoSteps())
        return loadBookFromBackup(undoStack.peek())
    }

    fun undo(): PhotoBook? {
        return loadPreviousBook()
    }

    fun loadNextBook(): PhotoBook? {
        if (!hasRedoSteps()) {
            return null
        }
        logUndoRedoStacks("loadNextBook")
        val fileName = redoStack.pop()
        // The redone version becomes the newest undo entry again, and it is the file that gets
        // loaded.
        undoStack.push(fileName)
        saveCallBack.onUndoRedoStateChanged(canUndo(), hasRedoSteps())
        return loadBookFromBackup(fileName)
    }

    private fun isBookChanged(): Boolean {
        var isChange = false
        undoStack.peekFirst()?.let {
            val filePath = getBackupFilePath(it)
            val oJson: JSONObject? = BackupStorage.getBackupJSONFromInternalStorage(filePath)
            val nJson: JSONObject? = photoBook.saveToStorage()
            // A missing snapshot or a null serialization counts as unchanged, so nothing is
            // recorded.
            if (nJson != null && oJson != null) {
                isChange = (nJson.toString() != oJson.toString())
            }
        }
        Logger.i("UndoRedoManager", " isBookChange :  $isChange")
        return isChange
    }

    private fun loadBookFromBackup(fileName: String?): PhotoBook? {
        if (fileName != null) {
            try {
                val filePath = getBackupFilePath(fileName)
                val photoBook = PhotoBook()
                photoBook.loadFromJson(BackupStorage.getBackupJSONFromInternalStorage(filePath))
                return photoBook
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    private fun writeBackupFile(jsonObject: JSONObject, filePath: String) {
        val isSuccess = BackupStorage.saveBackupJSONToInternalStorage(bookBackupDir, getBackupFilePath(filePath), jsonObject)
        // A failed write is only reported to analytics. The callers still push the file name onto
        // the stack.
        if (!isSuccess) {
            AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
                    "Exception",
                    "PhotoBook",
                    "Save backup failed uuid = $uuid  version = $version",
                    1L)
        }
    }

    private fun logUndoRedoStacks(tag: String) {
        undoStack.forEach { action ->
            Logger.i("UndoRedoManager", "$tag undoList $action")
        }

        redoStack.forEach { action ->
            Logger.i("UndoRedoManager", "$tag redoList $action")
        }
    }

    private fun deleteBackupFile(fileName: String) {
        try {
            val file = File(fileName)
            file.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
