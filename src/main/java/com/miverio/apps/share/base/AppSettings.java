/*
 * Holds the app's account data, its server endpoint URLs and the choice lists used by profile
 * forms, in one object that MyApp shares as a static. The load method restores the phone, token,
 * id, membership number and title from the "account" preferences, then rebuilds the choice lists
 * from text assets. The applyServerConfig method fills the URL fields and the about text from a
 * JSON string. The setAccount method changes the title and membership number in memory and also
 * writes them back to the same preferences, so the next load restores them.
 */
package com.miverio.apps.share.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareUtils;

import java.util.Vector;

public class AppSettings {

    public String token;
    public String id;
    public String urlCorrection;
    public String urlHolding;
    public String urlMarcXml;
    public String urlAuthority;
    public String urlFipaNews;
    public String urlFapaNews;
    public String urlNews;
    public String urlNews2;
    public String urlNews3;
    public String urlNews2Image;
    public String urlNews2Detail;
    public String urlSearchCount;
    public String urlSearchResult;
    public String urlDigitalPrefix;
    public String urlBrowse;
    public String urlLogin;
    public String about;
    public boolean enabled = true;
    public Vector<KeyValue> educationList = new Vector<KeyValue>();
    public Vector<KeyValue> genderList = new Vector<KeyValue>();
    public Vector<KeyValue> nationalityList = new Vector<KeyValue>();
    public Vector<KeyValue> provinceList = new Vector<KeyValue>();
    public Vector<KeyValue> monthList = new Vector<KeyValue>();
    public Vector<KeyValue> dayList = new Vector<KeyValue>();
    public String urlAttachmentDownload;
    public String urlAttachmentProperties;
    public String urlApi;
    public String title;
    public String urlHistory;
    public String urlCurrent;
    public String urlReserve;
    public String urlRegistration;
    public String urlRegistrationPdf;
    public String urlPublisherId;
    public String loanMembershipNo;
    public String phone;


    /**
     * Reads the values that setAccount and other code store under the "account" preferences. Here
     * title defaults to an empty string, while phone, token, id and loanMembershipNo stay null
     * when they were never stored. The method ends by rebuilding every choice list.
     */
    public void load() {
        SharedPreferences loginPrefs = MyApp.getContext().getSharedPreferences("account", Context.MODE_PRIVATE);
        phone = loginPrefs.getString("phone", null);
        token = loginPrefs.getString("token", null);
        id = loginPrefs.getString("id", null);
        loanMembershipNo = loginPrefs.getString("loanMembershipNo", null);
        title = loginPrefs.getString("title", "");
        loadProfileLists();
    }

    /**
     * Clears all six lists first, so calling this again replaces the entries instead of appending
     * duplicates. Each asset has its carriage returns turned into newlines, and each doubled
     * newline is then collapsed, so Windows line endings give one separator. The lines are then
     * read in pairs: the first line is the shown value and the second is the key. For example,
     * "Male\r\n1\r\nFemale\r\n2" gives KeyValue("1","Male") and KeyValue("2","Female").
     */
    public void loadProfileLists() {
        educationList.clear();
        genderList.clear();
        nationalityList.clear();
        provinceList.clear();
        monthList.clear();
        dayList.clear();
        String[] list;
        list = ShareUtils.readAssetText(MyApp.getContext(), "profile_educational.txt").replaceAll("\r", "\n").replaceAll("\n\n", "\n").split("\n");
        // The bound length - 1 drops a last line that has no partner. The same pairing is used in
        // each loop below.
        for (int i = 0; i < list.length - 1; i += 2) {
            educationList.add(new KeyValue(list[i + 1], list[i]));
        }
        list = ShareUtils.readAssetText(MyApp.getContext(), "profile_gender.txt").replaceAll("\r", "\n").replaceAll("\n\n", "\n").split("\n");
        for (int i = 0; i < list.length - 1; i += 2) {
            genderList.add(new KeyValue(list[i + 1], list[i]));
        }
        list = ShareUtils.readAssetText(MyApp.getContext(), "profile_nationality.txt").replaceAll("\r", "\n").replaceAll("\n\n", "\n").split("\n");
        for (int i = 0; i < list.length - 1; i += 2) {
            nationalityList.add(new KeyValue(list[i + 1], list[i]));
        }
        list = ShareUtils.readAssetText(MyApp.getContext(), "profile_province.txt").replaceAll("\r", "\n").replaceAll("\n\n", "\n").split("\n");
        for (int i = 0; i < list.length - 1; i += 2) {
            provinceList.add(new KeyValue(list[i + 1], list[i]));
        }
        list = ShareUtils.readAssetText(MyApp.getContext(), "profile_month.txt").replaceAll("\r", "\n").replaceAll("\n\n", "\n").split("\n");
        for (int i = 0; i < list.length - 1; i += 2) {
            monthList.add(new KeyValue(list[i + 1], list[i]));
        }
        list = ShareUtils.readAssetText(MyApp.getContext(), "profile_day.txt").replaceAll("\r", "\n").replaceAll("\n\n", "\n").split("\n");
        for (int i = 0; i < list.length - 1; i += 2) {
            dayList.add(new KeyValue(list[i + 1], list[i]));
        }
    }

    /**
     * Assigns the fields in order, so if a step throws, the fields set before it keep their new
     * values and the rest keep their old ones. The exception is passed on to the caller. Only URL
     * fields and the about text change here; the account fields are left alone.
     */
    public void applyServerConfig(String config) throws Exception {
        SafeJsonObject js = new SafeJsonObject(config);
        urlCorrection = js.getString("urlCorrection");
        urlHolding = js.getString("urlHolding");
        urlMarcXml = js.getString("urlMarcXml");
        urlAuthority = js.getString("urlAuthority");
        urlFipaNews = js.getString("urlFipaNews");
        urlFapaNews = js.getString("urlFapaNews");
        urlNews = js.getString("urlNews");
        urlNews2 = js.getString("urlNews2");
        urlNews3 = js.getString("urlNews3");
        urlNews2Image = js.getString("urlNews2Image");
        urlNews2Detail = js.getString("urlNews2Detail");
        urlSearchCount = js.getString("urlSearchCount");
        urlSearchResult = js.getString("urlSearchResult");
        urlDigitalPrefix = js.getString("urlDigitalPrefix");
        urlBrowse = js.getString("urlBrowse");
        urlLogin = js.getString("urlLogin");
        about = js.getString("about");
        urlAttachmentDownload = js.getString("urlAttachmentDownload");
        urlAttachmentProperties = js.getString("urlAttachmentProperties");
        urlApi = js.getString("urlApi");
        urlHistory = js.getString("urlHistory");
        urlCurrent = js.getString("urlCurrent");
        urlReserve = js.getString("urlReserve");
        urlRegistration = js.getString("urlRegistration");
        urlRegistrationPdf = js.getString("urlRegistrationPdf");
        urlPublisherId = js.getString("urlPublisherId");
    }

    /**
     * The editor uses commit, which writes synchronously, so the new values are stored before this
     * returns. The keys match the ones that load reads.
     */
    public void setAccount(String membershipTitle, String membershipNo) {
        title = membershipTitle;
        loanMembershipNo = membershipNo;
        SharedPreferences loginPrefs = MyApp.getContext().getSharedPreferences("account", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPrefs.edit();
        editor.putString("loanMembershipNo", membershipNo);
        editor.putString("title", membershipTitle);
        editor.commit();
    }
}
