/*
 * Holds the base class for the typed delegates, plus a companion that exposes app settings as
 * plain properties backed by one private preferences file. Each companion property forwards get
 * and set to its own delegate, and that delegate reaches the file through the shared context. So
 * init must be given a Context before any of these properties is first read or written.
 */
package np.com.softwel.tanahuhydropowerproject

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty

abstract class PreferenceDelegate<T> : ReadWriteProperty<Any, T> {
    /**
     * Looked up on first access, once per delegate instance, so context is only needed at that
     * point; every instance opens the same named file, so all subclasses read and write one store.
     */
    private val sharedPreference: SharedPreferences by lazy { context.getSharedPreferences("in.softwel.trishuli", Context.MODE_PRIVATE) }
    public fun sharedPreferences() = sharedPreference

    public companion object {
        private lateinit var context: Context
        /**
         * Must be called before any property here is used; otherwise the lazy lookup reads the
         * unset lateinit field and throws UninitializedPropertyAccessException.
         */
        public fun init(context: Context) {
            this.context = context
        }

        /**
         * Each setting pairs a key with a default: for example, edited reads 0 until some other
         * Int is stored under the key "edited".
         */
        private var editedDelegate : IntPreferenceDelegate = IntPreferenceDelegate("edited", 0)
        public var edited:  Int by editedDelegate

        private var usernameDelegate : StringPreferenceDelegate = StringPreferenceDelegate("username", "")
        public var username:  String by usernameDelegate

        private var passwordDelegate : StringPreferenceDelegate = StringPreferenceDelegate("password", "")
        public var password:  String by passwordDelegate
        
        private var uuidDelegate : StringPreferenceDelegate = StringPreferenceDelegate("uuid", "")
        public var uuid:  String by uuidDelegate

        private var db_nameDelegate : StringPreferenceDelegate = StringPreferenceDelegate("db_name", "")
        public var db_name:  String by db_nameDelegate

        private var substringed_db_nameDelegate : StringPreferenceDelegate = StringPreferenceDelegate("substringed_db_name", "")
        public var substringed_db_name:  String by substringed_db_nameDelegate

        private var uploadedDelegate : IntPreferenceDelegate = IntPreferenceDelegate("uploaded", 0)
        public var uploaded:  Int by uploadedDelegate

        private var user_flagDelegate : IntPreferenceDelegate = IntPreferenceDelegate("user_flag", 0)
        public var user_flag:  Int by user_flagDelegate

        private var synced_from_server_flagDelegate : IntPreferenceDelegate = IntPreferenceDelegate("synced_from_server_flag", 0)
        public var synced_from_server_flag:  Int by synced_from_server_flagDelegate

        private var project_typeDelegate : StringPreferenceDelegate = StringPreferenceDelegate("project_type", "")
        public var project_type: String by project_typeDelegate

        private var project_idDelegate : StringPreferenceDelegate = StringPreferenceDelegate("project_id", "")
        public var project_id: String by project_idDelegate

        private var project_nameDelegate : StringPreferenceDelegate = StringPreferenceDelegate("project_name", "")
        public var project_name: String by project_nameDelegate


        private var municipality_codeDelegate : StringPreferenceDelegate = StringPreferenceDelegate("municipality_code", "")
        public var municipality_code: String by municipality_codeDelegate

        /**
         * Unlike the other string settings, group falls back to the text "0" rather than an empty
         * string.
         */
        private var groupDelegate : StringPreferenceDelegate = StringPreferenceDelegate("group", "0")
        public var group: String by groupDelegate

    }
}
