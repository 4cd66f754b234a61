/*
 * Shows a screen with two buttons and forwards each tap to a ResetListener: one calls onRecover,
 * the other onMasterReset. The listener is set from outside through setListener, and taps are
 * ignored while it is null.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galrelin.common.bluebuddy.R;

public class ResetFragment extends Fragment {
	
	private View rootView;
	
	private ResetListener listener;
	
	private Button recoverButton;
	private Button masterResetButton;
	
	public void setListener( ResetListener listener ) {
		this.listener = listener;
	}
	
	private View.OnClickListener recoverClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if( listener != null )
				listener.onRecover();
		}
	};
	
	private View.OnClickListener masterResetClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if( listener != null )
				listener.onMasterReset();
		}
	};
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup parent, Bundle saved ) {
		// The view is inflated without being attached to the parent; the container adds the
		// returned view.
		rootView = inflater.inflate( R.layout.fragment_reset, parent, false );
		
		recoverButton = (Button) rootView.findViewById( R.id.btn_recover );
		masterResetButton = (Button) rootView.findViewById( R.id.btn_master_reset );
		
		recoverButton.setOnClickListener( recoverClickListener );
		masterResetButton.setOnClickListener( masterResetClickListener );
		
		return rootView;
	}
	
	/**
	 * Implemented by the host to carry out the two reset actions; each button maps to one method.
	 */
	public static interface ResetListener {
		public void onRecover();
		public void onMasterReset();
	}
	
	
}
