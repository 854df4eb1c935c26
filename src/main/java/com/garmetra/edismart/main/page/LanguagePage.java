/*
 * Lists the language names from the m_language string array and marks the one stored in AppPrefs
 * with a check icon. Tapping a row turns its position into a language code through
 * getLanguageCode, stores that code, and sends a local broadcast for a back action. The adapter
 * and the tap handler share this one position-to-code mapping. It must therefore stay in step with
 * the order of entries in the array.
 */
package com.garmetra.edismart.main.page;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edismart.R;

import app.wifi.AppPrefs;

import java.util.Locale;

public class LanguagePage extends FrameLayout {
    public LanguagePage(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.m_language_page, this ,true);

        final ListView languageLV = (ListView)findViewById(R.id.m_language_page_lst_view);
        languageLV.setAdapter(new LanguageAdapter(context ,R.layout.m_lang_spinner_item));

        // Only the position reaches the mapping; the parent, view and id arguments are ignored by
        // applyLanguage.
        languageLV.setOnItemClickListener((view1, view2, i, l) -> applyLanguage(view1, view2, i, l));
    }

    private void applyLanguage(AdapterView parent, View view, int position, long id) {
        AppPrefs.setLanguage(getContext(), getLanguageCode(position));

        Intent intent = new Intent();
        intent.setAction("com.garmetra.edilife.infofragment.action.back");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private static final class LanguageViewHolder {
        TextView label;
        ImageView checkIcon;
    }

    private class LanguageAdapter extends ArrayAdapter<String> {
        /**
         * Read once when the adapter is built, so the check mark does not move after a tap until a
         * new adapter is created.
         */
        private final String currentLanguage;

        LanguageAdapter(Context context, int layoutResourceId){
            super(context, layoutResourceId);
            currentLanguage = AppPrefs.getLanguage(context);

            // Adding the entries in array order keeps each item's position equal to its array
            // index, which is what getLanguageCode maps from.
            String[] countries = getResources().getStringArray(R.array.m_language);
            for (String country : countries) {
                add(country);
            }
        }

        @Override
        public View getView(int position, View convertView,ViewGroup parent) {
            LanguageViewHolder holder;
            // View-holder reuse: a new row stores its holder as the view tag and plays the fade-in
            // once, while a recycled row takes the stored holder and does not animate again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.m_lang_spinner_item, null);
                holder = new LanguageViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.text1);
                holder.checkIcon = (ImageView) convertView.findViewById(R.id.language_selected_iv);
                convertView.setTag(holder);
                Animation in = AnimationUtils.loadAnimation(convertView.getContext(),R.anim.m_fade_in);
                convertView.startAnimation(in);
            } else {
                holder = (LanguageViewHolder) convertView.getTag();
            }
            holder.label.setText(getItem(position));

            // The code is worked out from the row position the same way a tap would store it, so
            // the row whose code matches the stored preference gets the check.
            String language = getLanguageCode(position);
            // No language is stored before the first choice: then no row is checked.
            if (language.equals(currentLanguage)) {
                holder.checkIcon.setVisibility(VISIBLE);
            } else{
                holder.checkIcon.setVisibility(INVISIBLE);
            }

            return convertView;
        }
    }

    /**
     * Maps a list position to the code saved in preferences. Position 2 has no case, so it falls
     * to the default of English ("en"), as does any position above 16. The Locale constants give
     * "de", "fr", "it", "zh_TW" and "zh_CN"; for example, position 15 yields "zh_TW". Position 6
     * yields the three-letter "ukr", unlike the two-letter codes elsewhere.
     */
    private String getLanguageCode(int position) {
        final String language;
        switch (position) {
            case 1:
                language = Locale.GERMAN.toString();
                break;
            case 3:
                language = "es";
                break;
            case 4:
                language = Locale.FRENCH.toString();
                break;
            case 5:
                language = Locale.ITALIAN.toString();
                break;
            case 6:
                language = "ukr";
                break;
            case 7:
                language = "nl";
                break;
            case 8:
                language = "pl";
                break;
            case 9:
                language = "pt";
                break;
            case 10:
                language = "ro";
                break;
            case 11:
                language = "sk";
                break;
            case 12:
                language = "tr";
                break;
            case 13:
                language = "ru";
                break;
            case 14:
                language = "ar";
                break;
            case 15:
                language = Locale.TAIWAN.toString();
                break;
            case 16:
                language = Locale.CHINA.toString();
                break;
            case 0:
                language = "cs";
                break;
            default:
                language = Locale.ENGLISH.toString();

        }
        return language;
    }


}
