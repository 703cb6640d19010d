/*
 * Binds question rows, each with a header showing the title and a collapsible answer with a
 * divider below it. Each bind writes the text, hides the answer and divider, and installs a fresh
 * click listener on the header that flips them between hidden and visible. The open state is
 * stored in neither the model nor the holder, so a row that is bound again, for example after
 * scrolling away and back, comes back collapsed.
 */
package com.galtevik.males.UI.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galtevik.males.R
import com.galtevik.males.base.ParentRecyclerAdapter
import com.galtevik.males.base.ParentRecyclerViewHolder
import com.galtevik.males.models.question.QuestionModel
import java.util.ArrayList

class QuestionsAdapter(context: Context, data: ArrayList<QuestionModel>, layoutId: Int) : ParentRecyclerAdapter<QuestionModel>(context, data, layoutId) {
    private val mContext: Context = context

    override fun onBindViewHolder(holder: ParentRecyclerViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        val questionModel = data[position]

        viewHolder.txvQuestionItemHeader.text = questionModel.title
        viewHolder.txvQuestionItemAnswer.text = questionModel.answer
        // The open state lives only in this bind's click listener and starts at 0 (closed) each
        // time the row is bound, with the answer and divider hidden to match.
        var opened = 0
        // Hiding here also clears an answer left visible by whatever question this reused holder
        // showed before.
        viewHolder.txvQuestionItemAnswer.visibility = View.GONE
        viewHolder.txvQuestionItemDivider.visibility = View.GONE

        // tapping the header toggles the answer and its divider
        viewHolder.txvQuestionItemHeader.setOnClickListener {
            if (opened == 0) {
                viewHolder.txvQuestionItemAnswer.visibility = View.VISIBLE
                viewHolder.txvQuestionItemDivider.visibility = View.VISIBLE
                opened = 1
            } else {
                viewHolder.txvQuestionItemAnswer.visibility = View.GONE
                viewHolder.txvQuestionItemDivider.visibility = View.GONE
                opened = 0
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentRecyclerViewHolder {
        val view = LayoutInflater.from(mContext).inflate(layoutId, parent, false)
        val viewHolder = ViewHolder(view)
        viewHolder.setOnItemClickListener(itemClickListener)
        return viewHolder
    }

    internal class ViewHolder
    (itemView: View) : ParentRecyclerViewHolder(itemView) {
        val txvQuestionItemHeader: TextView = itemView.findViewById(R.id.txv_question_item_header)
        val txvQuestionItemAnswer: TextView = itemView.findViewById(R.id.txv_question_item_answer)
        val txvQuestionItemDivider: View = itemView.findViewById(R.id.txv_question_item_divider)

        init {
            setClickableRootView(itemView)
        }
    }
}
