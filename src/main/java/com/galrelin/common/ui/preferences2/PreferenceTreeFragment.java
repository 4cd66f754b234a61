/*
 * Opens nested PreferenceScreens inside this fragment instead of in their own dialogs, keeping the
 * parent screens on a stack so they can be returned to. A tap on a sub-screen dismisses any dialog
 * it has and pushes it, and popPreferenceScreen goes back to the last parent. onPause puts the
 * shown screen on top of the stack and clears it; onResume replays the stack from the bottom
 * through pushPreferenceScreen, so subclasses receive onScreenShown for each screen again.
 */
package com.galrelin.common.ui.preferences2;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.util.Stack;

public abstract class PreferenceTreeFragment extends PreferenceFragment {
    /**
     * Null until the first onResume; then holds the parents of the shown screen with the root at
     * the bottom.
     */
    private Stack<PreferenceScreen> screenStack;

    protected abstract void onScreenShown(PreferenceScreen p);

    protected abstract void onScreenHidden(PreferenceScreen p);

    protected void transitionScreens(PreferenceScreen oldScreen, PreferenceScreen newScreen) {
        if (oldScreen != null) {
            onScreenHidden(oldScreen);
        }
        if (newScreen != null) {
            onScreenShown(newScreen);
        }
    }

    public boolean popPreferenceScreen() {
        Log.d("PreferenceTreeFragment", "popPreferenceScreen");
        if (screenStack == null || screenStack.empty()) {
            return false;
        }

        PreferenceScreen oldScreen = getPreferenceScreen();
        // The popped parent is shown; the screen being left gets onScreenHidden before the parent
        // gets onScreenShown.
        PreferenceScreen newScreen = screenStack.pop();

        setPreferenceScreen(newScreen);
        transitionScreens(oldScreen, newScreen);
        return true;
    }

    public boolean pushPreferenceScreen(PreferenceScreen screen) {
        Log.d("PreferenceTreeFragment", "pushPreferenceScreen: " + screen.getKey());
        // Pushing the screen already shown does nothing, which keeps duplicates off the stack.
        if (screen == getPreferenceScreen()) {
            return false;
        }

        if (getPreferenceScreen() != null) {
            // Requires screenStack, which onResume creates, so pushes have to come after the first
            // onResume.
            screenStack.add(getPreferenceScreen());
        }

        setPreferenceScreen(screen);

        // Unlike popPreferenceScreen, the parent being covered gets no onScreenHidden.
        transitionScreens(null, screen);

        return true;
    }

    @Override
    public void onPause() {
        if (screenStack != null) {
            // The shown screen goes on top so onResume can rebuild the whole path; a null screen
            // is pushed too and skipped when replayed.
            screenStack.push(getPreferenceScreen());
        }

        setPreferenceScreen(null);
        super.onPause();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Exact class match, so subclasses of PreferenceScreen take the default handling.
        if (preference.getClass() == PreferenceScreen.class) {
            PreferenceScreen screen = (PreferenceScreen) preference;
            // Any dialog the screen has open is closed so that the screen is shown only inside
            // this fragment.
            if (screen.getDialog() != null) {
                screen.getDialog().dismiss();
            }
            pushPreferenceScreen(screen);
            return false;
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nested config screens: from most basic config view shown first, push
        // each subsequent screen onto the stack, ensuring the history is correct
        if ((screenStack != null) && (!screenStack.empty())) {
            Stack<PreferenceScreen> prevStack = new Stack<PreferenceScreen>();
            while (!screenStack.empty()) {
                // Reversing puts the root on top of prevStack so it is replayed first: with root R
                // and sub-screen S saved by onPause, R is shown, then S is pushed with R as its
                // parent.
                prevStack.push(screenStack.pop());
            }
            while (!prevStack.empty()) {
                PreferenceScreen screen = prevStack.pop();
                if (screen != null) {
                    pushPreferenceScreen(screen);
                }
            }
        } else {
            screenStack = new Stack<PreferenceScreen>();
            // First resume: an empty stack is created and only onScreenShown runs, for the current
            // screen.
            onScreenShown(getPreferenceScreen());
        }
    }
}
