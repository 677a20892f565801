/*
 * Walks through the membership request: the signup cell opens the rules page, and its OK opens
 * SignupFragment. fill sets a form field found by its tag, and pick opens a picker dialog from a
 * layout and taps one of its rows. send presses OK and returns the message of the answering
 * dialog. The main test fills the form step by step and checks each validation or server message
 * until the request is accepted. The second test checks that both rules links open the same
 * document.
 */
package com.miverio.apps.research.home;

import static com.miverio.apps.Host.dialog;
import static com.miverio.apps.Host.row;
import static com.miverio.apps.Host.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.miverio.apps.Host;
import com.miverio.apps.Wait;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.util.ShareQuestionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The membership request: rules, the form with its pickers, and the answers of the registration service. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    private static void fill(Host host, String tag, String value) {
        ((EditText) host.main.navigator.currentFragment().getView().findViewWithTag(tag)).setText(value);
    }

    /**
     * The click must open the picker at once so that dialog() returns it; Host.idle lets the
     * chosen value settle into the form.
     */
    private static void pick(Host host, int relative, int position) {
        host.view(relative).performClick();
        Dialog picker = dialog();
        row((RecyclerView) picker.findViewById(R.id.listView1), position).performClick();
        Host.idle();
    }

    /** Sends the form and returns the message of the dialog that answers it. */
    private static String send(Host host) {
        // The dialog shown before pressing OK is kept so the wait ignores it and takes only the
        // new answer.
        Dialog before = dialog();
        host.view(R.id.buttonOk).performClick();
        Wait.until(() -> dialog() != before && dialog() instanceof ShareQuestionDialog);
        String message = text(dialog().findViewById(R.id.text2));
        // The answer is dismissed so the next send or pick starts with no dialog left open.
        dialog().dismiss();
        return message;
    }

    @Test
    public void aFullFormIsSentAndAnsweredWithTheWaitingDays() throws Exception {
        Host host = Host.home();
        host.tab(R.id.cell_signup).findViewById(R.id.cell_signup).performClick();
        host.page(MembershipRuleFragment.class);
        host.view(R.id.buttonOk).performClick();
        host.page(SignupFragment.class);
        // The back stack holds one entry although both the rules page and the form were opened.
        assertEquals(1, host.main.navigator.backStackCount());

        host.view(R.id.relative07).performClick();
        assertEquals("ماه تولد*", text(dialog().findViewById(R.id.title)));
        // The month picker lists 12 rows. Position 2 puts the third month's name in the field and
        // the number "3" in the layout's tag, one more than the position.
        assertEquals(12, ((RecyclerView) dialog().findViewById(R.id.listView1)).getAdapter().getItemCount());
        row((RecyclerView) dialog().findViewById(R.id.listView1), 2).performClick();
        Host.idle();
        assertEquals("خرداد", text(host.view(R.id.edit07)));
        assertEquals("3", host.view(R.id.textInputLayer07).getTag());

        // The rules checkbox is checked before any field, and the day field is checked next.
        assertEquals("موافقت با شرایط آیین نامه اجباری می باشد", send(host));
        ((CheckBox) host.view(R.id.checkbox1)).setChecked(true);
        assertEquals("فیلد (روز تولد) اجباری می باشد.", send(host));

        fill(host, "day", "5");
        fill(host, "year", "1370");
        fill(host, "userName", "reader");
        fill(host, "firstName", "سارا");
        fill(host, "lastName", "کریمی");
        fill(host, "fatherName", "رضا");
        fill(host, "idNumber", "123");
        fill(host, "nationalCode", "0099887766");
        fill(host, "homePhone", "0215555");
        fill(host, "mobile", "09125555555");
        fill(host, "educationalSubject", "تاریخ");
        fill(host, "city", "تهران");
        fill(host, "address", "تهران، خیابان انقلاب");
        pick(host, R.id.relative12, 1);
        pick(host, R.id.relative17, 3);
        assertEquals("فیلد (نام استان) اجباری می باشد.", send(host));
        pick(host, R.id.relative24, 0);
        // Once every required field is set, the answer comes from the server, which rejects
        // "reader" as a user name already taken.
        assertEquals("نام کاربری تکراری است", send(host));

        fill(host, "userName", "sara.k");
        assertEquals("ثبت نام با موفقیت انجام شد. شما می توانید بعد از 3 روز کاری مراجعه نمایید", send(host));
        host.page(SignupFinishFragment.class);
        // The birth date is sent as year/month/day with two-digit month and day: 1370, tag 3 and
        // day 5 give 1370/03/05.
        assertEquals("1370/03/05", host.server.registrations().get(0).getJSONObject("person").getString("birthDate"));
        assertEquals("2", host.server.registrations().get(0).getJSONObject("person").getString("gender"));
        host.view(R.id.buttonClose).performClick();
        host.page(ResearchHomeFragment.class);
    }

    @Test
    public void theRulesLinksOpenTheRulesDocument() throws Exception {
        Host host = Host.home();
        host.tab(R.id.cell_rule).findViewById(R.id.cell_rule).performClick();
        // The rules cell on the home page and the checkbox button on the form start an activity
        // with the same address.
        assertEquals("http://127.0.0.1:8089/pages/rules.html", shadowOf(host.main).getNextStartedActivity().getDataString());
        host.tab(R.id.cell_signup).findViewById(R.id.cell_signup).performClick();
        host.page(MembershipRuleFragment.class);
        host.view(R.id.buttonOk).performClick();
        host.page(SignupFragment.class);
        host.view(R.id.buttonCheckBox1).performClick();
        assertEquals("http://127.0.0.1:8089/pages/rules.html", shadowOf(host.main).getNextStartedActivity().getDataString());
    }
}
