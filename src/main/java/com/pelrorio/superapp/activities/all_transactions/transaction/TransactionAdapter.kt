/*
 * Shows a list of payment transactions in a RecyclerView whose rows can be swiped open, and
 * requests more data as the user scrolls down. The constructor copies the list into allItems and
 * attaches a scroll listener that calls TransactionListener.onLoadMore. filter narrows the shared
 * list against that copy, then reports the new contents through CountListener. Tapping a row opens
 * a detail sheet built from the item's fields. The void button goes either straight to
 * VoidClickListener or, on the summary layout, through a confirmation dialog that builds a signed
 * payload or calls onRefundRequested.
 */
package com.pelrorio.superapp.activities.all_transactions.transaction

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter
import com.pelrorio.superapp.R
import com.pelrorio.superapp.activities.all_transactions.ActivityAllTransactions
import com.pelrorio.superapp.bottomsheet.transaction.TransactionDetailSheet
import com.pelrorio.superapp.fragments.transaction.TransactionParamsItem
import com.pelrorio.superapp.databinding.NewTransansactionSummaryListItemBinding
import com.pelrorio.superapp.databinding.NewTransansactionSummaryListItemDashboardBinding
import com.pelrorio.superapp.databinding.TransactionRowBinding
import com.pelrorio.superapp.utils.AppLogger
import com.pelrorio.superapp.utils.AppPreferences
import com.pelrorio.superapp.utils.Utils

class TransactionAdapter(
    private val swipeEnabled: Boolean,
    private val recyclerView: RecyclerView,
    private var dataModelList: MutableList<TransactionParamsItem>,
    private val context: Context,
    private val listener: TransactionListener,
    private val voidclicklistener: VoidClickListener,
    private val setCountListener: CountListener,
    private val from: String
) :
    RecyclerSwipeAdapter<RecyclerView.ViewHolder>() {
    /**
     * Set to true once onLoadMore fires, and nothing in this class sets it back. Outside code must
     * reset it to false after a page arrives, or no further pages are requested.
     */
    var loading: Boolean = false
    private val visibleThreshold: Int = 20
    private var lastVisibleItem: Int = 0
    private var totalItemCount: Int = 0
    /**
     * Holds every item seen so far, so filter can bring back rows that an earlier query removed
     * from dataModelList.
     */
    private val allItems = ArrayList<TransactionParamsItem>()
    /**
     * Supplies merchantId, merchantmsisdn and spHashKey when the summary void dialog builds its
     * payload.
     */
    val prefs = AppPreferences()


    init {
        // filter searches this copy, and adds to it the items appended to the list since.
        allItems.addAll(dataModelList)
        // The RecyclerView must already have a LinearLayoutManager when the adapter is built, or
        // this cast throws.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls (dy > 0) can trigger a load.
                if (dy > 0) {
                    totalItemCount = layoutManager.itemCount
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    // A load fires when the last visible row is within 20 of the end. For example,
                    // with 40 items and row 20 the last visible one, 40 <= 20 + 20, so onLoadMore
                    // is called once and loading blocks repeats.
                    if (!loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                        listener.onLoadMore()
                        loading = true
                    }
                }
            }
        })
    }
    private fun showDetailSheet(item: TransactionParamsItem) {
        val bundle = Bundle()
        bundle.putString("Amount", item.amount)
        bundle.putString("Transactionid",item.txnid.trim())
        bundle.putString("TransctionState",item.status.trim())
        bundle.putString("TransactionDateTime",item.dateTime)
        bundle.putString("PaymentMode",item.paymentMode)
        bundle.putString("Description",item.description)
        bundle.putString("RefundState",item.refundState)
        // Payment mode "1" (any letter case) fills PayerVPA from the trimmed card number. Every
        // other mode uses payerVpa.
        if (item.paymentMode.equals("1",true))
        {
            bundle.putString("PayerVPA",item.cardNumber.trim())
        }
        else
        {
            bundle.putString("PayerVPA",item.payerVpa.trim())
        }
        bundle.putString("Reason",item.txnmessage.trim())
        bundle.putString("Customer_Mobile",item.customerMobile.trim())
        // A null cardNetwork is sent to the sheet as an empty Card_Type, not as null.
        if (item.cardNetwork != null)
        {
            bundle.putString("Card_Type",item.cardNetwork.trim())

        }
        else
        {
            bundle.putString("Card_Type","")
        }
        bundle.putString("utr",item.utr.trim())
        bundle.putString("paymentApp",item.paymentApp.trim())
        bundle.putString("otherAppPayMode",item.qrPaymentMode.trim())
        bundle.putString("from","list")

        var sheet = TransactionDetailSheet(false)
        sheet.showsDialog = false
        sheet.arguments = bundle
        // The context passed to the adapter must be a FragmentActivity, or this cast throws when a
        // row is tapped.
        sheet.show((context as androidx.fragment.app.FragmentActivity).supportFragmentManager,"DetailSheet")
    }
    fun isNetworkAvailable(activity: Activity): Boolean {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns true whenever the system reports an active network. It doesn't look at that
        // network's state.
        return connectivityManager.activeNetworkInfo != null
    }
    fun filter(queryText: String) {
        // The shared list is cleared and refilled in place, after allItems takes the pages loaded
        // into it since. An empty query restores every item from allItems.
        dataModelList.filterTo(allItems) { it !in allItems }
        dataModelList.clear()
        if (queryText.isEmpty()) {
            dataModelList.addAll(allItems)
        } else {
            for (o in allItems) {
                // An item stays when any of these eight fields contains the query. amount, txnid,
                // cardNetwork and description are lowercased before the check, while the query and
                // the other fields are compared as they are.
                if (!o.amount.lowercase().contains(queryText) && !o.cardHolderName.contains(queryText) && !o.txnid.lowercase().contains(queryText) && !o.cardNumber.contains(queryText)
                    && !o.cardNetwork.lowercase().contains(queryText) && !o.utr.contains(queryText) && !o.description.lowercase().contains(queryText) && !o.customerMobile.contains(queryText))
                    continue
                dataModelList.add(o)
            }
        }
        notifyDataSetChanged()
        // This cast needs dataModelList to be an ArrayList at run time. The listener receives the
        // same list object that the adapter displays.
        setCountListener.onCountChanged(dataModelList as ArrayList<TransactionParamsItem>);
    }

    override fun getItemCount(): Int {
        return dataModelList.size
    }

    override fun getItemViewType(position: Int): Int {
        // The view type depends only on from: "dashboard" gives 2 and anything else gives 1,
        // whatever the position.
        if (from.equals("dashboard"))
        {
            return 2
        }
        else
        {
            return 1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = dataModelList[position]
        if (holder is SummaryViewHolder) {
            holder.bind(item, position)
        } else if (holder is DashboardViewHolder) {
            holder.bind(item, position)
        }
        // Gives the row to the swipe library's item manager by position, so it can track the open
        // or closed state of the layout that getSwipeLayoutId names.
        mItemManger.bindView(holder.itemView, position);
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is passed as a position here. The result is still right because getItemViewType
        // ignores the position and returns 1 or 2 from from.
        return if (getItemViewType(viewType) == 1) {
            SummaryViewHolder(DataBindingUtil.inflate(
                LayoutInflater.from(parent.context),
                R.layout.new_transansaction_summary_list_item,
                parent,
                false
            ))
        } else {
            DashboardViewHolder(DataBindingUtil.inflate(
                LayoutInflater.from(parent.context),
                R.layout.new_transansaction_summary_list_item_dashboard,
                parent,
                false
            ))
        }
    }

    /**
     * Every row uses the same swipe layout id, whatever its position.
     */
    override fun getSwipeLayoutId(position: Int): Int {
        return R.id.swipe
    }

    inner class SummaryViewHolder(val itemRowBinding: NewTransansactionSummaryListItemBinding) :
        RecyclerView.ViewHolder(itemRowBinding.root) {

        fun bind(obj: TransactionParamsItem, position: Int) {
            itemRowBinding.setVariable(TransactionRowBinding.ITEM, obj)
            itemRowBinding.executePendingBindings()
            (itemRowBinding.swipe).setRightSwipeEnabled(swipeEnabled && obj.refundState.equals("1", true) && obj.status.equals("3", true))
            AppLogger.log("SWIPE_ENABLE",swipeEnabled.toString())
            itemRowBinding.transactionLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Utils.preventDoubleClick(v)
                    // Tapping a row that is swiped open doesn't open the sheet, so a tap meant to
                    // close the swipe doesn't also show details.
                    if (itemRowBinding.swipe.openStatus == SwipeLayout.Status.Close) {
                        showDetailSheet(obj)
                    }

                }
            })

            itemRowBinding.voidButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Utils.preventDoubleClick(v)
                    var isNetConn : Boolean

                    // The network check runs only when the context is ActivityAllTransactions. Any
                    // other host is treated as connected.
                    if(context is ActivityAllTransactions)
                    {
                        isNetConn = isNetworkAvailable(context)
                    }
                    else
                    {
                        isNetConn = true
                    }
                    if(isNetConn) {
                        var dialog = Dialog(context)
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCanceledOnTouchOutside(false)
                        dialog.setContentView(R.layout.popup_refund);

                        val cancelbtn = dialog.findViewById<Button>(R.id.cancelbtn)
                        val confirmbtn = dialog.findViewById<Button>(R.id.confirmbtn)

                        // cancel and dismiss both close the dialog. Only confirm goes on to void
                        // the transaction.
                        cancelbtn.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                dialog.cancel()
                            }
                        })

                        confirmbtn.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                dialog.dismiss()

                                // Payment modes other than "1" and "7" get a signed payload sent
                                // to VoidClickListener. Modes "1" and "7" go to onRefundRequested
                                // with an empty id and the option "Void".
                                if (!obj.paymentMode.equals("1", true) && !obj.paymentMode.equals("7", true))
                                {
                                    // The current time in whole seconds since the epoch. It goes
                                    // into both the hash input and the payload.
                                    val strDate = (System.currentTimeMillis() / 1000).toString()
                                    val merchantId = prefs.getValue(context,"merchantId")
                                    val mobileNo = prefs.getValue(context,"merchantmsisdn")
                                    val txnid = obj.txnid
                                    var hkey = prefs.getValue(context,"spHashKey")
                                    var mPayment_id = ""
                                    // If sha1 throws, mPayment_id stays empty and the payload ends
                                    // with a bare "|". For example, strDate "100", txnid "T1" and
                                    // description "Tea" give "100|T1|1|Tea|".
                                    try {
                                        mPayment_id = Utils.sha1(txnid + strDate, hkey)
                                    } catch (e: java.lang.Exception) {
                                        e.printStackTrace()
                                    }
                                    // strDate + "|" + txnid + "|1|" + description + "|" + sha1(txnid + strDate, spHashKey)
                                    val reqPayLoad = "$strDate|" + "$txnid|" + "1|" + obj.description + "|" + mPayment_id

                                    // position is the one captured when the row was bound, not
                                    // looked up again at click time.
                                    voidclicklistener.onVoidClicked(obj, position, reqPayLoad)
                                }
                                else
                                {
                                    listener.onRefundRequested("",position,"Void")
                                }

                            }
                        })
                        // An exception from show is caught and printed, so the tap fails without a
                        // crash.
                        try {
                            dialog.show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
        }

    }

    inner class DashboardViewHolder(val itemRowBinding: NewTransansactionSummaryListItemDashboardBinding) :
        RecyclerView.ViewHolder(itemRowBinding.root) {

            fun bind(obj: TransactionParamsItem, position: Int) {
                itemRowBinding.setVariable(TransactionRowBinding.ITEM, obj)
                itemRowBinding.executePendingBindings()
                (itemRowBinding.swipe).setRightSwipeEnabled(swipeEnabled && obj.refundState.equals("1", true) && obj.status.equals("3", true))

                itemRowBinding.transactionLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        Utils.preventDoubleClick(v)
                        if (itemRowBinding.swipe.openStatus == SwipeLayout.Status.Close) {
                            showDetailSheet(obj)
                        }
                    }
                })

                itemRowBinding.voidButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        Utils.preventDoubleClick(v)
                            // The dashboard row has no network check and no confirmation dialog,
                            // and sends an empty payload string.
                            voidclicklistener.onVoidClicked(obj, position,"")

                    }

                })
            }


    }

    /**
     * onLoadMore is called from the scroll listener. onRefundRequested is called for voids of
     * payment modes "1" and "7".
     */
    interface TransactionListener {
        fun onLoadMore()
        fun onRefundRequested(txnId: String,pos: Int,selectedOption: String)
    }
    interface VoidClickListener {
        /**
         * hash is either the pipe-separated signed payload from the summary dialog or an empty
         * string from a dashboard row.
         */
        fun onVoidClicked(model: TransactionParamsItem, position: Int,hash : String)
    }
    interface CountListener {
        /**
         * Receives dataModelList itself after each filter, so its size is the number of rows now
         * shown.
         */
        fun onCountChanged(items : ArrayList<TransactionParamsItem>)
    }

}
