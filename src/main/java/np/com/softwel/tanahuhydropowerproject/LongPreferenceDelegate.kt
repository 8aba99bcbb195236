/*
 * Maps a Long property onto one shared-preferences key; reads fall back to defaultValue (0L unless
 * given), and writes are queued through apply without blocking.
 */
package np.com.softwel.tanahuhydropowerproject

import kotlin.reflect.KProperty

class LongPreferenceDelegate(private val key: String, private val defaultValue: Long = 0L) : PreferenceDelegate<Long>() {
    public override fun getValue(thisRef: Any, property: KProperty<*>): Long {
        return sharedPreferences().getLong(key, defaultValue)
    }

    public override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) {
        sharedPreferences().edit().putLong(key, value).apply()
    }
}
