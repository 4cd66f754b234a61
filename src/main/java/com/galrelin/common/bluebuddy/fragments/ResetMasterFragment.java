/*
 * Lets the user pick a scanned device and start a master-reset connection to it after entering a
 * password. The layout holds a ScanFragment as a child; onCreateView finds it and installs the
 * selection listener, and onDestroyView removes it again. Picking a device opens a dialog with a
 * password field. OK with a non-empty password chooses the communication manager by the device's
 * Bluetooth name and calls connectWithMasterReset.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.R;
import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.model.DiscoveredDevice;
import com.galrelin.common.util.StreamUtil;

public class ResetMasterFragment extends Fragment {

	private ScanFragment scanFragment;
	private View rootView;
	
	private BasicBuddyCommManager commManager;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup parent, Bundle saved ) {
		rootView = inflater.inflate( R.layout.fragment_reset_master, parent, false );
		
		// Expects the ScanFragment of this layout in the child fragment manager. Null or another
		// fragment type fails here.
		scanFragment = (ScanFragment) getChildFragmentManager().findFragmentById( R.id.fragment_scan );
		scanFragment.setSelectionListener( scanListener );
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if( scanFragment != null ) {
			// commitAllowingStateLoss lets the removal go through even after the state has been
			// saved, where a plain commit would throw; dropping the reference means the next
			// onCreateView looks up the child again.
			getChildFragmentManager().beginTransaction().remove( scanFragment ).commitAllowingStateLoss();
			scanFragment = null;
		}
	}
	
	private ScanFragment.OnDeviceSelectedListener scanListener = new ScanFragment.OnDeviceSelectedListener() {
		
		public void onDeviceSelected( final DiscoveredDevice device ) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
			
			final EditText passwordInput = new EditText(getActivity());
			
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					String password = passwordInput.getText().toString();
					
					if( StreamUtil.isEmpty(password) ) {
						Toast.makeText( getActivity(), R.string.toast_error_invalid_password, Toast.LENGTH_LONG )
						.show();
					} else {
						// Only an exact match with the fixed name selects the other manager; any
						// other name, including null, falls back to the stock service.
						boolean isDCBuddy = "GalreLin-DCbuddy".equals( device.device.getName() );
						
						if( isDCBuddy ) {
							commManager = DcBuddyCommunicationManager.getInstance();
						} else {
							commManager = BuddyCommsService.getInstance();
						}
						
						commManager.connectWithMasterReset( device.device, password );
					}
					
					// The dialog closes on both paths, so after an empty password the user must
					// select the device again to retry.
					dialog.dismiss();
				}
			};
			
			builder.setNegativeButton( android.R.string.cancel, null );
			builder.setPositiveButton( android.R.string.ok, okListener );			
			builder.setMessage( R.string.dialog_reset_master_message );
			builder.setView( passwordInput );
			builder.show();
		}
	};
	
}
