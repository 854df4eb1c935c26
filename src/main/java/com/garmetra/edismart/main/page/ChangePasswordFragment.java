/*
 * Shows a password-change screen as a page inside a ViewFlipper under a header bar with a title, a
 * left back button, an edit button and a right done button. Done reads the new password from the
 * page, shows a waiting overlay and sends a change request through CloudApi. When the reply parses
 * to status "ok", the new password is stored, the leave-password action is broadcast and a success
 * toast is posted; any other reply posts a failure toast. Back comes from the left button or from
 * a local broadcast and asks the host to leave through the same action. Hiding the fragment trims
 * flipper pages back to an InfoPage and flips backward, and animation-end listeners then refresh
 * the header for the page now shown.
 */
package com.garmetra.edismart.main.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.R;
import com.garmetra.edismart.common.MainToast;

import api.model.ChangePasswordRequest;
import api.model.StatusResponse;

import app.util2.JsonUtil;

import prefs.AuthPrefs;

import app.data.AppLog;

public class ChangePasswordFragment extends Fragment {
    private TextView titleText;
    private ViewFlipper pageFlipper;
    private Animation slideOutRightAnim;
    private Animation slideInRightAnim;
    private Animation slideOutLeftAnim;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private ImageButton editButton;
    private WaitingPage waitingPage;

    /**
     * Broadcasts arriving while the fragment is not visible are dropped. The receiver is
     * registered in onResume and unregistered in onPause, so it only hears the back action while
     * resumed. goBack still applies its own left-button checks.
     */
    private BroadcastReceiver backReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isVisible())
                return;
            String strAction = intent.getAction();
            if(strAction != null) {
                switch (strAction) {
                    case "com.garmetra.edilife.passfragment.action.back": {
                        goBack();
                        break;
                    }
                }
            }
        }
    };

    public ChangePasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.m_pass_change_fragment, container, false);

        titleText = view.findViewById(R.id.m_main_frame_top_txt_title);
        leftButton = view.findViewById(R.id.m_main_frame_top_btn_left);
        editButton = view.findViewById(R.id.m_main_frame_top_btn_edit);
        rightButton = view.findViewById(R.id.m_main_frame_top_btn_right);
        pageFlipper = view.findViewById(R.id.m_pass_fregment_flipper);

        // The header is shared with other screens, so it is set up here for this screen: the edit
        // button is hidden and the right button becomes a done button that submits the change.
        titleText.setText(getResources().getText(R.string.m_change_password));
        editButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setImageResource(R.drawable.m_done);
        rightButton.setOnClickListener(this::onDoneClicked);
        leftButton.setImageResource(R.drawable.m_back);
        leftButton.setOnClickListener(this::onBackClicked);

        AnimationUtils.loadAnimation(view.getContext(), R.anim.m_in_from_left);
        // slideInRightAnim and slideOutLeftAnim are the default in and out animations of
        // showPreviousPage; their listeners below drive the header updates after a transition.
        slideOutRightAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_out_to_right);
        slideInRightAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_in_from_right);
        slideOutLeftAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_out_to_left);

        // When an out-to-right transition ends, the header title and buttons are refreshed for the
        // page now shown.
        slideOutRightAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                updateHeaderForPage();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Because this is the default out animation of showPreviousPage, every backward flip that
        // uses it ends in showInfoPage, which sets the header and drops the pages after the
        // current one.
        slideOutLeftAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showInfoPage();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The flipper starts with this page as its only child, so getCurrentView returns it until
        // other pages are added.
        ChangePasswordPage passwordPage = new ChangePasswordPage(getActivity());
        pageFlipper.addView(passwordPage);

        // The waiting overlay stays hidden until submitPasswordChange shows it. Each branch of
        // onPasswordChanged hides it again.
        waitingPage = new WaitingPage(getActivity());
        waitingPage.setVisibility(View.GONE);
        ((FrameLayout) view.findViewById(R.id.m_main_pass_lay_content)).addView(waitingPage);

        return view;
    }

    private void onDoneClicked(View v) {
        submitPasswordChange();
    }

    private void onBackClicked(View v) {
        goBack();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // pageFlipper is null until onCreateView has run. With only the ChangePasswordPage child
        // present, navigateBackTo finds no InfoPage and changes nothing.
        if(hidden && pageFlipper != null) {
            navigateBackTo(InfoPage.class);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("com.garmetra.edilife.passfragment.action.back");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(backReceiver, ifilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(backReceiver);
    }

    /**---------------------------------------------------------------------------------------------
     * goBack() - go back to the previous screen
     * --------------------------------------------------------------------------------------------*/
    public void goBack() {
        // Taps and broadcasts are ignored while the left button is disabled, which
        // showPreviousPage does during a transition, or while it is not on screen.
        if (!leftButton.isEnabled() || !leftButton.isShown())
            return;

        // Get the current page
        Class<?> classCurrPage = pageFlipper.getCurrentView().getClass();

        // Back by page
        if (ChangePasswordPage.class == classCurrPage) {
            // Instead of flipping pages itself, the fragment asks whichever host listens for the
            // leave-password action to close this screen.
            Intent backPasswordIntent = new Intent();
            backPasswordIntent.setAction("com.garmetra.edilife.mainactivity.callback.action.leave.password");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(backPasswordIntent);
        }
    }

    /**---------------------------------------------------------------------------------------------
     * submitPasswordChange() - submit the change of user's password
     * --------------------------------------------------------------------------------------------*/
    public void submitPasswordChange() {
        // Get the current page
        Class<?> classCurrPage = pageFlipper.getCurrentView().getClass();

        // Save password page
        if (ChangePasswordPage.class == classCurrPage) {
            ChangePasswordPage passwordPage = (ChangePasswordPage) pageFlipper.getCurrentView();
            String newPassword = passwordPage.getPassword();

            // A null or empty password is ignored silently: no request is sent and no overlay is
            // shown.
            if (newPassword != null && newPassword.length() > 0) {
                String currentUserName = AuthPrefs.getUsername(getActivity());
                // The request carries the stored username, the encoded new password and the
                // current session token. The plain password is kept only in the callback capture
                // below.
                ChangePasswordRequest changePass = new ChangePasswordRequest(currentUserName,
                        CloudApi.encodePassword(newPassword), CloudApi.getSessionToken());

                waitingPage.showMessage("");

                CloudApi cloudReq = new CloudApi();
                // The callback receives either the raw reply text or an exception. newPassword is
                // captured so that it is saved only after the server confirms.
                cloudReq.changePassword(changePass, (result, ex) ->
                        onPasswordChanged(newPassword, result, ex));
            }
        }
    }

    /**
     * The exception is not inspected: a null result, whatever its cause, ends in the failure
     * branch.
     */
    private void onPasswordChanged(String newPassword, String result, Exception ex) {
        AppLog.debug("CmdChangePassJson result=" + result);
        String message;

        if (result != null) {
            StatusResponse statusObject = JsonUtil.fromJson2(result, StatusResponse.class);

            // A reply that fails to parse into a StatusResponse gives null here and is treated as
            // a failure.
            if (statusObject != null &&
                    statusObject.getStatus().equals("ok")) {
                // success
                AuthPrefs.setPassword(getActivity(), newPassword);

                // return to main screen
                Intent backPasswordIntent = new Intent();
                backPasswordIntent.setAction("com.garmetra.edilife.mainactivity.callback.action.leave.password");
                LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(backPasswordIntent);

                message = getString(R.string.reset_password_successfully);
                MainToast.getInstance().postToast(this.getActivity(), message, Toast.LENGTH_LONG);
                waitingPage.hideAsync();
                return;
            }
        }

        // failure
        message = getString(R.string.m_setup_failed);
        MainToast.getInstance().postToast(this.getActivity(), message, Toast.LENGTH_LONG);
        waitingPage.hideAsync();
    }

    /**---------------------------------------------------------------------------------------------
     * showInfoPage() - set the header for the Info Page and drop the pages after the current one
     * --------------------------------------------------------------------------------------------*/
    public void showInfoPage() {
        // Get the current page
        Class<?> classCurrPage = pageFlipper.getCurrentView().getClass();

        // Set the header text and buttons
        if (InfoPage.class == classCurrPage) {
            titleText.setText(getResources().getText(R.string.m_info));

            setButtonState(leftButton,
                    R.drawable.m_back,
                    View.VISIBLE,
                    true);

            // Passing -1 keeps the button's current image. Only the visibility and enabled state
            // change.
            setButtonState(editButton,
                    -1,
                    View.INVISIBLE,
                    false);

            setButtonState(rightButton,
                    -1,
                    View.INVISIBLE,
                    false);
        }

        // Remove all pages after the current page
        int nIdx = 0;
        // Once the first child whose class matches the current view is found, every later child is
        // removed. The index is not advanced after a removal, because removeViewAt shifts the next
        // child into the same slot. Example: children [Info, A, B] with Info current: index 0
        // matches, then A and B are each removed at index 1, and getChildAt(1) returns null to end
        // the loop. Matching is by class, so an earlier page of the same class counts as the
        // current one.
        int nCurIdx = -1;
        while (pageFlipper.getChildAt(nIdx) != null) {
            if (nCurIdx >= 0) {
                pageFlipper.removeViewAt(nIdx);
            } else if (pageFlipper.getCurrentView().getClass() == pageFlipper.getChildAt(nIdx).getClass()) {
                nCurIdx = nIdx;
                nIdx++;
            } else {
                nIdx++;
            }
        }
    }

    /**---------------------------------------------------------------------------------------------
     * updateHeaderForPage() - update the header controls for the current page
     * --------------------------------------------------------------------------------------------*/
    public void updateHeaderForPage() {
        // Get the current page
        Class<?> classPage = pageFlipper.getCurrentView().getClass();

        // Language page
        if (LanguagePage.class == classPage) {
            // Only LanguagePage and ShareAccountPage are handled here. For any other page class
            // the header is left as it was.
            titleText.setText(getResources().getText(R.string.m_language));

            setButtonState(leftButton,
                    R.drawable.m_back,
                    View.VISIBLE,
                    true);

            setButtonState(editButton,
                    -1,
                    View.INVISIBLE,
                    false);

            setButtonState(rightButton,
                    -1,
                    View.INVISIBLE,
                    false);
        } else if (ShareAccountPage.class == pageFlipper.getCurrentView().getClass()) {
            titleText.setText(getResources().getText(R.string.share_account));

            setButtonState(leftButton,
                    R.drawable.m_back,
                    View.VISIBLE,
                    true);

            setButtonState(editButton,
                    -1,
                    View.INVISIBLE,
                    false);

            // The share-account page is the only case here that shows and enables the right
            // button, with a save image.
            setButtonState(rightButton,
                    R.drawable.sp_save,
                    View.VISIBLE,
                    true);
        }
    }

    //---------------------------------------------------------------------------------------------
    // setButtonState()
    // Sets the image, visibility and enabled state of the specified button on its UI thread.
    // Specifying '-1' for the image or the visibility leaves the old value.
    //---------------------------------------------------------------------------------------------
    private void setButtonState(ImageButton btn, int nResId, int nVisibility, boolean bEnabled) {
        // Posting to the button's message queue runs the change on the UI thread after the current
        // work, so it can be called from animation callbacks. It also means the new state is not
        // visible right after this method returns.
        btn.post(() -> {
            applyButtonState(nResId, btn, nVisibility, bEnabled);
        });
    }

    private static void applyButtonState(int nResId, ImageButton btn, int nVisibility, boolean bEnabled) {
        if (nResId != -1)
            btn.setImageResource(nResId);
        if (nVisibility != -1)
            btn.setVisibility(nVisibility);
        // The enabled flag is applied on every call; -1 has no meaning here.
        btn.setEnabled(bEnabled);
    }

    //---------------------------------------------------------------------------------------------
    // navigateBackTo()
    // Back stack avoidance.  Navigate from the current page back to the previous page defined by
    // clsTo.  This works by removing all pages in between pageFlipper's collection.
    //---------------------------------------------------------------------------------------------
    private void navigateBackTo(Class<?> clsTo) {
        // The scan keeps the last child of class clsTo and the last child of the current view's
        // class that is not clsTo. If the current page is itself of class clsTo, nCurrIdx stays -1
        // and nothing happens.
        int nBackIdx = -1;
        int nCurrIdx = -1;

        // Get pageflipper indices for classes
        for(int n = 0; n < pageFlipper.getChildCount(); n++) {
            if (clsTo == pageFlipper.getChildAt(n).getClass()) {
                nBackIdx = n;
            } else if ( pageFlipper.getCurrentView().getClass() == pageFlipper.getChildAt(n).getClass() ) {
                nCurrIdx = n;
            }
        }

        // Without both a target page and a current page, nothing is removed and no flip happens.
        if(nCurrIdx == -1 || nBackIdx == -1) {
            return;
        }

        // Remove pages
        int nDeleteIdx = nBackIdx + 1;
        final int fnCurrIdx = nCurrIdx;
        // The removal is posted to the flipper's queue so that it, and the flip that follows, run
        // on the main thread as showPreviousPage requires.
        pageFlipper.post(() -> removePagesBetween(nDeleteIdx, fnCurrIdx));
    }

    private void removePagesBetween(int nDeleteIdx, int fnCurrIdx) {
        // This removes fnCurrIdx minus nDeleteIdx views, always at the same index, because each
        // removal shifts the later views down. If the current page sits before the target, the
        // loop runs zero times.
        for(int n = nDeleteIdx; n < fnCurrIdx; n++) {
            pageFlipper.removeViewAt(nDeleteIdx);
        }

        // Flip to the previous page
        showPreviousPage(null, null);
    }

    //---------------------------------------------------------------------------------------------
    // showPreviousPage()
    // Flip to the previous page.  Utilizes the slide in right and slide out left animations
    // unless specified otherwise as parameters.  The animations affect both that pages
    // transition but also the header slide out animation.
    //---------------------------------------------------------------------------------------------
    private void showPreviousPage(Animation animIn, Animation animOut) {

        // Check UI thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Calls from any other thread are logged and dropped, with no flip and no header
            // change.
            Log.w("Warning", "show_Previous must run on main thread");
            return;
        }

        // Default animation is 'slide in right'
        Animation aAnimIn = animIn;
        if (aAnimIn == null)
            aAnimIn = slideInRightAnim;

        // Default animation is 'slide out left'
        Animation aAnimOut = animOut;
        if (aAnimOut == null)
            aAnimOut = slideOutLeftAnim;

        // Show prev screen
        pageFlipper.setInAnimation(aAnimIn);
        pageFlipper.setOutAnimation(aAnimOut);
        // ViewAnimator.showPrevious moves to the preceding child and wraps to the last child when
        // at index 0. After the trim in removePagesBetween, the preceding child is the target
        // page.
        pageFlipper.showPrevious();

        // Update header buttons to prev page but with animation
        leftButton.setEnabled(false);
        editButton.setEnabled(false);
        rightButton.setEnabled(false);
        // Only visible header controls are animated out, using the same out animation as the page,
        // so the header leaves with the page.
        if (leftButton.getVisibility() == View.VISIBLE)
            leftButton.startAnimation(aAnimOut);
        if (editButton.getVisibility() == View.VISIBLE)
            editButton.startAnimation(aAnimOut);
        if (rightButton.getVisibility() == View.VISIBLE)
            rightButton.startAnimation(aAnimOut);
        if (titleText.getVisibility() == View.VISIBLE)
            titleText.startAnimation(aAnimOut);
    }
}
