/*
 * Builds a settings list with legal links, sign-out switches for photo services, optional country
 * and language pickers, and about and version rows. buildItems fills two static parallel arrays:
 * itemTypes holds row-kind codes and itemTitles holds string-array resource ids. SettingsAdapter
 * reads both arrays by position, so every insert or removal must touch both at the same index.
 * Picking a country in the spinner can add or remove the language rows and then refreshes the
 * list. The Done menu item reads both spinners, applies the country and locale through
 * CountryManager, and asks the hosting activity to reload or close.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.freeprints.shippingaddress.entity.AddressOption;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.LocaleHelper;
import com.zalrolix.wrenda.AppContext;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYBaseFragment;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.SourceLoginManager;
import com.zalrolix.wrenda.tools.SourceLoginManager.PhotoSource;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class SettingsFragment extends FBYBaseFragment {

    /**
     * Host activity, captured in onCreateView. The adapter, dividers and spinner adapters inflate
     * layouts and read resources through it, so it must be set before the list asks for its first
     * row.
     */
    private Context context;

    private ListView listView;
    /**
     * Row-kind code for each list position, kept parallel to itemTitles. Being static, it is
     * shared by every instance of the fragment and replaced wholesale by each buildItems call.
     */
    private static int[] itemTypes;
    private static int[] itemTitles;
    /**
     * Index of the final photo-source row, or of the sign-out header when no source row exists. A
     * divider is drawn under that row. Rows added later always land before the about header, which
     * sits after this index, so the index stays valid.
     */
    private int lastRowIndex;
    /**
     * Zero-based position in CountryManager's country list last picked in the country spinner. It
     * is -1 until a pick is recorded, and then the language row falls back to the current country.
     */
    private int selectedCountryIndex = -1;

    /**
     * Recreated along with its row each time the country row is bound. Done reads its selected
     * position, and when it is null Done keeps the saved country.
     */
    Spinner countrySpinner;
    protected AddressSpinnerAdapter countryAdapter;

    /**
     * Done reads this spinner's position. While it is null, Done keeps the country's current
     * language.
     */
    Spinner languageSpinner;
    protected LanguageSpinnerAdapter languageAdapter;

    @Override
    protected void refreshData() {

    }

    /**
     * Items are built before the adapter is attached, because the adapter's count and rows come
     * straight from the static arrays.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // build list items
        buildItems();

        // Activity context used by the list rows.
        context = getActivity();
        View mainLayout = inflater.inflate(R.layout.activity_about_list, container, false);
        // internal list view
        listView = (ListView) mainLayout.findViewById(R.id.about_list);
        // Only one adapter exists per view. Changes made to the arrays later reach it through
        // notifyDataSetChanged.
        listView.setAdapter(new SettingsAdapter());

        // Enables onCreateOptionsMenu, which adds Done only when a picker can be shown.
        setHasOptionsMenu(true);
        return mainLayout;
    }

    /**
     * Spacer placed under the last row of a group. It is a text view with the card background and
     * a height of 10 dp, converted to pixels through the application instance rather than the
     * activity.
     */
    private TextView createDivider() {
        TextView view = new TextView(context);
        view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.back_card_metro));
        float divideHeight = 10;
        view.setHeight(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), divideHeight));
        return view;
    }

    private void buildItems() {
        boolean countrySelectEnabled = CountryManager.sharedManager().getCountryList().size() > 1;
        boolean languageSelectEnabled = CountryManager.sharedManager().getCountry().getLocales().size() > 1;

        // Forgets any earlier spinner pick, so the rebuilt country row starts from the saved
        // country.
        selectedCountryIndex = -1;
        // setup photo sources for displaying.
        JSONArray photoSources = DeveloperPreference.getPhotoSources();
        // Source names are read from developer preferences, then from the cached copy, then from
        // the bundled default array. An empty array counts as absent at each step.
        if (photoSources == null || photoSources.length() < 1) {
            photoSources = DeveloperPreference.getCachedPhotoSources();
        }
        if (photoSources == null || photoSources.length() < 1) {
            // If reading or wrapping the defaults throws, photoSources keeps its null or empty
            // value and no source rows are produced.
            try {
                String[] defaultSources = PurpleRainApp.getLastInstance().getResources().getStringArray(R.array.default_photo_sources);
                photoSources = new JSONArray(defaultSources);
            } catch (Exception ex) {
                PhotobookLogger.error(ex.toString());
            }
        }
        // Names are matched against a fixed set, ignoring case, and unknown names are skipped. A
        // repeated name adds its source twice, which changes nothing because the rows below only
        // test contains. The loop runs only when the array holds at least two entries.
        List<PhotoSource> photoSourceList = new ArrayList<PhotoSource>();

        // convert to photo source enums.
        if (photoSources != null && photoSources.length() > 1) {
            for (int i = 0; i < photoSources.length(); i++) {
                try {
                    String source = photoSources.getString(i);
                    if (0 == source.compareToIgnoreCase("Local")) {
                        photoSourceList.add(PhotoSource.Local);
                    } else if (0 == source.compareToIgnoreCase("Facebook")) {
                        photoSourceList.add(PhotoSource.Facebook);
                    } else if (0 == source.compareToIgnoreCase("Instagram")) {
                        photoSourceList.add(PhotoSource.Instagram);
                    } else if (0 == source.compareToIgnoreCase("Dropbox")) {
                        photoSourceList.add(PhotoSource.Dropbox);
                    } else if (0 == source.compareToIgnoreCase("Picasa")) {
                        photoSourceList.add(PhotoSource.Picasa);
                    } else if (0 == source.compareToIgnoreCase("OneDrive")) {
                        photoSourceList.add(PhotoSource.OneDrive);
                    } else if (0 == source.compareToIgnoreCase("GoogleDrive")) {
                        photoSourceList.add(PhotoSource.GoogleDrive);
                    } else if (0 == source.compareToIgnoreCase("FreePrints")) {
                        // The account-backed source is listed only while AccountManager reports a
                        // signed-in user.
                        if(AccountManager.hasLogin())
                            photoSourceList.add(PhotoSource.FreePrints);
                    } else if (0 == source.compareToIgnoreCase("SnapFish")) {
                        photoSourceList.add(PhotoSource.SnapFish);
                    }
                } catch(Exception ex) {
                    // A bad entry is logged and skipped, and the rest of the array is still read.
                    ex.printStackTrace();
                }
            }
        }

        // Starts from empty arrays. appendItem returns a new array one element longer on each
        // call, so no row survives from an earlier build.
        itemTypes = new int[0];
        itemTitles = new int[0];

        itemTypes = appendItem(itemTypes, SUBJECT);
        itemTitles = appendItem(itemTitles, R.array.settings_legal);

        itemTypes = appendItem(itemTypes, ITEMPRIVACY);
        itemTitles = appendItem(itemTitles, R.array.settings_privacy_policy);

        // Legal links vary by region. The privacy-rights link is shown for the US only. The
        // conduct policy needs the US plus its switch, and the sweepstake terms need the US or UK
        // plus their switch. getView repeats these tests to decide which legal row is last, so
        // both places must change together.
        if (AppStrings.isUS()) {
            itemTypes = appendItem(itemTypes, ITEMPRIVACYRIGHTS);
            itemTitles = appendItem(itemTitles, R.array.settings_california_privacy_rights);
        }

        itemTypes = appendItem(itemTypes, ITEMTERMOFUSE);
        itemTitles = appendItem(itemTitles, R.array.settings_terms_use);

        if(AppStrings.isUS() && DeveloperPreference.isConductPolicyOn()){
            itemTypes = appendItem(itemTypes, ITEMCONDUCTPOLICY);
            itemTitles = appendItem(itemTitles, R.array.settings_conduct_policy);
        }

        if ((AppStrings.isUS() || AppStrings.isUK()) && DeveloperPreference.iskSweepStakeSwitchOn()) {
            itemTypes = appendItem(itemTypes, ITEMSWEEPSTAKE);
            itemTitles = appendItem(itemTitles, R.array.settings_sweet_stake);

        }

        // Sign-out is only a header. The switch rows that follow it perform the sign-out for each
        // source.
        itemTypes = appendItem(itemTypes, ITEMSIGNOUT);
        itemTitles = appendItem(itemTitles, R.array.settings_signout);

        // do we have FB photo source?
        if(photoSourceList.contains(PhotoSource.Facebook)) {
            // Source rows always appear in this fixed order, whatever the order of the configured
            // source names.
            itemTypes = appendItem(itemTypes, ITEMFACEBOOK);
            itemTitles = appendItem(itemTitles, R.array.settings_facebook);
        }
        // do we have IG photo source?
        if(photoSourceList.contains(PhotoSource.Instagram)) {
            itemTypes = appendItem(itemTypes, ITEMINSTAGRAM);
            itemTitles = appendItem(itemTitles, R.array.settings_instagram);
        }
        // do we have SnapFish photo source?
        if(photoSourceList.contains(PhotoSource.SnapFish)) {
            itemTypes = appendItem(itemTypes, ITEMSNAPFISH);
            itemTitles = appendItem(itemTitles, R.array.settings_snapfish);
        }
        // do we have Picasa photo source?
        if(photoSourceList.contains(PhotoSource.Picasa)) {
            itemTypes = appendItem(itemTypes, ITEMPICASA);
            itemTitles = appendItem(itemTitles, R.array.settings_picasa);
        }
        // do we have dropbox photo source?
        if(photoSourceList.contains(PhotoSource.Dropbox)) {
            itemTypes = appendItem(itemTypes, ITEMDROPBOX);
            itemTitles = appendItem(itemTitles, R.array.settings_dropbox);
        }
        // do we have Google Drive photo source?
        if(photoSourceList.contains(PhotoSource.GoogleDrive)) {
            itemTypes = appendItem(itemTypes, ITEMGOOGLEDRIVE);
            itemTitles = appendItem(itemTitles, R.array.settings_googledrive);
        }
        // do we have OneDrive photo source?
        if(photoSourceList.contains(PhotoSource.OneDrive)) {
            itemTypes = appendItem(itemTypes, ITEMONEDRIVE);
            itemTitles = appendItem(itemTitles, R.array.settings_onedrive);
        }
        // Taken before the about rows and the pickers are added. For example, a non-US list with
        // privacy at 1, terms at 2, the sign-out header at 3, and Facebook and Dropbox rows at 4
        // and 5 gives lastRowIndex 5.
        lastRowIndex = itemTitles.length - 1;

        // The about header is the anchor before which replaceItem inserts the picker rows.
        itemTypes = appendItem(itemTypes, SUBJECT_ABOUT);
        itemTitles = appendItem(itemTitles, R.array.about_about);

        itemTypes = appendItem(itemTypes, ITEMCOPYRIGHT);
        itemTitles = appendItem(itemTitles, R.array.about_freeprints);

        itemTypes = appendItem(itemTypes, ITEMVERSION);
        itemTitles = appendItem(itemTitles, R.array.about_version);

        // Each replaceItem call places its key just before SUBJECT_ABOUT, so two calls in a row
        // keep their order: header first, then picker. For example, [.., ITEMONEDRIVE,
        // SUBJECT_ABOUT, ITEMCOPYRIGHT, ITEMVERSION] becomes [.., ITEMONEDRIVE, SUBJECT_COUNTRY,
        // ITEMCOUNTRYSELECT, SUBJECT_ABOUT, ..].
        if (countrySelectEnabled) {
            itemTypes = replaceItem(itemTypes, SUBJECT_COUNTRY, SUBJECT_ABOUT);
            itemTypes = replaceItem(itemTypes, ITEMCOUNTRYSELECT, SUBJECT_ABOUT);

            // Titles get the same inserts against the about title, so both arrays keep equal
            // length and stay aligned position by position.
            itemTitles = replaceItem(itemTitles, R.array.settings_country, R.array.about_about);
            itemTitles = replaceItem(itemTitles, R.array.settings_country_detail, R.array.about_about);
        }
        // Language rows go after any country rows, still ahead of the about header. Whether they
        // stay is recomputed later when a country is picked in the spinner.
        if (languageSelectEnabled) {
            itemTypes = replaceItem(itemTypes, SUBJECT_LANGUAGE, SUBJECT_ABOUT);
            itemTypes = replaceItem(itemTypes, ITEMLANGSELECT, SUBJECT_ABOUT);

            itemTitles = replaceItem(itemTitles, R.array.settings_language, R.array.about_about);
            itemTitles = replaceItem(itemTitles, R.array.settings_language_detail, R.array.about_about);
        }
    }

    /**
     * Row-kind codes stored in itemTypes. Only their equality matters, and they are not resource
     * ids. The photo-source codes are also what sourceForPosition maps back to a PhotoSource.
     */
    private final static int SUBJECT = 13;
    private final static int SUBJECT_ABOUT = 9;
    private final static int ITEMPRIVACY = 14;
    private final static int ITEMPRIVACYRIGHTS = 15;
    private final static int ITEMTERMOFUSE = 16;
    private final static int ITEMCONDUCTPOLICY = 17;
    private final static int ITEMSWEEPSTAKE = 22;
    private final static int SUBJECT_COUNTRY = 18;
    private final static int ITEMCOUNTRYSELECT = 19;
    private final static int SUBJECT_LANGUAGE = 20;
    private final static int ITEMLANGSELECT = 21;
    /**
     * The sign-out kind shares the header layout with SUBJECT_ABOUT in getView.
     */
    private final static int ITEMSIGNOUT = 0;
    private final static int ITEMFACEBOOK = 1;
    private final static int ITEMINSTAGRAM = 2;
    private final static int ITEMPICASA = 3;
    private final static int ITEMDROPBOX = 4;
    private final static int ITEMGOOGLEDRIVE = 5;
    private final static int ITEMONEDRIVE = 6;
    private final static int ITEMCOPYRIGHT = 10;
    private final static int ITEMVERSION = 11;
    private final static int ITEMSNAPFISH = 12;


    @Override
    public void onResume() {
        // Each resume sends a screen-enter event with value 1, labelled with the name returned for
        // the working start activity.
        super.onResume();

        AnalyticsTracker.sendEvent(getActivity(), BaseStartActivity.getWorkingStartActivity().getName(), "Android-Screen-Settings", "enter", 1L);
    }

    /**
     * getCount and getItem read itemTitles, so after either array is replaced the list needs
     * notifyDataSetChanged. Recycled views are marked with ids 1 (header), 2 (about item) and 3
     * (switch row), so each branch reuses only its own layout. Rows wrapped with a divider carry
     * none of these ids and are never reused.
     */
    class SettingsAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return itemTitles.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the title resource id, not the row kind.
            return itemTitles[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Picks a layout from the row's kind code. The legal, country and language branches ignore
         * convertView and inflate a new view, so only header, about and switch rows are ever
         * recycled.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout parentView = null;

            // For legal link rows, the position is stored in the tag so the click handler can look
            // up the row kind at tap time.
            if (ITEMPRIVACY == itemTypes[position] || ITEMPRIVACYRIGHTS == itemTypes[position] || ITEMTERMOFUSE == itemTypes[position] || ITEMCONDUCTPOLICY == itemTypes[position] || ITEMSWEEPSTAKE == itemTypes[position]) {
                convertView = LayoutInflater.from(context).inflate(R.layout.setting_legal_item, parent, false);
                TextView headerTxt = (TextView) convertView.findViewById(R.id.item_header);
                if (headerTxt != null) {
                    headerTxt.setText(context.getResources().getStringArray(itemTitles[position])[0]);
                }
                convertView.setTag(position);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (Integer)v.getTag();
                        // The first three kinds open static server pages in the in-app web view.
                        // Conduct policy and sweepstake terms open URLs read from developer
                        // preferences at tap time.
                        if(itemTypes[pos] == ITEMPRIVACY) {
                            AppContext.StartCommonWebViewActivity(getActivity(), ServerConfig.urlForStaticPage("privacy_policy.php"), AppStrings.getString(R.string.TXT_TAB_PRIVACY));
                        }
                        else if (itemTypes[pos] == ITEMPRIVACYRIGHTS) {
                            AppContext.StartCommonWebViewActivity(getActivity(), ServerConfig.urlForStaticPage("cpr.php"), AppStrings.getString(R.string.TXT_CALIFORNIA_PRIVACY_RIGHTS));
                        }
                        else if (itemTypes[pos] == ITEMTERMOFUSE) {
                            AppContext.StartCommonWebViewActivity(getActivity(), ServerConfig.urlForStaticPage("terms.php"), AppStrings.getString(R.string.TXT_TAB_TERMS));
                        }
                        else if (itemTypes[pos] == ITEMCONDUCTPOLICY) {
                            String conductPolicyUrl = DeveloperPreference.getConductPolicyUrl();
                            AppContext.StartCommonWebViewActivity(getActivity(), conductPolicyUrl, AppStrings.getString(R.string.TXT_TAB_CONDUCT_POLICY));
                        }else if(itemTypes[pos] == ITEMSWEEPSTAKE){
                            String sweepStakeTermUrl = DeveloperPreference.getSweepStakeTermsUrl();
                            AppContext.StartCommonWebViewActivity(getActivity(), sweepStakeTermUrl, AppStrings.getString(R.string.TXT_TAB_SWEET_STAKE));
                        }
                    }
                });

                // Only the last legal row is wrapped with a divider. That is the sweepstake row
                // when it is shown, else the conduct-policy row when it is shown, else terms of
                // use. The other legal rows are returned bare.
                if((AppStrings.isUK() || AppStrings.isUS()) && DeveloperPreference.iskSweepStakeSwitchOn()){
                    if (ITEMSWEEPSTAKE == itemTypes[position]) {
                        parentView = new LinearLayout(context);
                        parentView.setOrientation(LinearLayout.VERTICAL);
                        parentView.addView(convertView);
                        parentView.addView(createDivider());
                    } else {
                        return convertView;
                    }
                }else{
                    if(AppStrings.isUS() && DeveloperPreference.isConductPolicyOn()){
                        if(ITEMCONDUCTPOLICY == itemTypes[position]) {
                            parentView = new LinearLayout(context);
                            parentView.setOrientation(LinearLayout.VERTICAL);
                            parentView.addView(convertView);
                            parentView.addView(createDivider());
                        } else {
                            return convertView;
                        }
                    } else {
                        if(ITEMTERMOFUSE == itemTypes[position]) {
                            parentView = new LinearLayout(context);
                            parentView.setOrientation(LinearLayout.VERTICAL);
                            parentView.addView(convertView);
                            parentView.addView(createDivider());
                        } else {
                            return convertView;
                        }
                    }
                }

            } else if (SUBJECT == itemTypes[position]) {
                // A header layout is reused only when the recycled view carries id 1; otherwise a
                // fresh one is inflated and marked.
                if(convertView == null || convertView.getId() != 1) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.activity_about_list_subject, parent, false);
                    convertView.setId(1);
                }
                TextView titleTxt = (TextView) convertView.findViewById(R.id.list_subject);
                if (titleTxt != null) {
                    titleTxt.setText(context.getResources().getStringArray(itemTitles[position])[0]);
                }
                return convertView;
            }
            else if (SUBJECT == itemTypes[position] || SUBJECT_COUNTRY == itemTypes[position] || SUBJECT_LANGUAGE == itemTypes[position]) {
                // SUBJECT rows are taken by the branch above, so only the country and language
                // headers reach this one.
                if(convertView == null || convertView.getId() != 1) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.activity_about_list_subject, parent, false);
                    convertView.setId(1);
                }
                TextView titleTxt = (TextView) convertView.findViewById(R.id.list_subject);
                if (titleTxt != null) {
                    titleTxt.setText(context.getResources().getStringArray(itemTitles[position])[0]);
                }
                return convertView;
            }
            else if (ITEMCOUNTRYSELECT == itemTypes[position]) {
                // The country row is inflated fresh on every bind, and a new adapter and selection
                // listener are attached each time.
                convertView = LayoutInflater.from(context).inflate(R.layout.setting_select_country_item, parent, false);
                TextView headerTxt = (TextView) convertView.findViewById(R.id.item_header);
                if (headerTxt != null) {
                    headerTxt.setText(context.getResources().getStringArray(itemTitles[position])[0]);
                }

                countrySpinner = (Spinner) convertView.findViewById(R.id.setting_country_spinner);
                // One option per country, valued by its one-based position. An empty list leaves
                // the spinner without an adapter, though the row is still wrapped with a divider.
                List<AddressOption> list = buildCountryEntries("");
                if (list.size() > 0) {
                    countryAdapter = new AddressSpinnerAdapter(getActivity(), R.layout.sp_item_edit_text, list, countrySpinner);

                    // Touching the spinner's text field opens its drop-down.
                    countryAdapter.setListener(new AddressSpinnerAdapter.TouchListener() {
                        @Override
                        public void onFieldTouched(EditText field) {
                            countrySpinner.performClick();
                        }
                    });

                    try {
                        countrySpinner.setAdapter(countryAdapter);
                        countrySpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Skips a repeat of the recorded pick. selectedCountryIndex holds
                                // a position and is compared here with the row id the spinner
                                // reports.
                                if (id == selectedCountryIndex) {
                                    // No change.
                                    return;
                                }
                                selectedCountryIndex = position;
                                // The languages of the newly picked country decide whether the
                                // language rows are needed.
                                List<Language> list = Language.LanguageList((LocaleHelper.CountryInfo) CountryManager.sharedManager().getCountryList().get(position));
                                if (list.size() > 1) {
                                    // Inserting does nothing when the rows already exist, so
                                    // moving between two multi-language countries only swaps the
                                    // language list.
                                    itemTypes = replaceItem(itemTypes, SUBJECT_LANGUAGE, SUBJECT_ABOUT);
                                    itemTypes = replaceItem(itemTypes, ITEMLANGSELECT, SUBJECT_ABOUT);

                                    itemTitles = replaceItem(itemTitles, R.array.settings_language, R.array.about_about);
                                    itemTitles = replaceItem(itemTitles, R.array.settings_language_detail, R.array.about_about);


                                    // Show language selector
                                    SettingsAdapter.this.notifyDataSetChanged();

                                    // An existing language adapter gets the new country's
                                    // languages. Otherwise the language row reads them through
                                    // selectedCountryIndex when it is next bound.
                                    if (languageAdapter != null) {
                                        languageAdapter.setItems(list);
                                    }
                                } else {
                                    // Hide language selector
                                    itemTypes = removeItem(itemTypes, SUBJECT_LANGUAGE);
                                    // removeItem drops every match, so both language rows
                                    // disappear from types and titles alike before the list is
                                    // refreshed.
                                    itemTypes = removeItem(itemTypes, ITEMLANGSELECT);

                                    itemTitles = removeItem(itemTitles, R.array.settings_language);
                                    itemTitles = removeItem(itemTitles, R.array.settings_language_detail);
                                    SettingsAdapter.this.notifyDataSetChanged();
                                }
                            }

                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });
                        // The first bind selects the saved country. currentCountryPosition is
                        // one-based, hence the minus one: a saved code at list index 2 returns 3
                        // and selects position 2. Later binds restore the user's pick.
                        if (selectedCountryIndex == -1) {
                            countrySpinner.setSelection(currentCountryPosition() - 1);
                            selectedCountryIndex = currentCountryPosition() - 1;
                        } else {
                            countrySpinner.setSelection(selectedCountryIndex);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Wraps the country row with a divider below it. The wrapper has no marker id, so
                // it is not recycled.
                parentView = new LinearLayout(context);
                parentView.setOrientation(LinearLayout.VERTICAL);
                parentView.addView(convertView);
                parentView.addView(createDivider());
            }
            else if (ITEMLANGSELECT == itemTypes[position]) {
                convertView = LayoutInflater.from(context).inflate(R.layout.setting_select_country_item, parent, false);
                TextView headerTxt = (TextView) convertView.findViewById(R.id.item_header);
                if (headerTxt != null) {
                    headerTxt.setText(context.getResources().getStringArray(itemTitles[position])[0]);
                }
                languageSpinner = (Spinner) convertView.findViewById(R.id.setting_country_spinner);

                // Lists the languages of the country picked on this screen, or of the current
                // country before any pick.
                LocaleHelper.CountryInfo countryInfo = CountryManager.sharedManager().getCountry();
                if (selectedCountryIndex !=-1) {
                    countryInfo = (LocaleHelper.CountryInfo) CountryManager.sharedManager().getCountryList().get(selectedCountryIndex);
                }
                List<Language> list = Language.LanguageList(countryInfo);
                // With no languages, the bare row is returned without an adapter or a divider.
                if (list.size() < 1) {
                    return convertView;
                } else {
                    languageAdapter = new LanguageSpinnerAdapter(getActivity(), R.layout.sp_item_edit_text, list, languageSpinner);

                    // Set listener to this adapter. This is to show dropdown list when it's touched.
                    languageAdapter.setListener(new AddressSpinnerAdapter.TouchListener() {
                        @Override
                        public void onFieldTouched(EditText field) {
                            languageSpinner.performClick();
                        }
                    });
                    try {
                        if (null != languageSpinner) {
                            languageSpinner.setAdapter(languageAdapter);
                            // No-op selection listener; the choice is read when Done is pressed.
                            languageSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                }

                                public void onNothingSelected(AdapterView<?> arg0) {
                                }
                            });
                            // The current language ID is treated as one-based, so an ID of 2
                            // selects the second entry.
                            languageSpinner.setSelection(Language.getCurrentLanguageID(countryInfo) - 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                parentView = new LinearLayout(context);
                parentView.setOrientation(LinearLayout.VERTICAL);
                parentView.addView(convertView);
                parentView.addView(createDivider());
            }
            else if (ITEMSIGNOUT == itemTypes[position] || SUBJECT_ABOUT == itemTypes[position]){
                // The sign-out and about headers share the id-1 header layout with SUBJECT.
                if(convertView == null || convertView.getId() != 1) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.activity_about_list_subject, parent, false);
                    convertView.setId(1);
                }
                TextView titleTxt = (TextView) convertView.findViewById(R.id.list_subject);
                if (titleTxt != null) {
                    titleTxt.setText(context.getResources().getStringArray(itemTitles[position])[0]);
                }
                return convertView;
            }
            else if (ITEMCOPYRIGHT == itemTypes[position] || ITEMVERSION == itemTypes[position]) {
                if(convertView == null || convertView.getId() != 2) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.activity_about_list_item, parent, false);
                    convertView.setId(2);
                }
                // Element 0 is the header and element 1 is a format string whose placeholder
                // receives a fixed number. The result is rendered as HTML with clickable links.
                String[] items = context.getResources().getStringArray(itemTitles[position]);
                TextView headerTxt = (TextView) convertView.findViewById(R.id.item_header);
                if (headerTxt!= null) {
                    headerTxt.setText(items[0]);
                }
                TextView bodyTxt = (TextView) convertView.findViewById(R.id.item_body);
                if (bodyTxt != null) {
                    bodyTxt.setMovementMethod(LinkMovementMethod.getInstance());
                    bodyTxt.setText(Html.fromHtml(String.format(items[1], 2021)));
                }
                // The version row replaces the formatted body with the app's full version, hides
                // its divider and shows its shadow view.
                if(ITEMVERSION == itemTypes[position]) {
                    bodyTxt.setText(DisplayUtils.getAppFullVersion(context));
                    convertView.findViewById(R.id.item_divider).setVisibility(View.INVISIBLE);
                    TextView shadow = (TextView) convertView.findViewById(R.id.item_shdow);
                    if(shadow != null) {
                        shadow.setVisibility(View.VISIBLE);
                    }
                }
                return convertView;
            }
            else {
                // A recycled switch row is bound to this position as createSwitchRow binds a new one.
                if(convertView != null && convertView.getId() == 3) {
                    TextView headerTxt = (TextView) convertView.findViewById(R.id.item_header);
                    headerTxt.setText(context.getResources().getStringArray(itemTitles[position])[0]);
                    Button accessory = (Button) convertView.findViewById(R.id.ctrl_switch);
                    // The recycled row keeps its click listener, which reads this tag, so updating
                    // the tag retargets the button to this position's source.
                    accessory.setTag(position);
                    accessory.setEnabled(isSourceEnabled(position));
                    return convertView;
                } else if(position == lastRowIndex) {
                    parentView = new LinearLayout(context);
                    parentView.setOrientation(LinearLayout.VERTICAL);
                    parentView.addView(createSwitchRow(position, parent));
                    parentView.addView(createDivider());
                } else {
                    convertView = createSwitchRow(position, parent);
                    return convertView;
                }
            }

            return parentView;
        }

        /**
         * Builds a source row whose button is both status and action. It is enabled while the
         * source is signed in, and a tap disables it at once and asks SourceLoginManager to sign
         * that source out. A disabled button is skipped in the handler, so one sign-out request is
         * made until the row is rebound.
         */
        private View createSwitchRow(int position, ViewGroup parent) {
            View convertView;
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_about_list_item_switch, parent, false);
            convertView.setId(3);
            String[] items = context.getResources().getStringArray(itemTitles[position]);
            TextView headerTxt = (TextView) convertView.findViewById(R.id.item_header);
            headerTxt.setText(items[0]);

            Button accessory = (Button) convertView.findViewById(R.id.ctrl_switch);
            accessory.setTag(position);
            accessory.setEnabled(isSourceEnabled(position));
            accessory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button switchView = (Button) v;
                    if (switchView.isEnabled()) {
                        switchView.setEnabled(false);
                        // The position comes from the tag, so a recycled row acts on the source it
                        // is currently bound to.
                        int pos = (Integer)switchView.getTag();
                        toggleSource(pos);
                    }
                }
            });

            // A row at list position 1 hides its divider.
            if(position == 1) {
                LinearLayout divider = (LinearLayout) convertView.findViewById(R.id.item_divider);
                if(divider != null) {
                    divider.setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }
    }

    /**
     * Creates one AddressOption per CountryManager country, in list order, with value i + 1 and a
     * name from countryName. The entry at spinner position 0 therefore has value "1".
     */
    private List<AddressOption> buildCountryEntries(final String outOfRangeText) {
        // Build country entries.
        List<AddressOption> list = new ArrayList<AddressOption>();

        for (int i = 0; i < CountryManager.sharedManager().getCountryList().size(); i++) {
            list.add(i, new AddressOption(String.valueOf(i + 1), countryName(((LocaleHelper.CountryInfo) CountryManager.sharedManager().getCountryList().get(i)).getCountryCode()), null));
        }
        return list;
    }

    /**
     * Maps a country code to its localised name. GB uses the UK string, and any unlisted code
     * falls back to the US name. A null code throws, as a string switch does in Java.
     */
    protected String countryName(String code) {
        String name = "";
        switch (code) {
            case "US":
                name = AppStrings.getString(R.string.TXT_COUNTRY_US);
                break;

            case "BE":
                name = AppStrings.getString(R.string.TXT_COUNTRY_BE);
                break;

            case "FR":
                name = AppStrings.getString(R.string.TXT_COUNTRY_FR);
                break;

            case "DE":
                name = AppStrings.getString(R.string.TXT_COUNTRY_DE);
                break;

            case "NL":
                name = AppStrings.getString(R.string.TXT_COUNTRY_NL);
                break;

            case "AT":
                name = AppStrings.getString(R.string.TXT_COUNTRY_AT);
                break;

            case "PL":
                name = AppStrings.getString(R.string.TXT_COUNTRY_PL);
                break;

            case "GB":
                name = AppStrings.getString(R.string.TXT_COUNTRY_UK);
                break;

            default:
                name = AppStrings.getString(R.string.TXT_COUNTRY_US);
        }
        return name;
    }

    /**
     * Adds Done only when some picker can appear, using the same tests as buildItems.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean countrySelectEnabled = CountryManager.sharedManager().getCountryList().size() > 1;
        boolean languageSelectEnabled = CountryManager.sharedManager().getCountry().getLocales().size() > 1;

        if (countrySelectEnabled || languageSelectEnabled) {
            AppContext.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
        }
    }

    /**
     * On Done, resolves the chosen country and locale and applies them if anything changed. It
     * then asks the host activity either to reload in the new locale or just to close settings.
     * Every menu item, handled or not, reports true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean countrySelectEnabled = CountryManager.sharedManager().getCountryList().size() > 1;
        boolean languageSelectEnabled = CountryManager.sharedManager().getCountry().getLocales().size() > 1;

        switch (item.getItemId()) {
            case R.id.navigate_next:
                if (countrySelectEnabled || languageSelectEnabled) {
                    boolean countryChanged = false;
                    boolean languageChanged = false;

                    // Defaults to the saved country's zero-based position when the country row was
                    // never shown.
                    int current = currentCountryPosition() - 1;
                    int selected = current;
                    if (null != countrySpinner) {
                        selected = countrySpinner.getSelectedItemPosition();
                    }
                    LocaleHelper.CountryInfo newCountry = (LocaleHelper.CountryInfo) CountryManager.sharedManager().getCountryList().get(selected);

                    // A single-language country always uses its first locale.
                    Locale newLocale = (Locale) newCountry.getLocales().get(0);

                    if (newCountry.getLocales().size() > 1) {
                        // Country has more than one language.
                        int existingLanguageID = Language.getCurrentLanguageID(newCountry) - 1;

                        // The language position defaults to the country's current language; for
                        // example, ID 2 becomes index 1.
                        int languageSelected = existingLanguageID;
                        if (null != languageSpinner) {
                            languageSelected = languageSpinner.getSelectedItemPosition();
                        }

                        newLocale = (Locale) newCountry.getLocales().get(languageSelected);
                    }

                    // Any country change also counts as a language change, so it always leads to
                    // changeCountry and a reload.
                    if(!newCountry.getCountryCode().equalsIgnoreCase(CountryManager.sharedManager().getCountry().getCountryCode())){
                        countryChanged = true;
                        languageChanged = true;
                    }

                    // Otherwise only the language code of the chosen locale is compared with the
                    // current language, ignoring case.
                    if(!newLocale.getLanguage().equalsIgnoreCase(CountryManager.sharedManager().getCurrentLanguage())){
                        languageChanged = true;
                    }

                    if(languageChanged) {
                        if (countryChanged) { // A country change signs the current account out before switching.
                            AccountManager.logoutByUserByLocale();
                        }
                        CountryManager.sharedManager().changeCountry(newCountry, newLocale);
                    }

                    // Only these three host types are handled. Any other host gets neither a
                    // reload nor a close call, though the country change still applies.
                    if(null != getActivity()) {
                        if(getActivity() instanceof StartActivity) {
                            if(languageChanged) {
                                BaseStartActivity.pendingHomeFragment = true;
                                ((StartActivity) getActivity()).reloadWithNewLocale();
                            } else {
                                ((StartActivity) getActivity()).closeSettings();
                            }
                        }
                        else if(getActivity() instanceof WDMyProjectsActivity) {
                            if(languageChanged) {
                                ((WDMyProjectsActivity) getActivity()).reloadWithNewLocale();
                            } else {
                                ((WDMyProjectsActivity)getActivity()).closeSettings();
                            }
                        }
                        else if(getActivity() instanceof WDDesignPhotoBookActivity) {
                            if(languageChanged) {
                                ((WDDesignPhotoBookActivity) getActivity()).reloadWithNewLocale();
                            } else {
                                ((WDDesignPhotoBookActivity)getActivity()).closeSettings();
                            }
                        }
                    }
                }
                return true;
        }

        return true;
    }

    /**
     * Returns the one-based position of the saved country code in the country list, matched
     * ignoring case. It returns 1 when no code is saved or the code is not listed, and callers
     * subtract one to get a spinner index.
     */
    private int currentCountryPosition() {
        String countryCode = CountryManager.sharedManager().getSavedCountryCode();

        if (TextUtils.isEmpty(countryCode)) {
            return 1;
        }

        CountryManager.sharedManager().getCurrentCountry();
        for (int i = 0; i < CountryManager.sharedManager().getCountryList().size(); i++) {
            if (countryCode.equalsIgnoreCase(((LocaleHelper.CountryInfo) CountryManager.sharedManager().getCountryList().get(i)).getCountryCode())) {
                return i + 1;
            }
        }
        return 1;
    }


    /**
     * True when SourceLoginManager reports the row's source as signed in. The switch button uses
     * this as its enabled state.
     */
    private boolean isSourceEnabled(int index) {
        PhotoSource source = sourceForPosition(index);
        return SourceLoginManager.getInstance().getLoginStatus(source);
    }

    /**
     * Sends a sign-out for the row's source, passing this fragment along with the request.
     */
    private void toggleSource(int index) {
        PhotoSource source = sourceForPosition(index);
        SourceLoginManager.getInstance().signOutBySource(source, SettingsFragment.this);
    }

    /**
     * Maps a row's kind code back to its PhotoSource. Any row that is not a source row yields
     * Unknown.
     */
    private PhotoSource sourceForPosition(int index) {
        int itemType = itemTypes[index];
        PhotoSource source = PhotoSource.Unknown;
        switch (itemType) {
            case ITEMFACEBOOK:
                source = PhotoSource.Facebook;
                break;

            case ITEMINSTAGRAM:
                source = PhotoSource.Instagram;
                break;

            case ITEMPICASA:
                source = PhotoSource.Picasa;
                break;

            case ITEMDROPBOX:
                source = PhotoSource.Dropbox;
                break;
            case ITEMGOOGLEDRIVE:
                source = PhotoSource.GoogleDrive;
                break;

            case ITEMONEDRIVE:
                source = PhotoSource.OneDrive;
                break;
            case ITEMSNAPFISH:
                source = com.zalrolix.wrenda.tools.SourceLoginManager.PhotoSource.SnapFish;
                break;
        }

        return source;
    }

    /**
     * Returns a new array without any element equal to the key, in the same order; for example,
     * [13, 20, 21, 9] minus 20 gives [13, 21, 9]. The input array is not modified, and values pass
     * through boxed objects and back via their text.
     */
    private static int[] removeItem(int[] dataOld, int removeItemKey) {
        ArrayList<Object> dataList = new ArrayList<>();
        for(int i=0; i < dataOld.length; i++) {
            if (dataOld[i] != removeItemKey) {
                dataList.add(dataOld[i]);
            }
        }

        int[] newItemTypes = new int[dataList.size()];
        for(int i=0; i < newItemTypes.length; i++) {
            newItemTypes[i] = Integer.parseInt(dataList.get(i).toString());
        }
        return newItemTypes;
    }

    // Inserts the key before the first target entry, unless the key is already present.
    private static int[] replaceItem(int[] dataOld, int replaceItemKey, int targetItemType) {
        // When the target is absent, the result is a plain copy without the key. When the target
        // is the last element, the tail step below is skipped, so the key takes the target's
        // place: [13, 9] with key 18 and target 9 gives [13, 18].
        for(int i = 0; i < dataOld.length; i++ ) {
            if(dataOld[i] == replaceItemKey) {
                return dataOld;
            }
        }

        ArrayList<Object> dataList = new ArrayList<>();
        int count = dataOld.length;
        for(int i=0; i < dataOld.length; i++) {
            if (dataOld[i] == targetItemType) {
                dataList.add(replaceItemKey);
                count = i;
                break;
            }
            dataList.add(dataOld[i]);
        }
        // Re-adds the target and everything after it, so the key sits just ahead of the target.
        // For example, [16, 9, 10, 11] with key 18 and target 9 gives [16, 18, 9, 10, 11].
        if(count < dataOld.length - 1) {
            for(int i = count; i < dataOld.length; i++) {
                dataList.add(dataOld[i]);
            }
        }

        int[] newItemTypes = new int[dataList.size()];
        for(int i=0; i < newItemTypes.length; i++) {
            newItemTypes[i] = Integer.parseInt(dataList.get(i).toString());
        }
        return newItemTypes;
    }

    /**
     * Returns a new array one element longer, with the key at the end. Callers reassign the field,
     * so the adapter only sees the change through the new reference.
     */
    private static int[] appendItem(int[] dataOld, int addItemKey) {
        ArrayList<Object> dataList = new ArrayList<>();
        for(int i=0; i < dataOld.length; i++) {
            dataList.add(dataOld[i]);
        }
        dataList.add(addItemKey);

        int[] newItemTypes = new int[dataList.size()];
        for (int i = 0; i < newItemTypes.length; i++) {
            newItemTypes[i] = Integer.parseInt(dataList.get(i).toString());
        }
        return newItemTypes;
    }
}
