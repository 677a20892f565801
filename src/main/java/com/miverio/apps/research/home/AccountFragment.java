/*
 * Builds the account tab page. It shows either the login and sign-up rows or the member rows,
 * depending on whether MyApp.settings holds a loan membership number, and wires each cell to a
 * navigation target or an action. Tapping login opens a LoginDialog; when that dialog is dismissed
 * with a username, a LoginTask sends the credentials to the login URL on a background thread. On
 * success the task passes the returned title and membership number to settings.setAccount, then
 * calls updateLoginState again so the visible rows switch without rebuilding the view.
 */
package com.miverio.apps.research.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miverio.apps.nlai.pages.BookmarkFragment;
import com.miverio.apps.nlai.pages.BuyListPage;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseView;
import com.miverio.apps.share.base.FragmentNavigator;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.HttpClient;
import com.miverio.apps.share.util.Config;
import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareUtils;

import java.net.URLEncoder;

public class AccountFragment extends BaseView {

    private LayoutInflater inflater;
    private Dialog dialog = null;
    private String accountTitle = null;

    public AccountFragment(String title) {
        super();
        this.title = title;
    }

    /**
     * Chooses the rows only by whether settings hold a membership number. With one, the hint and
     * row1 are hidden and row2 is shown; without one, the reverse. It reads view, so it can only
     * run after createView has inflated it.
     */
    private void updateLoginState() {
        if (MyApp.settings.loanMembershipNo != null) {
            view.findViewById(R.id.hint).setVisibility(View.GONE);
            view.findViewById(R.id.row1).setVisibility(View.GONE);
            view.findViewById(R.id.row2).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.hint).setVisibility(View.VISIBLE);
            view.findViewById(R.id.row1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.row2).setVisibility(View.GONE);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        // Inflating with attachToRoot false leaves adding the view to the caller; in
        // ResearchHomeFragment the pager adapter's instantiateItem adds it.
        view = inflater.inflate(R.layout.layout_research_home_account, parent, false);
        this.inflater = inflater;
        // bindClickListeners must run after view is assigned, because both it and updateLoginState
        // look up children of view.
        bindClickListeners();
        return view;
    }

    public void bindClickListeners() {
        updateLoginState();
        view.findViewById(R.id.cell_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginDialog loginDlg = new LoginDialog(view.getContext());
                loginDlg.setupViews();
                loginDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The dismiss callback receives a DialogInterface, so it is cast back to
                        // LoginDialog to read the username and password fields the dialog exposes.
                        LoginDialog loginDlg = (LoginDialog) dialog;
                        // A login request starts only when the dialog left a non-null username;
                        // any dismissal without one ends here and sends nothing.
                        if (loginDlg.username != null) {
                            LoginTask task = new LoginTask();
                            task.username = loginDlg.username;
                            task.password = loginDlg.password;
                            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks
                            // instead of queuing behind them on the default serial executor. The
                            // single empty-string argument reaches login but is not read there.
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
                        }
                    }
                });
                loginDlg.show();
            }
        });

        view.findViewById(R.id.cell_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) view.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(MembershipRuleFragment.class, null));
            }
        });
        view.findViewById(R.id.cell_rule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtils.openUrl(MyApp.settings.urlRegistrationPdf, view.getContext());
            }
        });
        view.findViewById(R.id.cell_bookmark_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) view.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(null, BookmarkFragment.newInstance(false, false)));
            }
        });
        view.findViewById(R.id.cell_bookmark_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) view.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(null, BookmarkFragment.newInstance(true, false)));
            }
        });
        view.findViewById(R.id.cell_bookmark_browse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) view.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(null, BookmarkFragment.newInstance(false, true)));
            }
        });
        view.findViewById(R.id.cell_buy_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) view.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(null, BuyListPage.create(3, false)));
            }
        });
        view.findViewById(R.id.cell_buy_wait).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) view.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(null, BuyListPage.create(1, false)));
            }
        });
        view.findViewById(R.id.cell_buy_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) view.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(null, BuyListPage.create(2, false)));
            }
        });
        view.findViewById(R.id.cell_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) view.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(HistoryFragment.class, null));
            }
        });
        view.findViewById(R.id.cell_current).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) view.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(ResearchFragment.class, null));
            }
        });
        view.findViewById(R.id.cell_reserve).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) view.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(ReserveFragment.class, null));
            }
        });
    }

    /**
     * Runs one login attempt in AsyncTask order. onPreExecute shows progressBar1 on the UI thread,
     * doInBackground calls login off it, and onPostExecute passes the returned exception, or null
     * for success, to showLoginResult back on the UI thread. The parsed membershipNo and title are
     * carried in fields from the background step to the UI step.
     */
    private class LoginTask extends AsyncTask<String, Integer, ApiException> {

        private String membershipNo;
        private String title;
        public String username;
        public String password;

        protected ApiException login(String... args) {
            try {
                // The username and password are URL-encoded as UTF-8 before replacing the
                // {username} and {password} placeholders of the login URL template. This keeps
                // characters such as spaces or ampersands from breaking the query.
                HttpClient.HttpResponse response = HttpClient.getAuthenticated(
                        MyApp.settings.urlLogin.replace("{username}", URLEncoder.encode(this.username, "UTF-8")).replace("{password}", URLEncoder.encode(this.password, "UTF-8")),
                        null, null);
                // A transport error or a null body skips parsing and returns the
                // connection-failure exception in the else branch.
                if (response.error == null && response.body != null) {
                    SafeJsonObject json = new SafeJsonObject(response.body);
                    membershipNo = json.getString("loanMembershipNo");
                    // The server answers "0" when the credentials are rejected
                    if (membershipNo.equals("0"))
                        return new ApiException("نام کاربری یا رمز عبور نادرست است");
                    else
                        title = json.getString("title");
                } else {
                    return new ApiException("عدم امکان اتصال به سرور");
                }
            } catch (Exception e) {
                // Every exception lands here, whether from encoding, JSON parsing or a null
                // membership number reaching the comparison. The result is this combined message,
                // which covers both bad credentials and lost connectivity.
                return new ApiException("نام کاربری یا رمز عبور نادرست است یا اتصال به اینترنت برقرار نیست");
            }
            // Returning null signals success; membershipNo and title are both set by then for
            // showLoginResult.
            return null;
        }

        protected void showLoginResult(ApiException error) {
            // Any exception while updating the UI is swallowed, so a failed update leaves the
            // screen as it was.
            try {
                // The progress bar is hidden however the attempt ended.
                view.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                if (error == null) {
                    // updateLoginState reads settings.loanMembershipNo, so the switch to row2
                    // depends on setAccount having stored the new number first.
                    MyApp.settings.setAccount(title, membershipNo);
                    updateLoginState();
                } else {
                    ShareUtils.showMessage(error.getMessage(), Config.MessageType.error);
                }
            } catch (Exception x) {
            }
        }

        @Override
        protected ApiException doInBackground(String... args) {
            return this.login(args);
        }

        @Override
        protected void onPostExecute(ApiException result) {
            this.showLoginResult(result);
        }

        @Override
        protected void onPreExecute() {
            view.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }
    }
}
