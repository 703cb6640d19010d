/*
 * Serializable wallet snapshot: a Double balance, an Int can_receive value and hint text.
 */
package com.galtevik.males.models.wallet

import java.io.Serializable

class WalletModel : Serializable {
    var wallet = 0.0
    var can_receive = 0
    var hint = ""
}
