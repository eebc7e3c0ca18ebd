/*
 * Shows coupons in a RecyclerView, one row per entry of the list passed in, with each row's name
 * and description. Tapping a row, when the adapter's context is an ApplyCouponActivity, turns that
 * row's coupon into JSON with Gson and returns it to that activity's caller as the
 * "applied_coupon" extra with RESULT_OK, then closes the activity.
 */
package com.caldedex.user.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.caldedex.user.R;
import com.caldedex.user.activities.ApplyCouponActivity;
import com.caldedex.user.models.ApplyCouponModel;

import java.util.ArrayList;

public class ApplyCouponAdapter extends RecyclerView.Adapter<ApplyCouponAdapter.ApplyCouponHolder> {

    /**
     * Held by reference, so the row count and contents follow whatever the owner puts in this
     * list, once the RecyclerView rebinds.
     */
    private ArrayList<ApplyCouponModel> couponsList;
    private Context context;

    public ApplyCouponAdapter(Context context, ArrayList<ApplyCouponModel> couponsList) {
        this.context = context;
        this.couponsList = couponsList;
    }

    @NonNull
    @Override
    public ApplyCouponHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_apply_coupn_list, parent, false);
        return new ApplyCouponHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ApplyCouponHolder holder, final int position) {
        final ApplyCouponModel applyCoupon = couponsList.get(position);
        holder.tvCouponName.setText(applyCoupon.getName());
        // An empty description, or the literal text "null" in any letter case, shows as blank;
        // setting the text in both branches matters because a recycled row would otherwise keep
        // the previous coupon's description.
        if (TextUtils.isEmpty(applyCoupon.getDescription()) || applyCoupon.getDescription().equalsIgnoreCase("null")) {
            holder.tvCouponDesc.setText("");
        } else {
            holder.tvCouponDesc.setText(applyCoupon.getDescription());
        }

        // Returns the chosen coupon as JSON to the calling activity
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With any other kind of context the click does nothing, so no result is sent.
                if (context instanceof ApplyCouponActivity) {
                    Intent intent = new Intent();
                    // The whole model is sent as a JSON string, so the receiving side reads back
                    // every field Gson wrote, not only name and description.
                    intent.putExtra("applied_coupon", new Gson().toJson(applyCoupon));
                    ((ApplyCouponActivity) context).setResult(Activity.RESULT_OK, intent);
                    ((ApplyCouponActivity) context).finish();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // An empty list gives zero rows and no clickable items.
        return couponsList.size();
    }

    class ApplyCouponHolder extends RecyclerView.ViewHolder {
        TextView tvCouponName, tvCouponDesc;

        public ApplyCouponHolder(@NonNull View view) {
            super(view);

            tvCouponName = view.findViewById(R.id.tv_coupon_name);
            tvCouponDesc = view.findViewById(R.id.tv_coupon_desc);
        }
    }
}
