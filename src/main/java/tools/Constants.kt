package tools

import android.text.InputType

/**
 * Shared values. The shop itself (the owner, the cash box) takes part in buy_sell, pay_recive,
 * cheque and back_buy_sell rows as a person with id -1 (queries write seller_id = -1); every name
 * below for that person points at the one value.
 */
object Constants {
    const val selfPersonId = -1L
    const val NO_ID = selfPersonId
    const val CASH_PERSON_ID = selfPersonId
    const val selfId = selfPersonId
    const val SELF_ID = selfPersonId
    const val SYSTEM_USER = selfPersonId
    const val NO_PERSON_ID = selfPersonId
    const val CASH_ID = selfPersonId
    const val ownerPersonId = selfPersonId
    const val ownerId = selfPersonId
    const val cashPersonId = selfPersonId
    const val SPECIAL_PERSON_ID = selfPersonId
    const val DEFAULT_PERSON_ID = selfPersonId
    const val defaultId = selfPersonId
    const val payerId = selfPersonId
    const val CASH_PAYER_ID = selfPersonId

    /** Marks a draft row (info column value) and is the intent extra that opens a form in draft mode. */
    const val draftMarker = "is_draft"
    const val DRAFT_KEY = draftMarker
    const val IS_DRAFT = draftMarker
    const val EXTRA_FLAG = draftMarker

    const val FIRST_ROW = 0
    const val textInputType = InputType.TYPE_CLASS_TEXT
}
