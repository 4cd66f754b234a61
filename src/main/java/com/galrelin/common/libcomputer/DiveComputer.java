/*
 * Loads a dive-computer skin from a zip stream and draws it into a 300×300 canvas for a given
 * DiveStatus. open walks the zip entries and parses the XML named after the archive with a SAX
 * handler, which captures window, fonts, buttons and screen subtrees and replays each through
 * XmlDomArchive into the same read methods readFields uses. Bitmaps and .ttf fonts found in the
 * zip are stored in hashtables keyed by name. rebuild then binds every tool to a ResourceCache,
 * drops tools outside the canvas and recycles bitmaps the cache never handed out. draw picks a
 * screen by alert priority and renders the background and tool lists; after destroy, draw returns
 * false.
 */
package com.galrelin.common.libcomputer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Debug;
import android.util.Log;

import com.galrelin.common.libcomputer.tool.DiveComputerTool;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.io.GuardedInputStream;
import com.galrelin.common.serialize.xml.XmlDomArchive;
import com.galrelin.common.simulation.AlertType;
import com.galrelin.common.simulation.DiveStatus;
import com.galrelin.common.simulation.Metric;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DiveComputer extends Serializable {
	
	/**
	 * Both resource tables start empty and are filled by open; destroy sets bitmaps to null.
	 */
	public DiveComputer() {
		bitmaps = new Hashtable<String, Bitmap>();
		typefaces = new Hashtable<String, Typeface>();
	}
	
	/**
	 * Read on each draw to choose between the metric and imperial tool lists; the default is true.
	 */
	public void setMetric(boolean metric) {
		this.metric = metric;
	}
	
	/**
	 * Returns false without drawing when no screens were read or after destroy. Otherwise it
	 * returns true even when selectScreen finds nothing, in which case the canvas is only cleared.
	 */
	public boolean draw(Canvas canvas, DiveStatus status) {
		
		if (screens == null || screens.length == 0 || destroyed)
			return false;
		
		DiveComputerScreen screen = selectScreen(status);
		
		// Color 0 is fully transparent black, so the previous frame is wiped.
		canvas.drawColor(0);
		
		if (screen != null) {
			
			List<DiveComputerTool> tools = screen.getGenericTools();
			
			// The source width is background pixels per screenSize unit times 300. A
			// 600-pixel-wide background with screenSize.x of 400 gives 600/400*300 = 450 source
			// pixels, starting at mainDisplayOffset.x and scaled into the 300-wide target.
			float viewWidth = background.getWidth() / (float)screenSize.x * 300.0f;
			float viewHeight = background.getHeight() / (float)screenSize.y * 300.0f;
			
			Rect source = new Rect(mainDisplayOffset.x, mainDisplayOffset.y, (int)viewWidth + mainDisplayOffset.x, (int)viewHeight + mainDisplayOffset.y);
			Rect target = new Rect(0, 0, 300, 300);
			
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			
			//Draw background
			canvas.drawBitmap(background, source, target, paint);
			
			//Flashing tools are hidden when the count is odd
			boolean alt = (status.getCompartmentCount() % 2) == 1;
			
			//Render tools
			while (tools != null) {
				// The enclosing loop runs at most twice: first over the generic list, then over
				// the metric or imperial list.
				for (int i = 0; i < tools.size(); i++) {
					
					if (tools.get(i) == null)
						continue;
					
					if (alt && (tools.get(i).getDescription().isBlinking()))
						continue;
					
					tools.get(i).draw(canvas, status);
				}
				
				// The reference comparison detects the first pass. After the unit list is drawn,
				// tools becomes null and the loop ends. A null generic list means the unit lists
				// are never drawn either.
				if (tools == screen.getGenericTools()) {
					if (metric)
						tools = screen.getMetricTools();
					else
						tools = screen.getImperialTools();
				}else
					tools = null;
			}
		}
		
		return true;
	}
	
	public Point getMainDisplayOffset() {
		return mainDisplayOffset;
	}
	
	public List<DiveComputerFont> getFonts() {
		return fonts;
	}
	
	/**
	 * Each tool is bound before its bounds test and is given the same cache, so every resource it
	 * asks for is marked before the release pass below. Tools outside the 300×300 target are
	 * removed in place, with i stepped back so the next tool is not skipped.
	 */
	public void rebuild() {
		ResourceCache cache = new ResourceCache(bitmaps, typefaces);
		Rect bounds = new Rect(0, 0, 300, 300);
		
		//Get a reference to the background
		this.background = cache.getBitmap(bitmapName);
		
		for (DiveComputerScreen screen : this.screens) {
			if (screen == null)
				continue;
			
			for (int i = 0; i < screen.getGenericTools().size(); i++) {
				screen.getGenericTools().get(i).bind(this, cache);
				
				if (screen.getGenericTools().get(i).isOutside(bounds)) {
					screen.getGenericTools().remove(i);
					i--;
				}
			}
			for (int i = 0; i < screen.getImperialTools().size(); i++) {
				screen.getImperialTools().get(i).bind(this, cache);
				
				if (screen.getImperialTools().get(i).isOutside(bounds)) {
					screen.getImperialTools().remove(i);
					i--;
				}
			}
			for (int i = 0; i < screen.getMetricTools().size(); i++) {
				screen.getMetricTools().get(i).bind(this, cache);
				
				if (screen.getMetricTools().get(i).isOutside(bounds)) {
					screen.getMetricTools().remove(i);
					i--;
				}
			}
		}
		
		//Release all images not marked by the cache
		
		Enumeration<String> keys = bitmaps.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (!cache.isMarked(key))
				recycleBitmap(key);
		}
	}
	
	/**
	 * Reads the same sections the SAX handler captures, in the order name, window, fonts, buttons,
	 * screens, each only if present. Screen records are placed into slots by readScreen, so a
	 * later screen of the same type replaces an earlier one. Always returns true.
	 */
	@Override
	public boolean readFields(PropertyStore archive) {
		Holder<String> holder = new Holder<String>();
		if (archive.readOptionalString("name", holder))
			name = holder.getValue();
		if (archive.startElement("window")) {
			readWindow(archive);
			archive.endElement();
		}
		if (archive.startElement("fonts")){
			readFonts(archive);
			archive.endElement();
		}
		if (archive.startElement("buttons")) {
			readButtons(archive);
			archive.endElement();
		}
		if (archive.startElement("screens")) {
			
			Object record = null;
			
			// There are ten slots, one for each ScreenType except Unknown, at the indices
			// readScreen assigns.
			screens = new DiveComputerScreen[10];
			
			// Walks the screen records until nextElement returns null.
			record = archive.nextElement(null);
			while (record != null) {
				
				readScreen(archive);
				
				record = archive.nextElement(record);
			}
			archive.endElement();
		}
		return true;
	}
	
	/**
	 * fileName must contain a '.', because its stem names the root XML: for "skin.zip" the entry
	 * must be exactly "skin.xml", so a root XML inside a folder is treated as an ordinary file.
	 * Closes the given stream through the zip stream and always returns false, so callers see
	 * success only through the loaded state.
	 */
	public boolean open(InputStream stream, String fileName, Context ctx) throws IOException {
		
		ZipEntry ze;
		ZipInputStream zis;
		byte[] buffer;
		int count;
		String rootXmlName;
		boolean opLog;
		
		//Cache the file name
		this.fileName = fileName;
		
		//Determine the name of the root XML file
		rootXmlName = fileName.substring(0, fileName.lastIndexOf('.')).concat(".xml");
		
		zis = new ZipInputStream(stream);
		
		ze = zis.getNextEntry();
		
		opLog = Log.isLoggable("DiveComputer.open", Log.INFO);
		
		while (ze != null) {
			
			if (ze.getName().equals(rootXmlName)) {
				//This is the root XML file
				
				//Handle Log
				if (opLog)
					Log.i("DiveComputer.open", String.format("Opening root description file: %s", ze.getName()));
				
				//Read the XML directly from the zip stream
				parseXml(zis);
				
			}else{
				//This is some other file. Determine its type by its extension
				
				String ext = ze.getName().lastIndexOf('.') < 0 ? "" : ze.getName().substring(ze.getName().lastIndexOf('.')).toLowerCase();
				
				// The extension is lowercased, so ".PNG" matches. The folder test starts at the
				// first underscore in the entry name: "skin/_bitmaps/a.png" passes, while
				// "a_b/_bitmaps/x.png" fails because its first underscore begins "_b/", and a name
				// with no underscore also fails.
				if (ext.equals(".png") || ext.equals(".jpg") || ext.equals(".jpeg") || ext.equals(".bmp")) {
				
					//This is a bitmap
					if (opLog)
						Log.i("DiveComputer.open", String.format("Opening new bitmap: %s", ze.getName()));
					
					//Make sure it is in a valid directory
					
					if (ze.getName().startsWith("_bitmaps/", ze.getName().indexOf('_'))) {
					
						//Use the stream to create the bitmap
						Bitmap bmp = BitmapFactory.decodeStream(zis);
						
						if (opLog)
							Log.i("DiveComputer.open", String.format("Bitmap created succesfully - Memory Used: %.1f MB", 
									(float)Debug.getNativeHeapAllocatedSize() / (1024 * 1024)));
						
						// Bitmaps are keyed by their full entry path, a bitmap that fails to
						// decode is dropped without notice, and a later entry with the same path
						// replaces the earlier one.
						if (bmp != null)
							bitmaps.put(ze.getName(), bmp);
					}else{
						//Did not appear to be in a valid directory
						if (opLog)
							Log.i("DiveComputer.open", "Bitmap skipped: not in valid directory");
					}
					
				}else if (ext.equals(".ttf")) {
					//If this is a font file, extract the font and attempt to load it
					
					//This is a font file. Extract it to the cache directory;
					if (opLog)
						Log.i("DiveComputer.open", String.format("Extracting new font: %s", ze.getName()));
					// Typefaces are keyed by the bare file name, so "fonts/a.ttf" registers as
					// "a.ttf".
					String fn = ze.getName();
					if (fn.contains("/"))
						fn = fn.substring(ze.getName().lastIndexOf('/') + 1);
					if (fn.contains("\\"))
						fn = fn.substring(ze.getName().lastIndexOf('\\') + 1);
					
					// createTempFile creates a uniquely named file in the cache directory with fn
					// as its prefix, and rejects a prefix shorter than three characters. The
					// delete here removes that empty file before the FileOutputStream below
					// creates it again.
					File fontFile = File.createTempFile(fn, null, ctx.getCacheDir());
					
					if (fontFile.exists())
						fontFile.delete();
					
					buffer = new byte[1024];
					BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(fontFile));
					// Copies the current entry only, because read returns -1 at the end of the
					// entry.
					count = zis.read(buffer);
					while (count > 0) {
						bout.write(buffer, 0, count);
						count = zis.read(buffer);
					}
					bout.close();
					
					if (opLog)
						Log.i("DiveComputer.open", String.format("Creating typeface \"%s\"", ze.getName()));
					// Typeface needs a real file, which is why the font is extracted first and the
					// temporary file is deleted only after the typeface is created.
					Typeface tf = Typeface.createFromFile(fontFile.getAbsoluteFile());
					
					//delete the temporary file
					fontFile.delete();
					
					//Register it
					typefaces.put(fn, tf);
					
					if (opLog)
						Log.i("DiveComputer.open", String.format("Font creation succeeded: \"%s\"", ze.getName()));
				}
			}
			
			//Close this entry
			zis.closeEntry();
			
			//Get the next entry
			ze = zis.getNextEntry();
		}
		
		//Close the zip stream
		zis.close();
		
		//Bind the tools and release unused bitmaps
		rebuild();
		
		if (opLog)
			Log.i("DiveComputer.open", 
				String.format("Open computer completed - Memory Used: %.1f MB", 
					(float)Debug.getNativeHeapAllocatedSize() / (1024 * 1024)));
		
		return false;
	}
	
	/**
	 * Sets destroyed before releasing bitmaps so that draw stops at its first check. Typefaces
	 * stay in their table.
	 */
	public void destroy() {
		
		boolean d = Log.isLoggable("DiveComputer.destroy", Log.INFO);
		
		destroyed = true;
		
		if (d)
			Log.i("DiveComputer.destroy", "Destroy ing dive computer");
		
		//Release cached bitmaps
		Enumeration<String> keys = bitmaps.keys();
		while (keys.hasMoreElements())
			recycleBitmap(keys.nextElement());
		
		bitmaps = null;
		
		if (d)
			Log.i("DiveComputer.destroy", 
					String.format("Destroy computer completed - Memory Used: %.1f MB", 
							(float)Debug.getNativeHeapAllocatedSize() / (1024 * 1024)));
	}
	
	/**
	 * SAX handler that tracks whether parsing is inside <computer> and <screens>. For window,
	 * fonts, buttons and screen it rebuilds the element's subtree as XML text, and at the matching
	 * end tag it parses that text with XmlDomArchive and passes it to the owner's read method, so
	 * both the streaming path and readFields share the same readers.
	 */
	private class ComputerXmlHandler extends DefaultHandler {

		private DiveComputer owner;
		private boolean inComputer;
		
		private boolean inScreens;
		
		private boolean capturing;
		/**
		 * Counts open elements inside the current capture; the capture ends when it returns to
		 * zero.
		 */
		private int depth;
		private String elementName;
		private StringBuilder buffer;
		
		/**
		 * Starts a fresh buffer with depth 1 for the element that opened the capture.
		 */
		private void beginCapture(String name, Attributes attribs) {
			
			capturing = true;
			depth = 1;
			elementName = name;
			buffer = new StringBuilder();
			appendOpenTag(name, attribs);
		}
		
		private void appendOpenTag(String name, Attributes attribs) {
			
			buffer.append(String.format("<%s", name));
			
			// Attribute values arrive decoded from SAX and are escaped again so the buffer stays
			// well-formed; a value a<b is written as a&lt;b.
			for (int i = 0; i < attribs.getLength(); i++) {
				buffer.append(String.format(" %s=\"%s\"", attribs.getQName(i), escapeXml(attribs.getValue(i))));
			}
			
			buffer.append(">");
		}
		
		private String escapeXml(String s) {
			// Ampersands are replaced first so the entities added afterwards are not escaped
			// twice: "<" becomes "&lt;" and not "&amp;lt;".
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
		
		/**
		 * Gives the last 100 characters of the capture buffer for error output, or null when
		 * nothing has been captured yet.
		 */
		public String getRecentXml() {
			
			String res = null;
			
			if (buffer != null) {
				res = buffer.toString();
				if (res.length() > 100) {
					res = res.substring(res.length() - 100);
				}
			}
			
			return res;
		}
		
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			//Never load external entities
			return new InputSource(new StringReader(""));
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			// Text is escaped again for the same reason as attribute values.
			if (capturing)
				buffer.append(escapeXml(new String(ch, start, length)));
		}
		@Override
		public void endDocument() {
			
			owner = null;
			inComputer = false;
		}
		/**
		 * Inside a capture the close tag is appended first. When the depth reaches zero the
		 * captured subtree is dispatched by element name, and a mismatched name throws
		 * SAXException, which stops the whole parse.
		 */
		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			if (capturing) {
				
				buffer.append(String.format("</%s>", name));
				depth--;
				if (depth == 0){
					capturing = false;
					
					if (elementName.equals(name)) {
								
						//Perform the correct conversion
						
						PropertyStore archive = new XmlDomArchive(buffer.toString());
						
						// The result is ignored; the call comes before the read, as startElement
						// does in readFields.
						archive.startElement(name);
						// The "screen" case relies on the screens array that was allocated when
						// <screens> opened.
						switch (elementName) {
						case "window":
							readWindow(archive);
							break;
						case "fonts":
							readFonts(archive);
							break;
						case "buttons":
							readButtons(archive);
							break;
						case "screen":
							readScreen(archive);
							break;
						}
						
						archive.endElement();
						
					}else
						throw new SAXException(String.format("ElementMismatch: %s : %s", elementName, name));
				}				
			}
						
			// Runs after the capture handling, so the end tag that closes a capture is also
			// checked against "computer" and "screens".
			if (inComputer) {
				
				//Check for end of computer or screens
				if (name.equals("computer"))
					inComputer = false;
				else if (inScreens) {
					if (name.equals("screens"))
						inScreens = false;
				}
			}
		}
		@Override
		public void startDocument() {
			// Binds owner to the enclosing DiveComputer and clears all tracking state before the
			// first element arrives.
			owner = DiveComputer.this;
			inComputer = false;
			
			//Reset processor state
			inScreens = false;
			
			//Reset capturing
			capturing = false;
			depth = 0;
		}
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) {
			
			
			// Every nested start tag inside a capture deepens it. For <fonts><font/></fonts>,
			// fonts sets depth 1, font raises it to 2, font's end drops it to 1, and fonts' end
			// reaches 0 and calls readFonts.
			if (capturing){
				depth++;
				appendOpenTag(name, attributes);
			}else{
				//Check for start of computer
				if (name.equals("computer")) {
					// Overwrites the computer name, and sets it to null when the attribute is
					// absent.
					owner.name = attributes.getValue("name");
					inComputer = true;
				}else if (inComputer) {
					
					// Window is recognised only outside <screens> and screen only inside it, while
					// fonts and buttons are captured anywhere within <computer>.
					if (inScreens) {
						if (name.equals("screen"))
							beginCapture(name, attributes);
					}else{
						if (name.equals("window"))
							beginCapture(name, attributes);
					}
					
					if (name.equals("fonts"))
						beginCapture(name, attributes);
					
					if (name.equals("buttons"))
						beginCapture(name, attributes);
					
					//Check for start of screens
					if (name.equals("screens")){
						inScreens = true;
						
						// A new array per <screens> element drops the screens from any earlier
						// parse.
						owner.screens = new DiveComputerScreen[10];
					}
				}
			}
		}
	}
	
	private boolean destroyed = false;
	
	private boolean metric = true;
	
	private String name;
	
	/**
	 * Fast ascent, low air and CNS alerts come first. While diving, the deco violation, deco entry
	 * and deco main screens come next, so a diver with a safety-stop alert still sees the deco
	 * main screen if it exists. Otherwise the order is surface below depth 1, then safety stop,
	 * then PPO2, then the main dive slot, which may be null.
	 */
	private DiveComputerScreen selectScreen(DiveStatus status) {
		
		DiveComputerScreen res = null;
		
		if (screens == null) {
			res = null;
		}else if (status.hasAlert(AlertType.FastAscent) && screens[5] != null) {
			//Alert - Ascent Rate
			res = screens[5];
		}else if (status.hasAlert(AlertType.LowAirTime) && screens[7] != null) {
			//Alert - Low air time
			res = screens[7];
		}else if (status.hasAlert(AlertType.CNSLimit) && screens[8] != null) {
			//Alert - CNS
			res = screens[8];
		}else{
			
			if (status.isDiving()) {
				if (status.hasAlert(AlertType.DecoViolation) && screens[4] != null) {
					//Alert - Deco violation
					return screens[4];
				}
				if (status.hasAlert(AlertType.DecoEntry) && screens[3] != null) {
					//Alert deco entry
					return screens[3];
				}
				if (screens[2] != null) {
					//Deco
					return screens[2];
				}
			}
			
			if (status.getMetric(Metric.CurrentDepth) < 1.0f && screens[0] != null) {
				//Surface
				res = this.screens[0];
			}
			else if (status.hasAlert(AlertType.SafetyStop) && screens[6] != null) {
				//Alert - Safety stop
				res = screens[6];
			}
			else if (status.hasAlert(AlertType.PPO2Violation) && screens[9] != null) {
				//Alert - PPO2
				res = screens[9];
			}
			else {
				//Main dive
				res = this.screens[1];
			}
		}
		
		return res;
	}
	
	private void parseXml(InputStream stream) {
		
		//Wrap the stream
		InputSource xmlStream = new InputSource(new GuardedInputStream(stream));
		// The parser is told to decode the XML as ISO-8859-1.
		xmlStream.setEncoding("ISO-8859-1");
		
		//Get a sax parser
		SAXParserFactory saxFactory = SAXParserFactory.newInstance();
		saxFactory.setValidating(false);
		SAXParser saxParser;
		
		//Create xml handler
		ComputerXmlHandler handler = new ComputerXmlHandler();
		
		//Execute parsing
		try {
			saxParser = saxFactory.newSAXParser();
			// Parse failures are printed together with the tail of the capture buffer and not
			// rethrown, so open goes on with the remaining zip entries and any sections read
			// before the error stay loaded.
			saxParser.parse(xmlStream, handler);
			
		} catch (SAXException e) {
			e.printStackTrace();
			System.err.print(handler.getRecentXml());
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			System.err.print(handler.getRecentXml());
		} catch (IOException e) {
			e.printStackTrace();
			System.err.print(handler.getRecentXml());
		}
	}
	
	private Bitmap background;
	private Dictionary<String, Bitmap> bitmaps;
	private Dictionary<String, Typeface> typefaces;
	
	/**
	 * The entry is removed before the bitmap is recycled, and a missing key does nothing.
	 */
	private void recycleBitmap(String key) {
		
		Bitmap tmp = bitmaps.get(key);
		
		if (tmp != null) {
			bitmaps.remove(key);
			tmp.recycle();
		}
	}
	
	private String fileName; 
	
	private String bitmapName;
	private Point screenSize;
	private Point mainDisplayOffset;
	private List<DiveComputerFont> fonts;
	
	/**
	 * Replaces the whole font list; each child element becomes one font, in document order.
	 */
	private void readFonts(PropertyStore archive) {
		
		fonts = new ArrayList<DiveComputerFont>();
		
		Object tmp = archive.nextElement(null);
		while (tmp != null){
			DiveComputerFont font = new DiveComputerFont();
			font.readFields(archive);
			
			fonts.add(font);
			
			tmp  = archive.nextElement(tmp);
		}
		
	}
	
	/**
	 * A new size and offset are created on each call, while bitmapName keeps its earlier value
	 * when the attribute is absent.
	 */
	private void readWindow(PropertyStore archive) {
		Holder<String> holder = new Holder<String>();
		
		screenSize = new Point();
		archive.readPoint("size", screenSize);
		mainDisplayOffset = new Point();
		archive.readPoint("mainDisplayOffset", mainDisplayOffset);
		if (archive.readStringInto("bitmapName", holder))
			bitmapName = holder.getValue();
	}
	
	private DiveComputerButton[][] buttons;

	/**
	 * Buttons go into a 4×2 grid: row number−1, column 0 when up and 1 otherwise. Button three in
	 * the down state lands in buttons[2][1]. Number 0, used for unrecognised words, is dropped,
	 * and a repeated number and state replaces the earlier button.
	 */
	private void readButtons(PropertyStore archive) {
		
		buttons = new DiveComputerButton[4][2];
		
		Object tmp = archive.nextElement(null);
		while (tmp != null) {
			DiveComputerButton btn = new DiveComputerButton();
			btn.readFields(archive);
			
			if (btn.getNumber() > 0 && btn.getNumber() <= 4) {
				if (btn.isUp())					
					this.buttons[btn.getNumber() - 1][0] = btn;
				else
					this.buttons[btn.getNumber() - 1][1] = btn;
			}
			
			tmp = archive.nextElement(tmp);
		}
	}
	
	private DiveComputerScreen[] screens;
	
	/**
	 * Each type has the fixed slot that selectScreen looks up, and Unknown screens are discarded.
	 */
	private void readScreen(PropertyStore archive) {
		DiveComputerScreen screen = new DiveComputerScreen();
		screen.readFields(archive);
		
		switch (screen.getType()) {
		case AlarmAscentRate:
			screens[5] = screen;
			break;
		case AlarmCNS:
			screens[8] = screen;
			break;
		case AlarmDecoEntry:
			screens[3] = screen;
			break;
		case AlarmDecoViolation:
			screens[4] = screen;
			break;
		case AlarmLowAir:
			screens[7] = screen;
			break;
		case AlarmPPO2:
			screens[9] = screen;
			break;
		case AlarmSafeStop:
			screens[6] = screen;
			break;
		case MainDeco:
			screens[2] = screen;
			break;
		case MainDive:
			screens[1] = screen;
			break;
		case MainSurface:
			screens[0] = screen;
			break;
		case Unknown:
			break;
		}
		
	}
}
