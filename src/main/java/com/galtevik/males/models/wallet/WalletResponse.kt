/*
 * Extends BaseResponse with one WalletModel, preset to a zero balance rather than null.
 */
package com.galtevik.males.models.wallet

import com.galtevik.males.models.BaseResponse

class WalletResponse: BaseResponse(){
    var data = WalletModel()
}
