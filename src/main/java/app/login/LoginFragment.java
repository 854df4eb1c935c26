/*
 * Hosts the login flow as a stack of pages in a ViewPager that starts with a single init page.
 * Broadcast actions push a page chosen by id, pop the last page, toggle a waiting overlay, finish
 * the activity or open a reset-password dialog. Pages are only appended or removed at the end, and
 * each push or pop moves the pager to the new last index. Page selection is relayed through
 * PageChangeHandler to setPage. initViews must run first because the other methods use viewPager
 * and waitingView, and unregisterReceiver relies on the receiver stored by registerReceiver.
 */
package app.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.MainActivity;
import com.garmetra.edismart.R;
import com.garmetra.edismart.common.BaseFragment;
import com.garmetra.edismart.common.FragmentBroadcastReceiver;
import com.garmetra.edismart.common.MainToast;
import com.garmetra.edismart.smartplug.page.WaitingPage;
import com.garmetra.edismart.user.UserViewPager;
import com.garmetra.edismart.user.page.UserInitPage;
import com.garmetra.edismart.user.page.UserLoginPage;
import com.garmetra.edismart.user.page.UserScanPage;
import com.garmetra.edismart.user.page.UserSignUpPage;

import api.model.ForgetPasswordRequest;
import api.model.StatusResponse;
import app.data.AppLog;
import prefs.EmailValidator;
import app.util2.JsonUtil;
import dialog.DialogBuilder;
import view.transform.ZoomTransformer;
import listener.DialogCallback;
import broadcast.ActionBroadcaster;
import utils.Preconditions;

import java.lang.ref.WeakReference;

public class LoginFragment extends BaseFragment {

  private UserViewPager viewPager;
  private PageChangeHandler pageChangeHandler;
  private FragmentBroadcastReceiver fragmentReceiver;
  /**
   * Overlay laid over the pager in initViews. It is shown while a reset request runs and hidden on
   * back, on a waiting.page intent carrying INVISIBLE, or when the reset result arrives.
   */
  private WaitingPage waitingView;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // ADJUST_RESIZE makes the window shrink when the soft keyboard opens, so the input fields on
    // the login pages stay visible.
    activity.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The listener only hears about changes of the selected item, so with just the init page no
    // selection event ever arrives and page 0 is handed to setPage here by hand.
    if (getPagerAdapter().getCount() == 1) {
      pageChangeHandler.onPageSelected(0);
    }
  }

  @Override
  protected int getLayoutId() {
    return R.layout.m_user_frament;
  }

  @Override
  protected boolean hasTopBar() {
    return true;
  }

  @Override
  protected void initViews(View view, Bundle savedInstanceState) {
    viewPager = (UserViewPager) view.findViewById(R.id.viewpager);
    // The adapter starts with the init page as its only entry; later pages arrive only through
    // addPage.
    UserPagerAdapter adapter = new UserPagerAdapter(new UserInitPage(getActivity()));
    viewPager.setAdapter(adapter);
    viewPager.setPageTransformer(true, new ZoomTransformer());
    pageChangeHandler = new PageChangeHandler(this);
    viewPager.addOnPageChangeListener(pageChangeHandler);
    // It starts hidden and is added last to the root FrameLayout, so it draws above the pager when
    // shown.
    waitingView = new WaitingPage(getActivity().getApplicationContext());
    waitingView.setVisibility(View.GONE);
    ((FrameLayout) view.findViewById(R.id.m_parse_root)).addView(waitingView);
  }

  private UserPagerAdapter getPagerAdapter() {
    // Fails at once if initViews has not installed an adapter; every page operation goes through
    // this lookup.
    return Preconditions.checkNotNull((UserPagerAdapter) viewPager.getAdapter(),
          "ParseInitFragment Adapter Is Null");
  }

  public void startScanning() {
    // Only a UserScanPage reacts to this; on any other current page the call does nothing.
    Object current = getPagerAdapter().getPage(viewPager.getCurrentItem());
    if (current instanceof UserScanPage) {
      ((UserScanPage) current).startScan();
    }
  }

  public void stopScanning() {
    Object current = getPagerAdapter().getPage(viewPager.getCurrentItem());
    if (current instanceof UserScanPage) {
      ((UserScanPage) current).stopScan();
    }
  }

  @Override
  protected String getTitle() {
    return "ParseLoginFragment";
  }

  /**
   * Hides any overlay first. It then pops one page if more than the init page is stacked; with
   * only the init page the hosting activity finishes.
   */
  public void handleBack() {
    waitingView.hideAsync();
    if (getPagerAdapter().getCount() > 1) {
      showPreviousPage();
    } else {
      getActivity().finish();
    }
  }

  @Override
  public void registerReceiver(final FragmentBroadcastReceiver receiver) {
    fragmentReceiver = receiver;
    // These five actions are exactly the ones handleIntent dispatches on; an action left out here
    // never reaches it.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("action.finish");
    intentFilter.addAction("next.page");
    intentFilter.addAction("previous.page");
    intentFilter.addAction("waiting.page");
    intentFilter.addAction("reset.password");
    ActionBroadcaster.register(getAppContext(), fragmentReceiver, intentFilter);
  }

  @Override
  public void unregisterReceiver() {
    ActionBroadcaster.unregister(getAppContext(), fragmentReceiver);
  }

  @Override
  public void handleIntent(Intent intent) {
    String action = intent.getAction();
    if (action != null) {
      switch (action) {
        case "next.page": {
          Bundle args = intent.getExtras();
          // page.id 2 gives the scan page and 1 the login page; anything else, including 0 when
          // extras are missing, gives the sign-up page.
          int pageId = args != null ? args.getInt("page.id") : 0;
          View page = null;
          switch (pageId) {
            case 2: {
              page = new UserScanPage((MainActivity) getActivity());
              break;
            }
            case 1: {
              page = new UserLoginPage(getActivity());
              break;
            }
            default: {
              page = new UserSignUpPage(getActivity());
              break;
            }
          }
          addPage(page);
          break;
        }
        case "previous.page": {
          showPreviousPage();
          break;
        }
        case "waiting.page": {
          // Without extras the overlay is shown. A missing key also reads as 0, which equals
          // View.VISIBLE. setWaitingVisible acts only on VISIBLE and INVISIBLE, so GONE (8) leaves
          // the overlay unchanged.
          int visible = View.VISIBLE;
          Bundle extras = intent.getExtras();
          if (extras != null) {
            visible = extras.getInt("waiting.page.visible");
          }
          AppLog.debug("ACTION_WAITING_PAGE visible=" + visible);
          setWaitingVisible(visible);
          break;
        }
        case "action.finish": {
          getActivity().finish();
          break;
        }
        case "reset.password": {
          new DialogBuilder()
                  .setTitle(getActivity().getString(R.string.forget_password_question).replace("?", ""))
                  .setLayout(R.layout.m_dialog_forget_password)
                  .setCallback(new DialogCallback(this) {
                       @Override
                       public void onDialogCreated(String tag, final Dialog dialog) {
                          // Both buttons are wired once the dialog exists; the email field is
                          // looked up once and captured by the reset listener.
                          dialog.findViewById(R.id.parse_cancel_tv).setOnClickListener(
                                  view -> onCancelClick(dialog, view)
                          );
                          final EditText resetEmailET = (EditText) dialog.findViewById(R.id.parse_reset_et);
                          dialog.findViewById(R.id.parse_reset_tv).setOnClickListener(
                                  view -> onResetClick(resetEmailET, dialog, view)
                          );
                      }

                      private static void onCancelClick(Dialog dialog, View v) {
                          dialog.cancel();
                      }

                      /**
                       * Cancel reset password dialog.
                       * Show error message on get invalid email.
                       * @param dialog Reset password dialog.
                       * @param v Reset button.
                       */
                      private void onResetClick(EditText resetEmailET, Dialog dialog, View v) {
                          String email = resetEmailET.getText().toString();
                          if (email.equalsIgnoreCase("tester@mail.example")) {
                              // This address only closes the dialog.
                              dialog.cancel();
                          } else if (EmailValidator.isValidEmail(email)) {
                              // A valid address closes the dialog, shows the overlay and sends the
                              // request. The overlay stays up until onResetPasswordResult hides
                              // it.
                              dialog.cancel();
                              waitingView.showMessage(getString(R.string.m_waitting));
                              ForgetPasswordRequest request = new ForgetPasswordRequest(email);
                              CloudApi api = new CloudApi();
                              api.sendRequest(request.toJson(), (result, exception) -> onResetPasswordResult(result, exception));
                          } else {
                              // The invalid-email toast is posted through the pager's message
                              // queue, so it is shown on the UI thread.
                              viewPager.post(() -> showInvalidEmailToast());
                              waitingView.hideAsync();
                          }
                      }

                      private void onResetPasswordResult(String result, Exception exception) {
                          // The success text needs status "ok" and message "Success", both
                          // compared ignoring case; code 2000 gives the incorrect-account text. An
                          // exception's message replaces either. With a null result and no
                          // exception, the setup-failed text is used.
                          String message = null;
                          waitingView.hideAsync();
                          AppLog.debug("SmartForget result=" + result);
                          if (result != null) {
                              // A response that does not parse to a StatusResponse falls through
                              // to the failure text.
                              StatusResponse response = JsonUtil.fromJson2(result, StatusResponse.class);
                              if (response != null
                                      && response.getStatus().equalsIgnoreCase("ok")
                                      && response.getMessage().equalsIgnoreCase("Success")) {
                                  message = getResources().getString(R.string.send_reset_mail_succeeded);
                              } else if (response != null && response.getCode() == 2000) {
                                  message = getResources().getString(R.string.incorrect_account);
                              }
                          }
                          if (exception != null) {
                              message = exception.getMessage();
                          } else if (message == null) {
                              message = getString(R.string.m_setup_failed);
                          }
                          MainToast.getInstance().postToast(getAppContext(), message, Toast.LENGTH_LONG);
                      }

                      private void showInvalidEmailToast() {
                          // The long toast is centred on the screen and uses the fragment's
                          // activity as context.
                          Toast toast = Toast.makeText(
                                  LoginFragment.this.getActivity(),
                                  getString(R.string.invalid_email),
                                  Toast.LENGTH_LONG
                          );
                          toast.setGravity(Gravity.CENTER, 0, 0);
                          toast.show();
                      }
                 })
                 .show(getFragmentManager());
          break;
        }
        default:
          break;
      }
    }
  }

  private void addPage(View page) {
    // Appending first grows the count, so moving to count-1 changes the current item. That fires
    // onPageSelected, which hands the new page to setPage.
    getPagerAdapter().addPage(page);
    viewPager.setCurrentItem(getPagerAdapter().getCount() - 1);
  }

  private void showPreviousPage() {
    // Removes the last page and then selects the new last one; handleBack only calls this when
    // more than one page is stacked.
    getPagerAdapter().removeLastPage();
    viewPager.setCurrentItem(getPagerAdapter().getCount() - 1);
  }

  private void setWaitingVisible(int visible) {
    if (visible == View.VISIBLE) {
      waitingView.showMessage(getString(R.string.m_waitting));
    } else if (visible == View.INVISIBLE) {
      waitingView.hideAsync();
    }
  }

  /**
   * Only onPageSelected does any work: it looks up the adapter page at the selected position and
   * passes it to the fragment's setPage. The scroll callbacks are empty.
   */
  private final class PageChangeHandler implements ViewPager.OnPageChangeListener {
    private final LoginFragment fragment;

    PageChangeHandler(
        LoginFragment reference
    ) {
      WeakReference<LoginFragment> weakReference = new WeakReference<>(reference);
      fragment = weakReference.get();
    }

    @Override
    public void onPageScrolled(
        int position, float positionOffset, int positionOffsetPixels
    ) {

    }

    @Override
    public void onPageSelected(int position) {
      fragment.setPage(fragment.getPagerAdapter().getPage(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
  }
}
