/*
 * Maps an Int property onto one shared-preferences key; reads fall back to defaultValue, and
 * setValue queues the write through apply, returning before it reaches disk.
 */
package np.com.softwel.tanahuhydropowerproject

import kotlin.reflect.KProperty

class IntPreferenceDelegate(
        private val key: String,
        private val defaultValue: Int = 0) : PreferenceDelegate<Int>() {
    public override fun getValue(thisRef: Any, property: KProperty<*>): Int {
        return sharedPreferences().getInt(key, defaultValue)
    }

    public override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) {
        sharedPreferences().edit().putInt(key, value).apply()
    }
}
