/*
 * Lists stored visual field test records in a RecyclerView, one row per record, showing the
 * patient name, patient id, start time and which eye was tested. ListAdapter diffs each submitted
 * list through ItemCallBack, which matches rows by objectId and redraws a row only when a shown
 * field or its data changes. Tapping a row navigates from the results screen to the report screen
 * and passes that record's data.
 */
package ca.ixvanor.tpp22

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.findNavController
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ca.ixvanor.tpp22.databinding.ResultsItemBinding
import com.rendatia.ktvflib.core.config.VisualFieldTestSide
import com.rendatia.tpp22.parse.VisualFieldTestRecordParseObject
import java.text.DateFormat

class VisualFieldTestResultAdapter : ListAdapter<VisualFieldTestRecordParseObject, VisualFieldTestResultAdapter.ResultViewHolder>(
    ItemCallBack()
) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ResultViewHolder {
        return ResultViewHolder.inflateFrom(parent)
    }

    override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    class ResultViewHolder(val binding: ResultsItemBinding): RecyclerView.ViewHolder(binding.root) {
        fun bind(item: VisualFieldTestRecordParseObject) {
            binding.title.text = item.patientFirstName + " " + item.patientLastName
            binding.summary.text = item.patientId
            // A missing start time falls back to 0, the epoch. Today's times show as a time only,
            // and other days show as a date.
            binding.date.text = DateUtils.formatSameDayTime(
                item.startTimestampMillis ?: 0,
                System.currentTimeMillis(),
                DateFormat.SHORT,
                DateFormat.SHORT
            )

            // The listener is set again on every bind, so a recycled row opens the record it now
            // shows.
            binding.root.setOnClickListener {
                val action = ViewResultsFragmentDirections.actionViewResultsFragmentToViewReportFragment(
                    item.data
                )
                it.findNavController().navigate(action)
            }

            // LEFT shows only indicatorOs and RIGHT shows only indicatorOd. Any other side, or a
            // missing data object or input, hides both. INVISIBLE keeps the row layout unchanged.
            when(item.dataObject?.input?.side) {
                VisualFieldTestSide.LEFT -> {
                    binding.indicatorOd.visibility = View.INVISIBLE
                    binding.indicatorOs.visibility = View.VISIBLE
                }
                VisualFieldTestSide.RIGHT -> {
                    binding.indicatorOd.visibility = View.VISIBLE
                    binding.indicatorOs.visibility = View.INVISIBLE
                }
                else -> {
                    binding.indicatorOd.visibility = View.INVISIBLE
                    binding.indicatorOs.visibility = View.INVISIBLE
                }
            }
        }
        companion object {
            fun inflateFrom(parent: ViewGroup) : ResultViewHolder {
                // attachToRoot is false because the RecyclerView attaches the row itself.
                val binding = ResultsItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                return ResultViewHolder(binding)
            }
        }
    }

    class ItemCallBack : DiffUtil.ItemCallback<VisualFieldTestRecordParseObject>() {
        override fun areItemsTheSame(
            oldItem: VisualFieldTestRecordParseObject,
            newItem: VisualFieldTestRecordParseObject
        ): Boolean {
            // Same objectId means the same row, even when its fields have changed.
            return oldItem.objectId == newItem.objectId
        }

        override fun areContentsTheSame(
            oldItem: VisualFieldTestRecordParseObject,
            newItem: VisualFieldTestRecordParseObject
        ): Boolean {
            // What a row shows and opens: name, id, and the record (start time, side, report).
            return oldItem.objectId == newItem.objectId && oldItem.patientFirstName == newItem.patientFirstName &&
                oldItem.patientLastName == newItem.patientLastName && oldItem.patientId == newItem.patientId &&
                oldItem.data == newItem.data
        }
    }
}
