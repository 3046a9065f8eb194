/*
 * Tests the coupons tab of the Bonus main screen and the screens it opens, against the local
 * server: listing own, used and shared coupons, dropping the broadcast receiver when the tab is
 * destroyed, creating a coupon, sharing by email, with a group member or by MMS, deleting,
 * refusing shares, and the amount list of the create screen. The field main holds the Bonus screen
 * that list(), row() and the share checks read, so a test sets it through openTab or openCoupon
 * before it uses them. Coupons are found by number among the rows that the list's adapter makes.
 */
package si.dratatia.bonus.coupons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import si.dratatia.R;
import si.dratatia.Wait;
import si.dratatia.bonus.BonusConsts;
import si.dratatia.bonus.BonusMainActivity;
import si.dratatia.bonus.BonusTabsFragment;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.dratatia.bonus.BonusSignIn.assertHelp;
import static si.dratatia.bonus.BonusSignIn.openTab;
import static si.dratatia.bonus.BonusSignIn.signIn;

@RunWith( RobolectricTestRunner.class )
public class CouponsListFragmentTest
{
    /**
     * Stays null in tests that build their screens directly, such as viewCoupon and the receiver
     * test, which therefore must not call list() or row().
     */
    private BonusMainActivity main;

    @Before
    public void setUp() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void theCouponsTabShowsOwnUsedAndSharedCoupons()
    {
        main = openTab( "ana@bigbang.si", "ana123", BonusTabsFragment.TAB_COUPONS );
        // The adapter is set once the coupons arrive from the server.
        Wait.until( () -> list().getAdapter() != null );
        assertEquals( View.VISIBLE, main.findViewById( R.id.coupon_create_btn ).getVisibility() );
        // The group owner gets the owner's help text for this tab.
        assertHelp( main, R.string.bonus_help_coupons_group_owner );

        // An own unused coupon shows its amount and its share buttons, and no used-date block.
        View own = row( "2901000000011" );
        assertEquals( "10 €", text( own, R.id.coupon_amount_value_text ) );
        assertEquals( View.VISIBLE, own.findViewById( R.id.coupon_buttons_layout ).getVisibility() );
        assertEquals( View.VISIBLE, own.findViewById( R.id.coupon_share_btn ).getVisibility() );
        assertEquals( View.GONE, own.findViewById( R.id.coupon_used_text_layout ).getVisibility() );

        // A used coupon hides its buttons and shows the date it was used instead.
        View used = row( "2901000000028" );
        assertEquals( View.GONE, used.findViewById( R.id.coupon_buttons_layout ).getVisibility() );
        assertEquals( View.VISIBLE, used.findViewById( R.id.coupon_used_text_layout ).getVisibility() );
        assertEquals( "12.02.2013", text( used, R.id.coupon_useddate_value_text ) );

        // A shared coupon shows the shared label and offers no delete button.
        View shared = row( "2901000000035" );
        assertEquals( View.VISIBLE, shared.findViewById( R.id.coupon_shared_text ).getVisibility() );
        assertEquals( View.GONE, shared.findViewById( R.id.coupon_delete_btn ).getVisibility() );
    }

    @Test
    public void aClosedCouponsTabNoLongerListensForRefreshes() throws Exception
    {
        // The tab is shown and the looper idled, so the fragment is created and has registered its
        // receiver.
        ActivityController<BonusMainActivity> controller = Robolectric.buildActivity( BonusMainActivity.class, signIn( "ana@bigbang.si", "ana123" ) ).setup();
        ( (TabHost)controller.get().findViewById( android.R.id.tabhost ) ).setCurrentTabByTag( BonusTabsFragment.TAB_COUPONS );
        shadowOf( Looper.getMainLooper() ).idle();
        // Reflection reads the fragment's private receiver and LocalBroadcastManager's private map
        // of registered receivers, to see whether that receiver is still registered.
        Field receiver = CouponsListFragment.class.getDeclaredField( "mMessageReceiver" );
        receiver.setAccessible( true );
        Object listening = receiver.get( controller.get().getSupportFragmentManager().findFragmentByTag( BonusTabsFragment.TAB_COUPONS ) );
        Field receivers = LocalBroadcastManager.class.getDeclaredField( "mReceivers" );
        receivers.setAccessible( true );
        Map<?, ?> registered = (Map<?, ?>)receivers.get( LocalBroadcastManager.getInstance( controller.get() ) );
        assertTrue( registered.containsKey( listening ) );

        // Driving the activity through to destroy must remove the receiver from the map.
        controller.pause().stop().destroy();
        assertFalse( registered.containsKey( listening ) );
    }

    @Test
    public void creatingACouponTakesItsPointsAndTheCouponAppears()
    {
        main = openTab( "filip@bigbang.si", "filip123", BonusTabsFragment.TAB_COUPONS );
        // This account has no coupons, so once loaded the tab shows its empty text.
        Wait.until( () -> main.findViewById( R.id.coupon_no_coupons_text ).getVisibility() == View.VISIBLE );
        main.findViewById( R.id.coupon_create_btn ).performClick();
        CreateCouponActivity create = Robolectric.buildActivity( CreateCouponActivity.class, shadowOf( main ).getNextStartedActivity() ).setup().get();
        assertHelp( create, R.string.bonus_help_create_coupon );

        Spinner amounts = (Spinner)create.findViewById( R.id.create_coupon_spinner );
        // The spinner offers three amounts, the third being 15 €; position 1 is picked, and the
        // new coupon must be worth 10 €.
        assertEquals( 3, amounts.getCount() );
        assertEquals( "15 €", amounts.getItemAtPosition( 2 ) );
        amounts.setSelection( 1 );
        create.findViewById( R.id.create_coupon_btn ).performClick();
        // A successful create finishes the screen with the success toast.
        Wait.until( () -> create.isFinishing() );
        assertEquals( create.getString( R.string.bonus_create_coupon_success_message ), ShadowToast.getTextOfLatestToast() );

        // the coupons tab and the dashboard are told
        Wait.until( () -> list().getAdapter() != null && text( main, R.id.dashboard_balance_points ).equals( "540" ) );
        // The tab has reloaded its list, which now holds only the new coupon.
        assertEquals( 1, list().getAdapter().getCount() );
        assertEquals( "10 €", ( (CouponResponse)list().getAdapter().getItem( 0 ) ).Value );

        // deleted from its row, the only coupon leaves the list
        list().getAdapter().getView( 0, null, list() ).findViewById( R.id.coupon_delete_btn ).performClick();
        // Confirming deletes the coupon; with the list empty the adapter is removed rather than
        // emptied, and the no-coupons text shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        Wait.until( () -> list().getAdapter() == null );
        assertEquals( View.VISIBLE, main.findViewById( R.id.coupon_no_coupons_text ).getVisibility() );
    }

    @Test
    public void aCouponIsSharedByEmail()
    {
        ShareCouponEmailActivity share = openShare( "2901000000042", R.id.coupon_email_btn, ShareCouponEmailActivity.class, R.string.bonus_help_share_coupon_email );
        // The share screen shows the amount of the coupon it was opened for.
        assertEquals( "5 €", text( share, R.id.coupon_amount_value_text ) );
        share.findViewById( R.id.share_coupon_email_button ).performClick();
        // An empty address is refused with a toast.
        assertEquals( share.getString( R.string.bonus_share_coupon_email_empty ), ShadowToast.getTextOfLatestToast() );

        ( (EditText)share.findViewById( R.id.share_coupon_email ) ).setText( "mojca@example.com" );
        share.findViewById( R.id.share_coupon_email_button ).performClick();
        // With an address filled in, the share goes through.
        assertSharedAndClosed( share, "2901000000042" );
    }

    @Test
    public void aCouponIsSharedWithAGroupMember()
    {
        ShareCouponMemberActivity share = openShare( "2901000000059", R.id.coupon_share_btn, ShareCouponMemberActivity.class, R.string.bonus_help_share_coupon_member );
        Spinner members = (Spinner)share.findViewById( R.id.share_coupon_member_spinner );
        // The member list loads from the server; two members are offered, and the first is checked
        // by name.
        Wait.until( () -> members.getCount() > 0 );
        assertEquals( 2, members.getCount() );
        assertEquals( "Bor Novak", members.getItemAtPosition( 0 ) );

        // Picking the second member shares the coupon with that member.
        members.setSelection( 1 );
        share.findViewById( R.id.share_coupon_member_button ).performClick();
        assertSharedAndClosed( share, "2901000000059" );
    }

    @Test
    public void aCouponIsSharedByMms()
    {
        ShareCouponMMSActivity share = openShare( "2901000000066", R.id.coupon_mms_btn, ShareCouponMMSActivity.class, R.string.bonus_help_share_coupon_mms );
        share.findViewById( R.id.share_coupon_mms_button ).performClick();
        // With no number, the refusal comes back as a toast, so the test waits for it; the screen
        // stays open.
        Wait.until( () -> ShadowToast.getTextOfLatestToast() != null );
        assertEquals( "Vpišite e-poštni naslov, člana skupine ali številko GSM.", ShadowToast.getTextOfLatestToast() );
        assertFalse( share.isFinishing() );

        ( (EditText)share.findViewById( R.id.share_coupon_mms_gsm_number ) ).setText( "041222333" );
        share.findViewById( R.id.share_coupon_mms_button ).performClick();
        assertSharedAndClosed( share, "2901000000066" );
        // After the share succeeds, the screen also starts an ACTION_SEND intent addressed to the
        // given number.
        Intent message = shadowOf( share ).getNextStartedActivity();
        assertEquals( Intent.ACTION_SEND, message.getAction() );
        assertEquals( "041222333", message.getStringExtra( "address" ) );
    }

    @Test
    public void aCouponIsDeletedAfterTheConfirmation()
    {
        ViewCouponActivity coupon = openCoupon( "2901000000073" );
        assertEquals( "2901000000073", text( coupon, R.id.view_coupon_number ) );
        assertHelp( coupon, R.string.bonus_help_coupon );
        coupon.findViewById( R.id.coupon_delete_btn ).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
        // Idling lets the dialog's dismissal run before isShowing is checked; cancelling keeps the
        // coupon screen open.
        shadowOf( Looper.getMainLooper() ).idle();
        assertFalse( ShadowAlertDialog.getLatestAlertDialog().isShowing() );
        assertFalse( coupon.isFinishing() );

        coupon.findViewById( R.id.coupon_delete_btn ).performClick();
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        // A second press shows a new dialog whose message is the delete alert.
        assertEquals( coupon.getString( R.string.bonus_delete_coupon_alert_message ), shadowOf( confirmation ).getMessage() );
        confirmation.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        Wait.until( () -> coupon.isFinishing() );
        assertEquals( coupon.getString( R.string.bonus_delete_coupon_success_message ), ShadowToast.getTextOfLatestToast() );
        // The list in the Bonus screen, reloaded after the deletion, must no longer contain the
        // coupon.
        Wait.until( () -> row( "2901000000073" ) == null );
    }

    @Test
    public void sharingIsRefusedAtTheShareLimitAndWithoutGroupMembers()
    {
        // The screen is built from a hand-made intent, without the server: with the share limit
        // hit, each of the three share buttons only toasts the limit message and starts nothing.
        ViewCouponActivity limitHit = viewCoupon( true, true );
        for( int button : new int[] { R.id.coupon_email_btn, R.id.coupon_share_btn, R.id.coupon_mms_btn } )
        {
            limitHit.findViewById( button ).performClick();
            assertEquals( limitHit.getString( R.string.bonus_share_coupon_common_share_limit_hit ), ShadowToast.getTextOfLatestToast() );
            assertNull( shadowOf( limitHit ).getNextStartedActivity() );
        }

        // Without group members and below the limit, sharing with a member is refused while email
        // sharing still opens its screen.
        ViewCouponActivity alone = viewCoupon( false, false );
        alone.findViewById( R.id.coupon_share_btn ).performClick();
        assertEquals( alone.getString( R.string.bonus_share_coupon_member_no_group_members ), ShadowToast.getTextOfLatestToast() );
        assertNull( shadowOf( alone ).getNextStartedActivity() );
        alone.findViewById( R.id.coupon_email_btn ).performClick();
        assertEquals( ShareCouponEmailActivity.class.getName(), shadowOf( alone ).getNextStartedActivity().getComponent().getClassName() );
    }

    @Test
    public void withoutAnAmountStepTheWholeAmountIsOffered()
    {
        // Example: a maximum of 23 with an amount step of 0 gives a single entry, "23 €".
        Intent intent = new Intent( RuntimeEnvironment.getApplication(), CreateCouponActivity.class );
        intent.putExtra( BonusConsts.CREATE_COUPON_MAX_AMOUNT, 23 );
        intent.putExtra( BonusConsts.CREATE_COUPON_AMOUNT_STEP, 0 );
        intent.putExtra( BonusConsts.CREATE_COUPON_CURRENCY_SYMBOL, "€" );
        Spinner spinner = (Spinner)Robolectric.buildActivity( CreateCouponActivity.class, intent ).setup().get().findViewById( R.id.create_coupon_spinner );
        assertEquals( 1, spinner.getCount() );
        assertEquals( "23 €", spinner.getItemAtPosition( 0 ) );
    }

    /** An unused coupon of a group owner, opened with the group's state. */
    private static ViewCouponActivity viewCoupon( boolean groupHasMembers, boolean isShareLimitHit )
    {
        // A minimal unused coupon, which travels to the screen wrapped in
        // ParcelableCouponResponse.
        CouponResponse coupon = new CouponResponse();
        coupon.Number = "2901000000011";
        coupon.Value = "10 €";
        coupon.CreatedOn = "04.03.2013";
        Intent intent = new Intent( RuntimeEnvironment.getApplication(), ViewCouponActivity.class );
        // The owner flag and the group state come from the extras, so these cases need no sign-in.
        intent.putExtra( BonusConsts.IS_GROUP_OWNER, true );
        intent.putExtra( BonusConsts.GROUP_HAS_MEMBERS, groupHasMembers );
        intent.putExtra( BonusConsts.IS_SHARE_LIMIT_HIT, isShareLimitHit );
        intent.putExtra( BonusConsts.PARCELABLE_COUPON, new ParcelableCouponResponse( coupon ) );
        return Robolectric.buildActivity( ViewCouponActivity.class, intent ).setup().get();
    }

    /** Ana (the group owner) opens a coupon from her coupons tab. */
    private ViewCouponActivity openCoupon( String number )
    {
        main = openTab( "ana@bigbang.si", "ana123", BonusTabsFragment.TAB_COUPONS );
        Wait.until( () -> list().getAdapter() != null );
        // row() returns a view that the adapter made fresh and that is not attached to the list,
        // so the click opens the coupon only through a listener on the row itself.
        row( number ).performClick();
        return Robolectric.buildActivity( ViewCouponActivity.class, shadowOf( main ).getNextStartedActivity() ).setup().get();
    }

    /** Ana opens a coupon and its share button opens the share screen, whose help is the one given. */
    private <T extends Activity> T openShare( String number, int button, Class<T> screen, int helpId )
    {
        ViewCouponActivity coupon = openCoupon( number );
        coupon.findViewById( button ).performClick();
        // The share screen is built from the intent the coupon screen started, and then its help
        // text is checked.
        T share = Robolectric.buildActivity( screen, shadowOf( coupon ).getNextStartedActivity() ).setup().get();
        assertHelp( share, helpId );
        // the coupon is not used: no used date
        assertEquals( View.GONE, share.findViewById( R.id.coupon_useddate_description_text ).getVisibility() );
        return share;
    }

    /** The share screen closes with its message and the coupons tab shows the coupon shared. */
    private void assertSharedAndClosed( Activity share, String number )
    {
        // The screen finishing, the common success toast, and the shared label on the coupon's row
        // in the reloaded list are awaited or checked in turn.
        Wait.until( () -> share.isFinishing() );
        assertEquals( share.getString( R.string.bonus_share_coupon_common_success_message ), ShadowToast.getTextOfLatestToast() );
        Wait.until( () -> row( number ).findViewById( R.id.coupon_shared_text ).getVisibility() == View.VISIBLE );
    }

    private ListView list()
    {
        // Reads the list from main, so main must be set first.
        return (ListView)main.findViewById( R.id.coupons_list );
    }

    /** The row of a coupon, as the list's adapter makes it; null when the list doesn't have it. */
    private View row( String number )
    {
        ListView list = list();
        // A linear scan by coupon number over the adapter's items; the adapter must already be
        // set, because it is read without a null check.
        for( int i = 0; i < list.getAdapter().getCount(); i++ )
        {
            if( number.equals( ( (CouponResponse)list.getAdapter().getItem( i ) ).Number ) )
            {
                // Passing null as the view to reuse asks the adapter for a new row, so each call
                // returns a fresh view.
                return list.getAdapter().getView( i, null, list );
            }
        }
        // Returning null lets callers wait until a deleted coupon has left the list.
        return null;
    }

    /**
     * Reads the text of a TextView inside a row view; the overload below reads one from an
     * activity.
     */
    private static String text( View parent, int id )
    {
        return ( (TextView)parent.findViewById( id ) ).getText().toString();
    }

    private static String text( Activity activity, int id )
    {
        return ( (TextView)activity.findViewById( id ) ).getText().toString();
    }
}
