/*
 * Plays a section's video in a fragment chosen by the kind of URL the server returns.
 * prepareContent fetches the URL unless the same section is already cached; videoCallback stores
 * it with its module and section ids, and showContent swaps in the matching fragment. The notes
 * menu item opens a dialog: opening it calls onNavigate to blank the web view, and dismissing it
 * calls onNavigationDismissed to rebuild the video. onPause removes the fragment and
 * onResumeFragments adds it back from the cached URL, with no new request.
 */
package com.galrelin.common.divecomputertraining.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Pair;
import android.view.InflateException;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galrelin.common.divecomputertraining.DctServerCommunicator;
import com.galrelin.common.divecomputertraining.R;
import com.galrelin.common.license.LicenseUtils;
import com.galrelin.common.media.VideoUtils;
import com.galrelin.common.media.WebViewHandler;
import com.galrelin.common.video.VzaarVideoFragment;
import com.galrelin.common.video.YouTubeVideoFragment;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;

/**
 * Activity for loading video content.
 */
public class ClassVideoActivity extends ClassSectionActivity implements WebViewHandler {
    /**
     * The one fragment showContent currently has attached, or null.
     */
    private Fragment contentFragment;
    /**
     * Module and section ids that videoUrl belongs to. prepareContent compares them with the
     * current ids to decide whether to fetch again; onCreate resets them to (-1, -1).
     */
    private Pair<Integer, Integer> classIds = new Pair<Integer, Integer>(-1, -1); //<ModuleId, SectionId>

    private String videoUrl;

    protected ResultCallback<String> videoCallback = new ResultCallback<String>() {
        @Override
        public void onResult(String result) {

            videoUrl = result;
            // Records the ids current when the answer arrives, so a later prepareContent for the
            // same section reuses this URL.
            classIds = new Pair<Integer, Integer>(dctClass.currentModuleId, dctClass.currentSectionId);

            showContent();

            // The dialog is closed here only when no video can be shown.
            if(webView == null || videoUrl == null) {
                LoadingDialog.dismissDialog();
            }
        }

        @Override
        public void onError(String error) {
            LoadingDialog.dismissDialog();
        }
    };

    /**
     * Shows the section's notes in a scrollable dialog.
     */
    protected ResultCallback<String> notesCallback = new ResultCallback<String>() {
        @Override
        public void onResult(String result) {
            try {
                final Dialog notesDlg = new Dialog(ClassVideoActivity.this);
                notesDlg.setContentView(R.layout.class_notes);

                TextView noteTextView = (TextView) notesDlg.findViewById(R.id.lbl_notetext);
                noteTextView.setText(result);

                //TextView method scrollable:
                noteTextView.setMovementMethod(new ScrollingMovementMethod());

                Button closeButton = (Button) notesDlg.findViewById(R.id.button_close);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notesDlg.dismiss();
                    }
                });

                notesDlg.setOnDismissListener(new Dialog.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface p1) {
                        onNavigationDismissed();
                    }
                });

                notesDlg.show();

                // Called after the dialog is shown, so the web view is blanked while the notes are
                // open; the dismiss listener above restores the video.
                onNavigate();
            } catch (InflateException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(String error) {
            LoadingDialog.dismissDialog();
        }
    };

    /**
     * Does nothing while videoUrl is null. Any existing fragment is removed before a new one is
     * built, so this method leaves at most one content fragment. commitAllowingStateLoss lets it
     * run from network callbacks that arrive after state has been saved.
     */
    private void showContent() {
        if (videoUrl != null) {
            VideoUtils.VideoSource videoSource = VideoUtils.detectSource(videoUrl);

            if (contentFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .remove(contentFragment).commitAllowingStateLoss();
            }

            contentFragment = null;

            switch (videoSource) {
                case Youtube:
                    YouTubeVideoFragment videoFrag = new YouTubeVideoFragment();

                    videoFrag.setVideoId(VideoUtils.extractVideoId(videoUrl));
                    videoFrag.setCallback(this);
                    // Request code 1 matches the check in onActivityResult.
                    videoFrag.setRequestCode(1);

                    contentFragment = videoFrag;

                    break;
                case Vzaar:
                    // The Vzaar fragment gets the full URL as its HTML content and the extracted
                    // id as its video URL.
                    VzaarVideoFragment vzaarOnFire = new VzaarVideoFragment();

                    vzaarOnFire.setHtmlContent(videoUrl);
                    vzaarOnFire.setVideoUrl(VideoUtils.extractVideoId(videoUrl));
                    vzaarOnFire.setCallback(this);

                    contentFragment = vzaarOnFire;

                    break;
                // An unrecognised source leaves contentFragment null, so nothing is added.
                default:
            }

            if (contentFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.classcontent, contentFragment).commitAllowingStateLoss();
            }
        }
    }

    @Override
    protected boolean prepareContent() {
        // Tutorial videos are fetched on every call, with no class or device id and no cache
        // check.
        if(dctClass.tutorial) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    DctServerCommunicator.getInstance().loadTutorialVideos(
                            dctClass.currentModuleId, dctClass.currentSectionId,
                            videoCallback
                    );
                }
            });
        }
        else if(dctClass.currentModuleId == classIds.first
                && dctClass.currentSectionId == classIds.second) {
            //same section: show the loaded content again
            showContent();
        }
        else { //section ID's changed -- need to load content
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    DctServerCommunicator.getInstance().viewVideo(
                            dctClass.classId,
                            dctClass.currentModuleId, dctClass.currentSectionId,
                            LicenseUtils.getDeviceId2(ClassVideoActivity.this),
                            videoCallback
                    );
                }
            });
        }

        return true;
    }

    @Override
    protected void onNavigate() {
        if(webView != null) {
            webView.loadUrl("about:blank");
        }
    }

    @Override
    protected void onNavigationDismissed() {
        showContent();
    }

    /**
     * Called through WebViewHandler; it only clears the inherited shouldFinish flag.
     */
    @Override
    public void release() {
        shouldFinish = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent in) {
        super.onActivityResult(requestCode, resultCode, in);

        // Keeping the low 16 bits lets a request started from a fragment, which the support
        // library tags in the upper bits, still compare equal to 1.
        int rawRequestCode = requestCode & 0xFFFF;

        if(rawRequestCode == 1
                && resultCode != Activity.RESULT_OK) {
            VideoUtils.showPlayerError(this, in, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.class_video);

        videoUrl = null;
        classIds = new Pair<Integer, Integer>(-1, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;

        // The notes item loads notes for the current section into notesCallback; other items go to
        // the superclass.
        if (item.getItemId() == R.id.mnu_notes) {
            DctServerCommunicator.getInstance().loadSectionNotes(
                    dctClass.classId,
                    dctClass.currentModuleId, dctClass.currentSectionId,
                    LicenseUtils.getDeviceId2(this),
                    notesCallback
            );
        }
        else {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    /**
     * The fragment is removed with a plain commit before super.onPause, while the state is not yet
     * saved. It is set to null so showContent does not remove it again.
     */
    @Override
    protected void onPause() {
        if(webView != null) {
            webView.loadUrl("about:blank");
        }

        if(contentFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(contentFragment).commit();

            contentFragment = null;
        }

        super.onPause();
    }

    /**
     * Re-adds the video once fragments can be attached, using the cached URL.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        showContent();
    }
}
