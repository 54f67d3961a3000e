package com.pelrorio.superapp.activities.all_transactions

import com.pelrorio.superapp.base.BaseActivity

/**
 * The all-transactions screen. TransactionAdapter asks for a network before a void only when this
 * screen hosts it; the screen that lists the transactions sets the adapter up.
 */
class ActivityAllTransactions : BaseActivity()
