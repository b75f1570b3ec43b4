/*
 * Decodes a file entry from a BinaryBuffer, along with its optional run fields, optional info text
 * and optional nested billing record, and builds thumbnails for it. parse reads fields in a fixed
 * order, driven by the flag byte and by the caller's hasAdditionalData argument.
 * loadOrCreateThumbnail first tries a cached raw-pixel file stored beside localPath. If there is
 * none, it decodes the extracted thumbnail or the whole file, scales it with resize, and writes
 * the cache back when enough heap is free. Results go onto the given MenuItem and into resolution.
 */
package com.jaltemex.midp2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Utils;

public class FileItem{

	public boolean	isDir = false;
	public boolean	flagged = false;
	public String	fileName;
	public String	url;
	public String	md5;
	public String	localPath = null;
	public int		size = 0;
	public boolean	isThumb = false;
	public byte		fileType = 0;
	public long		modifiedTime = 0;

	public byte		billingMode = 0;
	public long		itemId = 0;
	public String	priceText = null;
	public String	moreInfo = null;
	public float	price = 0;
	private String	smsNumber = null;
	private String	smsText = null;
	public long		runId = 0;
	public String	addr = null;
	public boolean	showInList = true;
	public String	resolution = null;
	public boolean	selected = false;

	public String toString() {
		return "Name:"+fileName+" ("+localPath+"),Size:"+size+", Md5:"+md5+", Url:"+url+", IsDir:"+isDir+", isThumb:"+isThumb+", filetype:"+fileType+", ItemID:"+itemId+
		", Price:"+price+" ("+priceText+"), BillingMode:"+billingMode+", Sms:"+smsNumber+", SmsTxt:"+smsText+", MoreInfo:"+moreInfo+", RunID:"+runId+", Addr="+addr;
	}

	/**
	 * Fields are read strictly in wire order, so changing one read shifts every later field.
	 * hasAdditionalData must match whether the sender included runId and addr, because the flag
	 * byte does not say so.
	 */
	public static FileItem parse(BinaryBuffer br, boolean hasAdditionalData){
		FileItem	out = new FileItem();
		boolean		hasBillingData = false;
		boolean		hasMoreInfo = false;
		int typeValue  = 0;

		// first byte holds the item flags
		typeValue = br.readByte();
        // Flag bits in the first byte are 0x01 for a directory, 0x10 for a following billing
        // block, 0x20 for a following moreInfo string and 0x40 for an item hidden from the list;
        // for example 0x31 gives a directory with both billing data and moreInfo.
        if((typeValue & 0x01) ==  0x01)
			out.isDir = true;

        if((typeValue & 0x10) ==  0x10)
			hasBillingData = true;


			// Check if moreInfo is attached
			if((typeValue & 0x20) ==  0x20)
				hasMoreInfo = true;

			// Check if the item is hidden from the list
			if((typeValue & 0x40) ==  0x40)
				out.showInList = false;

			out.fileName = br.readString();
			System.out.println("Parsing file:"+out.fileName+", hasBillingData:"+hasBillingData+", TypeValue:"+typeValue);
			out.url = br.readString();
			out.size = br.readInt();
			out.modifiedTime = br.readLong();
			out.md5 = br.readString();
			// Any value other than 1 leaves isThumb false.
			if(br.readByte() == 1)
				out.isThumb = true;
			out.fileType = br.readByte();
			System.out.println("<<<<<>>>>>FILETYPE:"+out.fileType);

			// Receive run data
			if(hasAdditionalData){
				out.runId = br.readLong();
				out.addr = br.readString();
			}

			// moreInfo is read after the run fields, so both optional parts must appear in this
			// order in the stream.
			if(hasMoreInfo){
				out.moreInfo = br.readString();
			}

		// Now check if billing data exists
		if(hasBillingData){
			// Billing data is read as one byte block and decoded with a separate BinaryBuffer over
			// it, so its inner layout moves the outer buffer only by that one block.
			byte[] billingData = br.readBytes();
			System.out.println("Got "+billingData.length+" bytes of billing data.");
			BinaryBuffer brl = new BinaryBuffer(billingData);
			out.itemId = brl.readLong();
			int ivalue = 0, ivalue2 = 0;
			ivalue = brl.readInt();
			ivalue2 = brl.readShort();
			// Price is whole units plus hundredths: ivalue 12 and ivalue2 50 give 12 + 50*0.01 =
			// 12.5, with float rounding possible.
			out.price = ivalue;
			out.price += ((float)ivalue2)*0.01f;
			out.priceText = brl.readString();
			out.billingMode = brl.readByte();

			System.out.println("  -> billing mode:"+out.billingMode);

			// The SMS number and text are read only when billingMode is 1 and the payment method
			// byte is 1; otherwise they stay null.
			if(out.billingMode == 1){
				byte paymentMethod = brl.readByte();
				System.out.println("  -> payment type:"+paymentMethod);
				if(paymentMethod == 1){
					out.smsNumber = brl.readString();
					out.smsText = brl.readString();
				}
			}
		}

		return out;
	}

	/**
	 * Resize image to specified bounds.
	 */
	public static Image resize(Image image, int x, int y){
		// Returns null for null input, and also when any exception or error occurs; an
		// OutOfMemoryError additionally triggers a collection and a log entry.
		if(image==null)
			return null;

		Image out = null;
		try{
			int 	iw = image.getWidth();
			int 	ih = image.getHeight();

			int		tx = x, ty = y;
			boolean	shrinkWidth = false, shrinkHeight = false;
			// A non-positive bound leaves that side free: it starts at the image's own size and is
			// the side adjusted to keep the aspect ratio.
			if(tx<=0){
				tx = iw;
				shrinkWidth = true;
			}
			if(ty<=0){
				ty = ih;
				shrinkHeight = true;
			}

			// dc is the target aspect ratio and di the image's; with bounds 100x100 and a 200x100
			// image, dc 1.0 < di 2.0, so ty becomes 100/2 = 50 and the result is 100x50.
			double dc = (double)tx/(double)ty;
			double di = (double)iw/(double)ih;
			if(dc < di){
				if(!shrinkWidth)
					ty = (int)((double)tx / di);
				else
					tx = (int)((double)ty * di);
			}else{
				// With x 0, y 50 and a 200x100 image, tx starts at 200 and dc is 4, so this branch
				// sets tx to 50*2 = 100.
				if(shrinkHeight)
					ty = (int)((double)tx / di);
				else
					tx = (int)((double)ty * di);
			}

			out = Image.createImage(tx,ty);
			Graphics g = out.getGraphics();

			// Nearest-neighbour scaling clips to one destination pixel and offsets the whole
			// source so that source pixel (i*iw/tx, j*ih/ty) lands on it, costing one drawImage
			// per output pixel.
			for(int j=0; j<ty; j++){
				for(int i=0; i<tx; i++){
					g.setClip(i,j,1,1);
					g.drawImage(image, i - i * iw / tx, j - j * ih / ty, Graphics.LEFT | Graphics.TOP);
				}
			}

		}catch(Exception ex){
			ex.printStackTrace();
			out = null;
		}
		catch(Throwable ex){
			// Must catch possible outOfMemoryError
			if( ex instanceof OutOfMemoryError){
				System.gc();
				MainCanvas.logError("Image.resize() Out of mem error", null);
			}

			out = null;
		}

		return out;
	}

	/**
	 * Uses the cached localPath_thumb file if it exists, otherwise decodes the image and writes
	 * the cache. The menu item's imageWidth and imageHeight receive the width and height.
	 */
	public final void loadOrCreateThumbnail(MenuItem m, int maxWidth, int maxHeight){
		
		System.out.println("Getting thumbnail from "+localPath);

		try{
			// The cache holds width and height as shorts, then a byte block of 4 bytes per pixel;
			// this reader must stay in step with the save code further down.
			byte[] data = FileManager.readFile(localPath+"_thumb");

			// With a cache hit the method returns here without setting resolution; a missing cache
			// or any exception falls through to rebuilding from the source.
			if(data != null){
				BinaryBuffer br = new BinaryBuffer(data);
				int w = br.readShort();
				int h = br.readShort();
				byte[] buf = br.readBytes();
				int[] imageData = new int[w*h];
				for(int i=0; i<imageData.length; i++){
					imageData[i] = Utils.readInt(buf, i<<2);
				}

				m.image = Image.createRGBImage(imageData,w,h, false);
				m.imageWidth = w;
				m.imageHeight = h;

				System.out.println("Loaded re-created thumbnail");

				return;
			}

		}catch(Exception ex){
			// Load from real image
			ex.printStackTrace();
			System.gc();
		}

		// get picture
		try{
			// Free heap is sampled once before decoding and reused later to decide whether saving
			// the cache is affordable.
			int freeMem = (int)(Runtime.getRuntime().freeMemory());
			MainCanvas.logError("Memory available:"+Utils.formatSize(freeMem), null);

			// The extracted thumbnail is preferred and the whole file is read only when none is
			// returned; if neither yields data, m is left unchanged.
			byte[] data = FileManager.extractThumbnail(localPath);

			if(data != null){
				MainCanvas.logError("getThumbJpeg; got thumbnail", null);
			}

			if(data == null){
				data = FileManager.readFile(localPath);
				if(data == null)
					return;
			}

			Image img = null;
			try{
				img = Image.createImage(data, 0, data.length);
			}
			catch(Throwable imgEx){
				// Must catch possible outOfMemoryError
				if( imgEx instanceof OutOfMemoryError){
					System.gc();
					MainCanvas.logError("Image.createImg() Out of mem", null);
					return;
				}
			}

			// Decoding errors other than OutOfMemoryError are swallowed and leave img null, which
			// ends the method here.
			if( img == null)
				return;

			// save image resolution
			resolution = Integer.toString(img.getWidth()) + "x" + Integer.toString(img.getHeight());

			img = resize(img, maxWidth, maxHeight);
			m.image = img;

			if(m.image != null){
				m.imageWidth = m.image.getWidth();
				m.imageHeight = m.image.getHeight();	
			}

			System.gc();

			// save thumbnail
			try{
				if(m.imageWidth <= 0 || m.imageHeight <= 0)
					return;

				// Pixels take 4 bytes each, so a 100x50 thumbnail needs 20,000 bytes; saving is
				// skipped if that exceeds half of the free memory sampled earlier.
				int memNeeded = (m.imageWidth * m.imageHeight)<<2; // for 4bytes integer
				MainCanvas.logError("saveThumbnail; OrigSize:"+m.imageWidth+"x"+m.imageHeight+", Mem needed="+Utils.formatSize(memNeeded)+", free="+Utils.formatSize(freeMem), null);
				
				if(memNeeded > freeMem/2){ // half of available heap.
					MainCanvas.logError("saveThumbnail: <skipped>", null);
					return;
				}

				int[] imageData = new int[m.imageWidth * m.imageHeight];
				m.image.getRGB(imageData, 0, m.imageWidth, 0, 0, m.imageWidth, m.imageHeight);
				BinaryBuffer bb = null;
				int len = 0;

				if((len = imageData.length) > 0){

					bb = new BinaryBuffer();
					bb.writeShort(m.imageWidth);
					bb.writeShort(m.imageHeight);

					// Each pixel int is written as 4 bytes at offset i*4, the same layout the
					// cache reader expects.
					byte[] buf = new byte[len<<2];
					for(int i=0; i<len; i++)
						Utils.writeInt(buf, i<<2, imageData[i]);

					bb.writeBytes(buf);

					if( FileManager.writeFile( localPath + "_thumb", bb.out.toByteArray() ) )
						System.out.println("Wrote thumbnail file.");
					else
						System.out.println("Thumbnail save failed.");

					System.gc();
				}

			}catch(Exception ex){
				ex.printStackTrace();
				System.gc();
			}
		}catch(Exception ex){
			ex.printStackTrace();
			System.gc();
		} catch (Throwable oomEx) {
			// Must catch possible outOfMemoryError
			if( oomEx instanceof OutOfMemoryError){
				System.gc();
				MainCanvas.logError("Image.createImg() Out of mem error", null);
			}
		}
	}
}
