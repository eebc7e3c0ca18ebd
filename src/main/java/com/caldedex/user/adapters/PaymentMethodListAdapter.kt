/*
 * Shows a scrolling list of payment methods, each row with a name and an icon loaded from a remote
 * address. For the entry whose id is 2, the row also shows the money string passed in and an
 * add-money link. onCreateViewHolder inflates a row into a DataHolder, which looks up its views
 * once. onBindViewHolder then fills that holder from paymentList, using the shared imageLoader and
 * options.
 */
package com.caldedex.user.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caldedex.user.R
import com.caldedex.user.activities.AddMoney
import com.caldedex.user.models.PaymentMethodModel
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

class PaymentMethodListAdapter(
    val context: Context,
    val paymentList: ArrayList<PaymentMethodModel>,
    val money: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    var imageLoader = ImageLoader.getInstance() // Get singleton instance

    /**
     * Images are cached both in memory and on disk, scaled to the exact target size and rotated
     * per EXIF data. They are decoded as RGB_565, which uses two bytes per pixel instead of four.
     */
    var options = DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build()



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Passing parent with attachToRoot false keeps the row's layout params but leaves
        // attaching the row to RecyclerView.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_payment_method_list_new, parent, false)
        return DataHolder(view)
    }

    override fun getItemCount(): Int {
        return paymentList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DataHolder) {
            holder.txPaymentMethodName.text = paymentList[position].paymentName
            imageLoader.displayImage(paymentList[position].paymentImage, holder.ivPayment, options)
            // Holders are recycled, so both branches must set visibility. Without the else, a row
            // reused from the id 2 entry would keep showing the balance and the add-money link.
            if (paymentList[position].id == 2) {
                holder.llAvailableBalance.visibility = View.VISIBLE
                holder.txAddMoney.visibility = View.VISIBLE
                // Each bind sets a new listener in place of any earlier one; it opens AddMoney
                // from the adapter's context.
                holder.txAddMoney.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(view: View?) {
                        val intent = Intent(context, AddMoney::class.java)
                        context.startActivity(intent)
                    }

                })
                holder.txTotalBalance.text = money
            } else {
                holder.txAddMoney.visibility = View.GONE
                holder.llAvailableBalance.visibility = View.GONE
            }
        }
    }

    class DataHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txPaymentMethodName = itemView.findViewById<TextView>(R.id.tx_payment_method_name)
        val txAddMoney = itemView.findViewById<TextView>(R.id.tx_add_money)
        val llAvailableBalance = itemView.findViewById<LinearLayout>(R.id.ll_avilable_balance)
        val txTotalBalance = itemView.findViewById<TextView>(R.id.tx_total_balance)
        val ivPayment = itemView.findViewById<ImageView>(R.id.iv_payment)
    }

}
