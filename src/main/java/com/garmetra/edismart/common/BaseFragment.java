/*
 * Base fragment that inflates the layout from getLayoutId and, when hasTopBar is true, wires a
 * shared top bar with left, edit and right buttons, a title and a notification image. It hands
 * those views to whichever page is passed to setPage. Clicks on the three buttons go to the
 * current page if that page implements TopBarListener. A FragmentBroadcastReceiver is registered
 * on every resume and unregistered on every pause, so intents reach the fragment only while it is
 * resumed. Subclasses finish their view setup in initViews, which runs after the top bar lookup.
 */
package com.garmetra.edismart.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garmetra.edismart.R;
import com.garmetra.edismart.smartplug.widget.CustomImageButton;

public abstract class BaseFragment extends Fragment implements View.OnClickListener, receiver.ReceiverHost<FragmentBroadcastReceiver> {

    private TopBarListener pageListener;
    private PageTopBar currentPage;
    private CustomImageButton btnLeft;
    private TextView txtTitle;
    private CustomImageButton btnRight;
    private CustomImageButton btnEdit;
    private ImageView imgNewNotify;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver wrapping this fragment is created on each resume, and onPause removes it
        // again, so registrations stay paired.
        registerReceiver(new FragmentBroadcastReceiver(this));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View itemView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(itemView, savedInstanceState);

        // When hasTopBar is true, the layout must contain all five ids. A missing button gives
        // null, and the setOnClickListener calls below then throw.
        if (hasTopBar()) {
            btnLeft = (CustomImageButton) itemView.findViewById(R.id.m_main_frame_top_btn_left);
            txtTitle = (TextView) itemView.findViewById(R.id.m_main_frame_top_txt_title);
            btnRight = (CustomImageButton) itemView.findViewById(R.id.m_main_frame_top_btn_right);
            btnEdit = (CustomImageButton) itemView.findViewById(R.id.m_main_frame_top_btn_edit);
            imgNewNotify = (ImageView)itemView.findViewById(R.id.m_main_frame_top_txt_new_notify);

            btnLeft.setOnClickListener(this);
            btnRight.setOnClickListener(this);
            btnEdit.setOnClickListener(this);
        }

        // This runs after the top bar fields are set, so a subclass may call setPage from here.
        initViews(itemView, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String toString() {
        // The subclass title serves as the text form of the fragment.
        return getTitle();
    }

    /**
     * Throws when the fragment is not attached, instead of returning null.
     */
    public Context getAppContext(){
        if (getActivity() == null)
            throw new IllegalStateException("Activity is null");

        return getActivity().getApplicationContext();
    }

    /**
     * Binds these top bar buttons to the given page,
     * so the page can use the Buttons just like its own ones.
     */
    public void setPage(View page) {
        // A page that is not a TopBarListener leaves the earlier listener in place.
        if (page instanceof TopBarListener){
            pageListener = (TopBarListener) page;
        }

        // Call this after onViewCreated: before that, or when hasTopBar is false, the bound views
        // are null. The previous page is released before the new one binds, so only one page holds
        // the buttons at a time.
        if (page instanceof PageTopBar){

            if (currentPage != null)
                currentPage.release();

            currentPage = (PageTopBar) page;
            currentPage.bindTopBar(btnLeft, txtTitle, btnEdit, btnRight, imgNewNotify);
        }
    }

    @Override
    public void onClick(View view) {
        // Each button forwards to the matching TopBarListener method, and a click is dropped while
        // no listener is set.
        switch (view.getId()){
            case R.id.m_main_frame_top_btn_left:
                if (pageListener != null)
                    pageListener.onLeftClick();
                break;

            case R.id.m_main_frame_top_btn_edit:
                if (pageListener != null)
                    pageListener.onEditClick();
                break;

            case R.id.m_main_frame_top_btn_right:
                if (pageListener != null)
                    pageListener.onRightClick();
                break;
            default:
                break;
        }
    }

    protected abstract void initViews(View itemView, Bundle savedInstanceState);

    protected abstract String getTitle();

    @LayoutRes
    protected abstract int getLayoutId();

    protected abstract boolean hasTopBar();
}
