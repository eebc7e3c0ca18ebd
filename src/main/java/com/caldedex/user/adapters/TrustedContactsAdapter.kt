/*
 * Shows trusted contacts as rows of name and number, each with a delete icon. A tap on that icon
 * goes back to the owner through the ItemSelection callback. The adapter never changes
 * trustedContactsList itself. Whoever implements onItemClick must update the list and notify the
 * adapter.
 */
package com.caldedex.user.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caldedex.user.R
import com.caldedex.user.models.TrustedContactsModel

class TrustedContactsAdapter(
    internal var context: Context,
    internal var trustedContactsList: ArrayList<TrustedContactsModel>,
    val deleteContact: ItemSelection
) : RecyclerView.Adapter<TrustedContactsAdapter.TrustedContactViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): TrustedContactViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_trusted_contacts, null, false)
        return TrustedContactViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: TrustedContactViewHolder, position: Int) {
        viewHolder.tvContactName.text = trustedContactsList[position].name
        viewHolder.tvContactNumber.text = trustedContactsList[position].contactNo
        // The listener receives the position this row was bound with, as captured by the lambda.
        viewHolder.ivDeleteContact.setOnClickListener {
            deleteContact.onItemClick(position)
        }
    }

    override fun getItemCount(): Int {
        return trustedContactsList.size
    }

    /**
     * Views are looked up once in init, so binding only sets text and a listener.
     */
    class TrustedContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvContactName: TextView
        var tvContactNumber: TextView
        var ivDeleteContact: ImageView

        init {
            tvContactName = itemView.findViewById(R.id.tv_contact_name)
            tvContactNumber = itemView.findViewById(R.id.tv_contact_number)
            ivDeleteContact = itemView.findViewById(R.id.iv_delete)
        }
    }

    /**
     * Implemented by the screen that owns the list; onItemClick gets the index of the row whose
     * delete icon was tapped.
     */
    interface ItemSelection {
        fun onItemClick(position: Int)

    }
}
