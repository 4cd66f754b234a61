/*
 * Builds a Signature from touches on a SignatureView, one glyph per stroke, and offers clear, save
 * and cancel buttons. The touch listener starts a glyph when no point has yet been taken in the
 * current stroke, adds points more than 10 ms apart, and on ACTION_UP adds the last point and
 * resets the timer. The host supplies the save and cancel actions through setters, which can be
 * called before or after the view exists.
 */
package com.galrelin.common.ui.preferences2;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.galrelin.common.ui.Signature;
import com.galrelin.common.ui.UiResources;
import com.galrelin.common.ui.widgets.SignatureView;

/**
 * A fragment containing a signature panel
 */
public class SignatureFragment extends Fragment {

	/**
	 * Event time of the last point taken in the current stroke; 0 means no stroke is in progress.
	 */
	private long lastPointTime = 0L;
	private Button clearButton;
	private SignatureView signaturePreview;
	private Button saveButton;
	private Button cancelButton;
	private Signature signature;
	/**
	 * Glyph receiving points; null between strokes.
	 */
	private Signature.Glyph currentStroke;
	

	private OnClickListener clearListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Swaps in a new Signature instead of emptying the old one, so getSignature returns
			// the new object afterwards.
			signature = new Signature();
			signaturePreview.setSignature(signature);
		}
	};

	private SignatureView.OnSignatureListener signatureListener = new SignatureView.OnSignatureListener() {
		@Override
		public boolean onSignatureTouch(View view, SignatureView.TouchEvent event) {
			boolean consumed = false;
			if (event.getAction() == MotionEvent.ACTION_UP) {
				consumed = true;
				if (currentStroke != null) {
					currentStroke.add(event.getPoint());
				}
				currentStroke = null;
				lastPointTime = 0L;
				// The whole signature is redrawn at stroke end, while during a stroke only single
				// points are invalidated.
				signaturePreview.setSignature(signature);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
				consumed = true;
				// The first DOWN or MOVE after an UP opens a new glyph, and so does a MOVE that
				// arrives without a DOWN.
				if (lastPointTime == 0L) {
					currentStroke = signature.addGlyph();
				}
				// skip points that follow the previous one too closely
				long idle = 10L;
				// With the last point at 1000 ms, a point at 1008 ms is dropped and one at 1011 ms
				// is kept; the first point of a stroke passes because lastPointTime is 0.
				if (event.getEventTime() - lastPointTime > idle) {
					currentStroke.add(event.getPoint());
					lastPointTime = event.getEventTime();
					signaturePreview.invalidatePoint(event.getPoint());
				}
			}
			return consumed;
		}
	};

	private OnClickListener saveListener;

	private OnClickListener cancelListener;
	
    public Signature getSignature() {
        return signature;
    }
    
	public void setSaveListener(OnClickListener saveListener) {
		this.saveListener = saveListener;
		// Before onCreateView the listener is only stored, and onCreateView attaches it then.
		if (saveButton != null) {
			saveButton.setOnClickListener(saveListener);
		}
	}

	public void setCancelListener(OnClickListener cancelListener) {
		this.cancelListener = cancelListener;
		if (cancelButton != null) {
			cancelButton.setOnClickListener(cancelListener);
		}
	}

	public SignatureFragment() {
		// Each new fragment starts with an empty Signature.
		signature = new Signature();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(UiResources.LayoutRes.activity_signature, container, false);

        signaturePreview = (SignatureView) view.findViewById(UiResources.IdRes.sign_preview);
        clearButton = (Button) view.findViewById(UiResources.IdRes.button_clear);
        saveButton = (Button) view.findViewById(UiResources.IdRes.button_save);
        cancelButton = (Button) view.findViewById(UiResources.IdRes.button_cancel);

        clearButton.setOnClickListener(clearListener);
        // Attaches whatever listener has been stored, which is null if the host has not set one
        // yet.
        saveButton.setOnClickListener(saveListener);
        cancelButton.setOnClickListener(cancelListener);
        
        signaturePreview.setOnSignatureListener(signatureListener);
        signaturePreview.setSignatureStrokeBaseline(10.0f);
        signaturePreview.setSignature(signature);
        
        return view;
    }

}
