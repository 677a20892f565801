/*
 * Describes a user registration form as an ordered Vector of FormField entries, each with a name,
 * a label, a required flag and an optional choice list. The constructor adds all twenty-six
 * entries in a fixed order. The six entries with choices take their lists from MyApp.settings at
 * construction time, and the rest pass null. hint and placeholder stay empty for every entry.
 */
package com.miverio.apps.nlai.marc;

import com.miverio.apps.share.base.KeyValue;
import com.miverio.apps.share.base.MyApp;

import java.util.Vector;

public class RegistrationForm {
    /**
     * An inner, non-static class, so each FormField holds a reference to the RegistrationForm that
     * created it and can only be built through an instance of one.
     */
    public class FormField {
        public String name = "";
        public String label = "";
        public boolean required;
        public String hint = "";
        public String placeholder = "";
        public Vector<KeyValue> options = null;

        /**
         * hint and placeholder are not set here and keep their empty initializers. options keeps
         * the given reference as is, including null.
         */
        public FormField(String name, String label, boolean required, Vector<KeyValue> options) {
            this.name = name;
            this.label = label;
            this.required = required;
            this.options = options;
        }
    }

    /**
     * Entries stay in the order the constructor adds them, so an index here matches that sequence.
     */
    public Vector<FormField> fields = new Vector<>();

    /**
     * MyApp.settings must already be non-null when this runs, because each choice list is read
     * through it. Seventeen entries are marked required and nine are optional.
     */
    public RegistrationForm() {
        fields.add(
                new FormField("userName",    "\u0634\u0646\u0627\u0633\u0647 \u06a9\u0627\u0631\u0628\u0631 (\u0627\u0646\u06af\u0644\u06cc\u0633\u06cc)", true,      null)
        );
        fields.add(
                new FormField("firstName",    "\u0646\u0627\u0645 (\u0641\u0627\u0631\u0633\u06cc)", true,      null)
        );
        fields.add(
                new FormField("lastName",    "\u0646\u0627\u0645 \u062e\u0627\u0646\u0648\u0627\u062f\u06af\u06cc (\u0641\u0627\u0631\u0633\u06cc)", true,      null)
        );
        fields.add(
                new FormField("fatherName",    "\u0646\u0627\u0645 \u067e\u062f\u0631 (\u0641\u0627\u0631\u0633\u06cc)", true,      null)
        );
        fields.add(
                new FormField("idNumber",    "\u0634\u0645\u0627\u0631\u0647 \u0634\u0646\u0627\u0633\u0646\u0627\u0645\u0647 (\u0639\u062f\u062f\u06cc)", true,      null)
        );
        // year is entered as text with no choice list, unlike month and day, which follow it.
        fields.add(
                new FormField("year",    "\u0633\u0627\u0644 \u062a\u0648\u0644\u062f \u0686\u0647\u0627\u0631 \u0631\u0642\u0645\u06cc", true,      null)
        );
        // The list reference is captured when the form is built. If MyApp.settings.monthList is still
        // null at that moment, this field ends up with no options.
        fields.add(
                new FormField("month",    "\u0645\u0627\u0647 \u062a\u0648\u0644\u062f", true,      MyApp.settings.monthList)
        );
        // day follows the same capture rule as month, using dayList.
        fields.add(
                new FormField("day",    "\u0631\u0648\u0632 \u062a\u0648\u0644\u062f", true,      MyApp.settings.dayList)
        );
        fields.add(
                new FormField("birthPlace",    "\u0645\u062d\u0644 \u062a\u0648\u0644\u062f (\u0641\u0627\u0631\u0633\u06cc)", false,      null)
        );
        fields.add(
                new FormField("issuePlace",    "\u0645\u062d\u0644 \u0635\u062f\u0648\u0631 (\u0641\u0627\u0631\u0633\u06cc)", false,      null)
        );
        fields.add(
                new FormField("nationalCode",    "\u06a9\u062f \u0645\u0644\u06cc (\u0639\u062f\u062f\u06cc)", true,      null)
        );
        // gender is required and takes its choices from genderList.
        fields.add(
                new FormField("gender",    "\u062c\u0646\u0633\u064a\u062a", true,      MyApp.settings.genderList)
        );
        fields.add(
                new FormField("homePhone",    "\u062a\u0644\u0641\u0646/ \u0646\u0645\u0627\u0628\u0631 (\u0639\u062f\u062f\u06cc)", true,      null)
        );
        // nationality is the only entry that has a choice list but is not required.
        fields.add(
                new FormField("nationality",    "\u0645\u0644\u064a\u062a (\u0641\u0627\u0631\u0633\u06cc)", false,      MyApp.settings.nationalityList)
        );
        fields.add(
                new FormField("mobile",    "\u0647\u0645\u0631\u0627\u0647 (\u0639\u062f\u062f\u06cc)", true,      null)
        );
        fields.add(
                new FormField("email",    "\u067e\u0633\u062a \u0627\u0644\u06a9\u062a\u0631\u0648\u0646\u064a\u06a9 (\u0627\u0646\u06af\u0644\u06cc\u0633\u06cc)", false,      null)
        );
        fields.add(
                new FormField("educationalDegree",    "\u0622\u062e\u0631\u064a\u0646 \u0645\u062f\u0631\u06a9 \u062a\u062d\u0635\u064a\u0644\u06cc", true,      MyApp.settings.educationList)
        );
        fields.add(
                new FormField("educationalSubject",    "\u0631\u0634\u062a\u0647 \u062a\u062d\u0635\u064a\u0644\u06cc (\u0641\u0627\u0631\u0633\u06cc)", true,      null)
        );
        fields.add(
                new FormField("educationalPlace",    "\u0645\u062d\u0644 \u062a\u062d\u0635\u064a\u0644 (\u0641\u0627\u0631\u0633\u06cc)", false,      null)
        );
        fields.add(
                new FormField("institute",    "\u062f\u0627\u0646\u0634\u06af\u0627\u0647 (\u0641\u0627\u0631\u0633\u06cc)", false,      null)
        );
        fields.add(
                new FormField("job",    "\u0634\u063a\u0644 (\u0641\u0627\u0631\u0633\u06cc)", false,      null)
        );
        fields.add(
                new FormField("title",    "\u0639\u0646\u0648\u0627\u0646 (\u0641\u0627\u0631\u0633\u06cc)", false,      null)
        );
        fields.add(
                new FormField("city",    "\u0646\u0627\u0645 \u0634\u0647\u0631 (\u0641\u0627\u0631\u0633\u06cc)", true,      null)
        );
        // province takes a choice list, while city and country, on either side of it, are free
        // text.
        fields.add(
                new FormField("province",    "\u0646\u0627\u0645 \u0627\u0633\u062a\u0627\u0646", true,      MyApp.settings.provinceList)
        );
        fields.add(
                new FormField("country",    "\u0646\u0627\u0645 \u06a9\u0634\u0648\u0631 (\u0641\u0627\u0631\u0633\u06cc)", false,      null)
        );
        fields.add(
                new FormField("address",    "\u0622\u062f\u0631\u0633 (\u0641\u0627\u0631\u0633\u06cc)", true,      null)
        );
    }
}
