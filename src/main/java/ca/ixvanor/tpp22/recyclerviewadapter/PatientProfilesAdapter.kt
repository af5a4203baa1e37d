/*
 * Shows patient profiles in a RecyclerView as one padded TextView per row and reports taps through
 * a single callback. The adapter's onItemClickListener is copied into each holder on bind. The
 * holder's click handler reads the holder's own listener at click time, so assigning it after bind
 * still takes effect. When a new list is submitted, DiffUtil matches old and new rows by objectId.
 */
package ca.ixvanor.tpp22.recyclerviewadapter

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.rendatia.tpp22.parse.PatientProfileParseObject
import kotlin.math.roundToInt

class PatientProfilesAdapter :
    ListAdapter<PatientProfileParseObject, PatientProfilesAdapter.ProfileViewHolder>(
        ItemCallBack()
    ) {

    class ProfileViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView) {

        /**
         * Defaults to a no-op, so a click before the adapter assigns a listener does nothing.
         */
        var onItemClickListener: (PatientProfileParseObject) -> Unit = {}

        fun bind(item: PatientProfileParseObject) {
            val patient = item.toPatient()
            // Example: id 12, first name Ann, last name Lee and ageYears 42.46 give "12 Ann Lee
            // (42.5 yr)". The format uses the default locale, so the decimal separator may be a
            // comma.
            textView.text = patient.run {
                "${patient.id} $firstName $lastName (${String.format("%.1f", ageYears)} yr)"
            }
            // Each bind replaces the previous listener, so a recycled view reports the item it now
            // shows.
            textView.setOnClickListener {
                onItemClickListener(item)
            }
        }

        companion object {
            fun inflateFrom(parent: ViewGroup): ProfileViewHolder {
                val textView = TextView(parent.context)
                textView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Padding is 24dp on the left and right and 12dp on the top and bottom, converted
                // to pixels by screen density. At density 2.0 that is 48px and 24px.
                textView.setPadding(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        24f,
                        parent.resources.displayMetrics
                    ).roundToInt(),
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        12f,
                        parent.resources.displayMetrics
                    ).roundToInt(),
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        24f,
                        parent.resources.displayMetrics
                    ).roundToInt(),
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        12f,
                        parent.resources.displayMetrics
                    ).roundToInt()
                )
                return ProfileViewHolder(textView)
            }
        }
    }

    /**
     * Holders copy this only when they are bound, so rows already on screen keep the earlier
     * listener until they are rebound.
     */
    var onItemClickListener: (PatientProfileParseObject) -> Unit = {}

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): ProfileViewHolder {
        return ProfileViewHolder.inflateFrom(parent)
    }

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
        holder.onItemClickListener = onItemClickListener
    }

    class ItemCallBack() : DiffUtil.ItemCallback<PatientProfileParseObject>() {
        override fun areItemsTheSame(
            oldItem: PatientProfileParseObject,
            newItem: PatientProfileParseObject
        ): Boolean {
            // Rows count as the same item when objectId matches, which lets DiffUtil move them
            // instead of removing and reinserting them.
            return oldItem.objectId == newItem.objectId
        }

        override fun areContentsTheSame(
            oldItem: PatientProfileParseObject,
            newItem: PatientProfileParseObject
        ): Boolean {
            // Contents are compared by objectId as well, so two items with the same objectId count
            // as unchanged.
            return oldItem.objectId == newItem.objectId
        }
    }
}
