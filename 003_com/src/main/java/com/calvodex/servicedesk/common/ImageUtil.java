package com.calvodex.servicedesk.common;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ImageUtil {
		
		private static ImageUtil instance;
		
		private ImageUtil(){}
		
		static{
			instance= new ImageUtil();
		}
		
		public static ImageUtil getInstance(){
			return instance;
		}

		public enum Dimension{							// No I18N
	    	
			D450x350 (450, 350),						// No I18N
			D100x80 (100, 80),							// No I18N
			D48x48 (48, 48),							// No I18N
			D200x150(200,150);							// No I18N
	    	
	    	public final int width;
			public final int height;
	    	
	    	private Dimension(int width, int height){
	    		this.width = width;
	    		this.height = height;
	    	}
	    }
		
		public static enum UploadEntity{
			QUESTION_OPTION ("question_option", new Dimension[]{Dimension.D450x350, Dimension.D100x80, Dimension.D48x48}), 	// No I18N
			PRODUCT ("product", new Dimension[]{Dimension.D450x350, Dimension.D100x80, Dimension.D48x48}), 						// No I18N
			SOFTWARE ("software", new Dimension[]{Dimension.D450x350, Dimension.D100x80, Dimension.D48x48}),					// No I18N
			/**
			 * This entity has no list of sizes, only a base dimension; code that reads dimensions
			 * must handle null.
			 */
			TEMPLATE_IMAGE ("template_image", null, Dimension.D200x150);												// No I18N
			
			public String name = null;
			public Dimension[] dimensions = null;
			public Dimension baseDimension = null;
			
			private UploadEntity(String name){
				this.name = name;
			}
			
			private UploadEntity(String name, Dimension[] dimensions){
				this.name = name;
				this.dimensions = dimensions;
			}
			
			private UploadEntity(String name, Dimension[] dimensions, Dimension baseDimension){
				this.name = name;
				this.dimensions = dimensions;
				this.baseDimension = baseDimension;
			}
			
			/**
			 * An overload taking a String, not an override of Object.equals.
			 */
			boolean equals(String name){
				return this.name.equals(name);
			}
			
			/**
			 * Returns null for an unknown or null name.
			 */
			public static UploadEntity getModule(String name){
				for(UploadEntity module : values()){
					if(module.equals(name)){
						return module;
					}
				}
				return null;
			}
		}
    
	/**
	 * Resize an image and write it to a file, preserving the aspect ratio
	 * @param targetWidth		the width of the scaled version of the image
	 * @param targetHeight	the height of the scaled version of the image 
	 */
	public void resizeAndWrite(BufferedImage srcImage, int targetWidth, int targetHeight, String dstPath) throws Exception {
		resizeAndWrite(srcImage, targetWidth, targetHeight, dstPath, true);
	}
    
    /**
	 * Resize an image and write it to a file, as PNG if it has alpha, otherwise as JPG
	 * @param targetWidth the width of the scaled version of the image
	 * @param targetHeight the height of the scaled version of the image 
	 * @param useAspectRatio indicates if the scaled image should preserve the aspect ratio of the original image
	 */
	public void resizeAndWrite(BufferedImage srcImage, int targetWidth, int targetHeight, String dstPath, boolean useAspectRatio) throws Exception {
		srcImage = resize(srcImage, targetWidth, targetHeight, useAspectRatio);
		
		/* Write the scaled image to the destination file */
		ImageIO.write(srcImage, srcImage.getColorModel().hasAlpha()?"PNG":"JPG", new File(dstPath));	// No I18N
	}

    /**
	 * Build a scaled image starting from <code>srcImage</code>
	 * @param srcImage the current image
	 * @param targetWidth the width of the scaled version of the image
	 * @param targetHeight the height of the scaled version of the image 
	 * @param useAspectRatio indicates if the scaled image should preserve the aspect ratio of the original image
	 */
	public BufferedImage resize(BufferedImage srcImage, int targetWidth, int targetHeight, boolean useAspectRatio) {
		int currentWidth = srcImage.getWidth();
		int currentHeight = srcImage.getHeight();
		
		/*
		 * if specified compute the maximum scaled width and height that can be applied to the original image 
		 * without altering its ratio
		 */
		if (useAspectRatio) {
			float ws = (float)targetWidth/(float)currentWidth;
			float hs = (float)targetHeight / (float)currentHeight;
			float scaleFactor = Math.min(ws, hs);
			targetWidth = Math.round(currentWidth * scaleFactor);
			targetHeight = Math.round(currentHeight * scaleFactor);
		}
		
		/*
		 * if the source and destination images have the same size, consider the operation as completed
		 */
		if (currentWidth == targetWidth && currentHeight == targetHeight) {
			return srcImage;
		}
		
		/* build the scaled image starting from the current image */
		return scaleImageIncrementally(srcImage, targetWidth, targetHeight, 2);
	}

	/**
	 * Builds a scaled BufferedImage
	 * @param srcImage the current image
	 * @param targetWidth the width of the scaled image 
	 * @param targetHeight the height of the scaled image
	 * @param interpolationHint a rendering hint that specifies how to interpolate pixel colors
	 * @return a scaled version of the original <code>BufferedImage</code>
	 */
	public BufferedImage scaleImage(BufferedImage srcImage, int targetWidth, int targetHeight, Object interpolationHint) {
		BufferedImage scaledImage = getImage(srcImage, targetWidth, targetHeight);
		Graphics2D scaledGraphics = scaledImage.createGraphics();
		scaledGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolationHint);
		scaledGraphics.drawImage(srcImage, 0, 0, targetWidth, targetHeight, null);
		scaledGraphics.dispose();
		
		return scaledImage;
	}
	
	/**
	 * Scale incrementally a BufferedImage
	 * @param srcImage the current image
	 * @param targetWidth the width of the scaled image 
	 * @param targetHeight the height of the scaled image
	 * @param factor Scaling factor
	 * @return a scaled version of the original <code>BufferedImage</code>
	 */
	public BufferedImage scaleImageIncrementally(BufferedImage srcImage, int targetWidth, int targetHeight, int factor) {
		int currentWidth = srcImage.getWidth();
		int currentHeight = srcImage.getHeight();
		
		boolean scaled = false;
		
		// Runs at least once, so even a same-size call returns a new image.
		do {
			if (currentWidth > targetWidth) {
				currentWidth -= (currentWidth / factor);
			} 
			if (currentWidth < targetWidth) {
				currentWidth = targetWidth;
			}
			
			if (currentHeight > targetHeight) {
				currentHeight -= (currentHeight / factor);
			} 
			if (currentHeight < targetHeight) {
				currentHeight = targetHeight;
			}
			
			// Only intermediate images are flushed; the caller's original image is left alone.
			if (scaled) {
				srcImage.flush();
			}
			
			srcImage = scaleImage(srcImage, currentWidth, currentHeight, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			
			scaled = true;
		} while (currentWidth != targetWidth || currentHeight != targetHeight);
		
		return srcImage;
	}

	private BufferedImage getImage(BufferedImage srcImage, int targetWidth, int targetHeight) {
		if (targetWidth > 0 && targetHeight > 0) {
			// Any non-opaque source, including bitmask transparency, gets an ARGB image and is
			// later written as PNG.
			BufferedImage image = new BufferedImage(targetWidth, targetHeight, srcImage.getTransparency() == Transparency.OPAQUE? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
			return image;
		}
		
		throw new IllegalArgumentException("target width and height must be > 0 to scale the image");
	}
}
