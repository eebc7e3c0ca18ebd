/*
 * Lists saved places in a RecyclerView, showing each entry's name and address. Tapping any row
 * opens AddSaveAddressActivity for a result under request code Keys.ADD_ADDRESS, passing the row
 * position and the place as Gson JSON, and needs the adapter's context to be a
 * SavedPlacesActivity. An entry whose id is 0 and whose name matches the add_saved_place string,
 * ignoring case, is drawn as the "add" row with an arrow, but its click opens the same screen as
 * the others.
 */
package com.caldedex.user.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.caldedex.user.R;
import com.caldedex.user.activities.AddSaveAddressActivity;
import com.caldedex.user.activities.SavedPlacesActivity;
import com.caldedex.user.extra.Keys;
import com.caldedex.user.models.AddressModel;

import java.util.ArrayList;

public class SavedAddressAdapter extends RecyclerView.Adapter<SavedAddressAdapter.SavedAddressHolder> {
    Context context;
    /**
     * Held by reference; the owning activity's changes to this list show only after the
     * RecyclerView rebinds.
     */
    ArrayList<AddressModel> addressList;

    public SavedAddressAdapter(Context context, ArrayList<AddressModel> addressList) {
        this.context = context;
        this.addressList = addressList;
    }

    @NonNull
    @Override
    public SavedAddressHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_save_address, parent, false);
        return new SavedAddressHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SavedAddressHolder holder, int position) {
        // The name must not be null, because equalsIgnoreCase is called on it in the check below.
        final AddressModel addressModel = addressList.get(position);

        // The "add saved place" entry shows an arrow instead of the place icon
        if (addressModel.getId() == 0 && addressModel.getName().equalsIgnoreCase(context.getResources().getString(R.string.add_saved_place))) {
            holder.ivPlace.setVisibility(View.GONE);
            holder.ivRightArrow.setVisibility(View.VISIBLE);
        } else {
            // Both icons are set in each branch because a recycled holder keeps the visibility
            // left by the row it showed before.
            holder.ivPlace.setVisibility(View.VISIBLE);
            holder.ivRightArrow.setVisibility(View.GONE);
        }
        holder.tvPlaceName.setText(addressModel.getName());
        holder.tvPlaceAddress.setText(addressModel.getAddress());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast below throws ClassCastException unless the context is a
                // SavedPlacesActivity, and the result arrives in that activity with request code
                // Keys.ADD_ADDRESS.
                Intent intent = new Intent(context, AddSaveAddressActivity.class);
                // This is the position captured when the row was bound; for example, the third row
                // sends 2.
                intent.putExtra("position", position);
                intent.putExtra("addressStr", new Gson().toJson(addressModel));
                ((SavedPlacesActivity) context).startActivityForResult(intent, Keys.ADD_ADDRESS);
            }
        });
    }

    @Override
    public int getItemCount() {
        // An empty list gives zero rows.
        return addressList.size();
    }

    class SavedAddressHolder extends RecyclerView.ViewHolder {
        ImageView ivPlace, ivRightArrow;
        TextView tvPlaceName, tvPlaceAddress;

        public SavedAddressHolder(@NonNull View view) {
            super(view);

            ivPlace = view.findViewById(R.id.iv_place);
            tvPlaceName = view.findViewById(R.id.tv_place);
            tvPlaceAddress = view.findViewById(R.id.tv_place_address);
            ivRightArrow = view.findViewById(R.id.iv_right_arrow);
        }
    }
}
