/*
 * Shows the app's information menu: version, language, news, FAQ, privacy policy and account
 * sharing. Language and sharing are handed to the host through local broadcasts, while news, FAQ
 * and privacy policy open a web page through ACTION_VIEW. refreshTexts reloads every label from
 * resources and sets the layout direction, so the page can follow a language change.
 */
package com.garmetra.edismart.main.page;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.text.TextUtilsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.wifi.AppPrefs;

import com.garmetra.edismart.R;

import java.util.Locale;

public class InfoPage extends FrameLayout {

    public InfoPage(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.m_info_page, this, true);

        findViewById(R.id.m_info_page_lay_language).setOnClickListener(view -> {
            onLanguageClick(view);
        });
        findViewById(R.id.m_info_page_lay_news).setOnClickListener(view -> {
            onNewsClick(view);
        });
        findViewById(R.id.m_info_page_lay_faq).setOnClickListener(view -> {
            onFaqClick(view);
        });
        findViewById(R.id.m_info_page_lay_privacy).setOnClickListener(view -> {
            onPrivacyClick(view);
        });
        findViewById(R.id.m_info_page_lay_share).setOnClickListener(view -> {
            onShareClick(view);
        });

        TextView txt = (TextView)findViewById(R.id.m_info_page_txt_app_version);
        try
        {
            // Shows the versionName from the package info. If the package lookup fails, the label
            // is left blank.
            txt.setText(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            txt.setText("");
        }
    }

    private void onLanguageClick(View view)
    {
        Intent intent = new Intent();
        // The host decides how to show the language picker; this page only announces the tap.
        intent.setAction("com.garmetra.edilife.infofragment.action.show.language");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void onNewsClick(View view)
    {
        openPressReleases();
    }

    private void onFaqClick(View view)
    {
        openFaq();
    }

    private void onPrivacyClick(View view)
    {
        openPrivacyPolicy();
    }

    private void onShareClick(View view)
    {
        Intent intent = new Intent();
        // The host receives this broadcast and opens the account sharing page.
        intent.setAction("show.share.account.page");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void refreshTexts()
    {
        ((TextView)findViewById(R.id.m_info_page_txt_language)).setText(R.string.m_language);
        ((TextView)findViewById(R.id.m_info_page_txt_News)).setText(R.string.m_news);
        ((TextView)findViewById(R.id.m_info_page_txt_faq)).setText(R.string.faq);
        ((TextView)findViewById(R.id.m_info_page_txt_privacy)).setText(R.string.m_privacy_policy);
        ((TextView)findViewById(R.id.m_info_page_txt_share)).setText(R.string.share_account);
        ((TextView)findViewById(R.id.m_info_page_txt_version)).setText(R.string.app_version);
        // If the default locale reads right to left but the saved language is not "ar", the layout
        // is forced left to right. An example is a Hebrew system locale with English saved.
        // Otherwise the direction is inherited. On API 17 and below, nothing is changed.
        if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
                && !"ar".equals(AppPrefs.getLanguage(getContext().getApplicationContext()))
                && Build.VERSION.SDK_INT > 17) {
            setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } else if (Build.VERSION.SDK_INT > 17) {
            setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);
        }
    }

    private void openPressReleases()
    {
        Uri uri = Uri.parse("http://www.vendor.example/vendor/catalog_timestamp/catalog_timestamp/data/vendor/global/press_releases/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Started from the view's context to open whichever app handles the URL.
        getContext().startActivity(intent);
    }

    private void openFaq()
    {
        Uri uri = Uri.parse("http://www.vendor.example/vendor/catalog_faq/catalog_faq/data/vendor/global/faq/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        getContext().startActivity(intent);
    }

    private void openPrivacyPolicy()
    {
        String strLanguage = AppPrefs.getLanguage(getContext());
        // With no saved language, the locale string is used instead, such as "zh_TW" or "en_US".
        if(strLanguage == null){
            Configuration config = getResources().getConfiguration();
            strLanguage = config.locale.toString();
        }

        String privacyUri = "http://www.vendor.example/vendor/post/post/data/vendor/";
        // Matched by substring, in order: "zh_TW" gives the tw page, "zh_CN" gives the tw page
        // with a _cn suffix, and anything else, for example "en_US", gives the global page.
        if (strLanguage.contains("zh_TW"))
        {
            privacyUri += "tw/privacy_policy";
        }
        else if (strLanguage.contains("zh_CN"))
        {
            privacyUri += "tw/privacy_policy_cn";
        }
        else
        {
            privacyUri += "global/privacy_policy";
        }

        Uri uri = Uri.parse(privacyUri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        getContext().startActivity(intent);
    }
}
