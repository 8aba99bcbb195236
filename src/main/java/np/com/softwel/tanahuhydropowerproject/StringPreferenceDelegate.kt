/*
 * Delegates a String property to the inherited sharedPreferences() under key; a missing key or
 * stored null reads as defaultValue, and writes are applied asynchronously.
 */
package np.com.softwel.tanahuhydropowerproject

import kotlin.reflect.KProperty

class StringPreferenceDelegate(private val key: String, private val defaultValue: String = "") : PreferenceDelegate<String>() {
    public override fun getValue(thisRef: Any, property: KProperty<*>): String {
        return sharedPreferences().getString(key, defaultValue) ?: defaultValue
    }

    public override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
        sharedPreferences().edit().putString(key, value).apply()
    }
}
