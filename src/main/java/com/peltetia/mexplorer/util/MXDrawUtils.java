package com.peltetia.mexplorer.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.peltetia.mexplorer.model.MXPoint;

import java.util.ArrayList;
import java.util.Random;

public class MXDrawUtils {

	/**
	 * Shared by the half-size and double-size helpers, so the two stay inverse of each other.
	 */
	public static final float BITMAP_SCALE_RATIO = 2.0f;
	
	/**
	 * Scales about the origin (0,0) into a new Path. The input path is left unchanged.
	 */
	public static Path transformPathWithScale(Path path, float scale) {
		Matrix m = new Matrix();
		m.setScale(scale, scale, 0, 0);

		Path transPath = new Path();
		path.transform(m, transPath);
		return transPath;
	}

	/**
	 * Scale bitmap src into bitmap dest with specific rectangle size
	 * 
	 * @param src
	 *            : Bit map need to scale
	 * @param dest
	 *            : The result bitmap
	 */
	public static void convertSizeClip(Bitmap src, Bitmap dest) {

		Canvas dstCanvas = new Canvas(dest);
		RectF bmpRectSrc = new RectF(0, 0, src.getWidth(), src.getHeight());
		RectF bmpRectDest = new RectF(0, 0, dest.getWidth(), dest.getHeight());
		Matrix mDestSrc = new Matrix();
		// The matrix maps dest into src and is then inverted, so src covers dest, centred, with
		// the overflow clipped. Example: 200x100 into 100x100 keeps scale 1, shifts left by 50 and
		// keeps the middle 100 columns.
		mDestSrc.setRectToRect(bmpRectDest, bmpRectSrc, Matrix.ScaleToFit.CENTER);
		Matrix mSrcDest = new Matrix();
		mDestSrc.invert(mSrcDest);

		// White shows through wherever src has transparent pixels.
		dstCanvas.drawColor(0xffffffff);
		dstCanvas.drawBitmap(src, mSrcDest, new Paint(Paint.DITHER_FLAG));
	}

	/**
	 * Scaling a bitmap (src) to another bitmap (dest). All src will be scale if
	 * src smaller or larger than dest
	 */
	public static void convertSizeFill(Bitmap src, Bitmap dest) {

		Canvas dstCanvas = new Canvas(dest);
		RectF bmpRectSrc = new RectF(0, 0, src.getWidth(), src.getHeight());
		RectF bmpRectDest = new RectF(0, 0, dest.getWidth(), dest.getHeight());
		Matrix m = new Matrix();
		// FILL scales x and y separately, so the aspect ratio is not kept.
		m.setRectToRect(bmpRectSrc, bmpRectDest, Matrix.ScaleToFit.FILL);

		dstCanvas.drawColor(0xffffffff);
		dstCanvas.drawBitmap(src, m, new Paint(Paint.DITHER_FLAG));
	}

	public static int brightness(int color) {
		// The weighted mean of the red, green and blue channels of an ARGB color, from 0 to 255.
		return (((color >> 16) & 0xFF) * 299 + ((color >> 8) & 0xFF) * 587 + (color & 0xFF) * 114) / 1000;
	}

	/**
	 * Make a bitmap has the same scale ratio with a frame
	 * a new width and height and wrapped in a rectangle
	 * @param bm	bitmap need to adjust size
	 * @param frame	the destination
	 */
	public static RectF sizeBitmapFitFrame(Bitmap bm, RectF frame){
		return sizeBitmapFitFrame(bm, frame, false);
	}

	/**
	 * Make a bitmap has the same scale ratio with a frame
	 * a new width and height and wrapped in a rectangle
	 * @param bm	bitmap need to adjust size
	 * @param frame	the destination
	 * @param isFixScale true if force resize screenshot to fit frame
	 */
	public static RectF sizeBitmapFitFrame(Bitmap bm, RectF frame, boolean isFixScale){
		//Get a simple rectangle contains width height of bm
		
		int bmpH = bm.getHeight();
		int bmpW = bm.getWidth();
		
		float bmpRatio = ((float) bmpW)/((float) bmpH); // length - witdh ration of the bitmap
		float frameRatio = frame.width() / frame.height(); //length - witdh ration of the canvas

		float scale = 0.0f;
		// A bitmap already smaller than the frame keeps scale 1 unless isFixScale is set, so small
		// images are never enlarged by default.
		if (bmpW < frame.width() && bmpH < frame.height() && !isFixScale) {
			scale = 1.0f;
		} else {
			// Example: a 1080x1920 bitmap (ratio 0.5625) in a 400x400 frame (ratio 1.0) is
			// height-limited. The scale is 400/1920, about 0.208, giving 225x400.
			if(bmpRatio > frameRatio){
				// if bitmap ratio is greater than frame's ratio, frame width
				// limits the scale
				scale = frame.width() / (bmpW);
			}else{
				scale = frame.height() / (bmpH);
			}
		}
		
		// The rectangle is anchored at (0,0), not centred in the frame.
		return new RectF(0.0f, 0.0f, bmpW * scale, bmpH * scale);
	}



	/** Take every Path.Coordinate pos of a Path.*/
	public static ArrayList<MXPoint> pointsFromPath(Path path){
		ArrayList <MXPoint> res = new ArrayList<MXPoint>();
		
		PathMeasure pm = new PathMeasure(path, false);
		float length = pm.getLength(); // length is the total steps must get

		// The step is just over 1 so that floor(length) points span the path. Example: length 10.5
		// gives a step of 1.05 and 10 points. A length below 1 gives a step of 0/0 or infinity,
		// the loop never runs, and the list is empty.
		float steps = length / ((int) length);

		float distance = 0F;
		float aCoordinates[] = { 0F, 0F };
		for (int counter=0; distance < length && counter < (int) length; counter++, distance +=  steps) {
	    	pm.getPosTan(distance, aCoordinates, null);
			res.add(new MXPoint(aCoordinates[0], aCoordinates[1]));
        }
		return res;
	}
	 /***************************COMMON FOR BITMAP*************************/
	public static Bitmap getExactScaleBitmap(Bitmap src, int newWidth, int newHeight, boolean isRelease) {

		if( src == null ){
			return null;
		}

		Bitmap resizedBitmap = Bitmap.createScaledBitmap(src, newWidth, newHeight, true);

		// At the same size the scaler may return src itself, which must then stay alive.
		if (isRelease && resizedBitmap != src) {
			
			recycleBitmap(src);
		}

		return resizedBitmap;
	}
	
	/**
	 * Load bitmap from a file, optionally recycling the previous one
	 */
	public static Bitmap loadBitmapFromFile(String filePath, Bitmap lastScaleBitmap, boolean isRelease){
		
		// The old bitmap is recycled before decoding so both are not held in memory together.
		// Returns null if the file cannot be decoded.
		if (isRelease) {
			
			recycleBitmap(lastScaleBitmap);
		}
		return BitmapFactory.decodeFile(filePath);
	}
	
	public static Bitmap getScaleBitmapKeepRatio(Bitmap src, int newWidth, int newHeight, boolean isRecycle) {

		if( src == null ){
			return null;
		}
		
		RectF size = sizeBitmapFitFrame(src, new RectF(0, 0, newWidth, newHeight));

		Bitmap resizedBitmap = null;
		try {
			// The sizes are truncated to int. A zero width or height makes createScaledBitmap
			// throw, which ends here as null.
			resizedBitmap = Bitmap.createScaledBitmap(src, (int) size.width(), (int) size.height(), true);
			
			if (isRecycle && resizedBitmap != src) {
				
				 recycleBitmap(src);
			}
			
		} catch (Exception e) {

			e.printStackTrace();

			return null;
		}

		return resizedBitmap;
	}
	
	public static Bitmap getBitmapResource(Context context, int resId, float Ratio) {
		Resources resources = context.getResources();
		Bitmap src = BitmapFactory.decodeResource(resources, resId);
		
		if( src == null ){
			return null;
		}

		int newWidth = (int) (src.getWidth() * Ratio);
		int newHeight = (int) (src.getHeight() * Ratio);
		// The decoded resource is recycled unless it is the result, so only the resized bitmap survives.
		return getExactScaleBitmap(src, newWidth, newHeight, true);
	}

	public static Bitmap takeBitmapFromActivity( Activity activity ){
		
		if( activity == null ){
			return null;
		}
		
		// Capture entire view (including the status bar)
		View v  = activity.getWindow().getDecorView();
		
		//Get root view to take screenshot
		v = v.getRootView();
		
		if (v == null) {
			
			return null;
		}

		Bitmap appBitmap = null;
		
		try {
			// A view that has not been laid out has zero size, so createBitmap throws and null is
			// returned.
			appBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas appCanvas = new Canvas(appBitmap);
			v.draw(appCanvas);
	
			if( appBitmap == null ){
				MXLog.Log(MXLog.LogType.Automator, "Could not take bitmap from activity");
				return null;
			}
			
			appBitmap = appBitmap.copy(Bitmap.Config.ARGB_8888, appBitmap.isMutable());
			
			//Make half size bitmap
			appBitmap = MXDrawUtils.scaleDownBitmapToHalfSize(appBitmap, true);
			
		} catch (Exception e) {
			e.printStackTrace();
			
			return null;
		}

		return appBitmap;
	}
	
	/**Helper functions here*/
	/**Scale bitmap down to half size*/
	public static Bitmap scaleDownBitmapToHalfSize(Bitmap origin, boolean isRelease) {

		if (origin == null || origin.isRecycled()) {

			return null;
		}

		// Odd sizes are truncated, e.g. 1081 becomes 540, so doubling later gives 1080, not the
		// original.
		int newWidth = (int) (origin.getWidth() / BITMAP_SCALE_RATIO);
		int newHeight = (int) (origin.getHeight() / BITMAP_SCALE_RATIO);
		return getExactScaleBitmap(origin, newWidth, newHeight, isRelease);
	}
	
	/**Scale bitmap up to double size*/
	public static Bitmap scaleUpBitmapToDoubleSize(Bitmap origin, boolean isRelease) {

		if (origin == null || origin.isRecycled()) {

			return null;
		}

		int newWidth = (int) (origin.getWidth() * BITMAP_SCALE_RATIO);
		int newHeight = (int) (origin.getHeight() * BITMAP_SCALE_RATIO);
		return getExactScaleBitmap(origin, newWidth, newHeight, isRelease);
	}
	
	public static void recycleBitmap(Bitmap bitmap){
		
		if (bitmap != null ) {
			if(!bitmap.isRecycled())bitmap.recycle();
			bitmap = null;
			System.gc();
		}
	}
	
	public static void recycleImageView(ImageView img){
		if(img == null)return;
		
		// Only bitmap-backed drawables have their bitmap recycled. Any other drawable is just
		// detached.
		if(img.getDrawable() != null && img.getDrawable() instanceof BitmapDrawable){
			BitmapDrawable bitD = (BitmapDrawable)img.getDrawable();
			recycleBitmap(bitD.getBitmap());
			img.setImageDrawable(null);
		}else{
			img.setImageDrawable(null);
		}
	}
	
	/**
	 * Compare two screen shot, return true if all sampled pixels are equal, otherwise false. 
	 * */
	public static boolean compareBitmap(Bitmap souceBitmap, Bitmap compareBitmap){
		if(souceBitmap == null || souceBitmap.isRecycled())return false;
		if(compareBitmap == null || compareBitmap.isRecycled())return false;
		
		try {
			long startTime = System.currentTimeMillis();
			int f_width = souceBitmap.getWidth();
			int s_width = compareBitmap.getWidth();
			int f_height = souceBitmap.getHeight();
			int s_height = compareBitmap.getHeight();

			if ((f_width != s_width) || (f_height != s_height)) {
				return false;
			}

			// Sample 0.5% of the pixels at random
			final int RANDOM_POINTS = (int)(0.005F * f_width * s_height);
			Random rnd = new Random();
  			boolean isSimilar = true;
			for (int i = 0; i < RANDOM_POINTS; i++) {
				
				// nextInt() % width lies in (-width, width), and abs folds it into [0, width).
				int xP = Math.abs(rnd.nextInt() % f_width);
				int yP = Math.abs(rnd.nextInt() % f_height);
				int pix1 = souceBitmap.getPixel(xP, yP);
				int pix2 = compareBitmap.getPixel(xP, yP);
				
				if (pix1 != pix2) {
					
					// A match only means that the sampled pixels agree. Images that differ
					// elsewhere can still return true.
					isSimilar = false;
				}
			}
			
			//Print out time to compare  
			MXLog.Log( MXLog.LogType.Automator, "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
			MXLog.Log( MXLog.LogType.Automator, "Compare bitmap : "+String.valueOf(isSimilar).toUpperCase() +" time: " + (System.currentTimeMillis() - startTime));
			MXLog.Log( MXLog.LogType.Automator, "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
			
			return isSimilar;
		} catch (Exception e) {

			e.printStackTrace();
			return false;
		}
	}
	
	public static float bitmapSimilarPercent(Bitmap souceBitmap, Bitmap compareBitmap) {
		
		long startTime = System.currentTimeMillis();
		// There is no null or recycled check here, unlike compareBitmap.
		int f_width = souceBitmap.getWidth();
		int s_width = compareBitmap.getWidth();
		int f_height = souceBitmap.getHeight();
		int s_height = compareBitmap.getHeight();

		if ((f_width != s_width) || (f_height != s_height)) {
			System.err.println("Error: Images dimensions mismatch");
			return 0.0f;
		}

		
		long diff = 0;
		// Sample 0.5% of the pixels at random
		final int RANDOM_POINTS = (int)(0.005F * f_width * f_height);
		
		Random rnd = new Random();
        
        for (int i = 0; i < RANDOM_POINTS; i++) {
                
                int xP = Math.abs(rnd.nextInt() % f_width);
                int yP = Math.abs(rnd.nextInt() % f_height);
                int pix1 = souceBitmap.getPixel(xP, yP);
                int pix2 =  compareBitmap.getPixel(xP, yP);
                
                // Only the RGB channels are compared. Alpha is ignored.
                int r1 = (pix1 >> 16) & 0xFF; int r2 = (pix2 >> 16) & 0xFF;
                int g1 = (pix1 >> 8) & 0xFF; int g2 = (pix2 >> 8) & 0xFF;
                int b1 = pix1 & 0xFF; int b2 = pix2 & 0xFF;
                                                                 
                diff += Math.abs(r1- r2);
                diff += Math.abs(g1- g2);
                diff += Math.abs(b1- b2);
                
        }
        
        // The sampled pixels' channels; a bitmap too small to sample gives 0.
        double n = Math.max(RANDOM_POINTS, 1) * 3;
        double sDiff = diff / n / 255.0;
        float fDiff = (float) (sDiff * 100.0);
       
        MXLog.Log( MXLog.LogType.General, ">>>>>>>>>>>>>>>>>>Bitmap compare took: " + (System.currentTimeMillis() - startTime) + " ms --> Similar " + fDiff + "%");
       
        return fDiff;
	}

	
}
