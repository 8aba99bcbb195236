/*
 * Maps a Float property onto one shared-preferences key; a read falls back to defaultValue (0f
 * unless given) when nothing has been stored under the key.
 */
package np.com.softwel.tanahuhydropowerproject

import kotlin.reflect.KProperty

class FloatPreferenceDelegate(private val key: String, private val defaultValue: Float = 0f) : PreferenceDelegate<Float>() {
    public override fun getValue(thisRef: Any, property: KProperty<*>): Float {
        return sharedPreferences().getFloat(key, defaultValue)
    }

    public override fun setValue(thisRef: Any, property: KProperty<*>, value: Float) {
        sharedPreferences().edit().putFloat(key, value).apply()
    }
}
