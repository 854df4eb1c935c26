/*
 * Hosts the info screen as a stack of pages in a ViewFlipper, with InfoPage at the bottom and
 * LanguagePage or ShareAccountPage pushed on top, under a shared header of a title and back, edit
 * and right buttons. Pages are pushed by local broadcasts that arrive while the fragment is
 * resumed and visible. They are popped by the header buttons, by the host calling goBack, or by
 * hiding the fragment. Every transition disables the header buttons first. When outToRight ends,
 * the header is restyled for the new page; when outToLeft ends, pages above the shown one are
 * trimmed and the InfoPage header is restored. Forward moves therefore need outToRight and
 * backward moves need outToLeft for the buttons to become enabled again.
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edismart.MainApplication;
import com.garmetra.edismart.R;

import app.data.AppLog;

import dialog.DialogBuilder;

public class InfoFragment extends Fragment
{
    // Header
    private TextView titleText;
    private ImageButton leftButton;
    private ImageButton editButton;
    private ImageButton rightButton;

    /**
     * Holds the page stack in push order, with InfoPage at index 0 and the top page as the last
     * child after each trim.
     */
    private ViewFlipper flipper;
    /**
     * Loaded once in onCreateView and reused by every transition, both on the flipper and on the
     * header views; only outToRight and outToLeft carry listeners.
     */
    private Animation inFromLeft;
    private Animation outToRight;
    private Animation inFromRight;
    private Animation outToLeft;

    /**
     * Turns local broadcasts into page pushes, pops and a dialog; it is registered only between
     * onResume and onPause.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // A hidden fragment drops every broadcast, so nothing is pushed onto a stack the user
            // cannot see.
            if (false == isVisible())
            {
                return;
            }

            String strAction = intent.getAction();
            if (null != strAction)
            {
                switch (strAction)
                {
                    case "com.garmetra.edilife.infofragment.action.show.language":
                    {
                        showLanguagePage();
                    }
                    break;

                    case "com.garmetra.edilife.infofragment.action.back":
                    {
                        // The received intent is re-sent with only its action changed, so the
                        // activity gets the same extras; goBack then pops the shown sub-page.
                        intent.setAction("com.garmetra.edilife.mainactivity.callback.action.select.language");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        goBack();
                    }
                    break;
                    case "show.share.account.page": {
                        ShareAccountPage accountPage;
                        AppLog.log("ShareAccountPage");
                        accountPage = new ShareAccountPage(getActivity());
                        showNext(accountPage, null, null);
                        break;
                    }
                    case  "show.share.account.alarm": {
                        // The dialog text joins two strings with a newline, after replacing every
                        // "24" in the second string with "1".
                        String str = getActivity().getResources().getString(R.string.ic_camera_share_alert_msg) + "\n" + getActivity().getResources().getString(R.string.ic_camera_share_alert_msg1).replace("24","1");
                        new DialogBuilder().setMessage(str).setPositiveButton(R.string.m_ok).show(getActivity().getSupportFragmentManager());
                        break;
                    }
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.m_info_fragment, container, false);

        titleText = (TextView) view.findViewById(R.id.m_main_frame_top_txt_title);
        leftButton = (ImageButton) view.findViewById(R.id.m_main_frame_top_btn_left);
        editButton = (ImageButton) view.findViewById(R.id.m_main_frame_top_btn_edit);
        rightButton = (ImageButton) view.findViewById(R.id.m_main_frame_top_btn_right);
        flipper = (ViewFlipper) view.findViewById(R.id.m_info_fregment_flipper);

        // Header
        titleText.setText(getResources().getText(R.string.m_info));

        // InfoPage uses only the back button, so edit and right start hidden;
        // updateHeaderForCurrent shows right for ShareAccountPage.
        editButton.setVisibility(View.INVISIBLE);

        rightButton.setVisibility(View.INVISIBLE);
        rightButton.setOnClickListener(v -> onRightClick(v));

        leftButton.setImageResource(R.drawable.m_back);

        leftButton.setOnClickListener(v -> onLeftClick(v));

        inFromLeft = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_in_from_left);
        outToRight = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_out_to_right);
        inFromRight = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_in_from_right);
        outToLeft = AnimationUtils.loadAnimation(view.getContext(), R.anim.m_out_to_left);

        // Ends a forward move (showNext), so the header is restyled for the newly shown page and
        // its buttons are enabled again.
        outToRight.setAnimationListener(new Animation.AnimationListener()
        {
            // 動畫開始
            public void onAnimationStart(Animation animation)
            {
            }

            // 動畫結束
            public void onAnimationEnd(Animation animation)
            {
                updateHeaderForCurrent();
            }

            // 動畫重複執行
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        // Ends a backward move (showPrevious); trimFlipper drops the popped pages and restores the
        // InfoPage header.
        outToLeft.setAnimationListener(new Animation.AnimationListener()
        {
            // 動畫開始
            public void onAnimationStart(Animation animation)
            {
            }

            // 動畫結束
            public void onAnimationEnd(Animation animation)
            {
                trimFlipper();
            }

            // 動畫重複執行
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        // Must stay child 0. refreshLanguage casts child 0 to InfoPage, and every pop targets
        // InfoPage.
        InfoPage infoPage = new InfoPage(getActivity());
        flipper.addView(infoPage);
        return view;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //      Function of UI
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @UiThread
    private void onRightClick(View v)
    {
        backFromSubPage();
    }

    @UiThread
    private void onLeftClick(View v)
    {
        goBack();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //    Life Cycle
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        // Hiding always resets the stack to InfoPage so the next show starts there; the null check
        // covers a call made before onCreateView has built the views.
        if (hidden)
        {
            if (null != flipper)
            {
                popTo(InfoPage.class);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registered here and removed in onPause, so broadcasts reach the fragment only while it
        // is resumed.
        IntentFilter ifilter = new IntentFilter();

        ifilter.addAction("com.garmetra.edilife.infofragment.action.show.language");
        ifilter.addAction("com.garmetra.edilife.infofragment.action.back");
        ifilter.addAction("show.share.account.page");
        ifilter.addAction("show.share.account.alarm");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, ifilter);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //      Activity call method
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * handle back of mobile phone.
     */
    @UiThread
    public void goBack()
    {
        // Buttons are disabled for the length of each transition, so this drops back presses until
        // the header is enabled again.
        if (false == leftButton.isEnabled())
        {
            return;
        }

        if (leftButton.isShown())
        {
            // publish status back
            Class<?> classTemp = flipper.getCurrentView().getClass();
            // At the root page there is nothing to pop, so leaving is handed to the activity by
            // broadcast.
            if (InfoPage.class == classTemp)
            {
                Intent intent = new Intent();
                intent.setAction("com.garmetra.edilife.mainactivity.callback.action.leave.info");

                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            } else if (LanguagePage.class == (classTemp = flipper.getCurrentView().getClass()))
            {
                popTo(InfoPage.class);
            }else if (ShareAccountPage.class == (classTemp = flipper.getCurrentView().getClass()))
            {
                popTo(InfoPage.class);
            }
        }
    }

    @UiThread
    public void backFromSubPage()
    {
        // The right button is visible only on ShareAccountPage; the LanguagePage branch serves
        // other callers.
        Class<?> classTemp = flipper.getCurrentView().getClass();
        if (LanguagePage.class == classTemp)
        {
            popTo(InfoPage.class);
        }
        else if (ShareAccountPage.class == (classTemp = flipper.getCurrentView().getClass()))
        {
            // The QR image is saved before popping, because trimFlipper removes the page once the
            // back animation ends.
            final ShareAccountPage shareAccountPage = (ShareAccountPage) flipper.getCurrentView();
            shareAccountPage.saveQrImage();
            popTo(InfoPage.class);
        }
    }


    /**
     * Applies the language just stored by LanguagePage, then reloads the header and InfoPage texts.
     */
    @UiThread
    public void refreshLanguage()
    {
        // The language is applied first so that the following getText calls return strings in the
        // new language.
        MainApplication.setupLanguage(getActivity());
        titleText.setText(getResources().getText(R.string.m_info));

        // Relies on InfoPage staying child 0, as set up in onCreateView.
        InfoPage infoPage   = (InfoPage)flipper.getChildAt(0);
        infoPage.refreshTexts();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //      Function of show page.
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @UiThread
    private void showLanguagePage()
    {
        // A new LanguagePage is built on each push; the old one was removed by trimFlipper on the
        // previous pop.
        LanguagePage languagePage = new LanguagePage(getActivity());
        showNext(languagePage, null, null);
    }

    /**
     * reset the header when InfoPage is shown and delete all pages after the current one.
     */
    @UiThread
    public void trimFlipper()
    {
        // Only InfoPage gets its header reset here; any other shown page keeps the header state
        // set before the animation.
        Class<?> classTemp = flipper.getCurrentView().getClass();
        if (InfoPage.class == classTemp)
        {
            titleText.setText(getResources().getText(R.string.m_info));

            setButton(leftButton, R.drawable.m_back, View.VISIBLE, true);
            setButton(editButton, -1, View.INVISIBLE, false);
            setButton(rightButton, -1, View.INVISIBLE, false);
        }

        // nCurIdx marks the first child whose class matches the shown page. Every child after it is
        // removed. nIdx does not advance on removal because the next child shifts into that slot.
        // Example: [InfoPage, LanguagePage] showing InfoPage becomes [InfoPage].
        int nIdx = 0;
        int nCurIdx = -1;
        // getChildAt returns null past the last child, which ends the loop.
        while (null != flipper.getChildAt(nIdx))
        {
            if (nCurIdx >= 0)
            {
                flipper.removeViewAt(nIdx);
            } else if (flipper.getCurrentView().getClass() == flipper.getChildAt(nIdx).getClass())
            {
                nCurIdx = nIdx;
                nIdx += 1;
            } else
            {
                nIdx += 1;
            }
        }
    }

    /**
     * update header.
     */
    @UiThread
    public void updateHeaderForCurrent()
    {
        // Runs when outToRight ends; for any other page class the header, including its disabled
        // buttons, is left unchanged.
        Class<?> classTemp = flipper.getCurrentView().getClass();
        if (LanguagePage.class == classTemp)
        {
            titleText.setText(getResources().getText(R.string.m_language));

            setButton(leftButton, R.drawable.m_back, View.VISIBLE, true);
            setButton(editButton, -1, View.INVISIBLE, false);
            setButton(rightButton, -1, View.INVISIBLE, false);
        } else if (ShareAccountPage.class == (classTemp = flipper.getCurrentView().getClass()))
        {
            titleText.setText(getResources().getText(R.string.share_account));

            setButton(leftButton, R.drawable.m_back, View.VISIBLE, true);
            setButton(editButton, -1, View.INVISIBLE, false);
            // The save icon is enabled; clicking it runs backFromSubPage, which saves the QR image
            // and pops.
            setButton(rightButton, R.drawable.ic_save_sd, View.VISIBLE, true);
        }
    }

    /**
     * set state of  button.
     *
     * @param btn
     * @param nResId
     * @param nVisibility  View.GONE/View.INVISIBLE/View.VISIBLE
     * @param bEnabled     true/false
     */
    @AnyThread
    private void setButton(ImageButton btn, int nResId, int nVisibility, boolean bEnabled)
    {
        // Posting to the button's queue lets any thread call this; the change is applied later on
        // the UI thread.
        btn.post(() -> applyButtonState(nResId, btn, nVisibility, bEnabled));
    }

    @UiThread
    private static void applyButtonState(int nResId, ImageButton btn, int nVisibility, boolean bEnabled)
    {
        // A value of -1 keeps the current image or visibility, while the enabled state is always
        // applied.
        if (-1 != nResId)
        {
            btn.setImageResource(nResId);
        }
        if (-1 != nVisibility)
        {
            btn.setVisibility(nVisibility);
        }
        btn.setEnabled(bEnabled);
    }

    /**
     *  加入新頁面
     * @param v
     * @param animIn
     * @param animOut
     */
    @UiThread
    private void showNext(View v, Animation animIn, Animation animOut)
    {
        // Off the main thread the push is dropped after the warning, and nothing changes.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            Log.w("Warning", "show_next must run on main thread");
            return;
        }

        // Both callers pass null, so the defaults apply and the outToRight listener restyles the
        // header when the animation ends.
        if (animIn == null)
        {
            animIn = inFromLeft;
        }
        if (animOut == null)
        {
            animOut = outToRight;
        }
        flipper.setInAnimation(animIn);
        flipper.setOutAnimation(animOut);
        flipper.addView(v);
        // showNext moves one index forward, which lands on the added page as long as the shown
        // page was the last child; trimFlipper keeps that true after every pop.
        flipper.showNext();

        // The buttons stay disabled until the animation listener re-enables them through
        // setButton.
        leftButton.setEnabled(false);
        editButton.setEnabled(false);
        rightButton.setEnabled(false);

        // Visible header views play the same out animation as the old page, so the header leaves
        // together with it.
        if (leftButton.getVisibility() == View.VISIBLE)
        {
            leftButton.startAnimation(animOut);
        }
        if (editButton.getVisibility() == View.VISIBLE)
        {
            editButton.startAnimation(animOut);
        }
        if (rightButton.getVisibility() == View.VISIBLE)
        {
            rightButton.startAnimation(animOut);
        }
        if (titleText.getVisibility() == View.VISIBLE)
        {
            titleText.startAnimation(animOut);
        }
    }

    @UiThread
    private void popTo(Class<?> classTemp)
    {
        // fnBackIdx ends at the last child of the target class, and fnCurrIdx at the last child of
        // the shown page's class that is not the target. For example, [InfoPage, LanguagePage,
        // ShareAccountPage] showing ShareAccountPage gives 0 and 2.
        int fnBackIdx = -1;
        int fnCurrIdx = -1;
        for(int n = 0; n < flipper.getChildCount(); n++)
        {
            if(classTemp == flipper.getChildAt(n).getClass())
            {
                fnBackIdx = n;
            }
            else if(flipper.getCurrentView().getClass() == flipper.getChildAt(n).getClass())
            {
                fnCurrIdx = n;
            }
        }

        // Returns when the target is already shown or is not on the stack, for example [InfoPage]
        // showing InfoPage.
        if(-1 == fnCurrIdx || -1 == fnBackIdx)
        {
            return;
        }

        final int nDeleteIdx = fnBackIdx + 1;
        final int nCurrIdx = fnCurrIdx;
        // Disabled now so a second back press is ignored until the transition ends.
        leftButton.setEnabled(false);
        editButton.setEnabled(false);
        rightButton.setEnabled(false);
        // The buttons are disabled at once, but the removals and the animation run later from the
        // flipper's message queue.
        flipper.post(() ->
                removeViewsAndShowPrevious(nDeleteIdx, nCurrIdx));
    }

    @UiThread
    private void removeViewsAndShowPrevious(int nDeleteIdx, int fnCurrIdx)
    {
        // Removes the pages strictly between the target and the current page, always at nDeleteIdx
        // because later children shift down. With nDeleteIdx 1 and fnCurrIdx 2, one page is
        // removed; with 1 and 1, none are.
        for(int n = nDeleteIdx; n < fnCurrIdx; n++)
        {
            flipper.removeViewAt(nDeleteIdx);
        }

        // Steps back one child to the target; the outToLeft listener then runs trimFlipper to drop
        // the page that was left.
        showPrevious(null, null);
    }

    /**
     * 顯示前一頁
     *
     * @param animIn  Animation
     * @param animOut Animation
     */
    @UiThread
    private void showPrevious(Animation animIn, Animation animOut)
    {
        // Off the main thread the pop is dropped and the buttons stay disabled.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            Log.w("Warning", "show_Previous must run on main thread");
            return;
        }

        if (animIn == null)
        {
            // The default outToLeft is what ties this transition to trimFlipper and to re-enabling
            // the header.
            animIn = inFromRight;
        }
        if (animOut == null)
        {
            animOut = outToLeft;
        }
        flipper.setInAnimation(animIn);
        flipper.setOutAnimation(animOut);
        flipper.showPrevious();

        leftButton.setEnabled(false);
        editButton.setEnabled(false);
        rightButton.setEnabled(false);

        if (leftButton.getVisibility() == View.VISIBLE)
        {
            leftButton.startAnimation(animOut);
        }
        if (editButton.getVisibility() == View.VISIBLE)
        {
            editButton.startAnimation(animOut);
        }
        if (rightButton.getVisibility() == View.VISIBLE)
        {
            rightButton.startAnimation(animOut);
        }
        if (titleText.getVisibility() == View.VISIBLE)
        {
            titleText.startAnimation(animOut);
        }
    }
}
