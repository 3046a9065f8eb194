/*
 * Binds coupon rows in a list and routes each row's buttons to their actions. getView inflates a
 * row once, keeps a CouponItemViewHolder in its tag, and then lets prepareCouponItemView restyle
 * it for the coupon at that position and tag each button with that coupon. The shared listeners
 * read those tags back. Row clicks open the detail screen, the share buttons open share screens
 * unless the share limit is hit, and delete confirms before calling the API. The handlers and view
 * helpers are public static, so single-coupon screens can reuse them with their own flags.
 */
package si.dratatia.bonus.coupons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import si.dratatia.R;
import si.dratatia.StaticHelper;
import si.dratatia.bonus.AbstractBonusActivity;
import si.dratatia.bonus.BonusConsts;
import si.dratatia.bonus.account.CheckCredentialsResponse;

public class CouponListAdapter extends ArrayAdapter<CouponResponse> {

	private final AbstractBonusActivity context;
	private final List<CouponResponse> coupons;
	/**
	 * These flags come from the list reply and are the same for every row; they decide which
	 * buttons show and which share paths are allowed.
	 */
	private final boolean isGroupOwner;
	private final boolean groupHasMembers;
	private final boolean isShareLimitHit;

	public CouponListAdapter(AbstractBonusActivity context, List<CouponResponse> coupons, boolean isGroupOwner, boolean groupHasMembers, boolean isShareLimitHit)
	{
		// The same list is given to ArrayAdapter and kept in coupons, so the positions the
		// listeners use index exactly the data the adapter shows.
		super(context, R.layout.bonus_coupon_list_item, coupons);
		this.context = context;
		this.coupons = coupons;
		this.isGroupOwner = isGroupOwner;
		this.groupHasMembers = groupHasMembers;
		this.isShareLimitHit = isShareLimitHit;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			// A row is inflated and its holder built only when no recycled view is offered; reused
			// rows take the holder from their tag and skip the view lookups.
			rowView = context.getLayoutInflater().inflate(R.layout.bonus_coupon_list_item, null);
			CouponItemViewHolder viewHolder = prepareCouponViewHolder(new AQuery(rowView));
			rowView.setTag(viewHolder);
		}
		CouponItemViewHolder holder = (CouponItemViewHolder) rowView.getTag();
		CouponResponse coupon = coupons.get(position);
		// The position is overwritten on every bind because a recycled row may have shown another
		// coupon; the row click listener reads it back.
		holder.position = position;
		prepareCouponItemView(context, holder, coupon, isGroupOwner);
		final AQuery aq = new AQuery(rowView);
		// The listener fields are attached to every row. The row handler expects the clicked
		// layout's tag to be the holder, while the button handlers expect the coupon that
		// prepareCouponItemView put in each button's tag.
		aq.id(R.id.coupon_list_item_layout).clicked(onCouponClickListener);
		aq.id(R.id.coupon_email_btn).clicked(onEmailBtnClickListener);
		aq.id(R.id.coupon_share_btn).clicked(onShareBtnClickListener);
		aq.id(R.id.coupon_mms_btn).clicked(onMmsBtnClickListener);
		aq.id(R.id.coupon_delete_btn).clicked(onDeleteBtnClickListener);
		return rowView;
	}
	
	private View.OnClickListener onCouponClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CouponItemViewHolder holder = (CouponItemViewHolder) v.getTag();
			CouponResponse coupon = coupons.get(holder.position);
			// Used coupons ignore the click. Unused ones open the detail screen with the adapter's
			// three flags and the coupon wrapped in ParcelableCouponResponse.
			if (coupon.IsUsed == false) {
				Intent intent = new Intent(context, ViewCouponActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target activity
				// forward and closes the activities above it, instead of stacking another copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(BonusConsts.IS_GROUP_OWNER, isGroupOwner);
				intent.putExtra(BonusConsts.GROUP_HAS_MEMBERS, groupHasMembers);
				intent.putExtra(BonusConsts.IS_SHARE_LIMIT_HIT, isShareLimitHit);
				intent.putExtra(BonusConsts.PARCELABLE_COUPON, new ParcelableCouponResponse(coupon));
				context.startActivity(intent);
			}
		}
	};
	
	/**
	 * Each button listener takes its coupon from the clicked view's tag and passes it, with the
	 * adapter's flags, to the matching static handler.
	 */
	private View.OnClickListener onEmailBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CouponResponse coupon = (CouponResponse) v.getTag();
			onEmailBtnClick(context, coupon, isShareLimitHit);
		}
	};
	
	private View.OnClickListener onShareBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CouponResponse coupon = (CouponResponse) v.getTag();
			onShareBtnClick(context, coupon, groupHasMembers, isShareLimitHit);
		}
	};
	
	private View.OnClickListener onMmsBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CouponResponse coupon = (CouponResponse) v.getTag();
			onMmsBtnClick(context, coupon, isShareLimitHit);
		}
	};
	
	private View.OnClickListener onDeleteBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CouponResponse coupon = (CouponResponse) v.getTag();
			onDeleteBtnClick(context, coupon);
		}
	};
	
	/**
	 * When the share limit is hit, only a toast appears; otherwise the e-mail share screen opens
	 * with the coupon.
	 */
	public static void onEmailBtnClick(AbstractBonusActivity context, CouponResponse coupon, boolean isShareLimitHit) {
		if (isShareLimitHit) {
			Toast.makeText(context, context.getString(R.string.bonus_share_coupon_common_share_limit_hit), Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(context, ShareCouponEmailActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(BonusConsts.PARCELABLE_COUPON, new ParcelableCouponResponse(coupon));
			context.startActivity(intent);
		}
	}
	
	/**
	 * The limit is checked first, so a group with members still gets the limit toast. Only below
	 * the limit and with members does the member share screen open; with no members, a no-members
	 * toast is shown.
	 */
	public static void onShareBtnClick(AbstractBonusActivity context, CouponResponse coupon, boolean groupHasMembers, boolean isShareLimitHit) {
		if (isShareLimitHit) {
			Toast.makeText(context, context.getString(R.string.bonus_share_coupon_common_share_limit_hit), Toast.LENGTH_LONG).show();
		} else if (groupHasMembers) {
			Intent intent = new Intent(context, ShareCouponMemberActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(BonusConsts.PARCELABLE_COUPON, new ParcelableCouponResponse(coupon));
			context.startActivity(intent);
		} else {
			Toast.makeText(context, context.getString(R.string.bonus_share_coupon_member_no_group_members), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * This uses the same limit gate as the e-mail handler but opens the MMS share screen.
	 */
	public static void onMmsBtnClick(AbstractBonusActivity context, CouponResponse coupon, boolean isShareLimitHit) {
		if (isShareLimitHit) {
			Toast.makeText(context, context.getString(R.string.bonus_share_coupon_common_share_limit_hit), Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(context, ShareCouponMMSActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(BonusConsts.PARCELABLE_COUPON, new ParcelableCouponResponse(coupon));
			context.startActivity(intent);
		}
	}
	
	/**
	 * Deletes without an extra event, so only the standard refresh broadcast is sent.
	 */
	public static void onDeleteBtnClick(AbstractBonusActivity context, CouponResponse coupon) {
		onDeleteBtnClick(context, coupon, null);
	}
	
	/**
	 * Asks for yes or no, then posts couponId with the session parameters to the delete API. On
	 * success it shows a toast, broadcasts REFRESH_COUPONS_VIEW_EVENT so lists reload, then sends
	 * the optional caller event, and cancels the dialog.
	 */
	public static void onDeleteBtnClick(final AbstractBonusActivity context, CouponResponse coupon, final String additionalCallbackEvent) {
		// Only the coupon number is captured, because the dialog listener runs later and needs
		// nothing else from the coupon.
		final String couponId = coupon.Number;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		// set dialog message
		alertDialogBuilder.setTitle(context.getString(R.string.bonus_delete_coupon_alert_title));
		alertDialogBuilder
		.setMessage(context.getString(R.string.bonus_delete_coupon_alert_message))
		.setCancelable(false)
		.setPositiveButton(context.getString(R.string.bonus_general_yes),
				new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog,int id) {
				// The progress dialog covers the network call and is hidden at the start of the
				// callback, whatever the reply is.
				context.showProgressDialog();
				final DialogInterface currentDialog = dialog;
				String url = context.getUrl(R.string.bonus_api_delete_coupon);
				Map<String, Object> params = StaticHelper.fillUserSessionParams(context.getUserCredentials());
				params.put("couponId", couponId);
				AQuery aq = new AQuery(context);
				aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						context.hideProgressDialog();
						if(!context.checkJsonResponse(json)) {
							return;
						}
						Gson gson = new Gson();
						CheckCredentialsResponse response = gson.fromJson(json.toString(), CheckCredentialsResponse.class);
						if(response.Success) {
							Toast.makeText(context, context.getString(R.string.bonus_delete_coupon_success_message), Toast.LENGTH_LONG).show();
							Intent intent = new Intent(BonusConsts.REFRESH_COUPONS_VIEW_EVENT);
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
							// StaticHelper.isNullOrEmpty decides whether the caller's event is
							// also broadcast; the two-argument overload passes null here.
							if (!StaticHelper.isNullOrEmpty(additionalCallbackEvent)) {
								Intent intent1 = new Intent(additionalCallbackEvent);
								LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
							}
							currentDialog.cancel();
						}
					}
				});
			}
		})
		.setNegativeButton(context.getString(R.string.bonus_general_no),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Looks up every row widget once through AQuery on the row; getView stores the result in the
	 * row tag. position stays at its default 0 until getView sets it.
	 */
	public static CouponItemViewHolder prepareCouponViewHolder(AQuery aq) {
		CouponItemViewHolder viewHolder = new CouponItemViewHolder();
		viewHolder.mainLayout = aq.id(R.id.coupon_list_item_layout).getView();
		viewHolder.buttons = aq.id(R.id.coupon_buttons_layout).getView();
		viewHolder.usedDateDescription = aq.id(R.id.coupon_useddate_description_text).getTextView();
		viewHolder.valueDescription = aq.id(R.id.coupon_amount_description_text).getTextView();
		viewHolder.numberDescription = aq.id(R.id.coupon_number_description_text).getTextView();
		viewHolder.createDateDescription = aq.id(R.id.coupon_createdate_description_text).getTextView();
		viewHolder.usedTextLayout = aq.id(R.id.coupon_used_text_layout).getView();
		viewHolder.usedText = aq.id(R.id.coupon_used_text).getTextView();
		viewHolder.sharedText = aq.id(R.id.coupon_shared_text).getTextView();
		viewHolder.shareBtn = aq.id(R.id.coupon_share_btn).getView();
		viewHolder.emailBtn = aq.id(R.id.coupon_email_btn).getView();
		viewHolder.mmsBtn = aq.id(R.id.coupon_mms_btn).getView();
		viewHolder.deleteBtn = aq.id(R.id.coupon_delete_btn).getView();
		viewHolder.number = aq.id(R.id.coupon_number_value_text).getTextView();
		viewHolder.value = aq.id(R.id.coupon_amount_value_text).getTextView();
		viewHolder.createDate = aq.id(R.id.coupon_createdate_value_text).getTextView();
		viewHolder.usedDate = aq.id(R.id.coupon_useddate_value_text).getTextView();
		return viewHolder;
	}
	
	/**
	 * Restyles the whole row for one coupon, since a recycled row may carry another coupon's
	 * styles. Used coupons hide the buttons, show the used date and label, and color all texts
	 * yellow if shared or gray if not. Unused coupons hide the used parts and get black labels
	 * with green values.
	 */
	public static void prepareCouponItemView(Activity context, CouponItemViewHolder viewHolder, CouponResponse coupon, boolean isGroupOwner) {
		viewHolder.number.setText(coupon.Number);
		viewHolder.value.setText(coupon.Value);
		viewHolder.createDate.setText(coupon.CreatedOn);
		
		if (coupon.IsUsed) {
			viewHolder.buttons.setVisibility(View.GONE);
			viewHolder.mainLayout.setBackgroundResource(R.drawable.bonus_coupon_list_item_used_bg);
			viewHolder.usedDate.setText(coupon.UsedOn);
			viewHolder.usedDateDescription.setVisibility(View.VISIBLE);
			viewHolder.usedDate.setVisibility(View.VISIBLE);
			viewHolder.usedTextLayout.setVisibility(View.VISIBLE);
			if (coupon.IsShared) {
				viewHolder.usedTextLayout.setBackgroundResource(R.drawable.bonus_coupon_item_shared_rect);
				viewHolder.usedText.setTextColor(context.getResources().getColor(R.color.bonus_shared_coupon_yellow));
				setTextViewsColor(viewHolder, context.getResources().getColor(R.color.bonus_shared_coupon_yellow), true);
			} else {
				viewHolder.usedTextLayout.setBackgroundResource(R.drawable.bonus_coupon_item_used_rect);
				viewHolder.usedText.setTextColor(context.getResources().getColor(R.color.bonus_used_coupon_gray));
				setTextViewsColor(viewHolder, context.getResources().getColor(R.color.bonus_used_coupon_gray), true);
			}
		}
		else {
			viewHolder.buttons.setVisibility(View.VISIBLE);
			viewHolder.mainLayout.setBackgroundResource(R.drawable.bonus_coupon_list_item_own_bg);
			// The used date is cleared so a recycled row that showed a used coupon does not keep
			// its date.
			viewHolder.usedDate.setText(null);
			viewHolder.usedDateDescription.setVisibility(View.GONE);
			viewHolder.usedDate.setVisibility(View.GONE);
			viewHolder.usedTextLayout.setVisibility(View.GONE);
			// Descriptions get black, then the value texts are overwritten with green
			setTextViewsColor(viewHolder, context.getResources().getColor(R.color.bb_base_black), true);
			setTextViewsColor(viewHolder, context.getResources().getColor(R.color.bb_base_green_dark), false);
		}	

		// This runs after the used/unused block, so for shared coupons the shared background
		// replaces the one set above. Shared coupons also lose the delete button and show their
		// label at size 12 when used or 15 when unused.
		if (coupon.IsShared) {
			viewHolder.mainLayout.setBackgroundResource(R.drawable.bonus_coupon_list_item_shared_bg);
			viewHolder.deleteBtn.setVisibility(View.GONE);
			viewHolder.sharedText.setVisibility(View.VISIBLE);
			if (coupon.IsUsed) {
				viewHolder.sharedText.setTextSize(12);
			} else {
				viewHolder.sharedText.setTextSize(15);
			}
		} else {
			viewHolder.deleteBtn.setVisibility(View.VISIBLE);
			viewHolder.sharedText.setVisibility(View.GONE);
		}
		// Only group owners see the member share button, and its handler still checks the limit
		// and the member count.
		if (isGroupOwner) {
			viewHolder.shareBtn.setVisibility(View.VISIBLE);
		} else {
			viewHolder.shareBtn.setVisibility(View.GONE);
		}

		// The tags are reset on every bind so a recycled row's buttons point at the coupon now
		// shown and not the previous one.
		viewHolder.shareBtn.setTag(coupon);
		viewHolder.emailBtn.setTag(coupon);
		viewHolder.mmsBtn.setTag(coupon);
		viewHolder.deleteBtn.setTag(coupon);
	}
	
	/**
	 * Applies one color to the four value texts, and with changeAll to the four description labels
	 * as well; usedDate is included even while hidden. For an unused coupon, the first call turns
	 * all eight black and the second turns the four values green.
	 */
	private static void setTextViewsColor(CouponItemViewHolder viewHolder, int color, boolean changeAll) {
		ArrayList<TextView> textViews = new ArrayList<TextView>();
		textViews.add(viewHolder.number);
		textViews.add(viewHolder.value);
		textViews.add(viewHolder.createDate);
		textViews.add(viewHolder.usedDate);
		if (changeAll){
			textViews.add(viewHolder.numberDescription);
			textViews.add(viewHolder.valueDescription);
			textViews.add(viewHolder.createDateDescription);
			textViews.add(viewHolder.usedDateDescription);
		}
		for (TextView tv : textViews) {
			tv.setTextColor(color);
		}
	}

}
