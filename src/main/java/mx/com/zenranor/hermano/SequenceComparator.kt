/*
 * Orders JSON objects ascending by their integer sequence field; getInt throws if that field is
 * missing.
 */
package mx.com.zenranor.hermano

import org.json.JSONObject

class SequenceComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(a.getInt("sequence"), b.getInt("sequence"))
}
