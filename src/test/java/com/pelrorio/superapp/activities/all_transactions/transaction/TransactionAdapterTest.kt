/*
 * Exercises TransactionAdapter inside a RecyclerView set as ActivityAllTransactions' content. The
 * tests cover row binding in the list and dashboard layouts, the detail sheet that a row tap
 * opens, and the text filter with the fields it lower-cases. They also cover paging through
 * onLoadMore, bindings kept after scrolling, and the void dialog. The listener objects record each
 * callback into loadMoreCalls, refunds, voids and counted, which the asserts then read. Building a
 * second adapter in a test replaces the first on the same RecyclerView, so row() then reads the
 * new rows.
 */
package com.pelrorio.superapp.activities.all_transactions.transaction

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelrorio.superapp.R
import com.pelrorio.superapp.activities.all_transactions.ActivityAllTransactions
import com.pelrorio.superapp.bottomsheet.transaction.TransactionDetailSheet
import com.pelrorio.superapp.fragments.transaction.TransactionParamsItem
import com.pelrorio.superapp.utils.AppPreferences
import com.pelrorio.superapp.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TransactionAdapterTest {
    private val activity = Robolectric.buildActivity(ActivityAllTransactions::class.java).setup().get()
    private val recyclerView = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
    private var loadMoreCalls = 0
    private val refunds = ArrayList<String>()
    private val voids = ArrayList<String>()
    private var counted: List<TransactionParamsItem>? = null

    /**
     * Every field follows n, so item(2) has amount 2.00, txnid TXN2, card number 41112, VPA
     * payer2@bank and mobile 982; the filter and sheet asserts rely on these values.
     */
    private fun item(n: Int, mode: String = "2", description: String = "Tea", holder: String = "",
                     network: String = "", utr: String = "") =
        TransactionParamsItem(amount = "$n.00", txnid = "TXN$n", status = "3", dateTime = "0$n/01 10:00",
            paymentMode = mode, description = description, refundState = "1", cardNumber = "4111$n",
            cardHolderName = holder, cardNetwork = network, payerVpa = "payer$n@bank", customerMobile = "98$n", utr = utr)

    /**
     * The adapter as a screen sets it up: in a laid-out RecyclerView of ActivityAllTransactions.
     * An ArrayList is handed on as the screen's own list.
     */
    private fun adapter(items: List<TransactionParamsItem>, from: String = "list"): TransactionAdapter {
        // Because the caller's ArrayList is kept rather than copied, a test can add a page to it
        // after construction and the adapter sees the new item.
        val adapter = TransactionAdapter(true, recyclerView, items as? ArrayList ?: ArrayList(items), activity,
            object : TransactionAdapter.TransactionListener {
                override fun onLoadMore() { loadMoreCalls++ }
                override fun onRefundRequested(txnId: String, pos: Int, selectedOption: String) {
                    refunds.add("$txnId|$pos|$selectedOption")
                }
            },
            object : TransactionAdapter.VoidClickListener {
                override fun onVoidClicked(model: TransactionParamsItem, position: Int, hash: String) {
                    voids.add("${model.txnid} $position $hash")
                }
            },
            object : TransactionAdapter.CountListener {
                // The list is copied so that later changes to the adapter's list do not alter what
                // counted holds.
                override fun onCountChanged(items: ArrayList<TransactionParamsItem>) { counted = ArrayList(items) }
            }, from)
        recyclerView.adapter = adapter
        activity.setContentView(recyclerView)
        // Fifty milliseconds of main-looper time lets the RecyclerView lay out its rows before
        // row() looks them up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        return adapter
    }

    /**
     * Only rows that are laid out have a holder, so the !! fails for a row that has not been
     * scrolled into view.
     */
    private fun row(position: Int) = recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
    private fun text(position: Int, id: Int) = row(position).findViewById<TextView>(id).text.toString()
    private fun click(position: Int, id: Int) = row(position).findViewById<View>(id).performClick()

    @Test
    fun rowsShowTheirItemsAndATapOpensTheDetailSheet() {
        adapter(listOf(item(1, mode = "1"), item(2, description = "Coffee")))
        assertEquals("1.00", text(0, R.id.tvAmount))
        assertEquals("TXN2", text(1, R.id.tvTxnId))
        assertEquals("Coffee", text(1, R.id.tvDescription))
        assertEquals("02/01 10:00", text(1, R.id.tvDateTime))

        click(0, R.id.transactionLayout)
        click(1, R.id.transactionLayout)
        // Idling lets the fragment manager commit both sheets before they are listed.
        shadowOf(Looper.getMainLooper()).idle()
        val sheets = activity.supportFragmentManager.fragments.filterIsInstance<TransactionDetailSheet>()
        val args = sheets.map { it.requireArguments() }
        assertEquals(listOf("1.00", "2.00"), args.map { it.getString("Amount") })
        assertEquals(listOf("TXN1", "TXN2"), args.map { it.getString("Transactionid") })
        // PayerVPA carries the card number for the mode 1 item and the payer VPA for the mode 2
        // item.
        assertEquals(listOf("41111", "payer2@bank"), args.map { it.getString("PayerVPA") })
        assertEquals(listOf("981", "982"), args.map { it.getString("Customer_Mobile") })
        val shown = sheets[1].requireView().findViewById<TextView>(R.id.tvTransactionDetails).text
        assertTrue(shown.contains("Amount: 2.00") && shown.contains("Description: Coffee"))

        adapter(listOf(item(3)), "dashboard")
        // The dashboard source binds DashboardViewHolder, whose row has no tvTxnId.
        assertTrue(recyclerView.findViewHolderForAdapterPosition(0) is TransactionAdapter.DashboardViewHolder)
        assertEquals("3.00", text(0, R.id.tvAmount))
        assertNull(row(0).findViewById(R.id.tvTxnId))
    }

    @Test
    fun filterKeepsRowsWhereASearchedFieldContainsTheQuery() {
        val a = item(1, description = "Masala Tea", holder = "Ravi Kumar")
        val b = item(2, network = "VISA", utr = "UTR77")
        val adapter = adapter(listOf(a, b))
        // The cases stay in order. For example, Tea finds nothing because both descriptions are
        // lower-cased before the comparison, and the final empty query brings back every row.
        val cases = linkedMapOf(
            // amount, txnid, card network and description are lower-cased; the query is not
            "masala" to listOf(a), "Masala" to listOf(), "visa" to listOf(b), "VISA" to listOf(),
            "txn2" to listOf(b), "2.00" to listOf(b),
            // card holder, card number, UTR and customer mobile are compared as stored
            "Ravi" to listOf(a), "ravi" to listOf(), "UTR77" to listOf(b), "utr77" to listOf(),
            "41111" to listOf(a), "982" to listOf(b), "Tea" to listOf(),
            "" to listOf(a, b))
        for ((query, expected) in cases) {
            adapter.filter(query)
            // counted is what onCountChanged last received, and itemCount must agree with it.
            assertEquals(query, expected, counted)
            assertEquals(query, expected.size, adapter.itemCount)
        }
    }

    @Test
    fun filterKeepsThePagesLoadedAfterTheAdapterWasBuilt() {
        val list = arrayListOf(item(1))
        val adapter = adapter(list)
        // Adding to the same ArrayList after construction stands for a loaded page: txn2 must find
        // it, and the empty query must return both items.
        list.add(item(2))
        adapter.notifyItemInserted(1)
        adapter.filter("txn2")
        assertEquals(listOf(item(2)), counted)
        adapter.filter("")
        assertEquals(listOf(item(1), item(2)), counted)
    }

    @Test
    fun scrollingNearTheEndLoadsMoreOnceUntilLoadingIsReset() {
        val adapter = adapter((1..60).map { item(it) })
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        // The list scrolls 40 pixels at a time until the last visible row is within 20 of the end,
        // which with 60 items means position 40; onLoadMore must not fire before then.
        while (layoutManager.findLastVisibleItemPosition() + 20 < 60) {
            assertEquals(0, loadMoreCalls)
            recyclerView.scrollBy(0, 40)
        }
        assertEquals(1, loadMoreCalls)
        // While loading stays true, scrolling again near the end does not call onLoadMore a second
        // time; setting loading to false lets the next scroll call it.
        recyclerView.scrollBy(0, 40)
        recyclerView.scrollBy(0, -40)
        assertEquals(1, loadMoreCalls)
        adapter.loading = false
        recyclerView.scrollBy(0, 40)
        assertEquals(2, loadMoreCalls)
    }

    @Test
    fun rowsScrolledBackAndForthWithFramesBetweenKeepTheirBindings() {
        adapter((1..60).map { item(it) })
        // Scrolling away by 1000 and back, with frames in between, recycles rows; the first row
        // must still bind item 1 afterwards.
        for (dy in listOf(1000, -1000)) {
            recyclerView.scrollBy(0, dy)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertEquals("1.00", text(0, R.id.tvAmount))
    }

    @Test
    fun voidSendsTheSignedPayloadOnConfirm() {
        // The void payload is signed with this stored hash key.
        AppPreferences().putString(activity, "spHashKey", "key-1")
        val before = System.currentTimeMillis() / 1000
        adapter(listOf(item(1, description = "Masala Tea"), item(2, mode = "1"), item(3, mode = "7")))
        // Each pair is a row and the dialog button pressed: row 0 is cancelled and then confirmed,
        // and rows 1 and 2 are confirmed.
        for ((position, button) in listOf(0 to R.id.cancelbtn, 0 to R.id.confirmbtn, 1 to R.id.confirmbtn, 2 to R.id.confirmbtn)) {
            click(position, R.id.voidButton)
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            dialog.findViewById<View>(button).performClick()
            assertFalse(dialog.isShowing)
            // For row 0, cancel must record no void and confirm must record one.
            if (position == 0) assertEquals(button == R.id.confirmbtn, voids.isNotEmpty())
        }
        // Only row 0 reaches onVoidClicked. Its hash is the epoch seconds, the txnid, a literal 1,
        // the description and a sha1 of txnid plus time keyed with key-1, all joined by bars. Rows
        // 1 and 2 go to onRefundRequested with their positions and the option Void.
        val payload = voids.single().removePrefix("TXN1 0 ").split("|")
        val time = payload[0]
        // The time must lie between the seconds read before and after, because it is taken when
        // the void is confirmed.
        assertTrue(time.toLong() in before..System.currentTimeMillis() / 1000)
        assertEquals(listOf(time, "TXN1", "1", "Masala Tea", Utils.sha1("TXN1$time", "key-1")), payload)
        assertEquals(listOf("|1|Void", "|2|Void"), refunds)

        val lastDialog = ShadowDialog.getLatestDialog()
        // The dashboard row's void button calls onVoidClicked at once with an empty hash, and no
        // new dialog appears.
        adapter(listOf(item(5)), "dashboard")
        click(0, R.id.voidButton)
        assertEquals("TXN5 0 ", voids.last())
        assertSame(lastDialog, ShadowDialog.getLatestDialog())
    }
}
