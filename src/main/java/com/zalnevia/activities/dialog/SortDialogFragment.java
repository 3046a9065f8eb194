/*
 * Offers a choice between sorting by title and by release date, marking the host activity's
 * current order as checked. The host must be a ZalneviaActivity: it is cast to one to read the
 * order and, on a tap, to apply the new order before the dialog closes.
 */
package com.zalnevia.activities.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;

import com.zalnevia.R;
import com.zalnevia.activities.ZalneviaActivity;
import com.zalnevia.menu.SortMenu;

public class SortDialogFragment extends DialogFragment {

    public static SortDialogFragment newInstance() {
        SortDialogFragment fragment = new SortDialogFragment();
        return fragment;
    }

    public SortDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_sort_layout, null);

        CheckedTextView by_title_text_view = (CheckedTextView) v.findViewById(R.id.dialog_sort_layout_sort_by_title);
        CheckedTextView by_date_text_view = (CheckedTextView) v.findViewById(R.id.dialog_sort_layout_sort_by_date);

        SortMenu.SortOrder sortOrder = ((ZalneviaActivity) getActivity()).getSortOrder();
        // Any order other than Title checks the date option, so exactly one of the two appears
        // selected.
        if (sortOrder == SortMenu.SortOrder.Title)
            by_title_text_view.setChecked(true);
        else by_date_text_view.setChecked(true);

        // A tap calls changeSortOrder even when that order is already active.
        by_title_text_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ZalneviaActivity) getActivity()).changeSortOrder(SortMenu.SortOrder.Title);
                dismiss();

            }
        });
        by_date_text_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ZalneviaActivity) getActivity()).changeSortOrder(SortMenu.SortOrder.ReleaseDate);
                dismiss();
            }
        });

        Dialog d = new Dialog(getActivity(), R.style.ZalneviaNoTitleDialogTheme);
        d.setContentView(v);
        return d;
    }


}
