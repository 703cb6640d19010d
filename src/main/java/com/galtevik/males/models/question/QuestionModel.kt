/*
 * Serializable title and answer pair, both defaulting to empty strings.
 */
package com.galtevik.males.models.question

import java.io.Serializable

class QuestionModel : Serializable {
    var title: String = ""
    var answer: String = ""
}
