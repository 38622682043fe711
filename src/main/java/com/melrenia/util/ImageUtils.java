/*
 * Static helpers that turn image files, byte arrays and bitmaps into bounded-size, upright bitmaps
 * and upload streams, and compose collages. Decoders first read only bounds, choose an
 * inSampleSize against caller limits, decode, then pass the result through GetExifOrientation and
 * GetRotatedBitmap so EXIF rotation is baked into the pixels. makeJPEGUploadDecodeBitmapFile
 * either streams the file unchanged through fileCopy or re-encodes it as JPEG under a byte budget.
 * calculateFitImage variants compute display sizes, and makeLayoutedCollageBitmap tiles up to four
 * bitmaps on one canvas with white dividers.
 */
package com.melrenia.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region.Op;
import android.media.ExifInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ImageUtils
{
	private static final String LOG_TAG = "ImageUtils";
	
	/**
	 * Maps the EXIF orientation tag to clockwise degrees. Returns 0 when the file can't be read,
	 * the tag is absent, or it holds any value other than the three plain rotations, so mirrored
	 * orientations are left untouched.
	 */
	public static int GetExifOrientation(String filepath) 
	{
	    int degree = 0;
	    ExifInterface exif = null;
	         
	    try 
	    {
	         exif = new ExifInterface(filepath);
	    } 
	    catch (IOException e) 
	    {
	         Log.e(LOG_TAG,"cannot read exif");
	         e.printStackTrace();
	    }
	    
	    if (exif != null) 
	    {
	         // The -1 default marks a missing tag so it falls through to degree 0.
	         int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
	         
	         if (orientation != -1) 
	         {
	              // We only recognize a subset of orientation tag values.
	              switch (orientation) 
	              {
	                    case ExifInterface.ORIENTATION_ROTATE_90: degree = 90; break;
	                    case ExifInterface.ORIENTATION_ROTATE_180: degree = 180; break;
	                    case ExifInterface.ORIENTATION_ROTATE_270: degree = 270; break;
	              }
	         }
	    }
	       
	    return degree;
	}
	
	/**
	 * Decodes bounds only, so no pixel memory is allocated. Falls back to "image/jpeg" whenever
	 * the decoder reports no type, which includes unreadable paths and formats it does not
	 * recognize.
	 */
	public static String GetImageMimeType(String filepath)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(filepath, opts); 
		
		if ( opts.outMimeType == null || opts.outMimeType.length() == 0 )
		{
			return "image/jpeg";
		}
		
		return opts.outMimeType;
	}

	/**
	 * Rotates about the bitmap's center. On success the input bitmap is recycled, so callers must
	 * use only the returned one afterwards; a null input, 0 degrees or an OutOfMemoryError returns
	 * the input unchanged and unrecycled.
	 */
	public static Bitmap GetRotatedBitmap(Bitmap bitmap, int degrees)
	{
	    if ( degrees != 0 && bitmap != null ) 
	    {
	         Matrix m = new Matrix();
	         m.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
	         try 
	         {
	             // With a rotation matrix createBitmap sizes the result to the rotated bounds, so
	             // 90 or 270 degrees swaps width and height; true enables filtering.
	             Bitmap b2 = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	             // createBitmap can hand back the same instance, which must not be recycled.
	             if (bitmap != b2) 
	             {
	                 bitmap.recycle();
	                 bitmap = b2;
	             }
	         } 
	         catch (OutOfMemoryError ex) 
	         {
	             // We have no memory to rotate. Return the original bitmap.
	         }
	    }
	    
	    return bitmap;
	}

	/**
	 * Caps both width and height at 2000 pixels.
	 */
	public static Bitmap SafeDecodeBitmapFile(String strFilePath) {
		return SafeDecodeBitmapFile(strFilePath, 2000);
	}

	public static Bitmap SafeDecodeBitmapFile(String strFilePath, int IMAGE_MAX_SIZE) {
		return SafeDecodeBitmapFile(strFilePath, IMAGE_MAX_SIZE, IMAGE_MAX_SIZE);
	}
    
	/**
	 * Returns null if the file is missing or decoding runs out of memory; otherwise a subsampled,
	 * EXIF-rotated bitmap.
	 */
	public static Bitmap SafeDecodeBitmapFile(String strFilePath, int IMAGE_MAX_WIDTH, int IMAGE_MAX_HEIGHT)
	{	
	    Bitmap bitmap;
	    int newImgWidth;
	    int newImgHeight;

	    BitmapFactory.Options bfo;

	    bitmap = null;

	    try
	    {
	        File file = new File(strFilePath);
	        if(!file.exists())
	        {
	        	Log.d(LOG_TAG, "[ImageDownloader] SafeDecodeBitmapFile : File does not exist !!");
	            return bitmap;
	        }

	        bfo = new BitmapFactory.Options();
	        bfo.inJustDecodeBounds = true;

	        BitmapFactory.decodeFile(strFilePath, bfo);
	       
	        newImgWidth = bfo.outWidth;	
	        newImgHeight = bfo.outHeight;

	        if(newImgWidth > IMAGE_MAX_WIDTH)
	        {
	            // Example: a 4000x3000 file with limit 2000 gives inSampleSize 4000/2000 = 2 and a
	            // projected size of 2000x1500, so the height rule below does not fire.
	            bfo.inSampleSize = bfo.outWidth/IMAGE_MAX_WIDTH;
	            
	            newImgHeight = (newImgHeight*IMAGE_MAX_WIDTH)/newImgWidth;
	            newImgWidth = IMAGE_MAX_WIDTH;
	        }
	        else
	        {
	            bfo.inSampleSize = 1;
	        }
	        
	        if(newImgHeight > IMAGE_MAX_HEIGHT)
	        {
	            // This replaces rather than combines with the width-based value. Example:
	            // 1000x5000 with limit 2000 passes the width test (sample 1), then gets 5000/2000
	            // = 2 here, projected width 1000*2000/5000 = 400.
	            bfo.inSampleSize = bfo.outHeight/IMAGE_MAX_HEIGHT;
	            
	            newImgWidth = (newImgWidth*IMAGE_MAX_HEIGHT)/newImgHeight;
	            newImgHeight = IMAGE_MAX_HEIGHT;
	        }

	        // Must be cleared, or the second decode would again return only bounds and no bitmap.
	        bfo.inJustDecodeBounds = false;

	        // OutOfMemory Exception Prevention
	        bfo.inPurgeable = true;
	        bfo.inDither = true;
	        
	        Bitmap tempBitmap = BitmapFactory.decodeFile(strFilePath, bfo);
	        
	        // Rotation runs after sampling, so the size limits apply to the stored orientation,
	        // not the displayed one.
	        int degree = GetExifOrientation( strFilePath );
	        bitmap = GetRotatedBitmap( tempBitmap, degree );

	    } 
	    catch (OutOfMemoryError ex)
	    {
	        ex.printStackTrace();
	    }

	    return bitmap;
	}
	
	/**
	 * Size test uses pixel area, then picks a power-of-two sample from the longer side. Returns
	 * null for a null buffer or on OutOfMemoryError.
	 */
	public static Bitmap SafeDecodeBitmapArray(byte[] imgBuffer, int IMAGE_MAX_WIDTH, int IMAGE_MAX_HEIGHT)
	{	
	    Bitmap bitmap;
	    BitmapFactory.Options bfo;

	    bitmap = null;

	    try
	    {
	        if(imgBuffer == null)
	        {
	        	Log.d(LOG_TAG, "SafeDecodeBitmapArray : imageBuffer is null !!");
	            return bitmap;
	        }
	        
	        bfo = new BitmapFactory.Options();
	        bfo.inJustDecodeBounds = true;

	        BitmapFactory.decodeByteArray(imgBuffer, 0, imgBuffer.length, bfo);
	        
	        int maxSize = IMAGE_MAX_WIDTH * IMAGE_MAX_HEIGHT;
	        int curSize = bfo.outHeight * bfo.outWidth;
	        
	        if( curSize >= maxSize )
	        {
		        if(bfo.outHeight > IMAGE_MAX_HEIGHT) 
		        {
		            // Example: limit 800x600, image 3200x2400: area 7,680,000 exceeds 480,000;
		            // ratio 600/3200 = 0.1875, log base 0.5 of that is about 2.42, rounded to 2,
		            // so inSampleSize = 4.
		            bfo.inSampleSize = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_HEIGHT / (double) Math.max(bfo.outHeight, bfo.outWidth)) / Math.log(0.5)));
		        } 
		        else if(bfo.outWidth > IMAGE_MAX_WIDTH) 
		        {
		            bfo.inSampleSize = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_WIDTH / (double) Math.max(bfo.outHeight, bfo.outWidth)) / Math.log(0.5)));
		        }
	        }
	        else
	        {
	            // When the area is over the limit but neither side is, inSampleSize keeps its
	            // default 0, which the decoder treats like 1.
	            bfo.inSampleSize = 1;
	        }

	        bfo.inJustDecodeBounds = false;

	        // OutOfMemory Exception Prevention
	        bfo.inPurgeable = true;
	        bfo.inDither = true;

	        bitmap = BitmapFactory.decodeByteArray(imgBuffer, 0, imgBuffer.length, bfo);
	    } 
	    catch (OutOfMemoryError ex)
	    {
	        ex.printStackTrace();
	    }

	    return bitmap;
	}

	/**
	 * Like SafeDecodeBitmapFile but takes a File, and applies the height limit only when the width
	 * rule left the sample at 1.
	 */
	public static Bitmap getSafeDecodeBitmapFile(File imgFile, int VIEW_MAX_HEIGHT, int IMAGE_MAX_WIDTH, int IMAGE_MAX_HEIGHT)
	{	
	  Bitmap bitmap;
	  int newImgWidth;
	  int newImgHeight;

	  BitmapFactory.Options bfo;

	  bitmap = null;
	    
	    try
	    {
	        if(!imgFile.exists())
	        {
	        	Log.d(LOG_TAG, "SafeDecodeBitmapFile : File does not exist !!");
	            return bitmap;
	        }
	        
	        bfo = new BitmapFactory.Options();
	        bfo.inJustDecodeBounds = true;

	        BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bfo);
	       
	        newImgWidth = bfo.outWidth;	
	        newImgHeight = bfo.outHeight;
	        
	        if(newImgWidth > IMAGE_MAX_WIDTH)
	        {
	            bfo.inSampleSize = bfo.outWidth/IMAGE_MAX_WIDTH;
	            
	            newImgHeight = (newImgHeight*IMAGE_MAX_WIDTH)/newImgWidth;
	            newImgWidth = IMAGE_MAX_WIDTH;
	        }
	        else
	        {
	            bfo.inSampleSize = 1;
	        }
	        
	        // A width ratio below 2 also leaves 1 here, e.g. 1500 wide with limit 1000, so the
	        // height rule can still apply.
	        if(bfo.inSampleSize == 1 )
	        {
	            if(newImgHeight > IMAGE_MAX_HEIGHT)
	            {
	                bfo.inSampleSize = bfo.outHeight/IMAGE_MAX_HEIGHT;
	                
	                newImgWidth = (newImgWidth*IMAGE_MAX_HEIGHT)/newImgHeight;
	                newImgHeight = IMAGE_MAX_HEIGHT;
	            }
	        }
	        

	        bfo.inJustDecodeBounds = false;

	        // OutOfMemory Exception Prevention
	        bfo.inPurgeable = true;
	        bfo.inDither = true;
	        
	        Bitmap tempBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bfo);

	        int degree = GetExifOrientation( imgFile.getAbsolutePath() );
	        bitmap = GetRotatedBitmap( tempBitmap, degree );
	     
	    }
	    catch (OutOfMemoryError ex)
	    {
	        ex.printStackTrace();
	    }

	    return bitmap;
	}
	
	/**
	 * Decodes straight into the given view and sizes its layout params from the file's raw height;
	 * the view must already have layout params. On OutOfMemoryError the view is hidden instead.
	 */
	public static void setSafeDecodeBitmapFile(File imgFile, ImageView imgView, int VIEW_MAX_HEIGHT, int IMAGE_MAX_WIDTH, int IMAGE_MAX_HEIGHT)
	{	
	    int newImgWidth;
	    int newImgHeight;

	    BitmapFactory.Options bfo;

	    try
	    {
	        if(!imgFile.exists())
	        {
	            Log.d(LOG_TAG, "SafeDecodeBitmapFile : File does not exist !!");
	            return;
	        }
	        
	        bfo = new BitmapFactory.Options();
	        bfo.inJustDecodeBounds = true;

	        BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bfo);
	       
	        newImgWidth = bfo.outWidth;	
	        newImgHeight = bfo.outHeight;
	        
	        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        
	        // Height compares the unsampled, unrotated file height against the view cap: shorter
	        // images wrap their content, taller ones fill the parent's width at the capped height.
	        if(newImgHeight < VIEW_MAX_HEIGHT)
	        {
	            imgView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
	            imgView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	        }
	        else
	        {
	            imgView.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
	            imgView.getLayoutParams().height = VIEW_MAX_HEIGHT;
	                    
	        }

	        if(newImgWidth > IMAGE_MAX_WIDTH)
	        {
	            bfo.inSampleSize = bfo.outWidth/IMAGE_MAX_WIDTH;
	            
	            newImgHeight = (newImgHeight*IMAGE_MAX_WIDTH)/newImgWidth;
	            newImgWidth = IMAGE_MAX_WIDTH;
	        }
	        else
	        {
	            bfo.inSampleSize = 1;
	        }
	        
	        
	        if(newImgHeight > IMAGE_MAX_HEIGHT)
	        {
	            bfo.inSampleSize = bfo.outHeight/IMAGE_MAX_HEIGHT;
	            
	            newImgWidth = (newImgWidth*IMAGE_MAX_HEIGHT)/newImgHeight;
	            newImgHeight = IMAGE_MAX_HEIGHT;
	        }

	        bfo.inJustDecodeBounds = false;

	        // OutOfMemory Exception Prevention
	        bfo.inPurgeable = true;
	        bfo.inDither = true;
	        
	        Bitmap tempBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bfo);
	        
	        int degree = GetExifOrientation( imgFile.getAbsolutePath() );
	        // A failed decode yields null here, which clears the view's image.
	        imgView.setImageBitmap( GetRotatedBitmap( tempBitmap, degree ) );
	    }
	    catch (OutOfMemoryError ex)
	    {
	        ex.printStackTrace();
	        imgView.setVisibility(View.GONE);
	    }
	}
	
	/**
	 * Fits the image inside width x height keeping its aspect ratio, writing into receiver or a
	 * new Point. Example: 400x200 into 300x300: width scale 0.75, height scale 1.5, so the smaller
	 * width scale wins and the result is 300x150.
	 */
	public static Point calculateFitImage(int imgW, int imgH, int width, int height, Point receiver)
	{
		if (receiver == null) 
		{
			receiver = new Point();
	    }
		
		// A zero image dimension would divide by zero, so the box is returned as is.
		if (imgW == 0 || imgH == 0 ) 
		{
			receiver.x = width;
	        receiver.y = height;
		}
		else
		{
			int dw = width;
	        int dh = height;
	        double waspect;
			
			// A zero box dimension also returns the box unchanged.
			if (dw != 0 && dh != 0) 
			{
				waspect = (double) dw / (double) imgW;
				double haspect = (double) dh / imgH;
				if (waspect > haspect)
					dw = (int) (imgW * haspect);
				else
					dh = (int) (imgH * waspect);
			}
			
			receiver.x = dw;
	        receiver.y = dh;
		}
		
		return receiver;
	}
	
	/**
	 * Keeps the full box width and scales height by the same factor, so the height may exceed the
	 * box: 400x200 into width 300 gives 300x150 regardless of the box height.
	 */
	public static Point calculateFitImageFullWidth(int imgW, int imgH, int width, int height, Point receiver)
	{
		if (receiver == null) 
		{
			receiver = new Point();
	    }
		
		if (imgW == 0 || imgH == 0 ) 
		{
			receiver.x = width;
	        receiver.y = height;
		}
		else
		{
			int dw = width;
	        int dh = height;
	        double waspect;
			
			if (dw != 0 && dh != 0) 
			{
				waspect = (double) dw / (double) imgW;
				dh = (int) (imgH * waspect);
			}
			
			receiver.x = dw;
	        receiver.y = dh;
		}
		
		return receiver;
	}
	
	/**
	 * Pixel size of what was written to the upload stream.
	 */
	public static class UploadImageInfo
	{
		public int imgWidth;
		public int imgHeight;
	}
	
	public static UploadImageInfo makeJPEGUploadDecodeBitmapFile(String strFilePath, OutputStream fout)
	{
		// Budget of 256 KiB and at most 1024x1024 pixels.
		return makeJPEGUploadDecodeBitmapFile(strFilePath, fout, 256 * 1024, 1024, 1024);
	}
    
	/**
	 * Writes upload bytes to fout, which is flushed but not closed. Returns null for a missing
	 * file, an undecodable image, IOException or OutOfMemoryError.
	 */
	public static UploadImageInfo makeJPEGUploadDecodeBitmapFile(String strFilePath, OutputStream fout, long IMAGE_MAX_SIZE, int IMAGE_MAX_WIDTH, int IMAGE_MAX_HEIGHT)
	{	
		UploadImageInfo upImageInfo;
	    int newImgWidth;
	    int newImgHeight;

	    BitmapFactory.Options bfo;

	    try
	    {
	        File file = new File(strFilePath);
	        if(!file.exists())
	        {
	        	Log.d(LOG_TAG, "[ImageDownloader] SafeDecodeBitmapFile : File does not exist !!");
	            return null;
	        }

	        upImageInfo = new UploadImageInfo();
	        
	        bfo = new BitmapFactory.Options();
	        bfo.inJustDecodeBounds = true;

	        BitmapFactory.decodeFile(strFilePath, bfo);
	        
	        String mimeType = bfo.outMimeType;
	        
	        // Files already under the byte budget in a listed decodable format are sent byte for
	        // byte; the size is strict, so a file exactly at the budget is re-encoded.
	        if ( IMAGE_MAX_SIZE > file.length() &&
	        	( "image/png".equalsIgnoreCase(mimeType) || // png
	        	  "image/jpeg".equalsIgnoreCase(mimeType) || "image/pjpeg".equalsIgnoreCase(mimeType) || // jpeg
	        	  "image/gif".equalsIgnoreCase(mimeType) || // gif
	        	  "image/bmp".equalsIgnoreCase(mimeType) || // bmp
	        	  "image/vnd.wap.wbmp".equalsIgnoreCase(mimeType) || // wbmp
	        	  "image/tiff".equalsIgnoreCase(mimeType) ||  "image/x-tiff".equalsIgnoreCase(mimeType) || // TIFF
	        	  "image/pict".equalsIgnoreCase(mimeType) // pict
	        	) )
	        {
	        	try
	        	{
	        		fileCopy(strFilePath, fout);	        		
	        		
	    			// Dimensions come from the bounds decode, so EXIF rotation is not reflected on
	    			// this path.
	    			upImageInfo.imgWidth = bfo.outWidth;
	    			upImageInfo.imgHeight = bfo.outHeight;
	        	}
	        	catch( IOException ex )
	        	{
	        		return null;
	        	}
	        	catch( Exception ex )
	        	{
	        		return null;
	        	}
	        }
	        else
	        {
		        newImgWidth = bfo.outWidth;	
		        newImgHeight = bfo.outHeight;
	
		        if(newImgWidth > IMAGE_MAX_WIDTH)
		        {
		            bfo.inSampleSize = bfo.outWidth/IMAGE_MAX_WIDTH;
		            
		            newImgHeight = (newImgHeight*IMAGE_MAX_WIDTH)/newImgWidth;
		            newImgWidth = IMAGE_MAX_WIDTH;
		        }
		        else
		        {
		            bfo.inSampleSize = 1;
		        }
		        
		        if(newImgHeight > IMAGE_MAX_HEIGHT)
		        {
		            bfo.inSampleSize = bfo.outHeight/IMAGE_MAX_HEIGHT;
		            
		            newImgWidth = (newImgWidth*IMAGE_MAX_HEIGHT)/newImgHeight;
		            newImgHeight = IMAGE_MAX_HEIGHT;
		        }
	
		        bfo.inJustDecodeBounds = false;
	
		        // OutOfMemory Exception Prevention
		        bfo.inPurgeable = true;
		        bfo.inDither = true;
		        
		        Bitmap tempBitmap = BitmapFactory.decodeFile(strFilePath, bfo);	        
		        int degree = GetExifOrientation( strFilePath );
		        tempBitmap = GetRotatedBitmap( tempBitmap, degree );
		        
		        // Not a decodable image
		        if (tempBitmap == null)
		        	return null;
		        
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		        // A quality-100 encode in memory measures the full-quality size before choosing
		        // what to send.
		        tempBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		        int newFileSize = baos.size();
		        
		        if (newFileSize > IMAGE_MAX_SIZE)
		        {
		        	// The larger the full-quality output, the lower the JPEG quality
		        	int quality = 95;
		        	
		        	// Quality steps down with the ratio of that size to the budget. Example:
		        	// budget 262,144, full size 900,000 is between 3x (786,432) and 4x
		        	// (1,048,576), so quality 90; between 1x and 2x stays 95.
		        	if (2 * IMAGE_MAX_SIZE <= newFileSize && 3 * IMAGE_MAX_SIZE > newFileSize)
		        		quality = 92;
		        	else if (3 * IMAGE_MAX_SIZE <= newFileSize && 4 * IMAGE_MAX_SIZE > newFileSize)
		        		quality = 90;
		        	else if (4 * IMAGE_MAX_SIZE <= newFileSize && 5 * IMAGE_MAX_SIZE > newFileSize)
		        		quality = 87;
		        	else if (5 * IMAGE_MAX_SIZE <= newFileSize && 6 * IMAGE_MAX_SIZE > newFileSize)
		        		quality = 85;
		        	else if (6 * IMAGE_MAX_SIZE <= newFileSize)
		        		quality = 80;
		        	
		        	// The second encode goes straight to fout and its size is not checked against
		        	// the budget.
		        	tempBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fout);
		        	fout.flush();
		      
		        	upImageInfo.imgWidth = tempBitmap.getWidth();
		        	upImageInfo.imgHeight = tempBitmap.getHeight();
		        }
		        else
		        {
		            // Under budget the in-memory quality-100 bytes are sent as is.
		            fout.write(baos.toByteArray());
		            fout.flush();
		        
		            upImageInfo.imgWidth = tempBitmap.getWidth();
		            upImageInfo.imgHeight = tempBitmap.getHeight();
		        }
	        }
	    }
	    catch( IOException ex )
	    {
	    	return null;
	    }
	    catch (OutOfMemoryError ex)
	    {
	        ex.printStackTrace();
	        return null;
	    }

	    
	    return upImageInfo;
	}

	/**
	 * Streams the file into fout in 8 KiB chunks until end of file; closes only the input,
	 * ignoring close errors, and leaves fout open and unflushed.
	 */
	public static void fileCopy(String inFileName, OutputStream fout) throws IOException, Exception
	{
		InputStream fis = null;
		
		try
		{
			fis = new FileInputStream(inFileName);
			byte[] bData = new byte[1024*8];  
	
			
			while(true)
			{
			    int readCnt = fis.read(bData);
			    
			    if (readCnt == -1) break;
			    	fout.write(bData, 0, readCnt);
			}
		}
		finally
		{
			if ( fis != null )
			{
				try { fis.close(); } 
				catch ( Exception ex ) {;}
			}
		}
		
	}
	
	
	/**
	 * Builds a width x height ARGB_8888 collage. An empty list gives null and a single image is
	 * returned as the same instance, not a copy. Two images split the canvas in halves, three use
	 * a right half plus two left quadrants, four or more use quadrants.
	 */
	public static Bitmap makeLayoutedCollageBitmap(ArrayList<Bitmap> images, int width, int height)
	{
		Bitmap resultBitmap = null;
		
		if ( images.size() <= 0 )
			return resultBitmap;
		
		if ( images.size() == 1 )
			return images.get(0);
		else
		{
			resultBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			Canvas canvas = new Canvas(resultBitmap);
			Paint p;
			
			canvas.drawColor(0x00000000);
			Matrix matrix = new Matrix();
			Path clipPath = new Path();
			int w2 = ( width / 2 );
			int w4 = ( width / 4 );
			int h2 = ( height / 2 );
			Bitmap srcBitmap;
			float scx,scy;
			
			if ( images.size() == 2 )
			{
				p = new Paint( Paint.FILTER_BITMAP_FLAG );
				for ( int i = 0; i < images.size(); i++ )
				{
					srcBitmap = images.get(i);
					
					scx = (float) width / (float) srcBitmap.getWidth();
					scy = (float) height / (float) srcBitmap.getHeight();
					
					matrix.reset();
					matrix.setScale(scx, scy);
					
					// Each image is stretched to the whole canvas, then shifted by w4+2 so its
					// middle falls in its half. Example: width 800 gives w4 = 200; image 0 spans
					// -202..598 and its 0..400 clip shows its central band.
					if ( i == 0 )
						matrix.postTranslate(-1 * ( w4 + 2 ), 0);
					else
						matrix.postTranslate(w4 + 2, 0);
					
					clipPath.reset();
					
					if ( i == 0 )
						clipPath.addRect(0, 0, w2, height,  Direction.CW);
					else
						clipPath.addRect(w2, 0, width, height,  Direction.CW);
						
					// REPLACE resets the clip each time; intersecting with the previous half's
					// clip would leave nothing to draw.
					canvas.clipPath(clipPath, Op.REPLACE);
					
					canvas.drawBitmap(srcBitmap, matrix, p);
				}
				
				p.reset();
				p.setColor(Color.WHITE);
				p.setStyle(Paint.Style.FILL);
				
				// The full-canvas clip is restored so the 5-pixel white divider from w2-2 to w2+2
				// can straddle both halves.
				clipPath.reset();
				clipPath.addRect(0, 0, width, height,  Direction.CW);
				canvas.clipPath(clipPath, Op.REPLACE);
				canvas.drawLine(w2 - 2, 0, w2 - 2, height, p);
				canvas.drawLine(w2 - 1, 0, w2 - 1, height, p);
				canvas.drawLine(w2, 0, w2, height, p);
				canvas.drawLine(w2 + 1, 0, w2 + 1, height, p);
				canvas.drawLine(w2 + 2, 0, w2 + 2, height, p);
				
			}
			else if ( images.size() == 3 )
			{
				p = new Paint( Paint.FILTER_BITMAP_FLAG );
				for ( int i = 0; i < images.size(); i++ )
				{
					srcBitmap = images.get(i);

					if ( i == 0 )
					{
						// The first image is handled like the right half of the two-image layout;
						// the rest are stretched to a quarter and stacked on the left.
						scx = (float) width / (float) srcBitmap.getWidth();
						scy = (float) height / (float) srcBitmap.getHeight();
						
						matrix.reset();
						matrix.setScale(scx, scy);
						matrix.postTranslate(w4 + 2, 0);
						
						clipPath.reset();
						clipPath.addRect(w2, 0, width, height,  Direction.CW);
						canvas.clipPath(clipPath, Op.REPLACE);
						canvas.drawBitmap(srcBitmap, matrix, p);
					}else
					{
						scx = (float) w2 / (float) srcBitmap.getWidth();
						scy = (float) h2 / (float) srcBitmap.getHeight();
						
						matrix.reset();
						matrix.setScale(scx, scy);
						
						if ( i == 1 )
							matrix.postTranslate(0, 0);
						else
							matrix.postTranslate(0, h2);
						
						clipPath.reset();
						
						if ( i == 1 )
							clipPath.addRect(0, 0, w2, h2,  Direction.CW);
						else
							clipPath.addRect(0, h2, w2, height,  Direction.CW);
							
						canvas.clipPath(clipPath, Op.REPLACE);
						
						canvas.drawBitmap(srcBitmap, matrix, p);
					}
				}
				
				p.reset();
				p.setColor(Color.WHITE);
				p.setStyle(Paint.Style.FILL);
				
				clipPath.reset();
				clipPath.addRect(0, 0, width, height,  Direction.CW);
				canvas.clipPath(clipPath, Op.REPLACE);
				
				canvas.drawLine(w2 - 2, 0, w2 - 2, height, p);
				canvas.drawLine(w2 - 1, 0, w2 - 1, height, p);
				canvas.drawLine(w2, 0, w2, height, p);
				canvas.drawLine(w2 + 1, 0, w2 + 1, height, p);
				canvas.drawLine(w2 + 2, 0, w2 + 2, height, p);
				
				// The horizontal divider spans only the left column, where the two quadrants meet.
				canvas.drawLine(0, h2 - 2, w2, h2 - 2, p);
				canvas.drawLine(0, h2 - 1, w2, h2 - 1, p);
				canvas.drawLine(0, h2, w2, h2, p);
				canvas.drawLine(0, h2 + 1, w2, h2 + 1, p);
				canvas.drawLine(0, h2 + 2, w2, h2 + 2, p);
				
			}
			else if ( images.size() >= 4 )
			{
				p = new Paint( Paint.FILTER_BITMAP_FLAG );
				for ( int i = 0; i < images.size(); i++ )
				{
					srcBitmap = images.get(i);
					
					scx = (float) w2 / (float) srcBitmap.getWidth();
					scy = (float) h2 / (float) srcBitmap.getHeight();
					
					matrix.reset();
					matrix.setScale(scx, scy);
					// Every image from index 3 on lands in the bottom-right quadrant, so the last
					// one drawn is what shows there.
					if ( i == 0 )
						matrix.postTranslate(0, 0);
					else if ( i == 1 )
						matrix.postTranslate(w2, 0);
					else if ( i == 2 )
						matrix.postTranslate(0, h2);
					else
						matrix.postTranslate(w2, h2);
					
					clipPath.reset();
					clipPath.addRect(0, 0, width, height,  Direction.CW);
					// Each scaled image is exactly w2 x h2, so a full-canvas clip is enough here.
					canvas.clipPath(clipPath, Op.REPLACE);
					canvas.drawBitmap(srcBitmap, matrix, p);
				}
				
				p.reset();
				p.setColor(Color.WHITE);
				p.setStyle(Paint.Style.FILL);
				
				clipPath.reset();
				clipPath.addRect(0, 0, width, height,  Direction.CW);
				canvas.clipPath(clipPath, Op.REPLACE);
				
				canvas.drawLine(w2 - 2, 0, w2 - 2, height, p);
				canvas.drawLine(w2 - 1, 0, w2 - 1, height, p);
				canvas.drawLine(w2, 0, w2, height, p);
				canvas.drawLine(w2 + 1, 0, w2 + 1, height, p);
				canvas.drawLine(w2 + 2, 0, w2 + 2, height, p);
				
				canvas.drawLine(0, h2 - 2, width, h2 - 2, p);
				canvas.drawLine(0, h2 - 1, width, h2 - 1, p);
				canvas.drawLine(0, h2, width, h2, p);
				canvas.drawLine(0, h2 + 1, width, h2 + 1, p);
				canvas.drawLine(0, h2 + 2, width, h2 + 2, p);
				
				if ( images.size() > 4 )
				{
					p.setTextSize(38.0f);
					
					Rect tb = new Rect();
					String more = "...";
					p.getTextBounds(more, 0, more.length(), tb);
					
					// The "..." marker uses the white divider paint; drawText positions by
					// baseline, so y is set from the measured text height to keep it inside the
					// bottom-right corner.
					canvas.drawText(more, width - tb.width() - 10, height -  tb.height() - 5, p);
				}
				
			}
			
			
		}
		
		return resultBitmap;
	}
	
	
}
