/*
 * Scales uploaded images and moves, deletes and builds web paths for their files under a
 * per-portal custom directory. One shared instance holds customDir, built from the server.dir
 * system property. Every path method joins it with the current helpdesk id from MDHThreadLocal,
 * the upload entity's name and an entity id. handleUploadedImages compares old and new
 * comma-separated name lists and dispatches to moveOptionImages, deleteOptionImages or
 * deleteOptionImageDirectory. resize and resizeAndWrite scale an image in bicubic steps, keeping
 * the aspect ratio by default.
 */
package com.calvodex.servicedesk.common;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

public class ImageUtil {

	private static ImageUtil instance = new ImageUtil();
	/**
	 * Ends with a separator, so a portal id can be appended directly; deleteOptionImageDirectory
	 * also uses it as the prefix a path must start with.
	 */
	private String customDir = System.getProperty("server.dir") + File.separator + "custom" + File.separator;

	private ImageUtil() {

	}

	public static ImageUtil getInstance() {
		return instance;
	}

	/**
	 * Fixed width and height pairs; moved and deleted thumbnails get a "_WxH" suffix taken from
	 * them.
	 */
	public enum Dimension {

		D450x350(450, 350),
		D100x80(100, 80),
		D48x48(48, 48),
		D200x150(200, 150),
		D120x120(120, 120),
		D50x50(50, 50);

		public final int width;
		public final int height;

		Dimension(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	public enum ImageOperation {
		SCALE,SCALE_REPLACE_ORIGINAL
	}

	/**
	 * The name is used as a folder segment on disk and in web paths. Each constant sets either the
	 * dimensions array or the single dimension, and the other stays null.
	 */
	public enum UploadEntity {

		QUESTION_OPTION("question_option", new Dimension[] {Dimension.D450x350, Dimension.D100x80, Dimension.D48x48}, ImageOperation.SCALE),
		ORGUSER("orguser", new Dimension[] {Dimension.D120x120, Dimension.D50x50, }, ImageOperation.SCALE),
		user("user", new Dimension[] {Dimension.D120x120, Dimension.D50x50}, ImageOperation.SCALE),
        technician("technician", new Dimension[] {Dimension.D120x120, Dimension.D50x50}, ImageOperation.SCALE),
		PRODUCT("product", new Dimension[] {Dimension.D450x350, Dimension.D100x80, Dimension.D48x48}, ImageOperation.SCALE),
		SOFTWARE("software", new Dimension[] {Dimension.D450x350, Dimension.D100x80, Dimension.D48x48}, ImageOperation.SCALE),
		TEMPLATE_IMAGE("template_image", Dimension.D200x150, ImageOperation.SCALE_REPLACE_ORIGINAL),
		SERVICE_CATEGORY("service_category", Dimension.D200x150, ImageOperation.SCALE_REPLACE_ORIGINAL),
        PORTAL("portal", new Dimension[] {Dimension.D120x120, Dimension.D50x50}, ImageOperation.SCALE),
		SLIDE_IMAGE("slide_image", Dimension.D450x350, ImageOperation.SCALE_REPLACE_ORIGINAL);

		public String name = null;
		public ImageOperation imageOp = null;
		public Dimension[] dimensions = null;
		public Dimension dimension = null;

		UploadEntity(String name) {
			this.name = name;
		}

		UploadEntity(String name, Dimension[] dimensions, ImageOperation imageOp) {
			this.name = name;
			this.dimensions = dimensions;
			this.imageOp = imageOp;
		}

		UploadEntity(String name, Dimension dimension, ImageOperation imageOp) {
			this.name = name;
			this.dimension = dimension;
			this.imageOp = imageOp;
		}

		/**
		 * An overload, not an override of Object.equals; it matches the folder name exactly and
		 * case-sensitively.
		 */
		boolean equals(String name) {
			return this.name.equals(name);
		}

		/**
		 * Linear scan over the constants; returns null when nothing matches, so "Product" does not
		 * find PRODUCT.
		 */
		public static UploadEntity getModule(String name) {
			for (UploadEntity module : values()) {
				if (module.equals(name)) {
					return module;
				}
			}
			return null;
		}
	}

	/**
	 * Keeps the aspect ratio by default.
	 */
	public void resizeAndWrite(BufferedImage srcImage, int targetWidth, int targetHeight, String dstPath) throws Exception {
		resizeAndWrite(srcImage, targetWidth, targetHeight, dstPath, true);
	}

	/**
	 * The format follows the resized image: PNG when its color model has alpha, otherwise JPG;
	 * dstPath is overwritten.
	 */
	public void resizeAndWrite(BufferedImage srcImage, int targetWidth, int targetHeight, String dstPath, boolean useAspectRatio) throws Exception {
		srcImage = resize(srcImage, targetWidth, targetHeight, useAspectRatio);
		ImageIO.write(srcImage, (srcImage.getColorModel().hasAlpha() ? "PNG" : "JPG"), new File(dstPath));
	}

	/**
	 * With aspect ratio on, both sides are scaled by the smaller ratio, so the result fits inside
	 * the target box. Example: 800x400 into 120x120 gives ws 0.15 and hs 0.3, so the result is
	 * 120x60. When no change is needed, the same instance is returned, not a copy.
	 */
	public BufferedImage resize(BufferedImage srcImage, int targetWidth, int targetHeight, boolean useAspectRatio) {
		int currentWidth = srcImage.getWidth();
		int currentHeight = srcImage.getHeight();

		if (useAspectRatio) {
			float ws = (float) targetWidth / currentWidth;
			float hs = (float) targetHeight / currentHeight;
			float scaleFactor = Math.min(ws, hs);
			targetWidth = Math.round(currentWidth * scaleFactor);
			targetHeight = Math.round(currentHeight * scaleFactor);
		}

		if (currentWidth == targetWidth && currentHeight == targetHeight) {
			return srcImage;
		}

		return scaleImageIncrementally(srcImage, targetWidth, targetHeight, 2);
	}

	/**
	 * Draws the whole source stretched into a new image of the target size using the given
	 * interpolation hint.
	 */
	private BufferedImage scaleImage(BufferedImage srcImage, int targetWidth, int targetHeight, Object interpolationHint) {
		BufferedImage scaledImage = getImage(srcImage, targetWidth, targetHeight);
		Graphics2D scaledGraphics = scaledImage.createGraphics();
		scaledGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolationHint);
		scaledGraphics.drawImage(srcImage, 0, 0, targetWidth, targetHeight, null);
		scaledGraphics.dispose();
		return scaledImage;
	}

	/**
	 * Each pass takes away currentWidth/factor (integer division) from each side still above its
	 * target and clamps at the target. A side below its target jumps to it in the first pass.
	 * Example: 800x400 to 120x60 with factor 2 goes 400x200, then 200x100, then 120x60, so three
	 * draws. The loop always draws at least once.
	 */
	private BufferedImage scaleImageIncrementally(BufferedImage srcImage, int targetWidth, int targetHeight, int factor) {
		int currentWidth = srcImage.getWidth();
		int currentHeight = srcImage.getHeight();
		boolean scaled = false;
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

			// Only intermediate images are flushed; on the first pass srcImage is still the
			// caller's image, which is left untouched.
			if (scaled) {
				srcImage.flush();
			}

			srcImage = scaleImage(srcImage, currentWidth, currentHeight, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			scaled = true;
		} while (currentWidth != targetWidth || currentHeight != targetHeight);

		return srcImage;
	}

	/**
	 * Opaque sources get an RGB buffer and others get ARGB, so transparency survives. A side that
	 * rounds to zero, for example 1000x1 scaled by 0.1, throws here.
	 */
	private BufferedImage getImage(BufferedImage srcImage, int targetWidth, int targetHeight) {
		if (targetWidth > 0 && targetHeight > 0) {
			BufferedImage image = new BufferedImage(targetWidth, targetHeight, srcImage.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
			return image;
		}
		throw new IllegalArgumentException("target width and height must be > 0 to scale the image");
	}


	/**
	 * Moves files from the uploading user's inline folder to customDir/portal/entity/optionId,
	 * creating the target folder first. Names that do not exist in the source folder are skipped.
	 */
	public void moveOptionImages(Long optionId, JSONArray images, UploadEntity imageEntity, Long userId) throws Exception {
		String separator = File.separator;
		Long portalId = MDHThreadLocal.getHelpdesk();

		String source = ServiceDeskUtil.webContenPath + "inline" + separator + imageEntity.name + separator + userId.toString();
		String target = customDir + portalId + separator + imageEntity.name + separator + optionId.toString();

		File targetDir = new File(target);
		if (!targetDir.exists()) {
			targetDir.mkdirs();
		}
		for (int i = 0; i < images.length(); ++i) {
			String imageName = images.getString(i);
			// Keeps only the part after the last "/" or "\", so "a/b\c.png" becomes "c.png".
			imageName = imageName.substring(Math.max(imageName.lastIndexOf("/"), imageName.lastIndexOf("\\")) + 1, imageName.length());
			imageName = SecurityUtil.getInstance().removeDirectoryTraversalChars(imageName);
			File srcImage = new File(source + File.separator + imageName);
			if (srcImage.exists()) {
				// Splits at the last dot: "photo.v2.png" gives name "photo.v2" and extension
				// "png". Its thumbnails are then looked up as "photo.v2_120x120.png" and so on.
				int index = imageName.lastIndexOf(".");
				String name = imageName.substring(0, index);
				String extension = imageName.substring(index + 1, imageName.length());
				File targetImage = new File(target + File.separator + imageName);
				srcImage.renameTo(targetImage);
				for (int j = 0; j < imageEntity.dimensions.length; ++j) {
					int width = imageEntity.dimensions[j].width;
					int height = imageEntity.dimensions[j].height;
					srcImage = new File(source + File.separator + name + "_" + width + "x" + height + "." + extension);
					targetImage = new File(target + File.separator + name + "_" + width + "x" + height + "." + extension);
					srcImage.renameTo(targetImage);
				}
			}
		}
	}

	/**
	 * Deletes each listed file and its thumbnails in the entity folder. File.delete just returns
	 * false for a missing file, so absent names pass silently. Unlike moveOptionImages, names are
	 * not cut down to their last path segment first.
	 */
	public void deleteOptionImages(Long optionId, List<String> images, UploadEntity imageEntity) throws Exception {
		String separator = File.separator;
		Long portalId = MDHThreadLocal.getHelpdesk();

		String target = customDir + portalId + separator + imageEntity.name + separator + optionId.toString();

		for (int i = 0; i < images.size(); ++i) {
			String imageName = images.get(i);
			imageName = SecurityUtil.getInstance().removeDirectoryTraversalChars(imageName);
			int index = imageName.lastIndexOf(".");
			String name = imageName.substring(0, index);
			String extension = imageName.substring(index + 1, imageName.length());
			File targetImage = new File(target + File.separator + imageName);
			targetImage.delete();
			for (int j = 0; j < imageEntity.dimensions.length; ++j) {
				int width = imageEntity.dimensions[j].width;
				int height = imageEntity.dimensions[j].height;
				targetImage = new File(target + File.separator + name + "_" + width + "x" + height + "." + extension);
				targetImage.delete();
			}
		}
	}
	
	/**
	 * The canonical path resolves ".." and links before the prefix check, so only folders under
	 * customDir are removed. A path that does not exist is ignored.
	 */
	public void deleteOptionImageDirectory(String directory) throws Exception {
		File dirFile = new File(directory);
		if (dirFile.exists()) {
			if (dirFile.getCanonicalPath().startsWith(customDir)) {
				FileUtils.deleteDirectory(dirFile);
			}
		}
	}


	/**
	 * A null oldImages means only additions; a null newImages means the whole entity folder is
	 * removed. When both are null, nothing happens.
	 */
	public void handleUploadedImages(Long entityId, ImageUtil.UploadEntity uploadEntity, String oldImages, String newImages) throws Exception {

		// Scenario 1: Adding images for new options/Update questionOption with new images
		if (oldImages == null) {
			if (newImages != null) {
				String[] imagesArray = newImages.split(",");
				JSONArray imagesJSONArray = new JSONArray();
				for (int i = 0; i < imagesArray.length; i++) {
					imagesJSONArray.put(imagesArray[i]);
				}
				ImageUtil.getInstance().moveOptionImages(entityId, imagesJSONArray, uploadEntity, ServiceDeskUtil.getInstance().getUserId());
			}
		}
		// Scenario 2: Deleting entity images
		else if (newImages == null) {
			String directory = customDir + MDHThreadLocal.getHelpdesk() + File.separator + uploadEntity.name + File.separator + entityId;
			ImageUtil.getInstance().deleteOptionImageDirectory(directory);
		}
		// Scenario 3: Adding and removing some images
		else {
			// Example: old "a.png,b.png" and new "b.png,c.png" move c.png and delete a.png. Names
			// are compared exactly, so " b.png" counts as new. A duplicate old name is only
			// removed from the delete list once per matching new name.
			String[] oldImagesArray = oldImages.split(",");
			String[] newImagesArray = newImages.split(",");
			ArrayList<String> oldImagesList = new ArrayList<>();
			ArrayList<String> imagesToBeAdded = new ArrayList<>();
			ArrayList<String> imagesToBeRemoved = new ArrayList<>();

			// Make a copy of the old images
			for (int i = 0; i < oldImagesArray.length; ++i) {
				oldImagesList.add(oldImagesArray[i]);
				imagesToBeRemoved.add(oldImagesArray[i]);
			}
			// Identify image names to be added and removed
			for (int i = 0; i < newImagesArray.length; ++i) {
				if(oldImagesList.contains(newImagesArray[i])) {
					imagesToBeRemoved.remove(newImagesArray[i]);
				}
				else {
					imagesToBeAdded.add(newImagesArray[i]);
				}
			}
			if (!imagesToBeAdded.isEmpty()) {
				ImageUtil.getInstance().moveOptionImages(entityId, new JSONArray(imagesToBeAdded), uploadEntity, ServiceDeskUtil.getInstance().getUserId());
			}
			if (!imagesToBeRemoved.isEmpty()) {
				ImageUtil.getInstance().deleteOptionImages(entityId, imagesToBeRemoved, uploadEntity);
			}
		}
	}

        /**
         * Removes each id's entity folder for the current portal, with the same customDir prefix
         * check.
         */
        public void removeImageDirectory(Long[] ids, UploadEntity uploadEntity) throws Exception {
		for (int i=0;i<ids.length;i++) {
			String directory = customDir+MDHThreadLocal.getHelpdesk()+File.separator+uploadEntity.name+File.separator+ids[i];
			ImageUtil.getInstance().deleteOptionImageDirectory(directory);
		}
	}

	/**
	 * Trims each path and keeps the text after its last "/", then joins the results with commas.
	 * Example: "/custom/1/product/5/x.png" gives "x.png". Returns null for a null or empty array.
	 */
	public String getImageNamesFromImgPath(String[] imagesStr) throws Exception {
		String toRet = null;
		if (imagesStr != null) {
			for (int i = 0; i < imagesStr.length; ++i) {
				String image = imagesStr[i];
				image = image.trim();
				String imageName = image.substring(image.lastIndexOf("/") + 1, image.length());
				toRet = toRet == null ? imageName : toRet + "," + imageName;
			}
		}
		return toRet;
	}

	/**
	 * Builds the web path for each comma-separated name. With portal 7 and optionId 5,
	 * "x.png,y.png" becomes "/custom/7/product/5/x.png,/custom/7/product/5/y.png" for PRODUCT.
	 * Returns null when images is null.
	 */
	public String getImagesURIFromName(ImageUtil.UploadEntity imagesEntity, String images, Long optionId) {
		String toRet = null;
		if (images != null) {
			Long portalId = MDHThreadLocal.getHelpdesk();
			String imgWebPath = "/custom/" + portalId + "/" + imagesEntity.name + "/" + optionId.toString() + "/";
			String[] imagesArr = images.split(",");
			for (int i = 0; i < imagesArr.length; ++i) {
				String imageURI = imgWebPath + imagesArr[i];
				toRet = toRet == null ? imageURI : toRet + "," + imageURI;
			}
		}
		return toRet;
	}
}
