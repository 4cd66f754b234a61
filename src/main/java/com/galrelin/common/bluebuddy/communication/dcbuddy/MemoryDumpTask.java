/*
 * Downloads a range of a dive computer's memory in the background through the
 * DcBuddyCommunicationManager singleton, then hands the bytes, the device revision text and the
 * retry count to the listener carried in the request. runDump registers packetListener and
 * deviceInfoListener, asks for device info and reactivates the link. It then runs a
 * protocol-specific wake-up handshake and walks the range, either with framed per-protocol
 * requests (runLinearDump and buildRequest) or with multi-page reads (runPagedDump). After each
 * request the background thread polls the shared state field, which the packetListener callbacks
 * move from waiting through has-data to complete or retry; both sides reach it only through
 * getState and setState, which lock on handler. Notifications collect in packetBuffer until it
 * holds the announced byte count, then processPacket checks the frame and appends its payload to
 * dumpBuffer at dumpOffset.
 */
package com.galrelin.common.bluebuddy.communication.dcbuddy;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.galrelin.common.bluebuddy.DeviceInfoCallback;
import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager;

/**
 * The AsyncTask's Params, Progress and Result are the inner DumpRequest, Progress and Result
 * types. All three are non-static inner classes, so they can only be created through an instance
 * of this task.
 */
public class MemoryDumpTask extends AsyncTask<MemoryDumpTask.DumpRequest, MemoryDumpTask.Progress, MemoryDumpTask.Result>
{
	/*-----------------------------------------------------------------------------------------*
	 * Local Types
	 *-----------------------------------------------------------------------------------------*/
	public interface Listener
	{
		/**
		 * Called from onProgressUpdate, so it runs on the thread AsyncTask delivers progress to,
		 * once per finished request.
		 */
		public void onProgress(MemoryDumpTask.Progress progress);
		/**
		 * Called once per run: from onPostExecute through deliverResult, or from onCancelled when
		 * the task is cancelled.
		 */
		public void onResult(MemoryDumpTask.Result result);
	}
	
	
	/**
	 * Selects the request framing in buildRequest, the frame checks and payload offsets in
	 * processPacket, the handshake in wakeUpDevice and the page size in getPageSize. Unknown
	 * matches no case in buildRequest or processPacket and gets a page size of 1.
	 */
	public enum Protocol
	{
		Unknown,
		SuuntoModern,
		SuuntoOld,
		OceanicOcx,
		OceanicAtmosAI,
		OceanicVeo250,
		MaresOld,
		MaresPuck2
	};
	
	
	/**
	 * Obtain instances through createRequest, since this inner class needs an enclosing task
	 * instance.
	 */
	public class DumpRequest
	{
		/**
		 * start is inclusive and end exclusive: the loops run while the address is below end, and
		 * dumpBuffer is sized end - start.
		 */
		public int start;
		public int end;
		/**
		 * In linear mode this is bytes per request. In paged mode it is divided by the page size
		 * to give pages per request, so with 16-byte pages a step of 128 asks for 8 pages at a
		 * time.
		 */
		public int step;
		/**
		 * Milliseconds slept once before the first dump request and added to the 5000 ms pause
		 * between wake-up polls.
		 */
		public int linkDelay;
		/**
		 * True routes the dump through runPagedDump and makes processPacket copy packets raw,
		 * without frame checks.
		 */
		public boolean paging;
		public Protocol format;
		public MemoryDumpTask.Listener listener;
	};
	

	public class Progress
	{
		/**
		 * Example: start 0, end 4096, address 2048 gives fraction 0.5. The address is the start of
		 * the chunk just finished, so the last report stays below 1.0. Paged dumps pass page
		 * numbers instead of bytes, so the ratio comes out the same.
		 */
		public Progress(int start, int end, int address)
		{
			this.address = address;
			this.fraction = (float)(address - start) / (end - start);
			complete = false;
		}
		
		public int address;
		public float fraction;
		public boolean complete;
	}


	/**
	 * Failure results carry only errorMessage. Success results carry the dump bytes and the device
	 * info text, which can be null if no device info reply arrived.
	 */
	public class Result
	{
		public Result(String message)
		{
			success = false;
			data = null;
			errorMessage = message;
		}
		
		
		public Result(byte[] data, String info)
		{
			success = true;
			this.data = data;
			errorMessage = null;
			this.info = info;
		}
		
		
		public boolean success;
		public byte[] data;
		public String errorMessage;
		public String info;
		public int retries;
	}
	
	

	/*-----------------------------------------------------------------------------------------*
	 * local members
	 *-----------------------------------------------------------------------------------------*/
	private static final int STATE_IDLE 	 = -1;
	/**
	 * The numeric order is relied on: waitForState(target) returns once state >= target. So RETRY
	 * and ABORT_REQ end both the wait for HAS_DATA and the wait for COMPLETE, and IDLE (-1) ends
	 * neither.
	 */
	private static final int STATE_WAITING 	 = 0;
	private static final int STATE_HAS_DATA  = 1;
	private static final int STATE_COMPLETE  = 2;
	private static final int STATE_RETRY	 = 4;
	private static final int STATE_ABORT_REQ = 5;


	/**
	 * Written by the listener callbacks and by the resend runnable, and polled by the background
	 * thread. Use only getState and setState, which synchronize on handler.
	 */
	private int state;
	
	
	// The packet collector composes the full receive buffer on the app's side
	// and streaming notifications from the BT stack
	private DumpRequest  	request;
	/**
	 * Sized by onMessageReply to the byte count announced for the current response. packetFill
	 * counts how many of those bytes have arrived.
	 */
	private byte[]			packetBuffer;
	private int 			packetFill;
	/**
	 * Holds end - start bytes. dumpOffset moves forward only after processPacket accepts a packet,
	 * so a retried request overwrites nothing.
	 */
	private byte[] 			dumpBuffer;
	private int				dumpOffset;


	/**
	 * currentAddress, repeatCount and lastAddress make up the repeat guard that ends a dump when
	 * one address keeps being retried.
	 */
	private int 			currentAddress;		//current hex address being fetched
	private int 			repeatCount;		//number of same addresses requested consecutively
	private int 			lastAddress;
	

	// incoming device information
	private String deviceInfo;
	

	//error stats
	private int 	retries;
	/**
	 * Once set, later notifications are dropped and only push back the resend timer. The dump
	 * loops clear it, once per address.
	 */
	private boolean receiveStalled;  //in the case that we receive a different number of bytes that actually were requested


	// Listeners
	private BasicBuddyCommManager.DeviceInfoListener deviceInfoListener = new BasicBuddyCommManager.DeviceInfoListener()
	{
		@Override
		public void onDeviceInfo(DeviceInfoCallback.DeviceInfo info)
		{
			Log.d("DcMemoryDumpTask", "Device Info received.");
			// Becomes Result.info on a successful dump. If the reply never arrives, deviceInfo
			// stays null.
			deviceInfo = String.format("HW: %s\r\nFW: %s\r\nSW: %s", info.hardwareRevision, info.firmwareRevision, info.softwareRevision);
			Log.d("DcMemoryDumpTask", "Version code is:");
			Log.d("DcMemoryDumpTask", deviceInfo);
		}	
	};

	
	/**
	 * Receives the replies to each dump request and turns them into state changes that the dump
	 * loops wait on.
	 */
	private DcBuddyCommunicationManager.DownloadListener packetListener = new DcBuddyCommunicationManager.DownloadListener() {

		// Posted on handler so it runs on that handler's thread. It forces a retry after a stalled
		// receive goes quiet.
		private Runnable resendRunnable = new Runnable()
		{
			@Override
			public void run() { setState(STATE_RETRY); }
		};

		@Override
		public void onMessageReply(int numBytesToRecv, int err, byte[] shortBuffer)
		{
			Log.d("DcMemoryDumpTask", "  Received Number Of Bytes packet (L="+numBytesToRecv+")");
			
			// runDump sets IDLE before the wake-up handshake, so replies to wake-up messages are
			// ignored here and left to the temporary wake-up listener.
			if (getState() == STATE_IDLE)
			{
				return;
			}
			
			if (err != 0)
			{
				Log.w("DcMemoryDumpTask", "    Error flag set (E:"+err+")");
				// Any nonzero error flag causes a retry. Error 5 also reactivates the link before
				// the request is repeated.
				if ( err == 0x05 ) //reactivate the link on error 5
					DcBuddyCommunicationManager.getInstance().reactivateLink();

				setState(STATE_RETRY);
			}
			else
			{
				// A fresh buffer per announcement drops any partial data left from an earlier
				// failed attempt.
				packetBuffer = new byte[numBytesToRecv];
				packetFill = 0;
				
				// Inline data is fed through onBufferNotify as if it were a notification. If it
				// fills the buffer, state goes straight to COMPLETE and HAS_DATA is skipped.
				if (shortBuffer != null)
				{
					Log.d("DcMemoryDumpTask", "    NOB packet contained shortdata buffer");
					onBufferNotify(0, shortBuffer);
				}
				else if (numBytesToRecv > 0)
				{
					// Without the dive computer link the loops must ask for the buffer themselves,
					// and HAS_DATA tells them to. With the link, notifications arrive on their own
					// and state stays WAITING until the packet completes.
					if (!DcBuddyCommunicationManager.getInstance().isDiveComputerLinked())
							setState(STATE_HAS_DATA);
				}
				else  //buffer length is 0 and shortData is null
				{
					// This sleep blocks the callback's thread for 250 ms before the retry is
					// signalled.
					Log.w("DcMemoryDumpTask", "    Unexpected buffer length 0 - re-requesting number of bytes after a short delay.");
					
					try
					{
						Thread.sleep(250);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					
					setState(STATE_RETRY);
				}
			}
		}

		
		// Appends one notification chunk to packetBuffer and, once the buffer is exactly full,
		// validates it and signals COMPLETE or RETRY.
		@Override
		public void onBufferNotify(int bufferSz, byte[] shortData)
		{
			Log.d("DcMemoryDumpTask", "\tReceived Notification");
			
			if (shortData == null )  
			{
				Log.w("DcMemoryDumpTask", "    Notification packet contained no data");
			}
			else if(packetBuffer == null)  //got short buffer before first nob packet
			{
				Log.w("DcMemoryDumpTask", "    Received unexpected data (recv buffer is null)");
			}
			else
			{
				int recvLen = shortData.length;
				
				// Example: a 20-byte buffer already holding 16 bytes gets an 8-byte chunk; 24 >
				// 20, so the receive is marked stalled.
				if (packetFill + recvLen > packetBuffer.length)
				{
					Log.w("DcMemoryDumpTask", "\t\tRecieved less data than expected.  Did Sam set the wr delay too low?");
					
					//some packet was lost
					receiveStalled = true;
				}
				
				// While stalled, chunks are dropped and each one reschedules the retry 500 ms
				// later. The retry therefore fires only after the stream has been quiet for 500
				// ms.
				if (receiveStalled)
				{
					//if we haven't received anything within this interval, then assume some data was lost
					handler.removeCallbacks(resendRunnable);
					handler.postDelayed(resendRunnable, 500);  
				}
				else {		
					System.arraycopy(shortData, 0, packetBuffer, packetFill, recvLen);
					packetFill += recvLen;
					
					if (packetFill == packetBuffer.length)
					{
						Log.d("DcMemoryDumpTask", "\t\tFinal notification packet for this data set");
						
						// processPacket returns 0 for any rejected frame. dumpOffset is advanced
						// before COMPLETE is set, so the loop never sees completion with a stale
						// offset.
						int bytesWritten = processPacket();
						
						if (bytesWritten == 0)
						{
							Log.w("DcMemoryDumpTask", "      Failed to parse packet - retrying.");
							setState(STATE_RETRY);
						}
						else {
							dumpOffset += bytesWritten;							
							setState(STATE_COMPLETE);
						}
					}
				}
			}
		}

		
		@Override
		public void onLinkChanged(boolean isActive)
		{
			Log.d("DcMemoryDumpTask", "\tInterface state changed.  Active="+isActive);

			// cancel(true) interrupts the background thread. waitForState then sees isCancelled
			// and sets ABORT_REQ.
			if (!isActive)
				cancel(true);
		}
	};

	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this task, so
	 * construction needs a thread with a Looper. The same object serves as the state lock.
	 */
	private Handler handler = new Handler();
	
	
	
	/*-----------------------------------------------------------------------------------------*
	 * Private Helpers
	 *-----------------------------------------------------------------------------------------*/
	private void waitForState(int target)
	{
		// Polls every 1 ms. After an interrupt the cancellation check is skipped for that pass and
		// runs after the next sleep. ABORT_REQ (5) meets every target, so the wait always ends on
		// cancel.
		while (getState() < target)
		{
			try {
				Thread.sleep(1);
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
				continue;
			}
			
			if (isCancelled())
			{
				Log.d("DcMemoryDumpTask", "  Operation canceled by user");
				setState(STATE_ABORT_REQ);	
				break;
			}
		}
	}

	
	/**
	 * Works in page numbers rather than byte addresses, and passes page indexes to
	 * sendMultiPageRead.
	 */
	private Result runPagedDump()
	{
		Log.d("DcMemoryDumpTask", "Beggining paged dump message loop");		

		int pageSize = getPageSize();
		int step = request.step / pageSize;
		int pageStart = request.start / pageSize;
		// Example with 16-byte pages: start 0 and end 0x1008 give pageStart 0 and pageEnd 256,
		// then 257 after rounding up because 8 bytes spill into a partial page. start is not
		// rounded.
		int pageEnd = request.end / pageSize;
		
		if (request.end % pageSize > 0)
			pageEnd += 1;
		
		retries = 0;
		repeatCount = 0;
		// Starting one below the first page makes the first iteration count as a new address.
		lastAddress = pageStart - 1;

		for (int i = pageStart; i < pageEnd; i += step)
		{
			// This natural break is user initiated
			if (isCancelled())
				return new Result("Canceled by user");
			
			receiveStalled = false;
						
			//Guard against re-requesting the same page endlessly
			currentAddress = i;
			// A retry rewinds i, so the same page is requested again. The first request resets
			// repeatCount to 0, and each repeat checks the old value before incrementing it. After
			// 12 consecutive requests of one page, the 13th returns a failure Result instead of
			// being sent.
			if (currentAddress == lastAddress)
			{
				if(repeatCount++ > 10) {
					Log.e("DcMemoryDumpTask", String.format("Same Packet Breakout triggered: address \"0x%04X\" was requested %d times in a row, aborting", currentAddress, repeatCount));
					return new Result(String.format("Requested address \"0x%04X\" too many times, aborting", currentAddress));
				}
			}
			else {
				lastAddress = currentAddress;
				repeatCount = 0;
			}
			
			Log.d("DcMemoryDumpTask", String.format("Dumping at next page \"0x%04X\"", currentAddress));
			setState(STATE_WAITING);
			// Example: pageEnd 257, i = 256 and step 8 give 1 page, so the last request never
			// reads past the range.
			int numPageBursts = Math.min(step, pageEnd - i);
			
			Log.d("DcMemoryDumpTask", String.format("  Sending message: Paged dump at 0x%04X", currentAddress));
			Log.d("DcMemoryDumpTask", String.format("    * %d bytes per page", pageSize));
			Log.d("DcMemoryDumpTask", String.format("    * %d pages", numPageBursts));
			Log.d("DcMemoryDumpTask", String.format("    spot check: %d <= %d",  pageSize * numPageBursts, request.step));
			DcBuddyCommunicationManager.getInstance().sendMultiPageRead(pageSize, i, numPageBursts);

			Log.d("DcMemoryDumpTask", "Waiting for response");
			waitForState(STATE_HAS_DATA);
			Log.d("DcMemoryDumpTask", "Received Response");

			// ABORT_REQ also satisfies this, so a cancelled request is rewound too. The
			// isCancelled check at the top of the loop then ends the dump.
			if (getState() >= STATE_RETRY)
			{
				// The for loop's i += step cancels this subtraction, so the next pass asks for the
				// same page.
				i -= step;  //rewind to re-request same location
				
				Log.d("DcMemoryDumpTask", "  Error occured during response, re-requesting paged set");
				
				retries += 1;
			}
			else {
				// HAS_DATA without the link means the response is waiting on the device side and
				// must be fetched explicitly.
				if (getState() == STATE_HAS_DATA && !DcBuddyCommunicationManager.getInstance().isDiveComputerLinked())
					DcBuddyCommunicationManager.getInstance().getDiveComputerBuffer();
				
				Log.d("DcMemoryDumpTask", "  Waiting for full buffer");
				waitForState(STATE_COMPLETE);
				
				// Only RETRY rewinds here. ABORT_REQ falls through to a progress report and the
				// loop's cancellation check.
				if (getState() == STATE_RETRY)
				{
					i -= step;  //rewind to re-request same location
					retries += 1;
					continue;
				}
				Log.d("DcMemoryDumpTask", "Full buffer has been received");
				
				Log.d("DcMemoryDumpTask", "  Publishing progress to GUI");
				publishProgress(new Progress(pageStart, pageEnd, i));
			}		
		}
		
		// null tells runDump that the range finished. runDump then wraps dumpBuffer in a success
		// Result.
		return null;
	}

	
	/**
	 * Returns the request frame for one chunk at a byte address, or null for Unknown.
	 */
	private byte[] buildRequest(int address)
	{
		byte[] data;
		
		switch (request.format)
		{
			case SuuntoModern:
				data = new byte[] {5, 0, 3, 0, 0, 0x78, 0};
				// Address in bytes 3-4, high byte first: 0x1234 gives 0x12 then 0x34. The last
				// byte is the XOR of the six bytes before it.
				data[3] = (byte)((address >> 8) & 0xFF);
				data[4] = (byte)((address) & 0xFF);
				data[6] = 0;  //just in case
				
				for (int i = 0; i < data.length - 1; ++i)
					data[6] = (byte)(data[6] ^ data[i]);
				break;
				
			case SuuntoOld:
				data = new byte[] {5, 0, 0, 0x20, 0};
				// Address big-endian in bytes 1-2. The final byte is the XOR of the first four.
				data[1] = (byte)((address >> 8) & 0xFF);
				data[2] = (byte)((address) & 0xFF);
				data[4] = 0;  //just in case
				
				for (int i = 0; i < data.length - 1; ++i)
					data[4] = (byte)(data[4] ^ data[i]);
				break;
				
			case OceanicOcx:
				// The low four bits are dropped, so 0x0345 requests block 0x34. Addresses should
				// be 16-byte aligned to get the bytes expected.
				address = address >> 4;  //convert to block number (divide by 16)
				Log.d("DcMemoryDumpTask", String.format(" Oceanic Ocx:  Block = %04x", address));
				data = new byte[] { (byte)0xB1, 0, 0, 0};
				data[1] = (byte)((address >> 8) & 0xFF);
				data[2] = (byte)((address) & 0xFF);
				break;
				
			case OceanicAtmosAI:
				address = address >> 4;  //convert to block number (divide by 16)
				Log.d("DcMemoryDumpTask", String.format(" Oceanic AtmosAI:  Block = %04x", address));
				data = new byte[] { 0x34, 0, 0 };
				data[1] = (byte)((address >> 8) & 0xFF);
				data[2] = (byte)((address) & 0xFF);
				break;
				
			case OceanicVeo250:
				int blockBegin = address >> 4;  //16 byte blocks for send, not read
				// The block range is inclusive. Example: address 0x100 and step 64 give blocks
				// 0x10 to 0x13, written low byte first as 10 00 13 00.
				int blockEnd = blockBegin + (request.step / getPageSize()) - 1;
				Log.d("DcMemoryDumpTask", String.format(" Oceanic Veo250:  Block = %04x Step = %04x", blockBegin, request.step));

				data = new byte[] { 0x20, 0, 0, 0, 0};
				data[1] = (byte)((blockBegin) & 0xFF);
				data[2] = (byte)((blockBegin >> 8) & 0xFF);
				data[3] = (byte)((blockEnd) & 0xFF);
				data[4] = (byte)((blockEnd >> 8) & 0xFF);
				break;
				
			case MaresOld:
				Log.d("DcMemoryDumpTask", String.format(" Mares:  Addr = %04x", address));
				data = new byte[] { 0x3C, 0x35, 0x31, 0x00, 0x00, 0x00, 0x00, 0x32, 0x30, 0x00, 0x00, 0x3E };
				// The address becomes four uppercase hex characters, with the last two in bytes
				// 3-4 and the first two in bytes 5-6. So 0x1A2B puts '2','B' at 3-4 and '1','A' at
				// 5-6.
				String addr = String.format("%04X", address);
				data[5] = (byte)addr.charAt(0);
				data[6] = (byte)addr.charAt(1);
				data[3] = (byte)addr.charAt(2);
				data[4] = (byte)addr.charAt(3);
				
				// The checksum is the byte sum of positions 1 to 8 modulo 256, sent as two
				// uppercase hex characters in bytes 9-10.
				byte sum = 0;
				for (int i = 1; i < 9; ++i)
					sum = (byte)((sum + data[i]) & 0xFF);
				
				String suffix = String.format("%02X", sum);
				data[9] = (byte)suffix.charAt(0);
				data[10] = (byte)suffix.charAt(1);
				break;
				
			case MaresPuck2:
				data = new byte[] { (byte)0xE7, 0x42, 0, 0, 0, 0, 0, 0, 0, 0};
				// Address in bytes 2-5 and step in bytes 6-9, both 32-bit little-endian. A step of
				// 256 is sent as 00 01 00 00.
				data[2] = (byte)((address) & 0xFF);
				data[3] = (byte)((address >> 8) & 0xFF);
				data[4] = (byte)((address >> 16) & 0xFF);
				data[5] = (byte)((address >> 24) & 0xFF);
				data[6] = (byte)((request.step) & 0xFF);
				data[7] = (byte)((request.step >> 8) & 0xFF);
				data[8] = (byte)((request.step >> 16) & 0xFF);
				data[9] = (byte)((request.step >> 24) & 0xFF);
				break;
			
			default:
				data = null;
		}		
		
		return data;
	}
	
	
	/**
	 * Same request, wait, retry and repeat-guard cycle as runPagedDump, but over byte addresses
	 * with frames from buildRequest.
	 */
	private Result runLinearDump()
	{
		retries = 0;
		repeatCount = 0;
		// One below start, so the first address is not treated as a repeat.
		lastAddress = request.start - 1;
		Log.d("DcMemoryDumpTask", "Beggining dump message loop");

		for (int i = request.start; i < request.end; i += request.step)
		{
			// This natural break is user initiated
			if (isCancelled())
				return new Result("Canceled by user");
			
			receiveStalled = false;
			
			//Guard against re-requesting the same address endlessly
			currentAddress = i;
			// Retries rewind i to the same address. The 13th consecutive attempt at one address
			// ends the dump with a failure Result.
			if (currentAddress == lastAddress)
			{
				if(repeatCount++ > 10) {
					Log.e("DcMemoryDumpTask", String.format("Same Packet Breakout triggered: address \"0x%04X\" was requested %d times in a row, aborting", currentAddress, repeatCount));
					return new Result(String.format("Requested address \"0x%04X\" too many times, aborting", currentAddress));
				}
			}
			else {
				lastAddress = currentAddress;
				repeatCount = 0;
			}
			
			Log.d("DcMemoryDumpTask", String.format("Dumping at next address \"0x%04X\"", currentAddress));
			setState(STATE_WAITING);

			byte[] msg = buildRequest(i);
			
			//debug
			String txt = "";
			int col = 0;
			// Hex dump for the log, with a two-space gap after every 8 bytes.
			for (byte b : msg)
			{
				txt += String.format("%02x", b);
				col++;
				if (col == 8)
				{
					txt += "  ";
					col = 0;
				}
			}
			Log.d("DcMemoryDumpTask", String.format("  Sending message: Dump at 0x%04X (%s)", currentAddress, txt));

			DcBuddyCommunicationManager.getInstance().sendDiveComputerMessage(msg);

			Log.d("DcMemoryDumpTask", "Waiting for response");
			waitForState(STATE_HAS_DATA);
			Log.d("DcMemoryDumpTask", "Received Response");
			
			//If More data than the requested amount was sent, get the rest of it now.  Otherwise, move on to checksum calc
			if (getState() == STATE_HAS_DATA)
			{
				// If autonotify is active, don't bother issuing the manual notify command
				if (DcBuddyCommunicationManager.getInstance().isDiveComputerLinked())
					Log.d("DcMemoryDumpTask", "  Buffer too long - Waiting for additional notify (autonotify)");
				else {
					// Without the link the waiting response must be pulled. With it, the loop just
					// keeps waiting for notifications.
					Log.d("DcMemoryDumpTask", "  Buffer too long - Sending notify buffer request");
					DcBuddyCommunicationManager.getInstance().getDiveComputerBuffer();
				}
			} else if (getState() == STATE_COMPLETE)
			{
				Log.d("DcMemoryDumpTask", "  Short buffer accepted - Skipping notify buffer step");
			}

			// Returns immediately if the reply already completed or failed, because those states
			// are at or above COMPLETE.
			waitForState(STATE_COMPLETE);
			
			// ABORT_REQ is not RETRY, so a cancelled request takes the else branch. It publishes
			// progress once, and the loop's isCancelled check then returns the cancel Result.
			if (getState() == STATE_RETRY)
			{
				i -= request.step;  //rewind to re-request same location
				
				Log.d("DcMemoryDumpTask", "  Error occured during response, re-requesting packet");
				
				retries += 1;
			}
			else {
				Log.d("DcMemoryDumpTask", "Full buffer has been received");	

				// Only successful SuuntoOld chunks are spaced out, adding 150 ms per request.
				if (request.format == Protocol.SuuntoOld)  //pause between requests to avoid message spamming
				{
					try {
						Log.d("DcMemoryDumpTask", "\tSleeping to avoid message spamming");
						Thread.sleep(150);
						Log.d("DcMemoryDumpTask", "Sleep completed");							
					} catch (InterruptedException e) {
						Log.w("DcMemoryDumpTask", e);
					}
				}

				Log.d("DcMemoryDumpTask", "  Publishing progress to GUI");
				publishProgress(new Progress(request.start, request.end, i));
			}		
		}
		
		return null;
	}

	
	private void setState(int state)
	{
		// Locks on handler, matching getState, so state writes from the callback threads are
		// visible to the polling background thread.
		synchronized (handler) {
			this.state = state;
		}
	}
	

	//returns number of bytes written to dumpBuffer, 0 byte count means failure
	private int processPacket()
	{
		// Called from onBufferNotify once packetBuffer is exactly full.
		int bytesWritten = 0;
		
		if (packetBuffer.length == 0)
		{
			Log.w("DcMemoryDumpTask", String.format("Empty packet cannot be processed") );
			return bytesWritten;
		}
		
		Log.d("DcMemoryDumpTask", String.format("Packet Size: %d bytes", packetBuffer.length) );
		Log.d("DcMemoryDumpTask", "Packet Contents:");

		//debug
		String txt = "";
		int col = 0;
		for (byte b : packetBuffer)
		{
			txt += String.format("%02x", b);
			col++;
			if (col == 8)
			{
				txt += "  ";
				col = 0;
			}
		}
		Log.d("DcMemoryDumpTask", txt);
		
		
		
		// Paged packets are copied raw, with no frame check, trimmed to the space left in
		// dumpBuffer.
		if (request.paging)
		{
			Log.d("DcMemoryDumpTask", "\tProcessing packet as paged memory dump");
			
			// Example: a 4096-byte dump at offset 4000 with a 128-byte packet writes 96 bytes.
			bytesWritten = Math.min(packetBuffer.length, dumpBuffer.length - dumpOffset);
			System.arraycopy(packetBuffer, 0, dumpBuffer, dumpOffset, bytesWritten);
		}
		else {
			Log.d("DcMemoryDumpTask", "\tProcessing packet as type " + request.format.toString());

			//first, verify the checksums
			switch (request.format)
			{
				case SuuntoModern:
				case SuuntoOld:  //suunto jumps past to here
					// The XOR of every byte but the last must equal the last byte.
					byte sum = 0;
					
					for(int i = 0; i < packetBuffer.length - 1; ++i)
						sum = (byte)(sum ^ packetBuffer[i]);
					
					if (sum !=  packetBuffer[packetBuffer.length-1])
					{
						Log.w("DcMemoryDumpTask", "Suunto Protocol: Checksum does not match");
						Log.w("DcMemoryDumpTask", String.format("  Computed: %02x", sum) );
						Log.w("DcMemoryDumpTask", String.format("  Actual:   %02x", packetBuffer[packetBuffer.length - 1]) );
						return 0;
					}
					break;
					
				case OceanicOcx:  //ocx jumps past here for both checks
				case OceanicAtmosAI:
					// The first byte must be 0x5A, and the byte sum of positions 1 to length-2
					// modulo 256 must equal the last byte.
					if (packetBuffer[0] != 0x5A)
					{
						Log.w("DcMemoryDumpTask", "Oceanic Protocol: First byte was not ACK (5A)");
						Log.w("DcMemoryDumpTask", String.format("  Actual:   %02x", packetBuffer[0]) );
						return 0;
					}
					
					sum = 0;
					
					for(int i = 1; i < packetBuffer.length - 1; ++i)
						sum = (byte)((sum + packetBuffer[i]) & 0xFF);
					
					if (sum !=  packetBuffer[packetBuffer.length-1])
					{
						Log.w("DcMemoryDumpTask", "Oceanic Protocol: Checksum does not match");
						Log.w("DcMemoryDumpTask", String.format("  Computed: %02x", sum) );
						Log.w("DcMemoryDumpTask", String.format("  Actual:   %02x", packetBuffer[packetBuffer.length - 1]) );
						return 0;
					}
					break;

				case OceanicVeo250:  
					//ACK on the first element
					if (packetBuffer[0] != 0x5A)
					{
						Log.w("DcMemoryDumpTask", "Oceanic Protocol: First byte was not ACK (5A)");
						Log.w("DcMemoryDumpTask", String.format("  Actual:   %02x", packetBuffer[0]) );
						return 0;
					}

					//checksum on every 16-byte set of packet data
					int pageSize = getPageSize() + 1; //+1 for checksum
					// The layout is one leading byte, then groups of 16 data bytes plus one
					// checksum byte. A 69-byte packet holds 4 groups, and group 3 has data at
					// 52-67 and its checksum at 68.
					int numPages = (packetBuffer.length - 1) / pageSize;
					//generate checksum based on the data section +1
					
					for (int i = 0; i < numPages; i++)
					{
						sum = 0;
						
						// 16 here matches getPageSize for this protocol. pageSize above includes
						// the checksum byte, so it is 17.
						for (int j = 0; j < 16; ++j)
							sum = (byte)((sum + packetBuffer[j+1 + i*pageSize]) & 0xFF);
						
						int checksumAddr = i*pageSize + 1 + getPageSize();
											
						if (sum !=  packetBuffer[checksumAddr])
						{
							Log.w("DcMemoryDumpTask", "Oceanic Protocol: Checksum does not match");
							Log.w("DcMemoryDumpTask", String.format("  Computed: %02x", sum) );
							Log.w("DcMemoryDumpTask", String.format("  Actual:   %02x", packetBuffer[checksumAddr]) );
							return 0;							
						}
					}
					break;
					
				case MaresOld:
					//Open / close chars
					if (packetBuffer[0] != 0x3C || packetBuffer[packetBuffer.length - 1] != 0x3E)
					{
						Log.w("DcMemoryDumpTask", "Mares Protocol: Open or Close character was not present");
						Log.w("DcMemoryDumpTask", String.format("  Actual:   %02x, %02x", packetBuffer[0], packetBuffer[packetBuffer.length - 1]) );
						return 0;
					}
					
					sum = 0;
					
					// Example: a 12-byte frame sums bytes 1-8 and compares the result with the two
					// uppercase hex characters at 9-10. The closing character sits at 11.
					for(int i = 1; i < packetBuffer.length - 3; ++i)
						sum = (byte)((sum + packetBuffer[i]) & 0xFF);
					
					int guard = packetBuffer.length;
					String suffix = String.format("%02X", sum);
					if (suffix.charAt(0) !=  packetBuffer[guard-3] ||
						suffix.charAt(1) !=  packetBuffer[guard-2])
					{
						Log.w("DcMemoryDumpTask", "Mares Protocol: Checksum does not match");
						Log.w("DcMemoryDumpTask", String.format("  Computed: %02X", sum) );
						Log.w("DcMemoryDumpTask", String.format("  Actual:   %c%c", packetBuffer[guard-3], packetBuffer[guard-2]) );
						return 0;
					}
					break;
					
				case MaresPuck2:
					//Packet data length / Open / close chars
					if (packetBuffer.length < request.step + 3)
					{
						Log.w("DcMemoryDumpTask", "Mares Protocol: Invalid packet length - fewer bytes than requested");
						Log.w("DcMemoryDumpTask", String.format("  Length: %d", packetBuffer.length) );
						return 0;						
					}
					
					if (packetBuffer[0] != (byte)0xEA || packetBuffer[packetBuffer.length - 1] != (byte)0xEA)
					{
						Log.w("DcMemoryDumpTask", "Mares Protocol: Open or Close character was not present");
						Log.w("DcMemoryDumpTask", String.format("  Actual:   %02x, %02x", packetBuffer[0], packetBuffer[packetBuffer.length - 1]) );
						return 0;
					}
					break;
					
				default:
					break;
			}
			
			switch (request.format)
			{
				case SuuntoModern:
					// The payload is copied after stripping a 6-byte header and the trailing
					// checksum, trimmed to the space left in dumpBuffer.
					bytesWritten = Math.min(packetBuffer.length - 7, dumpBuffer.length - dumpOffset);
					System.arraycopy(packetBuffer, 6, dumpBuffer, dumpOffset, bytesWritten);
					break;
				case SuuntoOld:
					// Strips a 4-byte header and the trailing checksum.
					bytesWritten = Math.min(packetBuffer.length - 5, dumpBuffer.length - dumpOffset);
					System.arraycopy(packetBuffer, 4, dumpBuffer, dumpOffset, bytesWritten);
					break;
				case OceanicOcx:
					// Strips the leading 0x5A byte and the trailing checksum.
					bytesWritten = Math.min(packetBuffer.length - 2, dumpBuffer.length - dumpOffset);
					System.arraycopy(packetBuffer, 1, dumpBuffer, dumpOffset, bytesWritten);
					break;
				case OceanicAtmosAI:
					bytesWritten = Math.min(packetBuffer.length - 2, dumpBuffer.length - dumpOffset);
					System.arraycopy(packetBuffer, 1, dumpBuffer, dumpOffset, bytesWritten);
					break;
				case OceanicVeo250:
					int pageSize = getPageSize();
					// The group count comes from request.step, not from the packet length.
					// Example: step 64 with a 69-byte packet gives 4 groups and 64 bytes, copied
					// 16 at a time from offsets 1, 18, 35 and 52.
					int numPages = request.step / pageSize;
					pageSize += 1;
					bytesWritten = Math.min(packetBuffer.length - 1 - numPages, dumpBuffer.length - dumpOffset);
					
					int dumpWrite = 0;
					for (int i = 0; i < numPages; i++)
					{
						int copySz = Math.min(pageSize - 1, bytesWritten - dumpWrite);  //subtract group overheads (checksum)
						System.arraycopy(packetBuffer, 1 + i*pageSize, dumpBuffer, dumpOffset + dumpWrite, copySz  );
						dumpWrite += copySz;								
					}
					break;
				case MaresOld:
					// Payload characters are hex pairs between the opening byte and the two
					// checksum characters plus the closing byte. So a frame of 2n + 4 bytes
					// decodes to n bytes.
					bytesWritten = (packetBuffer.length - 4) / 2;
					String ascii = new String(packetBuffer);
					byte[] conv = new byte[bytesWritten];
					int j = 0;
					
					for (int i = 1; i < ascii.length() - 3; i += 2)
					{
						char hiByte = ascii.charAt(i);
						char loByte = ascii.charAt(i+1);
						String combo = String.format("%c%c", hiByte, loByte);
						conv[j++] = (byte)(Integer.parseInt(combo, 16) & 0xFF);							
					}
					bytesWritten = Math.min(bytesWritten, dumpBuffer.length - dumpOffset);
					System.arraycopy(conv, 0, dumpBuffer, dumpOffset, bytesWritten);
					break;
				case MaresPuck2:
					// Strips two leading bytes and the trailing 0xEA.
					bytesWritten = Math.min(packetBuffer.length - 3, dumpBuffer.length - dumpOffset);
					System.arraycopy(packetBuffer, 2, dumpBuffer, dumpOffset, bytesWritten);
					break;
				default:
					// 0 makes the caller retry, so for formats without a case here every packet is
					// retried until the repeat guard ends the dump.
					return bytesWritten;
			}						
		}
		
		return bytesWritten;
	}
	

	// Some protocols need a wake-up handshake before the memory can be dumped
	private boolean wakeUpDevice()
	{
		// Returns false only when a handshake runs out of tries. Suunto, MaresOld and any format
		// without a case return true at once.
		switch (request.format)
		{
			case SuuntoModern:
			case SuuntoOld:
				//nothing to do
				break;
				
			case OceanicOcx:
			case OceanicAtmosAI:
			case OceanicVeo250:
				// Shared between the callback thread and this loop, with every access synchronized
				// on the array.
				final int[] wakeUpReply = new int[] {0, 0};  //reply number and ACK byte, filled in by the listener
				final int maxTries = 3;
				
				// Temporary listener registered only for the handshake. It records the byte count
				// from onMessageReply when the data arrives.
				DcBuddyCommunicationManager.DownloadListener wakeUpListener = new DcBuddyCommunicationManager.DownloadListener()
				{
					int number;

					@Override
					public void onMessageReply(int thisOnNumberBytes,  int errorFlag, byte[] shortBuffer) 
					{
						Log.d("DcMemoryDumpTask", "    Recvd OCx Wake Up message");
						Log.d("DcMemoryDumpTask", "      Num = " + thisOnNumberBytes);
						Log.d("DcMemoryDumpTask", "      Err = " + errorFlag);
						number = thisOnNumberBytes;
						
						if (shortBuffer != null)
							onBufferNotify(0, shortBuffer);
					}

					@Override
					public void onBufferNotify(int byteSize, byte[] data) 
					{
						synchronized (wakeUpReply)
						{			
							wakeUpReply[0] = number;
							
							if (data != null && data.length > 0)
							{
								Log.d("DcMemoryDumpTask", String.format("      ACK = %02x", data[0]) );
								wakeUpReply[1] = data[0];
							}
							else {							
								wakeUpReply[1] = 0;
								Log.d("DcMemoryDumpTask", "      ACK = N/A");
							}
						}
					}

					@Override
					public void onLinkChanged(boolean activated)  {}
				};

				// Registered alongside packetListener, which ignores these replies because state
				// is IDLE.
				DcBuddyCommunicationManager.getInstance().registerDownloadListener(wakeUpListener);

				int numTries = maxTries;
				int num;
				int ack;
				
				// Each pass reads the latest reply. Unaccepted replies send another wake-up
				// message while tries remain. With 3 tries, three messages go out and the fourth
				// unaccepted check fails; with linkDelay 1000 that takes about 18 s.
				do {
					synchronized (wakeUpReply)
					{
						num = wakeUpReply[0];
						ack = wakeUpReply[1];
						
						// The inner acceptance only recognizes a count of exactly 0x12. For
						// AtmosAI and Veo250, a count of 10 or more with ack 0x5A still sends one
						// more wake-up message before the while condition below ends the loop.
						if ( num == -1 || (num == 0x12 && ack == 0x5A) )
						{
							//woken up!
						}
						else if (numTries-- <= 0)
						{
							Log.d("DcMemoryDumpTask", "    OCx Wake Up failed - aborting");
							DcBuddyCommunicationManager.getInstance().unregisterDownloadListener(wakeUpListener);
							return false;
						}
						else {
							Log.d("DcMemoryDumpTask", "    Sending OCx Wake Up message");
							
							if (request.format == Protocol.OceanicOcx)
								DcBuddyCommunicationManager.getInstance().sendDiveComputerMessage(new byte[] {(byte)0x84, 0x00});
							else if (request.format == Protocol.OceanicAtmosAI)
								DcBuddyCommunicationManager.getInstance().sendDiveComputerMessage(new byte[] {(byte)0x88, 0x00});
							else if (request.format == Protocol.OceanicVeo250)
								DcBuddyCommunicationManager.getInstance().sendDiveComputerMessage(new byte[] {(byte)0x90, 0x00});
						}
					}
					
					try
					{
						// The sleep runs after acceptance too, so a successful handshake costs at
						// least linkDelay + 5000 ms.
						Thread.sleep(request.linkDelay + 5000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

				} while ( num != -1 && (((request.format == Protocol.OceanicOcx && num < 0x12) ||
						   (request.format == Protocol.OceanicAtmosAI && num < 10) ||
						   (request.format == Protocol.OceanicVeo250 && num < 10)) ||
						  ack != 0x5A));
				//OCX num = 18 marks start of data dump				

				Log.d("DcMemoryDumpTask", "    OCx wakeup accepted");
				DcBuddyCommunicationManager.getInstance().unregisterDownloadListener(wakeUpListener);
				
				break;
			case MaresPuck2:
				// The listener stores data bytes sign-extended, so 0xEA is kept as -22 and
				// compared against (byte)0xEA.
				final int[] wakeUpReply2 = new int[] {0, 0, 0};  //reply number, first and last ACK byte, filled in by the listener
				final int maxTries2 = 3;
				
				DcBuddyCommunicationManager.DownloadListener wakeUpListener2 = new DcBuddyCommunicationManager.DownloadListener()
				{
					int number;

					@Override
					public void onMessageReply(int thisOnNumberBytes,  int errorFlag, byte[] shortBuffer) 
					{
						Log.d("DcMemoryDumpTask", "    Recvd Puck2 Wake Up message");
						Log.d("DcMemoryDumpTask", "      Num = " + thisOnNumberBytes);
						Log.d("DcMemoryDumpTask", "      Err = " + errorFlag);
						number = thisOnNumberBytes;
						
						if (shortBuffer != null)
							onBufferNotify(0, shortBuffer);
					}

					@Override
					public void onBufferNotify(int byteSize, byte[] data) 
					{
						synchronized (wakeUpReply2)
						{			
							wakeUpReply2[0] = number;
							
							if (data != null && data.length > 0)
							{
								Log.d("DcMemoryDumpTask", String.format("      ACK = %02x", data[0]) );
								Log.d("DcMemoryDumpTask", String.format("      LACK = %02x", data[data.length - 1]) );
								wakeUpReply2[1] = data[0];
								wakeUpReply2[2] = data[data.length - 1];
							}
							else {							
								wakeUpReply2[1] = 0;
								wakeUpReply2[2] = 0;
								Log.d("DcMemoryDumpTask", "      ACK = N/A");
								Log.d("DcMemoryDumpTask", "      LACK = N/A");
							}
						}
					}

					@Override
					public void onLinkChanged(boolean activated)  {}
				};

				DcBuddyCommunicationManager.getInstance().registerDownloadListener(wakeUpListener2);

				numTries = maxTries2;
				
				do {
					synchronized (wakeUpReply2)
					{
						num = wakeUpReply2[0];
						// An ack counts only when the first and last data bytes are equal.
						if (wakeUpReply2[1] == wakeUpReply2[2])
							ack = wakeUpReply2[1];
						else
							ack = 0; //always fail
						
						if ( num == -1 || (num == 0x8F && ack == (byte)0xEA) )
						{
							//woken up!
						}
						else if (numTries-- <= 0)
						{
							Log.d("DcMemoryDumpTask", "    Puck2 Wake Up failed - aborting");
							DcBuddyCommunicationManager.getInstance().unregisterDownloadListener(wakeUpListener2);
							return false;
						}
						else {
							Log.d("DcMemoryDumpTask", "    Sending Puck2 Wake Up message");							
							DcBuddyCommunicationManager.getInstance().sendDiveComputerMessage(new byte[] {(byte)0xC2, 0x67});
						}
					}
					
					try
					{
						Thread.sleep(request.linkDelay + 5000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

				} while (num != -1 && (num != 0x8F || ack != (byte)0xEA));
				//Puck2 num = 8F marks start of data dump

				Log.d("DcMemoryDumpTask", "    Puck2 wakeup accepted");
				DcBuddyCommunicationManager.getInstance().unregisterDownloadListener(wakeUpListener2);
			
				break;
			case MaresOld:
				//nothing to do
				break;
		}
		
		return true;
	}

	
	
	private void onDumpEnd()
	{
	}
	
	
	/**
	 * Returns 16 for the three Oceanic formats and 1 otherwise. With page size 1, paged mode
	 * treats bytes as pages.
	 */
	private int getPageSize()
	{
		int pageSize = 1;
		
		switch (request.format)
		{
			case OceanicOcx:
			case OceanicAtmosAI:
			case OceanicVeo250:
				pageSize = 16;
				break;
				
			case MaresOld:
			case MaresPuck2:
			case SuuntoModern:
			case SuuntoOld:
			case Unknown:
			default:
				pageSize = 1;
				break;			
		}
		
		return pageSize;
	}
	
	

	private int getState()
	{
		int retVal; 
		
		// Locks on handler, pairing with setState.
		synchronized (handler) {
			retVal = state;
		}
		
		return retVal;
	}
	
	
	
	/*-----------------------------------------------------------------------------------------*
	 * Public accessors
	 *-----------------------------------------------------------------------------------------*/	
	public DumpRequest createRequest()
	{
		// DumpRequest is a non-static inner class, so callers need this enclosing instance to
		// create one.
		return new DumpRequest();
	}

	
	
	/*-----------------------------------------------------------------------------------------*
	 * AsyncTask Overrides
	 *-----------------------------------------------------------------------------------------*/
	protected MemoryDumpTask.Result runDump(DumpRequest ... arguments)
	{
		// Runs on the background thread. A null from the dump loops means success. Any non-null
		// Result from validation, wake-up or the loops is returned as is.
		Result result;
		
		// Input validation
		if (arguments == null || arguments.length != 1)
			result = new Result("Invalid arguments");
		else {
			request = arguments[0];
			int dumpSz = request.end - request.start;
			
			if (dumpSz < 0)
				result = new Result("End address < Start address");
			else {
				dumpBuffer = new byte[dumpSz];
				dumpOffset = 0;
				
				//debug
				Log.d("DcMemoryDumpTask", "Starting MemDump Task");
				Log.d("DcMemoryDumpTask", "  Start:   " + request.start );
				Log.d("DcMemoryDumpTask", "  End:     " + request.end );
				Log.d("DcMemoryDumpTask", "  Step:    " + request.step );
				Log.d("DcMemoryDumpTask", "  Format:  " + request.format );
				Log.d("DcMemoryDumpTask", "  Link AD: " + request.linkDelay );
				Log.d("DcMemoryDumpTask", "  Paging:  " + request.paging );
				
				
				Log.d("DcMemoryDumpTask", "Registering listeners");
				// Listeners are registered before the device info request so its reply has
				// somewhere to go.
				DcBuddyCommunicationManager.getInstance().registerDownloadListener(packetListener);
				DcBuddyCommunicationManager.getInstance().registerDeviceInfoListener(deviceInfoListener);
				
				Log.d("DcMemoryDumpTask", "Reqesting Firmware Version");
				DcBuddyCommunicationManager.getInstance().getDeviceInfo();

				// The link may already be active, but activate it just in case
				Log.d("DcMemoryDumpTask", "Activating DC Link");
				DcBuddyCommunicationManager.getInstance().reactivateLink();
		
				Log.d("DcMemoryDumpTask", "Initializing DC");
				// IDLE must be set before wakeUpDevice so packetListener ignores the handshake
				// replies.
				setState(STATE_IDLE);
				
				
				if (!wakeUpDevice())
				{
					Log.d("DcMemoryDumpTask", "DC Initialization failed - aborting.");
					result = new Result("Dive Computer initialization failed");
				}
				else {
					try
					{
						Thread.sleep(request.linkDelay);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
	
					if (request.paging)
						result = runPagedDump();
					else {
						result = runLinearDump();
					}
	
					onDumpEnd();
	 
					//Clean up on successful execution
					if (result == null)
					{
						Log.d("DcMemoryDumpTask", "Removing Listeners");
						DcBuddyCommunicationManager.getInstance().unregisterDownloadListener(packetListener);
						DcBuddyCommunicationManager.getInstance().unregisterDeviceInfoListener(deviceInfoListener);
						
						try {
							// The listeners are removed first, so nothing arriving during this 1 s
							// pause before the link closes reaches them.
							Thread.sleep(1000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
	
						Log.d("DcMemoryDumpTask", "Closing DC Link");
						DcBuddyCommunicationManager.getInstance().deactivateLink();
	
						result = new Result(dumpBuffer, deviceInfo);
						result.retries = retries;
					}						
				}
			}
		}
		
		
		return result;
	}


	/**
	 * Removes both listeners for every result, including failures that skipped runDump's cleanup.
	 */
	protected void deliverResult(MemoryDumpTask.Result result)
	{
		if (request != null && request.listener != null)
			request.listener.onResult(result);
		
		DcBuddyCommunicationManager.getInstance().unregisterDownloadListener(packetListener);
		DcBuddyCommunicationManager.getInstance().unregisterDeviceInfoListener(deviceInfoListener);
	}
	

	protected void reportProgress(MemoryDumpTask.Progress ... arguments)
	{
		// Only the first Progress in each batch reaches the listener.
		if (arguments != null && arguments.length > 0 && request != null && request.listener != null)
			request.listener.onProgress(arguments[0]);
	}
	

	@Override
	protected MemoryDumpTask.Result doInBackground(DumpRequest ... arguments)
	{
		return runDump(arguments);
	}
	

	/**
	 * AsyncTask calls this in place of onPostExecute after cancel. The reported retries are the
	 * count at that moment.
	 */
	@Override
	protected void onCancelled()
	{
		//on forced cancel, the onPostExecute method never runs, so force it here
		if (request != null && request.listener != null)
		{
			Result result = new Result("Operation canceled");
			result.retries = retries;

			request.listener.onResult(result);
		}
		
		Log.d("DcMemoryDumpTask", "Operation cancelled immediately");
		
		DcBuddyCommunicationManager.getInstance().unregisterDownloadListener(packetListener);
		DcBuddyCommunicationManager.getInstance().unregisterDeviceInfoListener(deviceInfoListener);
	}


	@Override
	protected void onPostExecute(MemoryDumpTask.Result result)
	{
		// Runs on the UI thread with the Result returned by doInBackground.
		deliverResult(result);
	}	
	
	
	@Override
	protected void onProgressUpdate(MemoryDumpTask.Progress ... arguments)
	{
		reportProgress(arguments);
	}

}
