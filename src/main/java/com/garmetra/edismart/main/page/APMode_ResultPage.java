/*
 * Shows the outcome of AP mode setup and sends a broadcast action when its button is pressed.
 * setResult stores the result code, picks the device image from the device type, and fills the
 * title, message, images and button label for each handled code. onClick later reads the stored
 * code to choose which action to send through ActionBroadcaster, so setResult is expected to run
 * before the button is used. For a code setResult does not handle, the page keeps the texts and
 * visibility from the previous call or the layout, and only the button label is reset.
 */
package com.garmetra.edismart.main.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.edismart.R;

import broadcast.ActionBroadcaster;

public class APMode_ResultPage extends FrameLayout implements View.OnClickListener{

    private ImageView devImageBig;
    private LinearLayout photoLayout;
    private ImageView devImage;
    private ImageView routerLinkImage;
    private ImageView internetLinkImage;
    private TextView resultTitle;
    private TextView messageText;
    private Button retryButton;
	/**
	 * Holds the code from the last setResult call; it is 0 until then, so a click before any
	 * setResult sends the plain retry action.
	 */
	private int result = 0;
    public APMode_ResultPage(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.m_ap_mode_result_page, this, true);

        devImageBig = findViewById(R.id.m_ap_mode_result_img_dev_big);
        photoLayout = findViewById(R.id.m_ap_mode_result_lay_photo);
        devImage = findViewById(R.id.m_ap_mode_result_img_dev);
        routerLinkImage = findViewById(R.id.m_ap_mode_result_img_link_router);
        internetLinkImage = findViewById(R.id.m_ap_mode_result_img_link_internet);
        resultTitle = findViewById(R.id.m_ap_mode_result_txt_Result);
        messageText = findViewById(R.id.m_ap_mode_result_txt_message);
        retryButton = findViewById(R.id.m_ap_mode_retry_button);
        retryButton.setOnClickListener(this);
    }

    /**
     * Device type 2 selects the orange smart plug image, and any other type selects the m_live
     * image, for both the large image and the one in the photo row.
     */
    public void setResult(int nDevType, int nResult){
		result = nResult;
		if(nDevType == 2){
            devImageBig.setImageResource(R.drawable.m_smartplug_orange);
            devImage.setImageResource(R.drawable.m_smartplug_orange);
        } else {
            devImageBig.setImageResource(R.drawable.m_live);
            devImage.setImageResource(R.drawable.m_live);
        }

		// The label is reset first so codes that set no label of their own get the try-again text;
		// codes 201, 202 and 203 replace it with OK.
		retryButton.setText(R.string.m_ap_mode_result_try_again);
		// Code 0 is the only branch with the success title: it shows the large device image alone
		// and hides the retry button. Each other handled code swaps in the photo row instead.
		if(nResult == 0){
			resultTitle.setText(getContext().getString(R.string.m_setup_success));
			messageText.setText(getContext().getString(R.string.m_ap_mode_success));
            devImageBig.setVisibility(View.VISIBLE);
            photoLayout.setVisibility(View.INVISIBLE);
            retryButton.setVisibility(View.INVISIBLE);
        } else if(nResult == 2){
            resultTitle.setText(getContext().getString(R.string.m_setup_failed));
            messageText.setText(getContext().getString(R.string.m_ap_mode_no_internet));
            devImageBig.setVisibility(View.INVISIBLE);
            photoLayout.setVisibility(View.VISIBLE);
            routerLinkImage.setVisibility(View.INVISIBLE);
            internetLinkImage.setVisibility(View.VISIBLE);
        } else if(nResult == 4){
            resultTitle.setText(getContext().getString(R.string.m_setup_failed));
            messageText.setText(getContext().getString(R.string.m_ap_mode_password_error));
            devImageBig.setVisibility(View.INVISIBLE);
            photoLayout.setVisibility(View.VISIBLE);
            routerLinkImage.setVisibility(View.VISIBLE);
            internetLinkImage.setVisibility(View.VISIBLE);
        } else if(nResult == 6){
            resultTitle.setText(getContext().getString(R.string.m_setup_failed));
            messageText.setText(getContext().getString(R.string.m_ap_mode_static_ip));
            devImageBig.setVisibility(View.INVISIBLE);
            photoLayout.setVisibility(View.VISIBLE);
            routerLinkImage.setVisibility(View.VISIBLE);
            internetLinkImage.setVisibility(View.VISIBLE);
        } else if(nResult == 200){
            resultTitle.setText(getContext().getString(R.string.m_setup_failed));
            messageText.setText(getContext().getString(R.string.m_ap_mode_password_error));
            devImageBig.setVisibility(View.INVISIBLE);
            photoLayout.setVisibility(View.VISIBLE);
            routerLinkImage.setVisibility(View.VISIBLE);
            internetLinkImage.setVisibility(View.VISIBLE);
        } else if(nResult == 201){
            resultTitle.setText(getContext().getString(R.string.m_setup_failed));
            messageText.setText("");
            devImageBig.setVisibility(View.INVISIBLE);
            photoLayout.setVisibility(View.VISIBLE);
            routerLinkImage.setVisibility(View.VISIBLE);
            internetLinkImage.setVisibility(View.VISIBLE);
            retryButton.setText(R.string.m_ok);
        }else if(nResult == 202){
            resultTitle.setText(getContext().getString(R.string.m_setup_failed));
            messageText.setText(getContext().getString(R.string.duplicated_device));
            devImageBig.setVisibility(View.INVISIBLE);
            photoLayout.setVisibility(View.VISIBLE);
            routerLinkImage.setVisibility(View.VISIBLE);
            internetLinkImage.setVisibility(View.VISIBLE);
            retryButton.setText(R.string.m_ok);
        }else if(nResult == 203){
			resultTitle.setText(getContext().getString(R.string.m_setup_failed));
			messageText.setText(getContext().getString(R.string.gw_ap_mode_failure));
            devImageBig.setVisibility(View.INVISIBLE);
            photoLayout.setVisibility(View.VISIBLE);
            routerLinkImage.setVisibility(View.VISIBLE);
            internetLinkImage.setVisibility(View.VISIBLE);
			retryButton.setText(R.string.m_ok);
        }
    }

	public int getResult() {
		return result;
	}

	/**
	 * The action depends only on the stored code, not on the clicked view; the retry button is the
	 * only view this class registers as a listener.
	 */
	@Override
	public void onClick(View v) {
		// Code 201 sends the server-retry action; this check is separate from the if-else chain
		// that follows.
		if(result == 201){
			ActionBroadcaster.forAction("com.garmetra.edilife.mainframe.callback.action.retry.server")
					.send(getContext());
		}
		// Code 2 asks for an AP scan retry, and codes 202 and 203 send the back-to-add action; any
		// other code, including 0, sends the plain retry action.
		if(result == 2) {
			ActionBroadcaster.forAction("com.garmetra.edilife.mainframe.callback.action.ap.scan.retry")
					.send(getContext());
		} else if(result == 203 || result == 202){
			ActionBroadcaster.forAction("com.garmetra.edilife.addfragment.callback.action.backadd")
					.send(getContext());
		}else {
			ActionBroadcaster.forAction("com.garmetra.edilife.mainframe.callback.action.retry")
					.send(getContext());
		}
	}
}
