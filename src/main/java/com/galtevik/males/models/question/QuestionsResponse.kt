/*
 * Extends BaseResponse with a QuestionModel list that starts empty, not null.
 */
package com.galtevik.males.models.question

import com.galtevik.males.models.BaseResponse

class QuestionsResponse : BaseResponse() {
    var data = ArrayList<QuestionModel>()

}
