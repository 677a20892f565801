/*
 * Builds MARC-XML records from a leader string and datafield snippets, parses them with
 * MarcRecordParser, and checks the results. The checks cover type labels, relator names, links and
 * group entries, plus the register rule of CopyStatus. Reference tables load once per test class,
 * tracked by a static flag that @BeforeClass resets. Each parse sets the digital URL prefix that
 * the link test relies on.
 */
package com.miverio.apps.nlai.marc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.SafeJsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The record rules the detail pages rest on. */
@RunWith(RobolectricTestRunner.class)
public class MarcRecordParserTest {

    /**
     * Set after the first load so that later parses in the class reuse the tables.
     */
    private static boolean references;

    @BeforeClass
    public static void noReferencesYet() {
        references = false;
    }

    /**
     * loadAllReferences must run before the first parse. The record text is the leader and the
     * given fields inside a record element.
     */
    private static MarcRecordParser parse(String leader, String fields) throws Exception {
        if (!references) {
            MarcRecordParser.loadAllReferences(RuntimeEnvironment.getApplication());
            references = true;
        }
        MyApp.settings.urlDigitalPrefix = "http://digital/";
        return new MarcRecordParser("<record><leader>" + leader + "</leader>" + fields + "</record>");
    }

    /**
     * codeValues alternates subfield code and value, so field("700","a","x","4","730") gives
     * subfields a=x and 4=730. An odd-length array throws when it reaches the missing value.
     */
    private static String field(String tag, String... codeValues) {
        StringBuilder f = new StringBuilder("<datafield tag=\"" + tag + "\">");
        for (int i = 0; i < codeValues.length; i += 2)
            f.append("<subfield code=\"").append(codeValues[i]).append("\">").append(codeValues[i + 1]).append("</subfield>");
        return f.append("</datafield>").toString();
    }

    /**
     * Returns the first entry of the first group whose key matches, and fails the test when no
     * group does.
     */
    private static MarcRecordParser.ResultField entry(MarcRecordParser record, String group) {
        for (MarcRecordParser.FieldGroup g : record.groups)
            if (g.key.equals(group))
                return g.entries.get(0);
        throw new AssertionError("no group " + group);
    }

    @Test
    public void theLeaderMarksAuthoritiesAndField930TypesTheRest() throws Exception {
        // The first two leaders carry x and z after the status, which gives authority labels. A
        // bibliographic leader alone gets the fallback label, and one with field 930 takes its
        // label from that field's a subfield.
        assertEquals("نام شخص", parse("00000nx  a2200000", "").typeLabel);
        assertEquals("موضوع", parse("00000nz  j2200000", "").typeLabel);
        assertEquals("نا مشخص", parse("00000na", "").typeLabel);
        assertEquals("دستنوشته ها و مواد گرافیکی", parse("00000nam  22", field("930", "a", "MF")).typeLabel);
    }

    @Test
    public void relatorCodesReadTheirTableByTheFieldsScript() throws Exception {
        // Subfield 4 is a relator code whose name is appended directly to the name. 700 has no
        // subfield 7, while 701 with 7 = la reads the table that yields SmithTranslator. Code 999
        // matches nothing, so only x remains.
        MarcRecordParser record = parse("00000nam  22", field("700", "a", "صفا", "4", "730")
                + field("701", "a", "Smith", "4", "730", "7", "la") + field("702", "a", "x", "4", "999"));
        assertEquals("صفامترجم", entry(record, "سرشناسه").text);
        // Fields 701 and 702 land in the record's last group, in field order.
        MarcRecordParser.FieldGroup added = record.groups.get(record.groups.size() - 1);
        assertEquals("SmithTranslator", added.entries.get(0).text);
        assertEquals("x", added.entries.get(1).text);
    }

    @Test
    public void linksAreTakenFromTheirSubfields() throws Exception {
        // Subfield 3 gives an authority link, and subfield 0 of 430 gives a link to another
        // record. Subfield 0 of 482 gives the parent, and subfield u of 856 gives either the
        // digital link or a web link.
        MarcRecordParser record = parse("00000nam  22", field("200", "a", "عنوان")
                + field("606", "3", "A9", "a", "موضوع یک") + field("430", "0", "77", "t", "پیشین")
                + field("482", "0", "55") + field("856", "u", "http://digital/9") + field("856", "u", "www.site.ir"));
        assertEquals("A9", entry(record, "موضوع").authorityLink);
        assertEquals("77", entry(record, "ادامه ی").biblioLink);
        assertEquals("55", record.parentContent);
        assertEquals("http://digital/9", record.digitalLink);
        assertEquals("عنوان", record.titleText);
        MarcRecordParser.FieldGroup web = null;
        for (MarcRecordParser.FieldGroup g : record.groups)
            if (g.key.equals("دسترسی و محل الکترونیکی"))
                web = g;
        assertEquals("http://www.site.ir", web.entries.get(1).webLink);
        // Field 200 has no u subfield, so its entry carries no web link.
        assertNull(entry(record, "عنوان و نام پدیدآور").webLink);
    }

    @Test
    public void manuscriptAndDocumentNotesTakeEachOfTheirSubfieldCodes() throws Exception {
        // A record with 930 MF maps fields 021, 303, 316 and 321 to their own groups, reading
        // subfields b, a, 9 with a, and x respectively. In 316 the 9 and a values are joined with
        // no separator.
        MarcRecordParser manuscript = parse("00000ntm  22", field("930", "a", "MF") + field("021", "b", "۱۲")
                + field("303", "a", "آغاز") + field("316", "9", "۱", "a", "جلد تیماج") + field("321", "x", "نمایه"));
        assertEquals("۱۲", entry(manuscript, "شماره واسپاری قانونی").text);
        assertEquals("آغاز", entry(manuscript, "آغاز ، انجام ، انجامه").text);
        assertEquals("۱جلد تیماج", entry(manuscript, "خصوصيات نسخه موجود ").text);
        assertEquals("نمایه", entry(manuscript, "منابع اثر، نمايه ها، چکيده ها").text);
        // A record with 930 DF shows the a subfield of 307 under its own note group.
        MarcRecordParser document = parse("00000npc  22", field("930", "a", "DF") + field("307", "a", "۳ برگ"));
        assertEquals("۳ برگ", entry(document, "یادداشت مشخصات ظاهری و نیازهای فنی").text);
    }

    @Test
    public void aCopyNeedsItsRegisterNumber() throws Exception {
        // When permanentRegister is present but availability is absent from the JSON, availability
        // becomes an empty string. Without permanentRegister, fillFrom throws.
        CopyStatus copy = new CopyStatus();
        copy.fillFrom(new SafeJsonObject("{\"permanentRegister\":\"1\"}"));
        assertEquals("", copy.availability);
        try {
            new CopyStatus().fillFrom(new SafeJsonObject("{\"location\":\"x\"}"));
            fail();
        } catch (Exception expected) {
        }
    }
}
