/*
 * Resizes uploaded images and manages their files on disk for a few kinds of uploaded entity.
 * Uploads are first stored under a per-user inline directory of the web content path.
 * handleUploadedImages compares the old and new comma-separated name lists. It then moves the
 * added images, with their pre-scaled size variants, into a per-portal, per-entity directory under
 * the root dir, and deletes the removed ones or the whole directory. Every file path built from a
 * name is checked with isInDirectory before it is renamed or deleted. Resizing scales to fit a
 * target box while keeping the aspect ratio, halving in steps, and writes PNG or JPG according to
 * alpha.
 */
package com.calvodex.servicedesk.common;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

public class ImageUtil {
	
	/**
	 * Eagerly built singleton; the class keeps no per-call state, so one instance serves all
	 * callers.
	 */
	private static ImageUtil instance = new ImageUtil();
	
	private ImageUtil() {
	}
	
	public static ImageUtil getInstance() {
		return instance;
	}
	
	/**
	 * Target boxes for variants; the width and height are also embedded in variant file names as
	 * name_WxH.ext.
	 */
	public static enum Dimension {
		D450x350 (450, 350),
		D100x80 (100, 80),
		D48x48 (48, 48),
		D200x150 (200, 150)
		;
		
		public final int width;
		public final int height;
		
		Dimension(int w, int h) {
			this.width = w;
			this.height = h;
		}
	}
	
	public static enum ImageOperation {
		SCALE,
		SCALE_REPLACE_ORIGINAL
	}
	
	/**
	 * Entities built with an array get dimensions and leave dimension null; the single-value ones
	 * get dimension and leave dimensions null. moveOptionImages and deleteOptionImages read
	 * dimensions.
	 */
	public static enum UploadEntity {
		
		QUESTION_OPTION("question_option", new Dimension[] {Dimension.D450x350, Dimension.D100x80, Dimension.D48x48}, ImageOperation.SCALE),
		PRODUCT("product", new Dimension[] {Dimension.D450x350, Dimension.D100x80, Dimension.D48x48}, ImageOperation.SCALE),
		SOFTWARE("software", new Dimension[] {Dimension.D450x350, Dimension.D100x80, Dimension.D48x48}, ImageOperation.SCALE),
		TEMPLATE_IMAGE("template_image", Dimension.D200x150, ImageOperation.SCALE_REPLACE_ORIGINAL),
		SERVICE_CATEGORY("service_category", Dimension.D200x150, ImageOperation.SCALE_REPLACE_ORIGINAL),
		;
		
		/**
		 * Used both as a directory segment on disk and in web paths, and as the lookup key for
		 * getModule.
		 */
		public String name = null;
		public ImageOperation imageOp = null;
		public Dimension[] dimensions = null;
		public Dimension dimension = null;
		
		private UploadEntity(String name) {
			this.name = name;
		}
		
		private UploadEntity(String name, Dimension[] dimensions, ImageOperation imageOp) {
			this.name = name;
			this.dimensions = dimensions;
			this.imageOp = imageOp;
		}
		
		private UploadEntity(String name, Dimension dimension, ImageOperation imageOp) {
			this.name = name;
			this.dimension = dimension;
			this.imageOp = imageOp;
		}

		/**
		 * An overload, not Object.equals: compares the given string with this constant's name
		 * field, case-sensitively.
		 */
		boolean equals(String name) {
			return this.name.equals(name);
		}
		
		/**
		 * Linear search over all constants; returns null when no name matches, so callers must
		 * handle null.
		 */
		public static UploadEntity getModule(String name) {
			for(UploadEntity module: UploadEntity.values()) {
				if(module.equals(name)) {
					return module;
				}
			}
			return null;
		}
	} 
	
	public void resizeAndWrite(BufferedImage srcImage, int targetWidth, int targetHeight, String dstPath) throws Exception {
		resizeAndWrite(srcImage,targetWidth,targetHeight,dstPath, true);
	}
	
	public void resizeAndWrite(BufferedImage srcImage, int targetWidth, int targetHeight, String dstPath, boolean useAspectRatio) throws Exception {
		srcImage = resize(srcImage, targetWidth, targetHeight, useAspectRatio);

		// Images with an alpha channel are written as PNG to keep transparency; opaque ones as
		// JPG.
		ImageIO.write(srcImage, (srcImage.getColorModel().hasAlpha()? "PNG" : "JPG"), new File(dstPath));
	}
	
	public BufferedImage resize(BufferedImage srcImage, int targetWidth, int targetHeight, boolean useAspectRatio) {
		int currentWidth = srcImage.getWidth();
		int currentHeight = srcImage.getHeight();
		// Fits inside the box using the smaller scale factor. Example: 800x600 into 450x350 gives
		// ws 0.5625, hs 0.583, scale 0.5625, so 450x338 (337.5 rounds up). The same math also
		// enlarges small images.
		if(useAspectRatio) {
			float ws = targetWidth/(float)currentWidth;
			float hs = targetHeight/(float)currentHeight;
			float scaleFactor = Math.min(ws, hs);
			targetWidth = Math.round(currentWidth*scaleFactor);
			targetHeight = Math.round(currentHeight*scaleFactor);
		}
		// Returns the caller's own image without copying when no size change is needed.
		if (currentWidth == targetWidth && currentHeight == targetHeight) {
			return srcImage;
		}
		else {
			return scaleImageIncrementally(srcImage, targetWidth,  targetHeight, 2);
		}
	}
	
	private BufferedImage scaleImage(BufferedImage srcImage, int targetWidth, int targetHeight, Object interpolationHint) {
		BufferedImage scaledImage = getImage(srcImage, targetWidth, targetHeight);
        Graphics2D scaledGraphics = scaledImage.createGraphics();
        scaledGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolationHint);
        scaledGraphics.drawImage(srcImage, 0, 0, targetWidth, targetHeight, null);
        scaledGraphics.dispose();
		return scaledImage;
	}
	
	// Shrinks the image in steps (by 1/factor each pass) until the target size is reached
	private BufferedImage scaleImageIncrementally(BufferedImage srcImage, int targetWidth, int targetHeight, int factor) {
		int currentWidth = srcImage.getWidth();
		int currentHeight = srcImage.getHeight();
		boolean scaled = false;
		do {
			// Each dimension halves (factor 2) until the next halving would pass the target, then
			// snaps to it. Example: 2000x1500 to 450x338 goes 1000x750, 500x375, then 450x338 in
			// three passes. An enlargement snaps in a single pass.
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

            // Flushes only intermediate images this loop created, never the caller's source from
            // the first pass.
            if (scaled) {
                srcImage.flush();
            }

            srcImage = scaleImage(srcImage, currentWidth, currentHeight, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

            scaled = true;
		} while (currentWidth != targetWidth
                    || currentHeight != targetHeight);
		return srcImage;
	}
	
	private BufferedImage getImage(BufferedImage srcImage, int targetWidth, int targetHeight) {
		if (targetWidth > 0 && targetHeight > 0) {
			// Opaque sources get RGB and others ARGB, so transparency survives each pass and later
			// selects PNG in resizeAndWrite.
			BufferedImage image = new BufferedImage(targetWidth, targetHeight, (srcImage
                            .getTransparency() == Transparency.OPAQUE) ? BufferedImage.TYPE_INT_RGB
                            : BufferedImage.TYPE_INT_ARGB);
			return image;
		} else {
			// Rejects zero or negative targets before any drawing is done.
			throw new IllegalArgumentException("target width and height must be > 0 to scale the image");
		}
	}
	
	public void moveOptionImages(Long optionId, JSONArray images, UploadEntity imageEntity, Long userId) throws Exception {
		String separator = File.separator;
		Long portalId = MDHThreadLocal.getHelpdesk();
		// Uploads are read from the per-user inline folder and moved to the per-portal,
		// per-entity, per-id folder that getImagesURIFromName points at.
		String source = ServiceDeskUtil.webContenPath+"inline"+separator+imageEntity.name+separator+userId.toString();
		String target = SDDataManager.getInstance().getRootDir()+"custom"+separator+portalId+separator+imageEntity.name+separator+optionId.toString();
		
		File targetDir = new File(target);
		if(!targetDir.exists()) {
			targetDir.mkdirs();
		}
		File sourceDir = new File(source);
		
		for(int i = 0; i < images.length(); i++) {
			String imageName = images.getString(i);
			// Entries may be full paths or URLs; only the part after the last slash is used as the
			// file name.
			imageName = imageName.substring(imageName.lastIndexOf("/")+1, imageName.length());
			File srcImage = new File (source+File.separator+imageName);
			
			// The original is handled only if it exists inside the inline folder; isInDirectory
			// keeps a name containing ".." from resolving elsewhere.
			if(isInDirectory(sourceDir, srcImage) && srcImage.exists()) {
				// The name must contain a dot; without one, substring(0, -1) throws.
				int index = imageName.lastIndexOf(".");
				String name = imageName.substring(0, index);
				String extension = imageName.substring(index + 1, imageName.length());
				File targetImage = new File (target+File.separator+imageName);
				if(isInDirectory(targetDir, targetImage)) {
					srcImage.renameTo(targetImage);
				}
				
				// Moves each pre-scaled variant, for example photo_450x350.png, photo_100x80.png
				// and photo_48x48.png for PRODUCT. A variant that is missing just makes renameTo
				// return false.
				for(int j = 0; j< imageEntity.dimensions.length; j++) {
					int width = imageEntity.dimensions[j].width;
					int height = imageEntity.dimensions[j].height;
					srcImage = new File(source+File.separator+name+"_"+width+"x"+height+"."+extension);
					targetImage = new File (target+File.separator+name+"_"+width+"x"+height+"."+extension);
					if(isInDirectory(sourceDir, srcImage) && isInDirectory(targetDir, targetImage)) {
						srcImage.renameTo(targetImage);
					}
				}
			}
		}
	}
	
	private static boolean isInDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator stops a sibling such as /x/ab from matching base /x/a. Canonical
		// paths resolve "..", so /x/a/../b is caught.
		if(!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Deletes each named image and its size variants from the entity's folder; files that are not
	 * there make delete return false. Each name must contain a dot.
	 */
	public void deleteOptionImages(Long optionId, List<String> images, UploadEntity imageEntity) throws Exception {
		String separator = File.separator;
		Long portalId = MDHThreadLocal.getHelpdesk();
		String target = SDDataManager.getInstance().getRootDir()+"custom"+separator+portalId+separator+imageEntity.name+separator+optionId.toString();
		File targetDir = new File(target);
		
		for(int i = 0; i < images.size(); i++) {
			String imageName = images.get(i);
			int index = imageName.lastIndexOf(".");
			String name = imageName.substring(0, index);
			String extension = imageName.substring(index + 1, imageName.length());
			File targetImage = new File (target+File.separator+imageName);
			if(isInDirectory(targetDir, targetImage)) {
				targetImage.delete();
			}
			
			for(int j = 0; j< imageEntity.dimensions.length; j++) {
				int width = imageEntity.dimensions[j].width;
				int height = imageEntity.dimensions[j].height;
				targetImage = new File (target+File.separator+name+"_"+width+"x"+height+"."+extension);
				if(isInDirectory(targetDir, targetImage)) {
					targetImage.delete();
				}
			}
		}
	}
	
	public void deleteOptionImageDirectory(String directory) throws Exception {
		File dirFile = new File(directory);
		if(dirFile.exists()) {
			// Removes the folder and everything inside it; a missing folder is a no-op.
			FileUtils.deleteDirectory(dirFile);
		}
	}
	
	public void handleUploadedImages(Long entityId, UploadEntity uploadEntity, String oldImages, String newImages ) throws Exception {
		// When both lists are null nothing happens. New images with no old ones are all moved in;
		// old images with no new ones remove the entity's whole folder.
		if(oldImages == null) {
			if(newImages != null) {
				String[] imagesArray = newImages.split(",");
				JSONArray imagesJSONArray = new JSONArray();
				for(int i = 0; i < imagesArray.length; i++) {
					imagesJSONArray.put(imagesArray[i]);
				}
				moveOptionImages(entityId, imagesJSONArray, uploadEntity, ServiceDeskUtil.getInstance().getUserId());
			}
		} else if(newImages == null) {
			String directory = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+MDHThreadLocal.getHelpdesk()+File.separator+uploadEntity.name+File.separator+entityId.toString();
			deleteOptionImageDirectory(directory);
		} else {
			// Example: old "a.png,b.png" and new "b.png,c.png" move c.png in and delete a.png,
			// while b.png stays. Names are compared as exact strings, without trimming.
			String[] oldImagesArray = oldImages.split(",");
			String[] newImagesArray = newImages.split(",");
			ArrayList<String> oldImagesList = new ArrayList<String>();
			ArrayList<String> imagesToBeAdded = new ArrayList<String>();
			ArrayList<String> imagesToBeRemoved = new ArrayList<String>();
			
			for(int i = 0; i < oldImagesArray.length; i++) {
				oldImagesList.add(oldImagesArray[i]);
				imagesToBeRemoved.add(oldImagesArray[i]);
			}
			
			for(int i = 0; i < newImagesArray.length; i++) {
				if(oldImagesList.contains(newImagesArray[i])) {
					imagesToBeRemoved.remove(newImagesArray[i]);
				} else {
					imagesToBeAdded.add(newImagesArray[i]);
				}
			}
			
			if(!imagesToBeAdded.isEmpty()) {
				moveOptionImages(entityId, new JSONArray(imagesToBeAdded), uploadEntity, ServiceDeskUtil.getInstance().getUserId());
			}
			
			if(!imagesToBeRemoved.isEmpty()) {
				deleteOptionImages(entityId, imagesToBeRemoved, uploadEntity);
			}
		}
	}
	
	public void removeImageDirectory(Long[] entityIds, UploadEntity uploadEntity) throws Exception {
		for(int i = 0; i < entityIds.length; i ++) {
			// The folder path is built as in handleUploadedImages, using the portal from
			// MDHThreadLocal; each id loses its whole folder.
			String directory = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+MDHThreadLocal.getHelpdesk()+File.separator+uploadEntity.name+File.separator+entityIds[i].toString();
			deleteOptionImageDirectory(directory);
		}
	}
	
	public String getImageNamesFromImgPath(String imagesStr) throws Exception
	{
		// Example: "/inline/product/5/a.png, b.png" becomes "a.png,b.png", because each entry is
		// trimmed and cut after its last slash. Null input gives null.
		String toRet = null;
		if(imagesStr == null)
		{
			return null;
		}
		else
		{
			String images[] = imagesStr.split(",");
			for(int i=0;i<images.length;i++)
			{
				String image = images[i];
				image = image.trim();
				String imageName = image.substring(image.lastIndexOf("/")+1, image.length());
				toRet = (toRet == null) ? imageName : toRet+","+imageName;
			}
		}
		return toRet;
	}
	
	public String getImagesURIFromName(UploadEntity imagesEntity, String images, Long optionId){
		String toRet = null;
		if(images != null){
			Long portalId = MDHThreadLocal.getHelpdesk();
			// Example: images "a.png,b.png" with optionId 7 give
			// "/custom/<portal>/product/7/a.png,/custom/<portal>/product/7/b.png" for PRODUCT.
			// Entries are not trimmed, and null images give null.
			String imgWebPath = "/custom/"+portalId+"/"+imagesEntity.name+"/"+optionId.toString()+"/";
			String[] imagesArr = images.split(",");
			for(int i=0;i<imagesArr.length;i++){
				String imageURI = imgWebPath+imagesArr[i];
				toRet = (toRet == null) ? imageURI : toRet+","+imageURI;
			}
		}
		return toRet;
	}
}
