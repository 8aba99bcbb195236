/*
 * Holds an attached file's metadata and raw bytes and turns them into ContentValues for a database
 * write. toContentValues reads from its argument, not from this instance, and leaves out file_id,
 * so that column is not written from this model.
 */
package np.com.softwel.mims_csm.models

import android.content.ContentValues

class FileModel {
    var file_id: Int? = null
    var form_id: String? = null
    var uuid: String? = null
    var dbName: String? = null
    var file_name: String? = ""
    var file_note: String? = ""
    var file_type: String? = null
    var file_b: ByteArray? = null

    fun toContentValues(cm: FileModel): ContentValues? {
        val values = ContentValues()
        values.put("dbName", cm.dbName)
        values.put("uuid", cm.uuid)
        values.put("form_id", cm.form_id)
        values.put("file_name", cm.file_name)
        values.put("file_note", cm.file_note)
        values.put("file_type", cm.file_type)
        values.put("file_b", cm.file_b)
        return values
    }
}
