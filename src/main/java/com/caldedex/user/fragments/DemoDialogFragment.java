/*
 * Shows the activity_search_location layout as a bottom-sheet dialog and keeps its root view in
 * bottomSheet. onCreateView inflates the layout and stores the root before returning it, and
 * onViewCreated then registers a global-layout listener on that view. A separate callback field
 * holds the logic that closes the dialog once the sheet is hidden.
 */
package com.caldedex.user.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.caldedex.user.R;

public class DemoDialogFragment extends BottomSheetDialogFragment {

    String mSomeName;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment adds the returned view to the dialog itself;
        // attaching it here as well would give the view two parents.
        bottomSheet = inflater.inflate(R.layout.activity_search_location, container, false);
        return bottomSheet;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

            }
        });
    }

    /**
     * Only STATE_HIDDEN is handled, and it calls dismiss() so the fragment closes when the sheet
     * is fully hidden; every other state and all slide offsets are ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }
        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) { }
    };

    /**
     * Written in onCreateView, so it is null before the view is created.
     */
    View bottomSheet;
 }
