/*
 * Response whose payload is one string in data, plus the inherited status fields.
 */
package com.galtevik.males.models

class TermsResponse : BaseResponse() {
    var data: String = ""
}
