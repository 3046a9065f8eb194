/*
 * Caches one coupon row's widgets so a recycled row can be rebound without new lookups; position
 * holds the list index the row currently shows.
 */
package si.dratatia.bonus.coupons;

import android.view.View;
import android.widget.TextView;

public class CouponItemViewHolder {
	public int position;
	public View mainLayout;
	public View buttons;
	public TextView usedDateDescription;
	public TextView valueDescription;
	public TextView numberDescription;
	public TextView createDateDescription;
	public View usedTextLayout;
	public TextView usedText;
	public TextView sharedText;
	public View shareBtn;
	public View emailBtn;
	public View mmsBtn;
	public View deleteBtn;
	public TextView number;
	public TextView value;
	public TextView createDate;
	public TextView usedDate;
}
