// Stand-in for Firebase Cloud Storage: objects are files under <filesDir>/storage/<path> of the context given to
// FirebaseApp.initializeApp; the download URL is that file's file:// Uri.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.io.File
import java.io.FileNotFoundException

class FirebaseStorage private constructor(internal val context: Context) {
    internal val root = File(context.filesDir, "storage")

    val reference: StorageReference get() = StorageReference(this, "")

    companion object {
        @JvmStatic fun getInstance(): FirebaseStorage {
            FirebaseApp.getInstance()
            return FirebaseApp.shared("storage") { FirebaseStorage(FirebaseApp.context!!) }
        }
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {
    private val file get() = File(storage.root, path)

    fun child(pathString: String) =
        StorageReference(storage, (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /**
     * The upload finishes before this returns and gives a Task<Void>, unlike Cloud Storage, whose
     * putBytes and putFile return an UploadTask that completes later.
     */
    fun putBytes(bytes: ByteArray): Task<Void> = store { it.writeBytes(bytes) }

    fun putFile(uri: Uri): Task<Void> = store { out ->
        val input = storage.context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException("Cannot read $uri")
        input.use { src -> out.outputStream().use { src.copyTo(it) } }
    }

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file))
        else Tasks.forException(FileNotFoundException("Object does not exist at location."))

    // Written to a side file first, so a failed upload leaves no object behind.
    private fun store(write: (File) -> Unit): Task<Void> = try {
        val part = File(file.path + ".part")
        part.parentFile?.mkdirs()
        write(part)
        if (!part.renameTo(file)) throw java.io.IOException("Cannot store $path")
        Tasks.forResult<Void>(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
