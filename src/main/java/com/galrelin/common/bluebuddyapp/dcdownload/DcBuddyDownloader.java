package com.galrelin.common.bluebuddyapp.dcdownload;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DeviceProfile;
import com.galrelin.common.bluebuddyapp.log.FingerprintManager;

import java.util.Arrays;

/**
 * Common base class to abstract the low-level details involved in communicating with the
 * DCbuddy.
 * 
 * Parsing of the received packets is left to the implementation classes.
 * 
 * This class abstracts out the details of the low level communications, including:
 * 
 * 1.  The mechanism to retry after a delay if a communication error is reported.
 * 2.  The mechanism to handle reception of multiple packets into a single buffer.
 */
public abstract class DcBuddyDownloader implements DcBuddyCommunicationManager.DownloadListener {

	// Instance data used to make this class work:
	protected Handler handler;
	
	/**
	 * Counts consecutive error replies; only a reply without an error resets it.
	 */
	private int retryCount;
	private int parseFailureCount;
	private byte[] receiveBuffer;
	private int bytesExpected;
	private int bytesReceived;
	private boolean dataOverrun;
	
	/**
	 * A single instance, so handler.removeCallbacks() can cancel a pending retry.
	 */
	private Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			resend();
		}		
	};
	
	// Listener to report results to.  It will be null if it is not set.
	private DcDownloadListener listener;
	
	private int[] lastParams;
	private byte[] lastBytes;
	
	private DcBuddyCommunicationManager communicationManager;
	
	
	/** Constructor - needs DcBuddyCommunicationManager to listen to. 
	 * 
	 * @param communicationManager
	 */
	protected DcBuddyDownloader(DcBuddyCommunicationManager communicationManager) {
		this.communicationManager = communicationManager;
		this.communicationManager.registerDownloadListener(this);
		
		// The no-argument Handler binds to the constructing thread's Looper, so the downloader
		// must be created on a Looper thread.
		handler = new Handler();
	}
	
	
	/** Returns true if more packets are expected after the one just processed.
	 * 
	 * @return
	 */
	protected abstract boolean hasMorePackets();
	
	/** Called whenever a full packet of data has been received from the dive computer.
	 * 
	 * @param data
	 * @return 0 if the packet could not be parsed.
	 */
	protected abstract int onFullPacketRead(byte[] data);
	
	/** Returns a description of the thing being downloaded.
	 * 
	 * @return
	 */
	public abstract String getDescription();
	
	
	public interface DcDownloadListener {
		
		/** Notification that the command sequence for the dive computer is complete. */
		void onComplete();
		
		/** Notification that the command sequence for the dive computer could not be performed
		 * because of the specified error condition. 
		 */
		void onError(String message);
		
		/** Called when a packet is downloaded from the dive computer. 
		 * 
		 * @param packet - the data packet downloaded 
		 */
		void onResult(DownloadPacket packet);

		/** Called when dive computer identification information is received.
		 * 
		 * @param record - the info read.
		 */
		void onInfo(LogRecord record);
		
		/** Used to report the status of bytes received so far. 
		 */
		void onProgress(int numberReceived, int maxReceived);
	}
	
	
	/** If a communication error is detected, this method can be used to retry reception
	 * after a delay, for a maximum of three tries.  
	 * 
	 * @param errorCode
	 */
	protected void retry(int errorCode) {
		// Post-increment allows three retries; the fourth consecutive error is reported.
		if (retryCount++ < 3) {
			// For error code 5, reactivate the link first.
			if (errorCode == 5) {
				requestNextPacket();
			}
			// Resend the message after 500 ms.
			handler.postDelayed(retryRunnable, 500);
		} else {
			reportError("Too many communication errors");
		}
	}
	
	
	protected void notifyProgress(int bytesReceived, int maxBytes) {
		if (listener != null) {
			listener.onProgress(bytesReceived, maxBytes);
		}
	}
	
	
	/** Sends the request for log data.  It is retained so that it can be re-sent if needed. 
	 * 
	 * @param address
	 * @param memoryLine
	 * @param length
	 */
	protected void sendRequest(int address, int memoryLine, int length) {
		// After any send exactly one of lastBytes and lastParams is set, which decides what
		// resend() replays.
		lastBytes = null;
		// Stored as address, memoryLine, length, the order sendRequest() takes, so resend() can
		// replay it even though the manager takes memoryLine first.
		lastParams = new int[] { address, memoryLine, length };
		communicationManager.sendMultiPageRead(memoryLine, address, length);
	}

	@Override
	public void onMessageReply(int n, int e, byte[] shortData) {
		Log.d("DcBuddyDownloader", "NumberOfBytes received");
		Log.d("DcBuddyDownloader", "   n = " + n);
		Log.d("DcBuddyDownloader", "   e = " + e);
		Log.d("DcBuddyDownloader", "   short = " + ((shortData == null)?"No":"Yes"));
		
		// n is now the number of bytes expected.  shortData, if applicable, is the first
		// part of the data being announced.
		bytesReceived = 0;
		dataOverrun = false;
		// Dropping the buffer makes onBufferNotify() ignore data until a valid announcement
		// arrives.
		if (n < 0) {
			Log.w("DcBuddyDownloader", "    Invalid number of bytes announced");
			receiveBuffer = null;
			retry(e);
			return;
		}
		bytesExpected = n;
		// Starts empty and grows as chunks arrive through ensureCapacity().
		receiveBuffer = new byte[0];
		
		// A retry is scheduled on error, yet any short data below is still appended.
		if (e != 0) {
			// Error reported - resend the packet.
			retry(e);
		} else {
			retryCount = 0;
		}
		if (shortData != null) {
			onBufferNotify(0, shortData);
		} else {
			if (!communicationManager.isDiveComputerLinked()) {
				communicationManager.getDiveComputerBuffer();
			}
		}
	}

	@Override
	public void onBufferNotify(int address, byte[] data) {
		Log.d("DcBuddyDownloader", "PacketData received");
		if (data == null) {
			Log.w("DcBuddyDownloader", "    Notification packet contained no data");
		} else if (receiveBuffer == null) {
			Log.w("DcBuddyDownloader", "    Received unexpected data (recv buffer is null)");
		} else {
			// If the data doesn't fit into the receive buffer, flag an overrun.
			int left = data.length;
			// With 100 bytes expected and 80 received, a 30-byte chunk does not fit and marks an
			// overrun.
			if (left > bytesExpected - bytesReceived) {
				Log.w("DcBuddyDownloader", "    Recieved less data than expected.  Did Ingrid set the wr delay too low?");
				dataOverrun = true;
			}
			
			if (dataOverrun) {
				// If we got too much data, restart the request after a short delay.
				handler.removeCallbacks(retryRunnable);
				handler.postDelayed(retryRunnable, 500);
			} else {
				// Append the data to the receive buffer.  This allows partial packets
				// to be received properly
				ensureCapacity(bytesReceived + left);
				System.arraycopy(data, 0, receiveBuffer, bytesReceived, left);
				
				bytesReceived += left;
				
				if (bytesReceived == bytesExpected) {
					// Got a full packet - process it!
					Log.d("DcBuddyDownloader", "    Final notification packet for this data set");
					// The buffer length equals bytesExpected here because growth is capped at that
					// size.
					int res = onFullPacketRead(receiveBuffer);
					if (res == 0) {
						Log.w("DcBuddyDownloader", "    Failed to parse packet - retrying.");
						// Parse failures resend up to three times, counted apart from communication errors.
						if (parseFailureCount++ < 3) {
							resend();
						} else {
							parseFailureCount = 0;
							reportError("Failed to parse packet");
						}
					} else {
						parseFailureCount = 0;
						if (!hasMorePackets()) {
							notifyComplete();
						}
					}
				}
			}
		}
	}

	private void ensureCapacity(int required) {
		if (required > receiveBuffer.length) {
			// Growth doubles but is capped at bytesExpected; with 100 expected and 20-byte chunks
			// the size goes 20, 40, 80, 100.
			int size = Math.max(required, receiveBuffer.length * 2);
			receiveBuffer = Arrays.copyOf(receiveBuffer, Math.min(size, bytesExpected));
		}
	}

	@Override
	public void onLinkChanged(boolean linked) {
		Log.d("DcBuddyDownloader", "DcInterfaceChange received");
		Log.d("DcBuddyDownloader", "   a = " + linked);
	}


	/** Called to release resources for this DcBuddyDownloader (to avoid memory leaks).
	 * 
	 * @param context
	 */
	public void release(Context context) {
		// Stop listening to the communications manager and deactivate the link.
		communicationManager.unregisterDownloadListener(this);
		if (communicationManager.isConnected()) {
			communicationManager.deactivateLink();
		}
	}

	
	/** Sends a command to the Dive Computer. 
	 * 
	 * @param profile
	 */
	protected void sendCommand(final DeviceProfile profile) {
		if (communicationManager.isConnected()) {
			communicationManager.registerDeviceInfoListener(profile);
		} else {
			// This is pretty serious, user should know...
			reportError("Unexpected loss of connection to DCbuddy.");
		}

	}
	
	
	/** Sets the listener to be notified of received packets.
	 * 
	 * @param listener
	 */
	public void setListener(DcDownloadListener listener) {
		this.listener = listener;
	}
	
	/** Reports a result to the listener. 
	 * 
	 * @param result
	 */
	protected void notifyResult(DownloadPacket result) {
		if (listener != null) {
			listener.onResult(result);
		}
	}
	
	/** Notifies the listener of dive computer info. 
	 * 
	 * @param info
	 */
	protected void notifyInfo(LogRecord info) {
		if (listener != null) {
			listener.onInfo(info);
		}
	}
	
	/** Processes a log. 
	 * 
	 */
	public abstract void processLog(final FingerprintManager fm);
	
	/** Notifies (via our listener) of a communications error.
	 * 
	 * @param description - protocol error description to display to the user.
	 */
	protected void reportError(String description) {
		// Reset communications...
		if (communicationManager.isConnected()) {
			// The link is made inactive both on error and on completion, so a new command sequence
			// starts from an inactive link.
			communicationManager.setDiveComputerLinkInactive();
		}
		
		if (listener != null) {
			listener.onError(description);
		}		
	}
	
		
	/** Notifies the listener that the dive computer profile has finished loading. */	
	protected void notifyComplete() {			
		if (communicationManager.isConnected()) {
			communicationManager.setDiveComputerLinkInactive();
		}
		
		if (listener != null) {
			listener.onComplete();
		}				
	}
	
	
	/** Sends a set of data to the DCbuddy and retains these bytes.
	 * 
	 * Sending new data clears old parameters.
	 * 
	 * @param data
	 */
	protected void sendBytes(byte... data) {
		lastBytes = data;
		lastParams = null;
		if (communicationManager.isConnected()) {
			communicationManager.sendDiveComputerMessage(data);
		} else {
			// This is pretty serious, user should know...
			reportError("Unexpected loss of connection to DCbuddy.");
		}
	}

	
	/** Reactivates the link to the dive computer. */
	protected void requestNextPacket() {
		if (communicationManager.isConnected()) {
			communicationManager.reactivateLink();
		} else {
			// This is pretty serious, user should know...
			reportError("Unexpected loss of connection to DCbuddy.");

		}
	}
	
	
	/** Resets this class to be able to re-parse log data. */
	public void restartParsing() {
		// Passes null, so processLog() implementations must accept a null FingerprintManager.
		processLog(null);
	}
	
	/** Re-sends the previous bytes or request sent to the Dive Computer. */
	protected void resend() {
		// Raw bytes take precedence; with nothing sent yet, nothing is resent.
		if (lastBytes != null) {
			sendBytes(lastBytes);
		} else if (lastParams != null) {
			sendRequest(lastParams[0], lastParams[1], lastParams[2]);
		}
	}

}
