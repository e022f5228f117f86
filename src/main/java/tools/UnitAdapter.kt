package tools

import android.app.Activity
import android.widget.ArrayAdapter

/**
 * Suggestions for a unit field: the known units, shown with the given row layout and text view,
 * filtered by what has been typed.
 */
class UnitAdapter(activity: Activity, layout: Int, textId: Int, units: ArrayList<String>) :
    ArrayAdapter<String>(activity, layout, textId, units)
