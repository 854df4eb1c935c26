/*
 * Builds and runs the e-mail notification settings page of a plug. The page has a master
 * notification switch, alarm and report toggles, a provider spinner and four sender tables: three
 * presets and a manual SMTP form. loadSettings copies the controller's cached NotifyConfig and the
 * DeviceConfig budgets into fields and widgets, and clicks and dialog callbacks then change those
 * fields. submitSettings validates the table picked in the provider spinner and sends one of three
 * payloads through the device driver: a test mail, a reduced save for one model family, or the
 * full save with budgets. copyToPlugData writes the last save payload back into the controller
 * cache, and applySettings compares the last test payload with the loaded values to decide whether
 * to offer a save.
 */
package com.garmetra.edismart.smartplug.page;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmetra.edismart.R;
import com.garmetra.edismart.smartplug.widget.CustomImageButton;

import java.math.BigDecimal;

import app.config.NotifyConfig;
import app.config.SmtpConfig;
import legacy.LegacyMailData;
import app.config.model.SettingsConfig;
import app.data.DeviceConfig;
import app.dialog.DialogActionCallback;
import app.dialog.DialogResultListener;
import app.dialog.MainFragment2;
import app.ui.SpinnerNameAdapter;
import app.util2.AppUtil;
import app.util2.CryptoHelper;
import app.util2.DialogHelper;

/**
 * Page view that is also its own click listener and the callback for the dialogs it opens through
 * DialogHelper; it tells those dialogs apart by their tag strings "priceYesNo", "changePass" and
 * "yesno".
 */
public class EmailNotifyPage extends BasePage implements View.OnClickListener, DialogActionCallback, DialogResultListener, BasePage.DataPage {

    // UI
    private ImageButton notifySwitch;
    /**
     * Manual SMTP table; its password field and show-password button are handled apart from the
     * three preset tables.
     */
    private View userTable;
    /**
     * Password field that the password dialog writes into. setupPasswordVisibility and
     * setupSslSpinner both reassign it, so it points at the field of the table set up most
     * recently.
     */
    private TextView passwordView;
    /**
     * Authentication toggle in the manual table; its state lives in authenEnabled.
     */
    private ImageButton authenButton;
    private ImageButton showPwButton;
    /**
     * Host fragment that supplies the device controller (cached settings), the device driver
     * (requests), the title and toolbar buttons, and the fragment manager used for every dialog.
     */
    private MainFragment2 fragmentHost;

    // Variables
    private boolean gmailShowPw = false;
    /**
     * Show-password state for the manual table; the three preset tables share gmailShowPw instead.
     */
    private boolean userShowPw = false;
    /**
     * Loaded from storage.auth and flipped by the authen button; only the manual table submits it,
     * while the presets always send authentication on.
     */
    private boolean authenEnabled = false;

    // Data model
    private SettingsConfig mailData;
    /**
     * Last reduced payload sent for the legacy model family; while it is non-null, copyToPlugData
     * uses it in preference to mailData.
     */
    private LegacyMailData legacyMailData;
    /**
     * Last test payload; it stays null until a submitSettings(true) call passes validation, and
     * hasSettingsChanged reads it.
     */
    private SmtpConfig testMailData;

    // State variables
    private boolean notifyEnabled;
    /**
     * These toggle states are loaded by loadSettings, flipped in onClick, drawn by
     * setupAlarmSwitches, and sent only when submitSettings builds a save payload.
     */
    private boolean actionAlarmOn;
    private boolean dailyUsageAlarmOn;
    private boolean weeklyUsageAlarmOn;
    private boolean monthUsageAlarmOn;
    private boolean dailyReportOn;
    private boolean weeklyReportOn;
    private boolean monthReportOn;
    private boolean reconnectOn;

    // User input
    private int usageType;
    /**
     * Budget limits from DeviceConfig, rounded by AppUtil.roundMoney; a value confirmed in the
     * price dialog replaces one of them, and a zero value is left out of the save payload.
     */
    private BigDecimal dailyUsagePrice;
    private BigDecimal weeklyUsagePrice;
    private BigDecimal monthUsagePrice;
    /**
     * Stored connection values; after loadSettings the string ones are never null.
     * setupServiceSpinner and hasSettingsChanged compare against these fields, not against the
     * widgets.
     */
    private String smtpServer;
    private String senderAddress;
    private String authName;
    private String authPassword;
    private String recipient;
    /**
     * A value of -1 means no stored port, and loadSettings then leaves the port field empty.
     */
    private int smtpPort;
    /**
     * Used directly as the position in the security spinner, whose entries are the none, SSL and
     * TLS strings in that order.
     */
    private int sslType;

    /**
     * Model name from DeviceConfig; the legacy-model check is a substring match on it, which the
     * empty default never satisfies.
     */
    private String modelName = "";
    /**
     * Set when the save prompt is shown; only the public accessors read or clear it.
     */
    private boolean showSaveMailDialog = false;

    /**
     * Inflates with the application context of the host's activity rather than the activity
     * itself. The fragment must already be attached, because getActivity() is dereferenced here.
     */
    public EmailNotifyPage(MainFragment2 fragment) {
        super(fragment.getActivity()
            .getApplicationContext());
        fragmentHost = fragment;

        init();
    }

    private void init() {
        inflateViews();
    }

    /**
     * Order matters here. The layout must be inflated before any lookup. loadSettings must run
     * before setupServiceSpinner, which calls isEmpty on smtpServer, senderAddress and recipient
     * and needs them non-null. updateRowVisibility runs last because it depends on notifyEnabled
     * and modelName, which loadSettings sets.
     */
    public void inflateViews() {
        LayoutInflater.from(getContext())
            .inflate(R.layout.sp_mailnotify_page, this, true);

        notifySwitch = findViewById(R.id.sp_emailnotify_notify_switch);
        userTable = findViewById(R.id.sp_emailnotify_user_table);
        authenButton = findViewById(R.id.authen);
        // This is the manual table's button; each preset table's button gets its own listener in
        // setupPasswordVisibility.
        showPwButton = userTable.findViewById(R.id.sp_email_show_pw_button);

        setupSwitches();
        loadSettings();
        setupServiceSpinner();
        initProviderTables();

        notifySwitch.setOnClickListener(this);
        userTable.setOnClickListener(this);
        authenButton.setOnClickListener(this);
        showPwButton.setOnClickListener(this);

        updateRowVisibility();
    }

    /**
     * Reads the controller's cached NotifyConfig on every call, so a refresh after the cache
     * changes reloads everything. String values missing from storage become empty strings, and the
     * stored username and password pass through CryptoHelper's decoder before use.
     */
    public void loadSettings() {
        modelName = DeviceConfig.getInstance().model;

        // Each flag is stored as an int and converted with AppUtil.intToBoolean.
        notifyEnabled = AppUtil.intToBoolean(fragmentHost.getDeviceController()
            .getMailNotifyData().storage.notifyEnable);
        actionAlarmOn = AppUtil.intToBoolean(fragmentHost.getDeviceController()
            .getMailNotifyData().storage.toggleNotifyEnable);
        dailyUsageAlarmOn = AppUtil.intToBoolean(fragmentHost.getDeviceController()
            .getMailNotifyData().events.dayBudgetNotify);
        weeklyUsageAlarmOn = AppUtil.intToBoolean(fragmentHost.getDeviceController()
            .getMailNotifyData().events.weekBudgetNotify);
        monthUsageAlarmOn = AppUtil.intToBoolean(fragmentHost.getDeviceController()
            .getMailNotifyData().events.monthBudgetNotify);
        dailyReportOn = AppUtil.intToBoolean(fragmentHost.getDeviceController()
            .getMailNotifyData().storage.reportDayNotifyEnable);
        weeklyReportOn = AppUtil.intToBoolean(fragmentHost.getDeviceController()
            .getMailNotifyData().storage.reportWeekNotifyEnable);
        monthReportOn = AppUtil.intToBoolean(fragmentHost.getDeviceController()
            .getMailNotifyData().storage.reportMonthNotifyEnable);
        reconnectOn = AppUtil.intToBoolean(fragmentHost.getDeviceController()
            .getMailNotifyData().events.reconnectNotify);
        smtpServer = fragmentHost.getDeviceController().getMailNotifyData().storage.server;
        if (smtpServer == null) {
            smtpServer = "";
        }
        // The budget limits come from DeviceConfig, not from the NotifyConfig upper limits that
        // checkUsagePrice reads.
        dailyUsagePrice = AppUtil.roundMoney(DeviceConfig.getInstance().dayBudgetLimit);
        weeklyUsagePrice = AppUtil.roundMoney(DeviceConfig.getInstance().weekBudgetLimit);
        monthUsagePrice = AppUtil.roundMoney(DeviceConfig.getInstance().monthBudgetLimit);
        senderAddress = fragmentHost.getDeviceController().getMailNotifyData().storage.returnAddress;
        if (senderAddress == null) {
            senderAddress = "";
        }
        // The stored credentials are encoded; they are decoded here and encoded again by
        // submitSettings before sending.
        CryptoHelper.Decoder decoder = CryptoHelper.getDecoder();
        String savedAuthName = fragmentHost.getDeviceController()
            .getMailNotifyData().storage.username;
        if (savedAuthName != null)
        {
            authName = new String(decoder.decode(savedAuthName));
        }
        else
        {
            authName = "";
        }
        String password =   fragmentHost.getDeviceController()
            .getMailNotifyData().storage.password;
        if (password != null) {
            authPassword = new String(decoder.decode(password));
        } else {
            authPassword = "";
        }
        recipient = fragmentHost.getDeviceController().getMailNotifyData().storage.recipient;
        if (recipient == null) {
            recipient = "";
        }
        // The port and security type are taken as stored, with no range check.
        smtpPort = fragmentHost.getDeviceController().getMailNotifyData().storage.port;
        sslType = fragmentHost.getDeviceController().getMailNotifyData().storage.useSsl;
        authenEnabled = AppUtil.intToBoolean(fragmentHost.getDeviceController()
            .getMailNotifyData().storage.auth);
        // Only the preset table whose domain resource string occurs in the sender address gets the
        // address and password; the manual table further down is always filled.
        View _gmail = findViewById(R.id.sp_emailnotify_gmail_table);
        View _hot = findViewById(R.id.sp_emailnotify_hotmail_table);
        View _yahoo = findViewById(R.id.sp_emailnotify_yahoo_table);
        View _user = findViewById(R.id.sp_emailnotify_user_table);

        // Every table's password field opens the password dialog when clicked.
        _gmail.findViewById(R.id.sp_email_password)
            .setOnClickListener(this);
        _yahoo.findViewById(R.id.sp_email_password)
            .setOnClickListener(this);
        _hot.findViewById(R.id.sp_email_password)
            .setOnClickListener(this);
        _user.findViewById(R.id.sp_email_password)
            .setOnClickListener(this);

        if (senderAddress != null) {
            if (!senderAddress.isEmpty()) {
                // Domains are tested in the order gmail_com, hotmail_com, yahoo_com and the first
                // match wins; a sender that matches none fills no preset table.
                if (senderAddress.contains(getResources().getString(R.string.gmail_com))) {
                    ((EditText) _gmail.findViewById(R.id.sp_email_addr)).setText(senderAddress);
                    if (authPassword != null) {
                        ((TextView) _gmail.findViewById(R.id.sp_email_password)).setText(authPassword);
                    }
                } else if (senderAddress.contains(getResources().getString(R.string.hotmail_com))) {
                    ((EditText) _hot.findViewById(R.id.sp_email_addr)).setText(senderAddress);
                    if (authPassword != null) {
                        ((TextView) _hot.findViewById(R.id.sp_email_password)).setText(authPassword);
                    }
                } else if (senderAddress.contains(getResources().getString(R.string.yahoo_com))) {
                    ((EditText) _yahoo.findViewById(R.id.sp_email_addr)).setText(senderAddress);
                    if (authPassword != null) {
                        ((TextView) _yahoo.findViewById(R.id.sp_email_password)).setText(authPassword);
                    }
                }
            } else {
                // With no stored sender, focusing the Gmail address field moves the cursor to
                // position 0, before any text the field holds.
                _gmail.findViewById(R.id.sp_email_addr)
                    .setOnFocusChangeListener(new OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            if (hasFocus) {
                                ((EditText) view).setSelection(0);
                            }

                        }
                    });
            }
        }

        ((EditText) _user.findViewById(R.id.smtp_server)).setText(smtpServer);
        // With -1 the port field stays empty, and submitting the manual form without typing a port
        // then fails the port parse.
        if (smtpPort != -1) {
            ((EditText) _user.findViewById(R.id.smtp_server_port)).setText("" + smtpPort);
        }
        if (recipient != null) {
            ((EditText) _user.findViewById(R.id.recipient)).setText(recipient);
        }
        if (senderAddress != null) {
            ((EditText) _user.findViewById(R.id.sp_email_addr)).setText(senderAddress);
        }

        if (authenEnabled) {
            ((ImageButton) _user.findViewById(R.id.authen)).setImageResource(R.drawable.m_on);
        } else {
            ((ImageButton) _user.findViewById(R.id.authen)).setImageResource(R.drawable.m_off);
        }
        if (authName != null) {
            ((TextView) _user.findViewById(R.id.account)).setText(authName);
        }
        if (authPassword != null) {
            ((TextView) _user.findViewById(R.id.sp_email_password)).setText(authPassword);
        }
    }

    /**
     * Reloads from the controller cache and rebuilds both spinners, replacing their adapters and
     * listeners each time.
     */
    @Override
    public void refresh() {
        loadSettings();
        setupServiceSpinner();
        initProviderTables();

        updateRowVisibility();
    }

    /**
     * Sends the current form as a real save each time the page starts. It shows the same
     * validation dialogs as a manual save and returns early if the selected table fails
     * validation.
     */
    @Override
    public void onStart() {
        submitSettings(false);
    }

    @Override
    public void onStop() {
    }

    /**
     * Going back is done by sending a broadcast with the previous-page action string, not by
     * popping the fragment.
     */
    @Override
    public void onBack() {
        AppUtil.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
    }

    @Override
    public void setTitle() {
        AppUtil.fadeTextResource(fragmentHost.titleText, R.string.sp_title_notifications);
    }

    /**
     * Shows the save button on the right and hides the edit button, keeping the edit button's
     * current image.
     */
    @Override
    public void setBtnStyle(int mode) {
        AppUtil.updateButtonImage(fragmentHost.rightButton, R.drawable.sp_save, View.VISIBLE, mode);
        AppUtil.updateButtonImage(fragmentHost.editButton, fragmentHost.editButton.getImageResource(), View.GONE, mode);
    }


    /**
     * The entry order fixes the positions used everywhere else: 0 Gmail, 1 Yahoo, 2 Hotmail, 3
     * manual. submitSettings and getCurrentAddress switch on the same numbers.
     */
    private void setupServiceSpinner() {
        Spinner spinner = findViewById(R.id.sp_emailnotify_setting_mail_vice);
        String[] mList = { getContext().getResources()
            .getString(R.string.mail_vice_gmail), getContext().getResources()
            .getString(R.string.setting_camera_email_service_provider_yahoo), getContext().getResources()
            .getString(R.string.setting_camera_email_service_provider_hotmail), getContext().getResources()
            .getString(R.string.settings_notify_manual) };
        SpinnerNameAdapter adapter = new SpinnerNameAdapter(mList);
        spinner.setAdapter(adapter);

        // A preset is chosen only when the server, the sender's domain and the recipient all match
        // what a preset save produces, where the recipient equals the sender. For example, server
        // smtp.gmail.com with a recipient that differs from the sender falls through to position
        // 3, the manual form.
        if (smtpServer.isEmpty()) {
            // set default smtp server
            ((Spinner) findViewById(R.id.sp_emailnotify_setting_mail_vice)).setSelection(0);
        } else if (smtpServer.equalsIgnoreCase("smtp.gmail.com") && senderAddress.contains(getResources().getString(R.string.gmail_com)) && recipient.equals(senderAddress)) {
            ((Spinner) findViewById(R.id.sp_emailnotify_setting_mail_vice)).setSelection(0);
        } else if (smtpServer.equalsIgnoreCase("smtp.mail.yahoo.com") && senderAddress.contains(getResources().getString(R.string.yahoo_com)) && recipient.equals(senderAddress)) {
            ((Spinner) findViewById(R.id.sp_emailnotify_setting_mail_vice)).setSelection(1);
        } else if (smtpServer.equalsIgnoreCase("smtp.live.com") && senderAddress.contains(getResources().getString(R.string.hotmail_com)) && recipient.equals(senderAddress)) {
            ((Spinner) findViewById(R.id.sp_emailnotify_setting_mail_vice)).setSelection(2);
        } else {
            ((Spinner) findViewById(R.id.sp_emailnotify_setting_mail_vice)).setSelection(3);
        }

        // Selecting a position shows exactly one table and reapplies its password masking. The
        // manual case rebuilds the security spinner, which resets that spinner to the stored
        // sslType.
        spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView< ? > parent, View view, int position, long id) {
                View _gmail = findViewById(R.id.sp_emailnotify_gmail_table);
                View _hot = findViewById(R.id.sp_emailnotify_hotmail_table);
                View _yahoo = findViewById(R.id.sp_emailnotify_yahoo_table);
                View _user = findViewById(R.id.sp_emailnotify_user_table);

                switch (position) {
                    case 0:
                        _gmail.setVisibility(View.VISIBLE);
                        _hot.setVisibility(View.GONE);
                        _yahoo.setVisibility(View.GONE);
                        _user.setVisibility(View.GONE);
                        setupPasswordVisibility(findViewById(R.id.sp_emailnotify_gmail_table));
                        break;
                    case 1:
                        _gmail.setVisibility(View.GONE);
                        _hot.setVisibility(View.GONE);
                        _yahoo.setVisibility(View.VISIBLE);
                        _user.setVisibility(View.GONE);
                        setupPasswordVisibility(findViewById(R.id.sp_emailnotify_yahoo_table));
                        break;
                    case 2:
                        _gmail.setVisibility(View.GONE);
                        _hot.setVisibility(View.VISIBLE);
                        _yahoo.setVisibility(View.GONE);
                        _user.setVisibility(View.GONE);
                        setupPasswordVisibility(findViewById(R.id.sp_emailnotify_hotmail_table));
                        break;
                    default:
                        _gmail.setVisibility(View.GONE);
                        _hot.setVisibility(View.GONE);
                        _yahoo.setVisibility(View.GONE);
                        _user.setVisibility(View.VISIBLE);
                        setupSslSpinner();
                        break;
                }

            }

            @Override
            public void onNothingSelected(AdapterView< ? > parent) {
            }

        });

    }

    /**
     * Registers this page as the listener of the test-mail button and the eight toggle buttons;
     * the null check skips any toggle missing from the layout.
     */
    private void setupSwitches() {

        findViewById(R.id.sp_emailnotify_send_test_mail).setOnClickListener(this);
        // Lets the test-mail button take focus when touched.
        findViewById(R.id.sp_emailnotify_send_test_mail).setFocusableInTouchMode(true);

        int[] mImagebtn_ids = { R.id.sp_emailnotify_switch_action_alarm_switch, R.id.sp_emailnotify_daily_usage_alarm_switch, R.id.sp_emailnotify_weekly_usage_alarm_switch, R.id.sp_emailnotify_month_usage_alarm_switch, R.id.sp_emailnotify_daily_report_switch, R.id.sp_emailnotify_weekly_report_switch, R.id.sp_emailnotify_month_report_switch, R.id.sp_emailnotify_reconnect_switch };

        for (int i = 0; i < mImagebtn_ids.length; i++) {
            ImageButton _Imagebtn = (ImageButton) findViewById(mImagebtn_ids[i]);
            if (_Imagebtn != null) {
                _Imagebtn.setOnClickListener(this);
            }
        }
    }


    /**
     * Applies password masking to the three preset tables and builds the security spinner. It then
     * shows the Gmail table whatever the spinner position is, until the spinner's selection
     * callback switches tables.
     */
    private void initProviderTables() {
        View _gmail = findViewById(R.id.sp_emailnotify_gmail_table);
        View _hot = findViewById(R.id.sp_emailnotify_hotmail_table);
        View _yahoo = findViewById(R.id.sp_emailnotify_yahoo_table);
        View _user = findViewById(R.id.sp_emailnotify_user_table);

        setupPasswordVisibility(findViewById(R.id.sp_emailnotify_gmail_table));
        setupPasswordVisibility(findViewById(R.id.sp_emailnotify_hotmail_table));
        setupPasswordVisibility(findViewById(R.id.sp_emailnotify_yahoo_table));
        setupSslSpinner();
        _gmail.setVisibility(View.VISIBLE);
        _hot.setVisibility(View.GONE);
        _yahoo.setVisibility(View.GONE);
        _user.setVisibility(View.GONE);
    }


    /**
     * The master switch shows or hides the whole detail block. For the legacy model the budget and
     * report rows and their divider lines are hidden, which matches the reduced payload
     * submitSettings sends for that model.
     */
    private void updateRowVisibility() {
        if (notifyEnabled) {
            notifySwitch.setImageResource(R.drawable.m_on);
            findViewById(R.id.sp_emailnotify_notify_detail).setVisibility(View.VISIBLE);
        } else {
            notifySwitch.setImageResource(R.drawable.m_off);
            findViewById(R.id.sp_emailnotify_notify_detail).setVisibility(View.GONE);
        }
        if (modelName.contains("SP-1101W")) {
            findViewById(R.id.sp_emailnotify_daily_usage_alarm_row).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_weekly_usage_alarm_row).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_month_usage_alarm_row).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_daily_report_row).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_weekly_report_row).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_month_report_row).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_day_usage_alarm_line).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_weekly_usage_alarm_line).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_month_usage_alarm_line).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_day_report_line).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_weekly_report_line).setVisibility(View.GONE);
            findViewById(R.id.sp_emailnotify_month_report_line).setVisibility(View.GONE);
        } else {
            findViewById(R.id.sp_emailnotify_daily_usage_alarm_row).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_weekly_usage_alarm_row).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_month_usage_alarm_row).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_daily_report_row).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_weekly_report_row).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_month_report_row).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_day_usage_alarm_line).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_weekly_usage_alarm_line).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_month_usage_alarm_line).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_day_report_line).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_weekly_report_line).setVisibility(View.VISIBLE);
            findViewById(R.id.sp_emailnotify_month_report_line).setVisibility(View.VISIBLE);

        }

    }

    /**
     * Besides the security spinner, this restores the manual table's password masking from
     * userShowPw, redraws the authentication toggle and all alarm toggles, and points passwordView
     * at the manual table's password field.
     */
    private void setupSslSpinner() {
        passwordView = (TextView) userTable.findViewById(R.id.sp_email_password);
        if (userShowPw) {
            showPwButton.setImageResource(R.drawable.m_on);
            ((TextView) userTable.findViewById(R.id.sp_email_password))
                .setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            showPwButton.setImageResource(R.drawable.m_off);
            ((TextView) userTable.findViewById(R.id.sp_email_password))
                .setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        AppUtil.setToggleImage(authenEnabled, authenButton);

        Spinner spinner = findViewById(R.id.ssl_spinner);
        String[] mList = { getContext().getResources()
            .getString(R.string.security_type_none), getContext().getResources()
            .getString(R.string.security_type_sslss), getContext().getResources()
            .getString(R.string.security_type_tls) };
        SpinnerNameAdapter adapter = new SpinnerNameAdapter(mList);
        spinner.setAdapter(adapter);
        // sslType is used as the spinner position; because the listener is empty, the choice is
        // read only when submitSettings runs.
        spinner.setSelection(sslType);
        spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView< ? > parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView< ? > parent) {
            }

        });

        setupAlarmSwitches();
    }

    /**
     * Each call installs a new click listener that flips gmailShowPw and runs this method again
     * for the same table. The flag is shared, so turning it on in one preset table also applies to
     * the other preset tables the next time they are set up.
     */
    private void setupPasswordVisibility(View view) {
        // Points passwordView at this table's field, which is where the password dialog will write
        // next.
        passwordView = (TextView) view.findViewById(R.id.sp_email_password);
        ImageButton settings_show_pw_button = (ImageButton) view.findViewById(R.id.sp_email_show_pw_button);
        settings_show_pw_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                gmailShowPw = !gmailShowPw;
                setupPasswordVisibility(view);
            }
        });
        if (gmailShowPw) {
            settings_show_pw_button.setImageResource(R.drawable.m_on);
            passwordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            settings_show_pw_button.setImageResource(R.drawable.m_off);
            passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        setupAlarmSwitches();
    }


    /**
     * Returns true when the cached NotifyConfig upper limit for the type is positive (0 day, 1
     * week, any other value month), so onClick can flip the alarm at once. Otherwise it stores the
     * type in usageType and opens the price dialog; onDialogAction flips the alarm later, and only
     * if the dialog is confirmed with a value that parses.
     */
    private boolean checkUsagePrice(int type) {
        usageType = type;
        BigDecimal _value;

        switch (type) {
        case 0:
            _value = new BigDecimal(fragmentHost.getDeviceController().getMailNotifyData().events.dayBudgetUpperLimit);
            break;
        case 1:
            _value = new BigDecimal(fragmentHost.getDeviceController().getMailNotifyData().events.weekBudgetUpperLimit);
            break;
        default:
            _value = new BigDecimal(fragmentHost.getDeviceController().getMailNotifyData().events.monthBudgetUpperLimit);
            break;
        }
        // Example: a cached weekly limit of 0.0 gives a compareTo result of 0, so the dialog opens
        // and false is returned.
        if (_value.compareTo(new BigDecimal(0)) <= 0) {
            switch (type) {
            case 0:
                DialogHelper.showCustomDialog(this, R.string.sp_daily_usage, R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_input_usage_price, "priceYesNo", fragmentHost.getFragmentManager());
                break;
            case 1:
                DialogHelper.showCustomDialog(this, R.string.sp_week_usage, R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_input_usage_price, "priceYesNo", fragmentHost.getFragmentManager());
                break;
            case 2:
                DialogHelper.showCustomDialog(this, R.string.sp_month_usage, R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_input_usage_price, "priceYesNo", fragmentHost.getFragmentManager());
                break;
            // For a type outside 0 to 2 no dialog opens, but false is still returned.
            default:
                break;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Redraws all eight toggle images from the state fields without changing the fields; both
     * setup helpers call it so that a rebuilt table leaves the toggles consistent.
     */
    private void setupAlarmSwitches() {
        AppUtil.setToggleImage(actionAlarmOn, findViewById(R.id.sp_emailnotify_switch_action_alarm_switch));
        AppUtil.setToggleImage(dailyUsageAlarmOn, findViewById(R.id.sp_emailnotify_daily_usage_alarm_switch));
        AppUtil.setToggleImage(weeklyUsageAlarmOn, findViewById(R.id.sp_emailnotify_weekly_usage_alarm_switch));
        AppUtil.setToggleImage(monthUsageAlarmOn, findViewById(R.id.sp_emailnotify_month_usage_alarm_switch));
        AppUtil.setToggleImage(dailyReportOn, findViewById(R.id.sp_emailnotify_daily_report_switch));
        AppUtil.setToggleImage(weeklyReportOn, findViewById(R.id.sp_emailnotify_weekly_report_switch));
        AppUtil.setToggleImage(monthReportOn, findViewById(R.id.sp_emailnotify_month_report_switch));
        AppUtil.setToggleImage(reconnectOn, findViewById(R.id.sp_emailnotify_reconnect_switch));
    }


    /**
     * Collects the connection values from the table at the provider spinner's position and stops
     * with an error dialog at the first invalid field. It then sends a test payload when test is
     * true, or otherwise a save payload chosen by model name. When validation fails nothing is
     * sent and no payload field is replaced.
     */
    public void submitSettings(boolean test) {
        // user input
        String _ServerAddress;
        // Stays -1 unless a preset sets it or the manual port parses to a value other than -1.
        int _ServerPort = -1;
        String _Recipient, _Sender;
        int _ServerCertificate;
        boolean _ServerAuthEnable;
        String _ServerAuthName;
        String _ServerAuthPassword;

        int _position;
        String _Svalue;
        int _Ivalue;
        String[] _array;

        Spinner _spinner = findViewById(R.id.sp_emailnotify_setting_mail_vice);
        // Without the spinner there is no table position to read, so the save is refused.
        if (_spinner == null) {
            DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.error, fragmentHost.getFragmentManager());
            return;
        }
        _position = _spinner.getSelectedItemPosition();

        View _gmail = findViewById(R.id.sp_emailnotify_gmail_table);
        View _hot = findViewById(R.id.sp_emailnotify_hotmail_table);
        View _yahoo = findViewById(R.id.sp_emailnotify_yahoo_table);
        View _user = findViewById(R.id.sp_emailnotify_user_table);

        switch (_position) {
            case 0: // Gmail
                _Svalue = ((EditText) _gmail.findViewById(R.id.sp_email_addr)).getText().toString();
                if (!_Svalue.isEmpty()) {
                    // A leading @ is rejected separately because split("@") on "@host" gives two
                    // parts, the first empty, which would pass the length test.
                    if (_Svalue.charAt(0) == '@') {
                        DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.invalid_email, fragmentHost.getFragmentManager());
                        return;
                    }
                    // Exactly one @ is needed. "a@b" splits into two parts, while "a@b@c" gives
                    // three and "abc" gives one, so both are rejected; "a@" also gives one part,
                    // because split drops trailing empty strings.
                    _array = _Svalue.split("@");
                    if (_array.length != 2) {
                        DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.invalid_email, fragmentHost.getFragmentManager());
                        return;
                    }

                    // Preset values: the address serves as recipient, sender and account name,
                    // authentication is always on, and the security position is 1.
                    _ServerAddress = "smtp.gmail.com";
                    _ServerPort = 465;
                    _Recipient = _Svalue;
                    _Sender = _Svalue;
                    _ServerCertificate = 1;
                    _ServerAuthEnable = true;
                    _ServerAuthName = _Svalue;
                    _Svalue = ((TextView) _gmail.findViewById(R.id.sp_email_password)).getText().toString();
                    if (_Svalue.isEmpty()) {
                        DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.sp_add_plug_no_password, fragmentHost.getFragmentManager());
                        return;
                    }
                    _ServerAuthPassword = _Svalue;
                } else {
                    DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.setting_camera_email_fill_fields, fragmentHost.getFragmentManager());
                    return;
                }
                break;
            case 1: // yahoo
                _Svalue = ((EditText) _yahoo.findViewById(R.id.sp_email_addr)).getText().toString();
                if (!_Svalue.isEmpty()) {
                    if (_Svalue.charAt(0) == '@') {
                        DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.invalid_email, fragmentHost.getFragmentManager());
                        return;
                    }
                    _array = _Svalue.split("@");
                    if (_array.length != 2) {
                        DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.invalid_email, fragmentHost.getFragmentManager());
                        return;
                    }

                    _ServerAddress = "smtp.mail.yahoo.com";
                    _ServerPort = 465;
                    _Recipient = _Svalue;
                    _Sender = _Svalue;
                    _ServerCertificate = 1;
                    _ServerAuthEnable = true;
                    _ServerAuthName = _Svalue;
                    _Svalue = ((TextView) _yahoo.findViewById(R.id.sp_email_password)).getText().toString();
                    if (_Svalue.isEmpty()) {
                        DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.sp_add_plug_no_password, fragmentHost.getFragmentManager());
                        return;
                    }
                    _ServerAuthPassword = _Svalue;
                } else {
                    DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.setting_camera_email_fill_fields, fragmentHost.getFragmentManager());
                    return;
                }
                break;
            case 2: // Hotmail
                _Svalue = ((EditText) _hot.findViewById(R.id.sp_email_addr)).getText().toString();
                if (!_Svalue.isEmpty()) {
                    if (_Svalue.charAt(0) == '@') {
                        DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.invalid_email, fragmentHost.getFragmentManager());
                        return;
                    }
                    _array = _Svalue.split("@");
                    if (_array.length != 2) {
                        DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.invalid_email, fragmentHost.getFragmentManager());
                        return;
                    }

                    // Hotmail uses port 25 with security position 2, unlike the other presets,
                    // which use 465 with position 1.
                    _ServerAddress = "smtp.live.com";
                    _ServerPort = 25;
                    _Recipient = _Svalue;
                    _Sender = _Svalue;
                    _ServerCertificate = 2;
                    _ServerAuthEnable = true;
                    _ServerAuthName = _Svalue;
                    _Svalue = ((TextView) _hot.findViewById(R.id.sp_email_password)).getText().toString();
                    if (_Svalue.isEmpty()) {
                        DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.sp_add_plug_no_password, fragmentHost.getFragmentManager());
                        return;
                    }
                    _ServerAuthPassword = _Svalue;
                } else {
                    DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.setting_camera_email_fill_fields, fragmentHost.getFragmentManager());
                    return;
                }
                break;
            // Manual form: the server, port, recipient, sender, account and password are each
            // required; the security position and authEnabled are taken as they stand.
            default: // User
                _Svalue = ((EditText) _user.findViewById(R.id.smtp_server)).getText().toString();
                if (!_Svalue.isEmpty()) {
                    _ServerAddress = _Svalue;
                } else {
                    DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.setting_camera_email_fill_fields, fragmentHost.getFragmentManager());
                    return;
                }

                _Svalue = ((EditText) _user.findViewById(R.id.smtp_server_port)).getText().toString();
                // An empty or non-numeric port throws NumberFormatException and is reported as a
                // missing field.
                try {
                    _Ivalue = Integer.parseInt(_Svalue);
                } catch (NumberFormatException e) {
                    DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.setting_camera_email_fill_fields, fragmentHost.getFragmentManager());
                    return;
                }
                if (_Ivalue != -1) {
                    _ServerPort = _Ivalue;
                }

                _Svalue = ((EditText) _user.findViewById(R.id.recipient)).getText().toString();
                if (!_Svalue.isEmpty()) {
                    _Recipient = _Svalue;
                } else {
                    DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.setting_camera_email_fill_fields, fragmentHost.getFragmentManager());
                    return;
                }

                _Svalue = ((EditText) _user.findViewById(R.id.sp_email_addr)).getText().toString();
                if (!_Svalue.isEmpty()) {
                    _Sender = _Svalue;
                } else {
                    DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.setting_camera_email_fill_fields, fragmentHost.getFragmentManager());
                    return;
                }

                _Ivalue = ((Spinner) _user.findViewById(R.id.ssl_spinner)).getSelectedItemPosition();
                _ServerCertificate = _Ivalue;

                _ServerAuthEnable = authenEnabled;

                // The account name is required even when the authentication toggle is off.
                _Svalue = ((EditText) _user.findViewById(R.id.account)).getText().toString();
                if (!_Svalue.isEmpty()) {
                    _ServerAuthName = _Svalue;
                } else {
                    DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.setting_camera_email_fill_fields, fragmentHost.getFragmentManager());
                    return;
                }

                _Svalue = ((TextView) _user.findViewById(R.id.sp_email_password)).getText().toString();
                if (_Svalue.isEmpty()) {
                    DialogHelper.showMessageDialog(null, R.string.dialog_setup_failed_title, R.string.sp_add_plug_no_password, fragmentHost.getFragmentManager());
                    return;
                }
                _ServerAuthPassword = _Svalue;
                break;
        }

        // A test builds an SmtpConfig from the same values and sends it with a request from
        // buildDoRequest. It leaves mailData and legacyMailData alone, so copyToPlugData is not
        // affected.
        if (test) {
            testMailData = new SmtpConfig();
            testMailData.storage.smtpServer = _ServerAddress;
            testMailData.storage.smtpPort = _ServerPort;
            testMailData.storage.smtpRecipient = _Recipient;
            testMailData.storage.smtpReturnAddress = _Sender;
            testMailData.storage.smtpUseSsl = _ServerCertificate;
            testMailData.storage.smtpAuth = AppUtil.booleanToInt(_ServerAuthEnable);
            // Credentials are encoded from the strings' bytes in the platform default charset, the
            // reverse of the decoding in loadSettings.
            CryptoHelper.Encoder mEncode = CryptoHelper.getEncoder();
            testMailData.storage.smtpUsername = mEncode.encode(_ServerAuthName.getBytes());
            testMailData.storage.smtpPassword = mEncode.encode(_ServerAuthPassword.getBytes());

            String strJSON = fragmentHost.getDeviceDriver()
                .buildDoRequest(testMailData);

            fragmentHost.getDeviceDriver()
                .sendJob(101,
                    strJSON, 2);
        } else if (modelName.contains("SP-1101W")) {
            // Legacy model: only the master switch, the action alarm, the reconnect flag and the
            // connection settings are sent; budget alarms, reports and limits are left out.
            legacyMailData = new LegacyMailData();
            legacyMailData.settings.notifyEnable = AppUtil.booleanToInt(notifyEnabled);
            legacyMailData.settings.toggleNotifyEnable = AppUtil.booleanToInt(actionAlarmOn);
            legacyMailData.events.reconnectNotify = AppUtil.booleanToInt(reconnectOn);
            legacyMailData.settings.server = _ServerAddress;
            legacyMailData.settings.port = _ServerPort;
            legacyMailData.settings.recipient = _Recipient;
            legacyMailData.settings.returnAddress = _Sender;
            legacyMailData.settings.useSsl = _ServerCertificate;
            legacyMailData.settings.auth = AppUtil.booleanToInt(_ServerAuthEnable);
            CryptoHelper.Encoder mEncode = CryptoHelper.getEncoder();
            legacyMailData.settings.username = mEncode.encode(_ServerAuthName.getBytes());
            legacyMailData.settings.password = mEncode.encode(_ServerAuthPassword.getBytes());

            // The legacy save and the full save share job code 8 and final argument 0, while the
            // test uses 101 and 2.
            String strJSON = fragmentHost.getDeviceDriver()
                .buildSetRequest(legacyMailData);

            fragmentHost.getDeviceDriver()
                .sendJob(8,
                    strJSON, 0);
        } else { // other than SP-1101W
            // Full save: every toggle, the connection settings, and any budget limits that are not
            // zero.
            mailData = new SettingsConfig();

            mailData.storage.notifyEnable = AppUtil.booleanToInt(notifyEnabled);
            mailData.storage.toggleNotifyEnable = AppUtil.booleanToInt(actionAlarmOn);
            mailData.events.dayNotify = AppUtil.booleanToInt(dailyUsageAlarmOn);
            mailData.events.weekNotify = AppUtil.booleanToInt(weeklyUsageAlarmOn);
            mailData.events.monthNotify = AppUtil.booleanToInt(monthUsageAlarmOn);
            mailData.storage.reportDayNotifyEnable = AppUtil.booleanToInt(dailyReportOn);
            mailData.storage.reportWeekNotifyEnable = AppUtil.booleanToInt(weeklyReportOn);
            mailData.storage.reportMonthNotifyEnable = AppUtil.booleanToInt(monthReportOn);
            mailData.events.reconnectNotify = AppUtil.booleanToInt(reconnectOn);
            mailData.storage.server = _ServerAddress;
            mailData.storage.port = _ServerPort;
            mailData.storage.recipient = _Recipient;
            mailData.storage.returnAddress = _Sender;
            mailData.storage.useSsl = _ServerCertificate;
            mailData.storage.auth = AppUtil.booleanToInt(_ServerAuthEnable);

            CryptoHelper.Encoder mEncode = CryptoHelper.getEncoder();
            mailData.storage.username = mEncode.encode(_ServerAuthName.getBytes());
            mailData.storage.password = mEncode.encode(_ServerAuthPassword.getBytes());

            // A zero price leaves that limit at SettingsConfig's own initial value. For example, a
            // daily price of 0.00 with a weekly price of 1.50 sets only weekUpperLimit, to 1.5.
            BigDecimal _value0 = new BigDecimal(0);
            if (dailyUsagePrice.compareTo(_value0) != 0) {
                mailData.events.dayUpperLimit = dailyUsagePrice.doubleValue();
            }
            if (weeklyUsagePrice.compareTo(_value0) != 0) {
                mailData.events.weekUpperLimit = weeklyUsagePrice.doubleValue();
            }
            if (monthUsagePrice.compareTo(_value0) != 0) {
                mailData.events.monthUpperLimit = monthUsagePrice.doubleValue();
            }

            String strJSON = fragmentHost.getDeviceDriver()
                .buildSetRequest(mailData);

            fragmentHost.getDeviceDriver()
                .sendJob(8,
                    strJSON, 0);
        }
    }

    /**
     * Mirrors the last save payload into the controller's cached NotifyConfig so that loadSettings
     * shows it again; the username and password stay encoded, as loadSettings expects. Since
     * legacyMailData is checked first, once a legacy payload has been sent from this page it is
     * the one copied.
     */
    public void copyToPlugData() {
        if (legacyMailData != null) {
            NotifyConfig mailNotifyData = fragmentHost.getDeviceController()
                .getMailNotifyData();

            // The legacy branch leaves the cached budget flags, limits and report flags untouched.
            mailNotifyData.events.reconnectNotify = legacyMailData.events.reconnectNotify;
            mailNotifyData.storage.server = legacyMailData.settings.server;
            mailNotifyData.storage.port = legacyMailData.settings.port;
            mailNotifyData.storage.recipient = legacyMailData.settings.recipient;
            mailNotifyData.storage.returnAddress = legacyMailData.settings.returnAddress;
            mailNotifyData.storage.useSsl = legacyMailData.settings.useSsl;
            mailNotifyData.storage.auth = legacyMailData.settings.auth;
            mailNotifyData.storage.username = legacyMailData.settings.username;
            mailNotifyData.storage.password = legacyMailData.settings.password;
            mailNotifyData.storage.notifyEnable = legacyMailData.settings.notifyEnable;
            mailNotifyData.storage.toggleNotifyEnable = legacyMailData.settings.toggleNotifyEnable;
        } else if (mailData != null) {
            NotifyConfig mailNotifyData = fragmentHost.getDeviceController()
                .getMailNotifyData();

            // Field names differ between payload and cache: dayNotify maps to dayBudgetNotify and
            // dayUpperLimit to dayBudgetUpperLimit, and likewise for week and month.
            mailNotifyData.events.dayBudgetNotify = mailData.events.dayNotify;
            mailNotifyData.events.weekBudgetNotify = mailData.events.weekNotify;
            mailNotifyData.events.monthBudgetNotify = mailData.events.monthNotify;
            mailNotifyData.events.reconnectNotify = mailData.events.reconnectNotify;
            mailNotifyData.events.dayBudgetUpperLimit = mailData.events.dayUpperLimit;
            mailNotifyData.events.weekBudgetUpperLimit = mailData.events.weekUpperLimit;
            mailNotifyData.events.monthBudgetUpperLimit = mailData.events.monthUpperLimit;
            mailNotifyData.storage.server = mailData.storage.server;
            mailNotifyData.storage.port = mailData.storage.port;
            mailNotifyData.storage.recipient = mailData.storage.recipient;
            mailNotifyData.storage.returnAddress = mailData.storage.returnAddress;
            mailNotifyData.storage.useSsl = mailData.storage.useSsl;
            mailNotifyData.storage.auth = mailData.storage.auth;
            mailNotifyData.storage.username = mailData.storage.username;
            mailNotifyData.storage.password = mailData.storage.password;
            mailNotifyData.storage.notifyEnable = mailData.storage.notifyEnable;
            mailNotifyData.storage.toggleNotifyEnable = mailData.storage.toggleNotifyEnable;
            mailNotifyData.storage.reportDayNotifyEnable = mailData.storage.reportDayNotifyEnable;
            mailNotifyData.storage.reportWeekNotifyEnable = mailData.storage.reportWeekNotifyEnable;
            mailNotifyData.storage.reportMonthNotifyEnable = mailData.storage.reportMonthNotifyEnable;
        }
    }

    /**
     * Both the identity checks and the id switch run on every click. The authentication, manual
     * show-password and master-switch buttons are handled by the checks, and because their ids are
     * not among the cases the switch does nothing for them.
     */
    @Override
    public void onClick(View v) {
        if (v == authenButton) {
            authenEnabled = !authenEnabled;
            AppUtil.setToggleImage(authenEnabled, authenButton);
        } else if (v == showPwButton) {
            userShowPw = !userShowPw;
            if (userShowPw) {
                showPwButton.setImageResource(R.drawable.m_on);
                passwordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                showPwButton.setImageResource(R.drawable.m_off);
                passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        } else if (v == notifySwitch) {
            // Only the on-screen state changes here; nothing is sent until a save.
            notifyEnabled = !notifyEnabled;
            if (notifyEnabled) {
                notifySwitch.setImageResource(R.drawable.m_on);
                findViewById(R.id.sp_emailnotify_notify_detail).setVisibility(View.VISIBLE);
            } else {
                notifySwitch.setImageResource(R.drawable.m_off);
                findViewById(R.id.sp_emailnotify_notify_detail).setVisibility(View.GONE);
            }
        }
        switch (v.getId()) {
        // Every table's password field has this id, so any of them opens the same dialog;
        // onDialogAction puts the typed value into passwordView.
        case R.id.sp_email_password:
            DialogHelper.showCustomDialog(this, R.string.m_password, R.string.m_ok, R.string.cancel, R.layout.sp_own_dialog_input_pw, "changePass", fragmentHost.getFragmentManager());
            break;
        case R.id.sp_emailnotify_daily_report_switch:
            dailyReportOn = !dailyReportOn;
            AppUtil.setToggleImage(dailyReportOn, findViewById(R.id.sp_emailnotify_daily_report_switch));
            break;
        // A usage alarm can be flipped directly only when a positive stored limit exists;
        // otherwise checkUsagePrice opens the price dialog and the flip waits for it.
        case R.id.sp_emailnotify_daily_usage_alarm_switch:
            if (checkUsagePrice(0)) {
                dailyUsageAlarmOn = !dailyUsageAlarmOn;
                AppUtil.setToggleImage(dailyUsageAlarmOn, findViewById(R.id.sp_emailnotify_daily_usage_alarm_switch));
            }
            break;
        case R.id.sp_emailnotify_month_report_switch:
            monthReportOn = !monthReportOn;
            AppUtil.setToggleImage(monthReportOn, findViewById(R.id.sp_emailnotify_month_report_switch));
            break;
        case R.id.sp_emailnotify_month_usage_alarm_switch:
            if (checkUsagePrice(2)) {
                monthUsageAlarmOn = !monthUsageAlarmOn;
                AppUtil.setToggleImage(monthUsageAlarmOn, findViewById(R.id.sp_emailnotify_month_usage_alarm_switch));
            }
            break;
        case R.id.sp_emailnotify_reconnect_switch:
            reconnectOn = !reconnectOn;
            AppUtil.setToggleImage(reconnectOn, findViewById(R.id.sp_emailnotify_reconnect_switch));
            break;
        // Sends a test mail with the current form; the error dialogs appear just as for a save.
        case R.id.sp_emailnotify_send_test_mail:
            submitSettings(true);
            break;
        case R.id.sp_emailnotify_switch_action_alarm_switch:
            actionAlarmOn = !actionAlarmOn;
            AppUtil.setToggleImage(actionAlarmOn, findViewById(R.id.sp_emailnotify_switch_action_alarm_switch));
            break;
        case R.id.sp_emailnotify_weekly_report_switch:
            weeklyReportOn = !weeklyReportOn;
            AppUtil.setToggleImage(weeklyReportOn, findViewById(R.id.sp_emailnotify_weekly_report_switch));
            break;
        case R.id.sp_emailnotify_weekly_usage_alarm_switch:
            if (checkUsagePrice(1)) {
                weeklyUsageAlarmOn = !weeklyUsageAlarmOn;
                AppUtil.setToggleImage(weeklyUsageAlarmOn, findViewById(R.id.sp_emailnotify_weekly_usage_alarm_switch));
            }
            break;
        default:
            break;
        }
    }

    /**
     * Called with the created dialog so its views can be wired. In the price dialog the OK button
     * starts disabled and is enabled only while the text parses as a float above 0: "0.5" enables
     * it, while "0", "" or "abc" disable it.
     */
    @Override
    public void onDialogResult(String tag, Dialog dialog) {
        if (tag.equals("priceYesNo")) {
            ((TextView) dialog.findViewById(R.id.sp_own_dialog_usage_price_unit)).setText(getResources().getString(R.string.sp_kwh));
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
                .setEnabled(false);

            ((EditText) dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price)).addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String _value = s.toString();
                    if (_value != null) {
                        // Float.parseFloat throws NumberFormatException, a subclass of
                        // IllegalArgumentException, for empty or malformed text, and the catch
                        // disables OK.
                        try {
                            if (Float.parseFloat(_value) > 0) {
                                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setEnabled(true);
                            } else {
                                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setEnabled(false);
                            }
                        } catch (IllegalArgumentException e) {
                            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
                                .setEnabled(false);
                        }
                    }
                }
            });
        } else if (tag.equals("changePass")) {
            // The password dialog's own show-password button toggles the masking of its input
            // field, picking the new state from the button's current image.
            final Dialog m_dialog = dialog;
            final CustomImageButton dialog_settings_show_pw_button = (CustomImageButton) dialog.findViewById(R.id.settings_dialog_show_pw_button);

            dialog_settings_show_pw_button.setImageResource(R.drawable.m_off);
            dialog_settings_show_pw_button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The button is disabled while its image and masking change, then enabled
                    // again.
                    view.setEnabled(false);

                    if (dialog_settings_show_pw_button.getImageResource() == R.drawable.m_off) {
                        dialog_settings_show_pw_button.setImageResource(R.drawable.m_on);
                        ((EditText) m_dialog.findViewById(R.id.sp_plug_settings_password))
                            .setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    } else {
                        dialog_settings_show_pw_button.setImageResource(R.drawable.m_off);
                        ((EditText) m_dialog.findViewById(R.id.sp_plug_settings_password))
                            .setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }

                    view.setEnabled(true);
                }

            });

        }
    }

    /**
     * Handles OK for the three dialog tags; Cancel only closes whatever dialog it is given.
     */
    @Override
    public void onDialogAction(String tag, Dialog dialog, int which) {

        switch (which) {
        case AlertDialog.BUTTON_POSITIVE: {
            if (tag.equals("priceYesNo")) {
                EditText _value_view = (EditText) dialog.findViewById(R.id.sp_own_dialog_input_usage_price_kwh_price);
                String _value_S = _value_view.getText().toString();
                if (_value_S != null) {
                    try {
                        // new BigDecimal rejects text that is not a plain decimal number with
                        // NumberFormatException. The empty catch then leaves the price and the
                        // alarm unchanged, and the dialog is still closed below.
                        BigDecimal _UsageLimit = new BigDecimal(_value_S);
                        // usageType was set by checkUsagePrice just before the dialog opened. The
                        // typed value becomes only the local price, which the next full save sends
                        // as that upper limit.
                        switch (usageType) {
                        case 0:
                            dailyUsagePrice = _UsageLimit;
                            dailyUsageAlarmOn = !dailyUsageAlarmOn;
                            AppUtil.setToggleImage(dailyUsageAlarmOn, findViewById(R.id.sp_emailnotify_daily_usage_alarm_switch));
                            break;
                        case 1:
                            weeklyUsagePrice = _UsageLimit;
                            weeklyUsageAlarmOn = !weeklyUsageAlarmOn;
                            AppUtil.setToggleImage(weeklyUsageAlarmOn, findViewById(R.id.sp_emailnotify_weekly_usage_alarm_switch));
                            break;
                        case 2:
                            monthUsagePrice = _UsageLimit;
                            monthUsageAlarmOn = !monthUsageAlarmOn;
                            AppUtil.setToggleImage(monthUsageAlarmOn, findViewById(R.id.sp_emailnotify_month_usage_alarm_switch));
                            break;
                        default:
                            break;
                        }
                    } catch (IllegalArgumentException e) {

                    }
                }

                dialog.cancel();
            } else if (tag.equals("changePass")) {
                String _pw = ((EditText) dialog.findViewById(R.id.sp_plug_settings_password)).getText()
                    .toString();
                if (_pw == null) {
                    dialog.findViewById(R.id.sp_own_dialog_input_plug_pw_password_error)
                        .setVisibility(View.VISIBLE);
                } else {
                    // An empty password shows the error line and returns before cancel, so the
                    // dialog stays open for another try.
                    if (_pw.length() < 1) {
                        dialog.findViewById(R.id.sp_own_dialog_input_plug_pw_password_error)
                            .setVisibility(View.VISIBLE);
                        return;
                    }
                    // Only the field text changes; submitSettings reads the value from the field
                    // on its next run.
                    passwordView.setText(_pw);
                }
                dialog.cancel();
            } else if (tag.equals("yesno")) {
                // Confirming the prompt from showSaveConfirmDialog performs the real save.
                submitSettings(false);
                dialog.cancel();
            }

            break;
        }
        case AlertDialog.BUTTON_NEGATIVE:
            dialog.cancel();
            break;
        }
    }

    /**
     * Only asks the driver to fetch mail notification info; this page itself reads that data only
     * from the controller cache, in loadSettings.
     */
    @Override
    public void getData() {
        fragmentHost.getDeviceDriver()
            .requestMailNotifyInfo();
    }

    /**
     * Decides what follows a test. If the tested values differ from the loaded ones the user is
     * asked whether to save; otherwise only the success message is shown. testMailData must
     * already hold a payload from a submitSettings(true) call that passed validation.
     */
    public void applySettings(){
        if(hasSettingsChanged()){
            showSaveConfirmDialog();
        }else{
            DialogHelper.showMessageDialog(null, R.string.m_setup_success, R.string.ic_str_email_test_rls_0, fragmentHost.getFragmentManager());
        }
    }


    /**
     * Compares the last test payload, with its account and password decoded again, against the
     * fields loaded by loadSettings rather than against the widgets. Example: loaded values of
     * smtp.gmail.com and port 465 tested with the same eight values give false, while a test on
     * port 587 gives true.
     */
    private boolean hasSettingsChanged(){
        String tmp_smtpAddr;
        int tmp_smtpPort;
        String tmp_smtpRecipient;
        String tmp_smtpSenderAddress;
        int tmp_SslType;
        boolean tmp_smtpAuth;
        String tmp_smtpAuthName;
        String tmp_smtpAuthPassword;
        CryptoHelper.Decoder decoder = CryptoHelper.getDecoder();

        tmp_smtpAddr = testMailData.storage.smtpServer;
        tmp_smtpPort = testMailData.storage.smtpPort;
        tmp_smtpRecipient = testMailData.storage.smtpRecipient;
        tmp_smtpSenderAddress = testMailData.storage.smtpReturnAddress;
        tmp_SslType = testMailData.storage.smtpUseSsl;
        tmp_smtpAuth = AppUtil.intToBoolean(testMailData.storage.smtpAuth);
        tmp_smtpAuthName = new String(decoder.decode(testMailData.storage.smtpUsername));
        tmp_smtpAuthPassword = new String(decoder.decode(testMailData.storage.smtpPassword));

        // All eight values must match for false; any one difference counts as a change.
        if(tmp_smtpAddr.equals(smtpServer)&&tmp_smtpPort==smtpPort&&tmp_smtpRecipient.equals(recipient)&&
                tmp_smtpSenderAddress.equals(senderAddress)&&tmp_SslType==sslType&&tmp_smtpAuth==authenEnabled&&
                tmp_smtpAuthName.equals(authName)&&tmp_smtpAuthPassword.equals(authPassword)){
            return false;
        }
        else{
            return true;
        }
    }

    /**
     * Returns the sender address text of the table at the spinner position. A missing spinner
     * leaves the position at -1, and that or any position above 3 yields an empty string.
     */
    private String getCurrentAddress(){
        int _position = -1;

        Spinner _spinner = findViewById(R.id.sp_emailnotify_setting_mail_vice);
        if (_spinner != null) {
            _position = _spinner.getSelectedItemPosition();
        }

        switch(_position){
            case 0:
                View _gmail = findViewById(R.id.sp_emailnotify_gmail_table);
                return ((EditText) _gmail.findViewById(R.id.sp_email_addr)).getText().toString();
            case 1:
                View _yahoo = findViewById(R.id.sp_emailnotify_yahoo_table);
                return  ((EditText) _yahoo.findViewById(R.id.sp_email_addr)).getText().toString();
            case 2:
                View _hot = findViewById(R.id.sp_emailnotify_hotmail_table);
                return ((EditText) _hot.findViewById(R.id.sp_email_addr)).getText().toString();
            case 3:
                View _user = findViewById(R.id.sp_emailnotify_user_table);
                return ((EditText) _user.findViewById(R.id.sp_email_addr)).getText().toString();
            default:
                return "";
        }
    }

    /**
     * Marks the prompt as shown, then builds a yes/no dialog tagged "yesno" whose message is the
     * success text and the save question joined by a newline; onDialogAction handles the Yes
     * button.
     */
    private void showSaveConfirmDialog(){
        showSaveMailDialog = true;
        String s = getResources().getString(R.string.ic_str_email_test_rls_0)+ "\n" + getContext().getString(R.string.setting_camera_email_save);
        DialogHelper.createBuilder(new Bundle())
                .setTitle(R.string.m_setup_success)
                .setString(s)
                .setPositiveLabel(R.string.m_yes)
                .setNegativeLabel(R.string.m_no)
                .show(this, fragmentHost.getFragmentManager(), "yesno");
    }

    /**
     * Tells the caller whether the save prompt has been shown since the flag was last cleared
     * through setShowSaveMailDialog.
     */
    public boolean isShowSaveMailDialog(){
        return showSaveMailDialog;
    }

    public void setShowSaveMailDialog(boolean enable){
        this.showSaveMailDialog=enable;
    }


}
