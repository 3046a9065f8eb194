/*
 * Lists subscription products in a dialog, one row per product key, and starts a purchase through
 * the billing service when a row is tapped. The product keys travel in the arguments Bundle and
 * are read in onCreate. The billing service is given to the constructor and kept only in a field.
 * The cancel button closes the dialog without buying anything.
 */
package com.zalnevia.activities.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.base.ProductKey;
import com.zalnevia.billing.BillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Suppresses the lint check for fragments without a public no-argument constructor, since the only
 * constructor takes the billing service.
 */
@SuppressLint("ValidFragment")
public class SubscriptionDialogFragment extends DialogFragment {

    private ArrayList<ProductKey> mProductKeys;
    @SuppressLint("ValidFragment")
    private final BillingService mBillinService;


    @SuppressLint("ValidFragment")
    public static SubscriptionDialogFragment newInstance(ArrayList<ProductKey> productKeys, BillingService billingService) {
        SubscriptionDialogFragment fragment = new SubscriptionDialogFragment(billingService);

        Bundle args = new Bundle();
        args.putParcelableArrayList("product_keys", productKeys);
        fragment.setArguments(args);

        return fragment;
    }

    public SubscriptionDialogFragment(BillingService billingService) {
        mBillinService = billingService;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateDialog, which hands this list to the adapter.
        mProductKeys = getArguments().getParcelableArrayList("product_keys");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_subscription_layout, null);

        ListView listView = (ListView) v.findViewById(R.id.dialog_subscription_layout_product_keys);
        // The resource id 0 is never used for inflating, because getView builds each row itself.
        ProductKeyAdapter adapter = new ProductKeyAdapter(getActivity().getApplicationContext(), 0, mProductKeys);
        listView.setAdapter(adapter);

        v.findViewById(R.id.dialog_subscription_layout_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        Dialog d = new Dialog(getActivity(), R.style.ZalneviaNoTitleDialogTheme);
        d.setContentView(v);
        return d;
    }

    private class ProductKeyAdapter extends ArrayAdapter<ProductKey> {
        private ArrayList<ProductKey> mProductKeys;
        private LayoutInflater mInflater;

        public ProductKeyAdapter(Context context, int textViewResourceId, List<ProductKey> objects) {
            super(context, textViewResourceId, objects);
            mProductKeys = (ArrayList<ProductKey>) objects;
            mInflater = getActivity().getLayoutInflater();
        }

        public View getView(int index, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row from the item layout and binds that product's
            // description to its text.
            View v = mInflater.inflate(R.layout.dialog_subscription_item, null);
            // Captured as final so the click listener can use the identifier of this row's
            // product.
            final String productId = mProductKeys.get(index).getProductIdentifier();

            TextView itemText = (TextView) v.findViewById(R.id.dialog_subscription_item_text);
            itemText.setText(mProductKeys.get(index).getProductDescription());

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With a null billing service the tap does nothing; otherwise the purchase is
                    // requested with the "subs" item type.
                    if (mBillinService != null)
                        mBillinService.requestPurchase(productId, "subs", null);
                }
            });
            return v;
        }
    }
}
