/*
 * Fetches quiz, test or section-notes HTML from the server according to the section type and shows
 * it in the inherited web view. prepareContent posts the matching request, and all three send
 * their answer to quizCallback. quizCallback copies the server session's cookies into the WebView
 * cookie store before loading the HTML. The loading dialog is dismissed here only when there is
 * nothing to load or the request fails.
 */
package com.galrelin.common.divecomputertraining.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.galrelin.common.divecomputertraining.DctClassSectionContent;
import com.galrelin.common.divecomputertraining.DctServerCommunicator;
import com.galrelin.common.divecomputertraining.R;
import com.galrelin.common.license.LicenseUtils;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;

import java.net.HttpCookie;

/**
 * Activity for loading Quiz, Test, or ClassNotes HTML views.
 */
public class ClassQuizActivity extends ClassSectionActivity {

    /**
     * Shared result handler for quiz, test and notes requests.
     */
    protected ResultCallback<String> quizCallback = new ResultCallback<String>() {
        @Override
        public void onResult(String result) {
            // With no web view or no result nothing is loaded, so the loading dialog is closed
            // here instead.
            if(webView != null && result != null) {
                String resultHtml;
                // Notes arrive as plain text; each newline becomes two HTML breaks, so "a\nb"
                // turns into "a<br><br>b".
                if(sectionContent.sectionType == DctClassSectionContent.SectionType.SPEC) {
                    //turn plain line breaks into HTML line breaks
                    resultHtml = result.replaceAll("\n", "<br><br>");
                }
                else {
                    resultHtml = result;
                }

                // Each cookie from the communicator's store is set for the target server, so
                // requests made by the loaded page carry the same session cookies.
                CookieManager coMan = CookieManager.getInstance();

                for (HttpCookie cookie : DctServerCommunicator.getInstance().getCookieStore().getCookies()) {
                    String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
                    coMan.setCookie(getString(R.string.network_targetserver), cookieString);
                }

                // Flushes the cookies just set before the page is loaded.
                CookieSyncManager.getInstance().sync();

                // The base URL lets relative links and form posts in the returned HTML resolve
                // against the server; the encoding and history URL are left null.
                webView.loadDataWithBaseURL("http://www.learning-portal.example/mobile/dct/class/Quiz.php",
                        resultHtml, "text/html", null, null);
            }
            else {
                LoadingDialog.dismissDialog();
            }
        }

        @Override
        public void onError(String error) {
            LoadingDialog.dismissDialog();
        }
    };

    @Override
    protected boolean prepareContent() {
        // Each request is posted, so it starts after prepareContent has returned.
        Handler h = new Handler();
        if(sectionContent.sectionType == DctClassSectionContent.SectionType.QUIZ) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    DctServerCommunicator.getInstance().loadQuiz(
                            dctClass.classId, dctClass.currentModuleId, dctClass.currentSectionId,
                            LicenseUtils.getDeviceId2(ClassQuizActivity.this),
                            quizCallback
                    );
                }
            });
        } else if(sectionContent.sectionType == DctClassSectionContent.SectionType.TEST) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    DctServerCommunicator.getInstance().runTest(
                            dctClass.classId, dctClass.currentModuleId, dctClass.currentSectionId,
                            LicenseUtils.getDeviceId2(ClassQuizActivity.this),
                            quizCallback
                    );
                }
            });
        } else if(sectionContent.sectionType == DctClassSectionContent.SectionType.SPEC) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    DctServerCommunicator.getInstance().loadSectionNotes(
                            dctClass.classId, dctClass.currentModuleId, dctClass.currentSectionId,
                            LicenseUtils.getDeviceId2(ClassQuizActivity.this),
                            quizCallback
                    );
                }
            });
        } else {
            // An unknown section type only shows a centred toast, and the method still returns
            // true.
            Toast toast = Toast.makeText(this,
                    R.string.error_class_unknowntype,
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        return true;
    }

    @Override
    protected void onNavigate() {}

    @Override
    protected void onNavigationDismissed() {}

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setContentView(R.layout.class_quiz);
    }

    /**
     * Hides the class-notes menu group from the inherited menu, and shows no menu when the
     * superclass declines.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(super.onCreateOptionsMenu(menu)) {
            menu.setGroupVisible(R.id.menugroup_classnotes, false);

            return true;
        }
        else {
            return false;
        }
    }
}
