/*
 * Shows the available payment methods as rows, puts a check mark on the selected one and reports
 * taps to an OnPaymentSelectionListener. The entry with id 2 is handled as the wallet: its balance
 * is appended to the name and an add-money link appears. Row taps on the wallet are ignored while
 * its balance is not positive. The adapter never changes isSelected itself, so the listener's
 * owner must update paymentList and notify the adapter for the check mark to move.
 */
package com.caldedex.user.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.caldedex.user.R
import com.caldedex.user.models.PaymentMethodModel

import java.text.DecimalFormat
import java.util.ArrayList

class PaymentMethodAdapter(
    val context: Context,
    val paymentList: ArrayList<PaymentMethodModel>,
    val onPaymentSelectionListener: OnPaymentSelectionListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder?>() {


    class DataHolder(v: View) :
        RecyclerView.ViewHolder(v) {
        val paymentMethodName: TextView = v.findViewById(R.id.tx_payment_method)
        val txAddMoney: TextView = v.findViewById(R.id.tx_add_money)
        val ivChecked: ImageView = v.findViewById(R.id.iv_checked)
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        val v: View =
            LayoutInflater.from(context).inflate(
                R.layout.item_payment_method,
                viewGroup,
                false
            )
        return DataHolder(v)
    }


    override fun getItemCount(): Int {
        return paymentList.size
    }

    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        position: Int
    ) {

        // Only DataHolder is ever created, so this branch runs for every row.
        when (viewHolder) {

            is DataHolder -> {

                viewHolder.paymentMethodName.text = paymentList[position].paymentName

                if (paymentList[position].isSelected) {
                    viewHolder.ivChecked.visibility = View.VISIBLE
                } else {
                    // INVISIBLE keeps the icon's space, so rows stay aligned whether or not they
                    // are checked.
                    viewHolder.ivChecked.visibility = View.INVISIBLE
                }

                // Payment method 2 is the wallet: show its balance and the add-money action
                if (paymentList[position].id == 2) {
                    if (paymentList[position].walletAmount > 0) {
                        // A balance of 250.5, for example, is shown as the name followed by
                        // (Balance:₹250.50).
                        viewHolder.paymentMethodName.text =
                            paymentList[position].paymentName + " (Balance:" + "\u20B9" + DecimalFormat(
                                "#0.00"
                            ).format(paymentList[position].walletAmount) + ")"
                        viewHolder.paymentMethodName.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.black
                            )
                        )
                    } else {
                        // A zero or negative balance always reads 0.00 and is drawn in grey.
                        viewHolder.paymentMethodName.text =
                            (paymentList[position].paymentName + " (Balance:" + "\u20B9" + "0.00" + ")")
                        viewHolder.paymentMethodName.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.dark_grey
                            )
                        )

                    }
                    viewHolder.txAddMoney.visibility = View.VISIBLE
                    // The add-money link reports the position with isAddMoney true, which keeps it
                    // apart from a plain row selection.
                    viewHolder.txAddMoney.setOnClickListener {
                        onPaymentSelectionListener.onPaymentSelect(position, true)
                    }
                } else {
                    // Visibility and color are reset for other methods because a recycled holder
                    // may have shown the wallet before.
                    viewHolder.txAddMoney.visibility = View.GONE
                    viewHolder.paymentMethodName.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.black
                        )
                    )
                    viewHolder.paymentMethodName.text = paymentList[position].paymentName

                }


                // A wallet without a positive balance cannot be selected; every other method
                // reports the tap with isAddMoney false.
                viewHolder.itemView.setOnClickListener {
                    if (paymentList[position].id == 2) {
                        if (paymentList[position].walletAmount > 0) {
                            onPaymentSelectionListener.onPaymentSelect(position, false)
                        }
                    } else {
                        onPaymentSelectionListener.onPaymentSelect(position, false)
                    }

                }

            }
        }
    }

    /**
     * Receives the tapped row's position; isAddMoney is true only for the wallet's add-money link.
     */
    interface OnPaymentSelectionListener{
        fun onPaymentSelect(position: Int,isAddMoney:Boolean)
    }
}
