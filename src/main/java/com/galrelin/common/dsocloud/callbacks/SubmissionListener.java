/*
 * Callbacks for the submission screen's cancel, skip, force and default-value choices.
 */
package com.galrelin.common.dsocloud.callbacks;

public interface SubmissionListener
{
    public void onCancel();
    public void onSkip();
    public void onForce();
    public void onDefaultValue(String defaultValue);
}
