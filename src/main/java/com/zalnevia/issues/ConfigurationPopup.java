/*
 * Date-selection popup. Once inflation binds the date picker and its two buttons, confirm reads
 * the picked date into a TDate, hides the popup and hands the date to the listener set through
 * setListener. Cancel only hides the popup, with no callback.
 */
package com.zalnevia.issues;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnevia.R;
import com.zalnevia.base.TDate;

public class ConfigurationPopup extends LinearLayout {

    DatePicker mDatePicker;
    TextView mConfirmButton, mCancleButton;
    Listener mListener;

    public ConfigurationPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mDatePicker = (DatePicker) findViewById(R.id.configuration_popup_datepicker);
        mConfirmButton = (TextView) findViewById(R.id.configuration_popup_confirm_button);
        mConfirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // DatePicker months count from 0, hence the +1: picking March gives 2 from
                // getMonth and month 3 in the TDate.
                TDate date = new TDate(mDatePicker.getYear(), mDatePicker.getMonth()+1, mDatePicker.getDayOfMonth());
                ConfigurationPopup.this.setVisibility(View.GONE);
                // With no listener set, confirm only hides the popup and the picked date is
                // dropped.
                if (mListener != null) {
                    mListener.dateSelected(date);
                }
            }
        });
        mCancleButton = (TextView) findViewById(R.id.configuration_popup_cancel_button);
        mCancleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfigurationPopup.this.setVisibility(View.INVISIBLE);
            }
        });
    }


    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {

        public void dateSelected(TDate date);
    }
}
