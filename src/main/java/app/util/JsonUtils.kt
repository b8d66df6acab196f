/*
 * Reads a string and gives null when the key is absent or holds JSON null.
 */
package app.util

import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun JSONObject.getStringOrNull(key: String): String? =
    if (this.isNull(key)) null else this.getString(key)
