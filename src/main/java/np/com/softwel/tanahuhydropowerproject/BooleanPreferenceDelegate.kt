/*
 * Maps a Boolean property onto one shared-preferences key: reads return the stored value or the
 * default, and writes are queued through apply so they do not block.
 */
package np.com.softwel.tanahuhydropowerproject

import kotlin.reflect.KProperty

class BooleanPreferenceDelegate(private val key: String, private val defaultValue: Boolean = false) : PreferenceDelegate<Boolean>() {
    public override fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
        return sharedPreferences().getBoolean(key, defaultValue)
    }

    public override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
        sharedPreferences().edit().putBoolean(key, value).apply()
    }
}
