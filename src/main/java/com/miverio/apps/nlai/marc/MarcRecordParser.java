/*
 * Parses a MARC XML record string into fields and subfields, then turns them into labelled display
 * groups, a title, a type label and a few extracted links. The constructor reads the XML once with
 * a pull parser, fills dataFields, takes recordType from the leader, and then calls defineRules.
 * defineRules picks a fixed list of addRule calls by recordType. Each call scans every stored
 * field, lets applyRule transform the matching subfields, and files any non-empty result into
 * groups under its label. Some subfield values are resolved through a static reference table that
 * loadAllReferences or loadReferenceFile fill from asset files and that all instances share; it
 * has to be loaded before records are parsed, or those subfields come out blank. Other rules copy
 * values into parentContent, digitalLink, titleText or the link fields of an entry.
 */
package com.miverio.apps.nlai.marc;

import android.content.Context;
import android.util.Xml;

import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.ShareUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * All results are public fields that are complete once the constructor returns; nothing is
 * computed later.
 */
public class MarcRecordParser {
    ///////////////////////////////////////
    public class DataField {
        public String tag;
        /**
         * Set only when a subfield with code "7" has the text "la", in any case. Rules run after
         * parsing, so the flag covers every subfield of the field whatever their order. It chooses
         * between target and key in most reference lookups and becomes the visible flag of the
         * field's results.
         */
        public boolean latin;
        public Vector<Subfield> subfields = new Vector<Subfield>();
    }

    public class Subfield {
        public String code;
        /**
         * Starts as "" and is replaced by the element's text, so an empty subfield element keeps
         * "".
         */
        public String value;
    }

    /**
     * One entry built from one field by one rule; text is the concatenation, without separators,
     * of the transformed values of the matched subfields.
     */
    public class ResultField {
        public String text;
        /**
         * addRule passes the field's latin flag here, so results from non-latin fields start with
         * visible false.
         */
        public boolean visible = true;
        /**
         * Filled by applyRule: biblioLink from subfield 0, authorityLink from subfield 3, webLink
         * from the OPAC and web rules. A later subfield of the same field overwrites an earlier
         * value.
         */
        public String biblioLink = null;
        public String authorityLink = null;
        public String webLink = null;

        public ResultField(String text, boolean visible) {
            this.text = text;
            this.visible = visible;
        }
    }

    /**
     * Entries that share one rule label; key is the label and entries keep the order in which
     * addRule produced them.
     */
    public class FieldGroup {
        public String key;
        public Vector<ResultField> entries = new Vector<ResultField>();

        public FieldGroup(String key) {
            this.key = key;
        }
    }

    /**
     * One row of a reference table; lookups match on table and source and return either target or
     * key.
     */
    public static class ReferenceEntry {
        public String table;
        public String source;
        public String target;
        public String key;

        public ReferenceEntry(String table, String source, String target, String key) {
            this.table = table;
            this.source = source;
            this.target = target;
            this.key = key;
        }
    }

    ///////////////////////////////////////
    public Vector<FieldGroup> groups = new Vector<FieldGroup>();
    /**
     * These stay null unless a 482$0 value, or an 856$u value that begins with the configured
     * digital prefix, is found; the last such value wins.
     */
    public String parentContent = null;
    public String digitalLink = null;
    /**
     * Set from a 200 field's concatenated title subfields; with several 200 fields the last
     * non-empty one wins, and with none it stays "".
     */
    public String titleText = "";
    public String typeLabel = "";
    /**
     * Holds "AUT:" plus one leader character, a 930$a value, or "" when neither exists; "" takes
     * the bibliographic branch of defineRules.
     */
    public String recordType = "";
    ///////////////////////////////////////
    private String xml;
    /**
     * Static and shared by every instance. Entries are only appended, so loading a table twice
     * adds duplicates, which lookups never reach because the first match wins.
     */
    private static Vector<ReferenceEntry> referenceTable = new Vector<ReferenceEntry>();
    private Vector<DataField> dataFields = new Vector<DataField>();


    ///////////////////////////////////////
    public MarcRecordParser(String xml) throws IOException, XmlPullParserException {
        this.xml = xml;
        // With namespace processing off, getName returns the name as written, prefix included, so
        // the comparisons below expect unprefixed element names.
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml));
        int ev = parser.getEventType();
        // Element name for each depth, written at every start tag: depth 1 is record, 2 a field, 3
        // a subfield. Entries are never cleared, but a text event only reads depths up to its own,
        // and those were all rewritten on the way down. Nesting deeper than nine levels would
        // throw ArrayIndexOutOfBoundsException here.
        String[] tags = new String[10];
        // The current field and subfield; they live across events so the text handlers can write
        // into the objects the latest start tags created.
        DataField df = null;
        Subfield sf = null;
        String label;
        String attributeValue;

        while (ev != XmlPullParser.END_DOCUMENT) {
            // At a start tag this is the element's own depth; at a text event it is the depth of
            // the enclosing element, so subfield text arrives at 3 and controlfield or leader text
            // at 2.
            int d = parser.getDepth();
            if (ev == XmlPullParser.START_TAG) {
                label = parser.getName();
                if (label.equals("datafield")) {
                    attributeValue = parser.getAttributeValue(null, "tag");
                    if (attributeValue != null) {
                        df = new DataField();
                        df.tag = attributeValue;
                        df.latin = false;
                        dataFields.add(df);
                    } else {
                        // Renaming the label keeps tags[d] from reading "datafield", so text
                        // inside this element is ignored instead of being written into the
                        // previous field.
                        label = "datafield_error";
                    }

                } else if (label.equals("subfield")) {
                    attributeValue = parser.getAttributeValue(null, "code");
                    // A subfield that comes before any field has no df to join; like a missing
                    // code, it is relabelled so its text is skipped and the previous sf is left
                    // untouched.
                    if (attributeValue != null && df != null) {
                        sf = new Subfield();
                        sf.value = "";
                        sf.code = attributeValue;
                        df.subfields.add(sf);
                    } else {
                        label = "subfield_error";
                    }
                } else if (label.equals("controlfield")) {
                    attributeValue = parser.getAttributeValue(null, "tag");
                    if (attributeValue != null) {
                        df = new DataField();
                        df.tag = attributeValue;
                        df.latin = false;
                        dataFields.add(df);
                        // A controlfield has no subfield elements, so this synthetic "_" subfield
                        // receives its text and lets rules such as the 001 "[_]" rules match it.
                        sf = new Subfield();
                        sf.value = "";
                        sf.code = "_";
                        df.subfields.add(sf);
                    } else {
                        label = "controlfield_error";
                    }
                }
                // Every start tag is recorded, including leader and record and the error labels,
                // so the path checks below see exactly what was opened.
                tags[d] = label;
            }

            if (ev == XmlPullParser.TEXT) {
                // Requires the whole path record/datafield/subfield, and these labels are set only
                // when df and sf were created, so the write always goes to the subfield just
                // opened.
                if (d == 3 && tags[1].equals("record") && tags[2].equals("datafield") && tags[3].equals("subfield")) {
                    sf.value = parser.getText();
                    // The language check runs as the text arrives, but because rules run only
                    // after parsing, a "7" subfield late in the field still marks all of it.
                    if (sf.code.equals("7")) {
                        if (sf.value.toLowerCase().equals("la")) {
                            df.latin = true;
                        }
                    }
                }

                if (d == 2 && tags[1].equals("record") && tags[2].equals("controlfield")) {
                    sf.value = parser.getText();
                }

                // The leader is read by position: when the character at index 6 is x, y or z, the
                // one at index 9 becomes the authority subtype. For example, index 6 "x" and index
                // 9 "a" give "AUT:a"; a leader shorter than ten characters is ignored.
                if (d == 2 && tags[1].equals("record") && tags[2].equals("leader")) {
                    label = parser.getText();
                    if (label.length() > 9) {
                        if ("xyz".contains(label.substring(6, 7))) {
                            recordType = "AUT:" + label.substring(9, 10);
                        }
                    }
                }
            }
            ev = parser.next();
        }

        // Runs after the whole record is read, because every rule scans the full dataFields list
        // and the leader has already set recordType.
        defineRules();

    }

    /**
     * Maps a type code to a fixed Persian display label by exact match; any code not listed,
     * including the default empty recordType, gets the final fallback label.
     */
    private String describeType(String code) {
        String label;
        if (code.equals("BF")) {
            label = "کتاب";
        } else if (code.equals("NF")) {
            label = "اعلامیه";
        } else if (code.equals("TF")) {
            label = "پایان نامه";
        } else if (code.equals("PF")) {
            label = "پیایند";
        } else if (code.equals("PL")) {
            label = "پیایند لاتین";
        } else if (code.equals("HF")) {
            label = "تاريخ شفاهي";
        } else if (code.equals("YF")) {
            label = "چاپ سربی";
        } else if (code.equals("LF")) {
            label = "چاپ سنگی";
        } else if (code.equals("MF")) {
            label = "دستنوشته ها و مواد گرافیکی";
        } else if (code.equals("VF")) {
            label = "دیداری شنیداری";
        } else if (code.equals("OF")) {
            label = "سایر منابع چاپی";
        } else if (code.equals("DF")) {
            label = "سند";
        } else if (code.equals("BL")) {
            label = "کتاب لاتين";
        } else if (code.equals("AF")) {
            label = "مقاله";
        } else if (code.equals("EF")) {
            label = "منابع سه بعدی";
        } else if (code.equals("CF")) {
            label = "مواد جغرافیایی";
        } else if (code.equals("GL")) {
            label = "نت موسیقی";
        } else if (code.equals("AUT:f")) {
            label = "عنوان قراردادي";
        } else if (code.equals("AUT:g")) {
            label = "عنوان قراردادي مشترك";
        } else if (code.equals("AUT:j")) {
            label = "موضوع";
        } else if (code.equals("AUT:9")) {
            label = "ناشر";
        } else if (code.equals("AUT:b")) {
            label = "نام تنالگان";
        } else if (code.equals("AUT:c")) {
            label = "نام جغرافيايي";
        } else if (code.equals("AUT:e")) {
            label = "نام خاندان";
        } else if (code.equals("AUT:a")) {
            label = "نام شخص";
        } else if (code.equals("AUT:h")) {
            label = "نام/عنوان";
        } else if (code.equals("AUT:i")) {
            label = "نام/عنوان قراردادي مشترك";
        } else {
            label = "نا مشخص";
        }
        return label;
    }

    /**
     * Scans in insertion order and returns the first entry whose table and source match.
     * useTarget true yields target and false yields key. No match yields "", which blanks the
     * subfield's displayed text.
     */
    private String lookupReference(String table, String key, boolean useTarget) {
        //lookup by key
        for (int i = 0; i < referenceTable.size(); i++) {
            if (referenceTable.get(i).table.equals(table)) {
                if (referenceTable.get(i).source.equals(key)) {
                    if (useTarget) {
                        return referenceTable.get(i).target;
                    } else {
                        return referenceTable.get(i).key;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Order matters: the shared rules run first so that a 930$a value can replace recordType
     * before typeLabel is derived and the branch is chosen. Their labels are empty, so they only
     * feed side outputs and never add groups.
     */
    private void defineRules() {
        //مشترك
        addRule("930", "a", "", "<TYPE:REMOVE:a>");
        // Copies the 200 subfields, concatenated in record order, to titleText; each branch's own
        // 200 display rule runs separately and may choose a different subfield set.
        addRule("200", "[abedfcghiv]", "", "<copy:title:all>");
        // applyRule never changes the stored value, so an 856$u copied to digitalLink here is
        // still shown by a branch's 856 display rule.
        addRule("856", "u", "", "<remove:link_digital:u>");
        addRule("482", "0", "", "<remove:parent_content:0>");


        typeLabel = describeType(recordType);

        //Authority
        if (recordType.startsWith("AUT:")) {
            addRule("152", "b", "نام پایگاه", "<replace:ref_aut_152b:b>");
            addRule("200", "[abcdfghjxyz]", "عناصر شناسه", "");
            addRule("210", "[abcdfghjxyz]", "عناصر شناسه", "");
            addRule("215", "[abcdfghjxyz]", "عناصر شناسه", "");
            addRule("230", "[abcdfghjxyz]", "عناصر شناسه", "");
            addRule("235", "[abcdfghjxyz]", "عناصر شناسه", "");
            addRule("240", "[abcdfghjxyz]", "عناصر شناسه", "");
            addRule("245", "[abcdfghjxyz]", "عناصر شناسه", "");
            addRule("250", "[abcdfghjxyz]", "عناصر شناسه", "");
            addRule("290", "[abcdfghjxyz]", "عناصر شناسه", "");
            addRule("102", "[b]", "کشور (ملیت)", "");
            addRule("680", "[aec]", "رده بندی کنگره", "");
            addRule("676", "[abcvz]", "رده بندی ده دهی دیویی", "");
            // In the 4xx and 5xx authority rules, subfield 5 is resolved through ref_aut_5; in the
            // 5xx rules subfield 3 also becomes authorityLink instead of text.
            addRule("400", "[5abcdfghjxyz]", "ارجاع از", "<replace:ref_aut_5:5>");
            addRule("410", "[5abcdfghjxyz]", "ارجاع از", "<replace:ref_aut_5:5>");
            addRule("415", "[5abcdfghjxyz]", "ارجاع از", "<replace:ref_aut_5:5>");
            addRule("420", "[5abcdfghjxyz]", "ارجاع از", "<replace:ref_aut_5:5>");
            addRule("430", "[5abcdfghjxyz]", "ارجاع از", "<replace:ref_aut_5:5>");
            addRule("445", "[5abcdfghjxyz]", "ارجاع از", "<replace:ref_aut_5:5>");
            addRule("450", "[5abcdfghjxyz]", "ارجاع از", "<replace:ref_aut_5:5>");
            addRule("500", "[53abcdfghjxyz]", "نیز نگاه کنید به", "<remove:link_authority:3><replace:ref_aut_5:5>");
            addRule("510", "[53abcdfghjxyz]", "نیز نگاه کنید به", "<remove:link_authority:3><replace:ref_aut_5:5>");
            addRule("515", "[53abcdfghjxyz]", "نیز نگاه کنید به", "<remove:link_authority:3><replace:ref_aut_5:5>");
            addRule("520", "[53abcdfghjxyz]", "نیز نگاه کنید به", "<remove:link_authority:3><replace:ref_aut_5:5>");
            addRule("530", "[53abcdfghjxyz]", "نیز نگاه کنید به", "<remove:link_authority:3><replace:ref_aut_5:5>");
            addRule("540", "[53abcdfghjxyz]", "نیز نگاه کنید به", "<remove:link_authority:3><replace:ref_aut_5:5>");
            addRule("545", "[53abcdfghjxyz]", "نیز نگاه کنید به", "<remove:link_authority:3><replace:ref_aut_5:5>");
            addRule("550", "[53abcdfghjxyz]", "نیز نگاه کنید به", "<remove:link_authority:3><replace:ref_aut_5:5>");

            // Several tags share one label, so their results land in one group in the order of
            // these calls.
            addRule("300", "[a]", "یادداشت", "");
            addRule("305", "[a]", "یادداشت", "");
            addRule("310", "[ab]", "یادداشت", "");

            addRule("320", "[a]", "یادداشت", "");
            addRule("330", "[a]", "یادداشت", "");

            addRule("340", "[abp]", "یادداشت", "");

            addRule("356", "[a]", "یادداشت", "");

            addRule("810", "[ab]", "دسترسی و محل الکترونیکی", "");
            addRule("856", "[u]", "دسترسی و محل الکترونیکی", "<replace:link_web:u>");

            addRule("001", "[_]", "شماره شناسایی", "");
            // Subfield 035$a is turned into a subject-heading or MeSH link by the link_web_usa
            // handler, or blanked.
            addRule("035", "[a]", "لینک های مرتبط", "<remove:link_web_usa:a>");

        } else if (recordType.equals("MF")) { //Manuscripts
            addRule("915", "a", "وضعیت فهرست نویسی", "");
            addRule("021", "[bz]", "شماره واسپاری قانونی", "");
            addRule("301", "a", "شماره هاي شناسايي دیگر", "");
            // A negated class such as "[^p567]" matches any one-character code except those
            // listed, so 4 and 3 still reach their handlers.
            addRule("700", "[^p567]", "سرشناسه", "<replace:ref_bib_4:4><remove:link_authority:3>");
            addRule("703", "[^p567]", "منشاء اثر", "<replace:ref_bib_4:4><remove:link_authority:3>");
            addRule("713", "[^p567]", "منشاء اثر", "<replace:ref_bib_4:4><remove:link_authority:3>");
            addRule("723", "[^p567]", "منشاء اثر", "<replace:ref_bib_4:4><remove:link_authority:3>");
            addRule("500", "[^2]", "عنوان قراردادی", "<remove:link_authority:3>");
            addRule("501", "[^2]", "عنوان مشترک قراردادي", "<remove:link_authority:3>");
            addRule("200", "[abedfcghiv]", "عنوان و نام پدیدآور", "");
            addRule("210", "[acd]", "وضعیت استنساخ", "");
            addRule("303", "[9a]", "آغاز ، انجام ، انجامه", "");
            addRule("215", "[^7]", "مشخصات ظاهری", "");
            addRule("307", "[9a]", "يادداشت مشخصات ظاهری ", "");
            addRule("306", "a", "يادداشت استنساخ", "");
            addRule("316", "[9a]", "خصوصيات نسخه موجود ", "");
            addRule("330", "a", "معرفی نسخه", "");
            addRule("317", "[9a]", "یاداشت تملک و سجع مهر", "");
            addRule("318", "[^57]", "توضیحات نسخه", "");
            addRule("300", "a", "یادداشت", "");
            addRule("304", "a", "یادداشت", "");
            addRule("312", "a", "یادداشت", "");
            addRule("314", "a", "یادداشت", "");
            addRule("320", "a", "کشف الایات ، کشف اللغات، نمايه داخل اثر ", "");
            addRule("325", "a", "يادداشت باز تکثير", "");
            addRule("321", "[abx]", "منابع اثر، نمايه ها، چکيده ها", "");
            addRule("327", "a", "مندرجات", "");
            addRule("481", "[tcdv0]", "صحافي شده در اين مجلد", "<remove:link_biblio:0>");
            addRule("482", "[tcdv0]", "صحافي شده با ", "<remove:link_biblio:0>");

            // "." matches any one-character subfield code.
            addRule("517", ".", "عنوان دیگر", "");
            addRule("540", "a", "عنوان فهرستنویس", "");
            addRule("600", "[^267]", "موضوع", "<remove:link_authority:3>");
            addRule("601", "[^267]", "موضوع", "<remove:link_authority:3>");
            addRule("602", "[^267]", "موضوع", "<remove:link_authority:3>");
            addRule("604", "[^2678]", "موضوع", "<remove:link_authority:3>");
            addRule("605", "[^267]", "موضوع", "<remove:link_authority:3>");
            addRule("606", "[^267]", "موضوع", "<remove:link_authority:3>");
            addRule("607", "[^267]", "موضوع", "<remove:link_authority:3>");
            addRule("610", "[a]", "موضوع های کنترل نشده", "<remove:link_authority:3>");
            addRule("615", "[^27]", "مقوله موضوعی", "<remove:link_authority:3>");
            addRule("701", "[^567]", "شناسه افزوده", "<replace:ref_bib_4:4><remove:link_authority:3>");
            addRule("702", "[^567]", "شناسه افزوده", "<replace:ref_bib_4:4><remove:link_authority:3>");
            addRule("709", "[^5678]", "شناسه افزوده", "<replace:ref_bib_4:4><remove:link_authority:3>");
            addRule("712", "[^567]", "شناسه افزوده", "<replace:ref_bib_4:4><remove:link_authority:3>");

            addRule("686", "[abc]", "شماره بازيابی", "<remove:link_authority:3>");

            addRule("856", "[u]", "دسترسی و محل الکترونیکی", "<replace:link_web:u>");
            // The 001 controlfield's "_" subfield becomes an OPAC link with fixed text; its label
            // is the same as 856's, so both land in one group.
            addRule("001", "[_]", "دسترسی و محل الکترونیکی", "<remove:link_opac:_>");

        } else if (recordType.equals("DF")) { //DF
            addRule("200", "[abedfcghiv]", "عنوان و نام پدیدآور", "");


            addRule("500", "[^2]", "عنوان قراردادی", "<remove:link_authority:3>");
            addRule("501", "[^2]", "عنوان مشترک قراردادي", "<remove:link_authority:3>");

            addRule("700", "[^p567]", "منشاء", "<replace:ref_bib_4:4><remove:link_authority:3>");
            addRule("710", "[^p567]", "منشاء", "<replace:ref_bib_4:4><remove:link_authority:3>");
            addRule("720", "[^p567]", "منشاء", "<replace:ref_bib_4:4><remove:link_authority:3>");
            addRule("210", "[acd]", "تاریخ/ دوره ایجاد", "");
            addRule("215", "[^7]", "مشخصات ظاهری", "");
            addRule("300", "a", "یادداشت", "");
            addRule("304", "a", "تاریخجه اداری و شرح حال", "");
            addRule("306", "a", "یادداشت انتشار", "");
            addRule("307", "[9a]", "یادداشت مشخصات ظاهری و نیازهای فنی", "");
            addRule("311", "a", "یادداشت اسناد مرتبط", "");
            addRule("313", "a", "شیوه بایگانی", "");
            addRule("317", "a", "حافظان اسناد", "");
            addRule("310", "a", "شرایط دسترس پذیری", "");
            addRule("318", "[^57]", "ارزشیابی و برنامه زمانی", "");
            addRule("320", "a", "فهرست راهنما", "");
            addRule("321", "a", "فهرست راهنما", "");
            addRule("324", "a", "محل نگهداری سند", "");
            addRule("325", "a", "محل نگهداری کپی سند", "");
            addRule("330", "a", "دامنه و محتوا", "");
            addRule("600", "[^267]", "توصیفگر", "<remove:link_authority:3>");
            addRule("601", "[^267]", "توصیفگر", "<remove:link_authority:3>");
            addRule("602", "[^267]", "توصیفگر", "<remove:link_authority:3>");
            addRule("604", "[^2678]", "توصیفگر", "<remove:link_authority:3>");
            addRule("605", "[^267]", "توصیفگر", "<remove:link_authority:3>");
            addRule("606", "[^267]", "توصیفگر", "<remove:link_authority:3>");
            addRule("607", "[^267]", "توصیفگر", "<remove:link_authority:3>");

            // Subfield 852$b is resolved through ref_bib_852b, with the latin flag choosing target
            // or key.
            addRule("852", "b", "مرکز نگهداری سند", "<replace:ref_bib_852b:b>");
            addRule("686", "[a]", "محل در آرشیو", "");
            addRule("301", "[a]", "شماره فیش", "");
            addRule("915", "[a]", ",وضعیت سندآرایی", "");

            addRule("856", "[u]", "دسترسی و محل الکترونیکی", "<replace:link_web:u>");
            addRule("001", "[_]", "دسترسی و محل الکترونیکی", "<remove:link_opac:_>");

        } else { // All bibliographic records

            addRule("700", "[^p567]", "سرشناسه", "<replace:ref_bib_4:4><remove:link_authority:3>");
            addRule("710", "[^ph567]", "سرشناسه", "<replace:ref_bib_4:4><remove:link_authority:3>");
            // 720 has no link_authority handler and excludes 3 and 5 from its pattern, so those
            // subfields add nothing to the entry.
            addRule("720", "[^35]", "سرشناسه", "<replace:ref_bib_4:4>");
            addRule("500", "[^23]", "عنوان قراردادی", "<remove:link_authority:3>");
            addRule("501", "[^23]", "عنوان مشترک قراردادي ", "<remove:link_authority:3>");

            addRule("200", "[aedfcghiv]", "عنوان و نام پدیدآور", "");
            addRule("205", ".", "وضعیت ویراست", "");
            addRule("210", "[^bf79]", "مشخصات نشر", "");

            addRule("215", "[^7]", "مشخصات ظاهری", "");
            addRule("225", "[^7]", "فروست", "");

            addRule("010", ".", "شابک", "");
            addRule("011", ".", "شاپا", "");
            addRule("013", ".", "شابم", "");
            addRule("915", "a", "وضعیت فهرست نویسی", "");
            addRule("300", "a", "یادداشت", "");
            addRule("303", "a", "یادداشت", "");
            addRule("304", "a", "یادداشت", "");
            addRule("305", "a", "یادداشت", "");
            addRule("306", "a", "یادداشت", "");
            addRule("307", "a", "یادداشت", "");
            addRule("308", "a", "یادداشت", "");
            addRule("311", "a", "یادداشت", "");
            addRule("312", "a", "یادداشت", "");
            addRule("314", "a", "یادداشت", "");
            addRule("320", "a", "یادداشت", "");
            addRule("324", "a", "یادداشت", "");
            addRule("325", "a", "یادداشت", "");
            addRule("328", ".", "یادداشت", "");
            addRule("330", "a", "خلاصه", "");
            addRule("327", "a", "مندرجات", "");
            addRule("333", "a", "یادداشت", "");
            addRule("336", "a", "نوع منبع الکترونیکی", "");

            addRule("423", "[^135]", "اثر همراه", "<remove:link_biblio:0>");
            addRule("452", "[^135]", "ویراست دیگر از اثر در قالب دیگر رسانه", "<remove:link_biblio:0>");
            addRule("430", "[^135]", "ادامه ی", "<remove:link_biblio:0>");
            addRule("431", "[^135]", "ادامه ی بخشی از", "<remove:link_biblio:0>");
            addRule("432", "[^135]", "جایگزین شده با", "<remove:link_biblio:0>");
            addRule("433", "[^135]", "جایگزین شده با بخشی از", "<remove:link_biblio:0>");
            addRule("434", "[^135]", "ادغام شده در", "<remove:link_biblio:0>");
            addRule("435", "[^135]", "ادغام شده با بخشی از", "<remove:link_biblio:0>");
            addRule("436", "[^135]", "یکی شده از ادغام", "<remove:link_biblio:0>");
            addRule("440", "[^135]", "ادامه یافته با", "<remove:link_biblio:0>");
            addRule("441", "[^135]", "ادامه یافته در بخشی از", "<remove:link_biblio:0>");
            addRule("442", "[^135]", "از این پس با عنوان", "<remove:link_biblio:0>");
            addRule("443", "[^135]", "از این پس بخشی از", "<remove:link_biblio:0>");
            addRule("444", "[^135]", "جذب شده در", "<remove:link_biblio:0>");
            addRule("445", "[^135]", "جذب شده در بخشی از", "<remove:link_biblio:0>");
            addRule("446", "[^135]", "تقسیم شده به عنوان های", "<remove:link_biblio:0>");
            addRule("447", "[^135]", "یکی شده با عنوان های", "<remove:link_biblio:0>");
            addRule("448", "[^135]", "تغییر یافته به عنوان قبلی", "<remove:link_biblio:0>");
            addRule("510", "[^z7]", "عنوان به زبان دیگر", "");
            addRule("512", ".", "عنوان روی جلد", "");
            addRule("513", ".", "عنوان افزوده", "");
            addRule("516", ".", "عنوان عطف", "");

            addRule("517", ".", "عنوان دیگر", "");
            addRule("530", ".", "کلید عنوان", "");
            addRule("531", ".", "عنوان خلاصه", "");
            addRule("532", ".", "عنوان گسترده", "");
            addRule("540", "a", "عنوان فهرستنویس", "");
            addRule("541", "[^z]", "ترجمه عنوان", "");
            addRule("545", ".", "عنوان بخش", "");
            addRule("549", "a", "آوانویسی عنوان", "");
            addRule("600", "[^267]", "موضوع", "<remove:link_authority:3>");
            addRule("601", "[^267]", "موضوع", "<remove:link_authority:3>");
            addRule("602", "[^267]", "موضوع", "<remove:link_authority:3>");
            addRule("604", "[^2678]", "موضوع", "<remove:link_authority:3>");
            addRule("605", "[^267]", "موضوع", "<remove:link_authority:3>");
            addRule("606", "[^267]", "موضوع", "<remove:link_authority:3>");
            addRule("607", "[^267]", "موضوع", "<remove:link_authority:3>");

            addRule("701", "[^567]", "شناسه افزوده", "<replace:ref_bib_4:4><remove:link_authority:3>");
            addRule("702", "[^567]", "شناسه افزوده", "<replace:ref_bib_4:4><remove:link_authority:3>");
            addRule("709", "[^5678]", "شناسه افزوده", "<replace:ref_bib_4:4><remove:link_authority:3>");
            addRule("711", "[^567]", "شناسه افزوده", "<replace:ref_bib_4:4><remove:link_authority:3>");
            addRule("712", "[^567]", "شناسه افزوده", "<replace:ref_bib_4:4><remove:link_authority:3>");
            // "[a-z0]" matches any lowercase letter and 0; the 0 value becomes biblioLink.
            addRule("410", "[a-z0]", "شناسه افزوده", "<remove:link_biblio:0>");
            addRule("680", "[ab]", "رده بندی کنگره", "<remove:link_authority:3>");
            addRule("676", "[abv]", "رده بندی دیویی", "<remove:link_authority:3>");

            addRule("020", "[bz]", "شماره کتابشناسی ملی", "");
            // Subfield z is kept as text while u becomes a link, and both join one entry.
            addRule("856", "[zu]", "دسترسی و محل الکترونیکی", "<replace:link_web:u>");
            addRule("001", "[_]", "دسترسی و محل الکترونیکی", "<remove:link_opac:_>");
        }
    }

    ///////////////////////////////////////
    public static void loadAllReferences(Context context) {
        loadReferenceFile(context, "ref_aut_5");
        loadReferenceFile(context, "ref_aut_152b");
        loadReferenceFile(context, "ref_bib_4");
        loadReferenceFile(context, "ref_bib_852b");
    }

    /**
     * Reads the asset table + ".txt" as groups of three lines: key, target, source. CR becomes LF
     * and doubled newlines are collapsed once, so CRLF files split like LF files. Lines that do not
     * fill a whole group are ignored: seven lines give two entries, and the seventh line is
     * dropped.
     */
    public static void loadReferenceFile(Context context, String table) {
        // The table name serves both as the asset file name and as the table column of every entry
        // read from it.
        String data = ShareUtils.readAssetText(context,table+".txt");
        data = data.replaceAll("\r","\n");
        data = data.replaceAll("\n\n","\n");
        String[] split = data.split("\n");
        // The bound length-2 keeps split[i+2] in range; an empty file splits into one empty string
        // and adds nothing.
        for (int i=0; i<split.length-2; i+=3) {
            referenceTable.add(new ReferenceEntry(table,split[i+2],split[i+1],split[i]));
        }
    }

    /**
     * tagPattern must match the whole tag and subfieldPattern the whole subfield code, since
     * matches() is used rather than find(). The handlers below work on a local copy of sf.value,
     * so the stored subfield never changes and every rule sees raw values. Each handler acts only
     * on its own subfield code.
     */
    private void applyRule(MarcRecordParser.DataField df, MarcRecordParser.Subfield sf, String tagPattern, String subfieldPattern, String text, String rule, ResultField result) {
        // Both patterns are compiled on every call, so a rule compiles them twice per subfield of
        // every field.
        if (Pattern.compile(tagPattern).matcher(df.tag).matches()) {
            if (Pattern.compile(subfieldPattern).matcher(sf.code).matches()) {
                String value = sf.value;

                // Each reference handler swaps only its own subfield code's value for the lookup
                // result, and df.latin chooses which column comes back.
                if (rule.contains("<replace:ref_bib_4:4>")) {
                    if (sf.code.equals("4")) {
                        //process reference
                        value = lookupReference("ref_bib_4", value, df.latin);
                    }
                }

                if (rule.contains("<replace:ref_aut_5:5>")) {
                    if (sf.code.equals("5")) {
                        //process reference
                        value = lookupReference("ref_aut_5", value, df.latin);
                    }
                }

                if (rule.contains("<replace:ref_aut_152b:b>")) {
                    if (sf.code.equals("b")) {
                        //process reference
                        value = lookupReference("ref_aut_152b", value, true);
                    }
                }

                if (rule.contains("<replace:ref_bib_852b:b>")) {
                    if (sf.code.equals("b")) {
                        //process reference
                        value = lookupReference("ref_bib_852b", value, df.latin);
                    }
                }

                // Overwrites recordType while the shared rules run; defineRules reads it only
                // afterwards, so a 930$a value decides the branch, and with several 930$a values
                // the last one wins.
                if (rule.contains("<TYPE:REMOVE:a>")) {
                    if (sf.code.equals("a")) {
                        recordType = value;
                        value = "";
                    }
                }

                if (rule.contains("<remove:parent_content:0>")) {
                    if (sf.code.equals("0")) {
                        parentContent = value;
                        value = "";
                    }
                }

                // Only values starting with the configured prefix are copied; others stay as text,
                // which this rule never displays because its label is empty.
                if (rule.contains("<remove:link_digital:u>")) {
                    if (value.startsWith(MyApp.settings.urlDigitalPrefix)) {
                        if (sf.code.equals("u")) {
                            digitalLink = value;
                            value = "";
                        }
                    }
                }

                // For example, a 001 value of 12345 gives a webLink ending in
                // /bibliographic/12345, and the fixed link text replaces the number.
                if (rule.contains("<remove:link_opac:_>")) {
                    if (sf.code.equals("_")) {
                        result.webLink = "http://opac.nlai.ir/opac-prod/bibliographic/" + value;
                        value = "مشاهده اطلاعات در OPAC";
                    }
                }

                if (rule.contains("<remove:link_authority:3>")) {
                    if (sf.code.equals("3")) {
                        result.authorityLink = value;
                        value = "";
                    }
                }

                if (rule.contains("<remove:link_biblio:0>")) {
                    if (sf.code.equals("0")) {
                        result.biblioLink = value;
                        value = "";
                    }
                }

                // For example, "(DLC)sh 85012345" loses its prefix, starts with sh, and gives a
                // subjects link ending in sh85012345.html once spaces are removed. A value
                // starting with D gives a MeSH link, and anything else is blanked.
                if (rule.contains("<remove:link_web_usa:a>")) {
                    if (sf.code.equals("a")) {
                        if (value.startsWith("(DLC)")) {
                            value = value.substring(5);
                        }
                        if (value.startsWith("sh")) {
                            result.webLink = "http://id.loc.gov/authorities/subjects/" + value + ".html";
                            result.webLink = result.webLink.replace(" ", "");
                            value = "سر عنوان موضوعی کتابخانه کنگره آمریکا";
                        } else if (value.startsWith("D")) {
                            result.webLink = "https://meshb.nlm.nih.gov/record/ui?ui=" + value;
                            result.webLink = result.webLink.replace(" ", "");
                            value = "اصطلاح نامه پزشکی آمریکا (مش)";
                        } else {
                            value = "";
                        }
                    }
                }


                if (rule.contains("<replace:link_web:u>")) {
                    if (sf.code.equals("u")) {
                        if (value.toLowerCase().startsWith("www.")) {
                            value = "http://" + value;
                        }
                        if (value.toLowerCase().startsWith("http")) {
                            result.webLink = value;
                            value = "آدرس محل الکترونیکی";
                        }
                    }
                }

                // Values are joined without a separator, so subfields with values "a" and "b" give
                // "ab"; blanked values add nothing.
                result.text = result.text + value;
            }
        }
    }

    /**
     * A linear search by label keeps groups unique and in first-use order; an unseen label creates
     * its group at the end.
     */
    private void addToGroup(String groupName, ResultField resultField) {
        FieldGroup g = null;
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).key.equals(groupName)) {
                g = groups.get(i);
                break;
            }
        }
        if (g == null) {
            g = new FieldGroup(groupName);
            groups.add(g);
        }

        g.entries.add(resultField);
    }

    /**
     * Builds one ResultField for each field, even when the tag does not match; those stay empty
     * and are dropped below.
     */
    private void addRule(String tagPattern, String subfieldPattern, String text, String rule) {
        for (int j = 0; j < dataFields.size(); j++) {
            MarcRecordParser.DataField df = dataFields.get(j);
            MarcRecordParser.ResultField result = new MarcRecordParser.ResultField(text, df.latin);
            // The constructor stored the label in text; clearing it leaves only subfield values in
            // the entry, while the label lives on as the group key.
            result.text = "";
            for (int k = 0; k < df.subfields.size(); k++) {
                MarcRecordParser.Subfield sf = df.subfields.get(k);
                applyRule(df, sf, tagPattern, subfieldPattern, text, rule, result);

            }
            // Empty results are discarded, so a field whose matched subfields were all blanked
            // leaves no entry and sets no title.
            if (result.text.length() > 0) {
                if (rule.contains("<copy:title:all>")) {
                    titleText = result.text;
                }
                // Rules with an empty label run only for their effects on the parser's fields and
                // never create a group.
                if (!(text.length() == 0)) {
                    addToGroup(text, result);
                }
            }
        }
    }

    /////////////////////////////////////////////////////
}
