package de.zaldevex.telco.voip.api.utils;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class to load icons from the classpath or the file system.
 * <p>
 * Provides asynchronous and synchronous loading of the resource,
 * stored in a buffer for possible reuse.
 */
public class IconLoader {

    protected static final Log log = LogFactory.getLog(IconLoader.class);

    /**
     * At most 10 background loads run at once. Further ones wait in the pool's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(10);
    /**
     * Keyed by uri. scaledImageCache is keyed by height followed by uri, e.g. "24/a.png".
     */
    private static ConcurrentHashMap<String, ImageIcon> imageCache = new ConcurrentHashMap<String, ImageIcon>();
    private static ConcurrentHashMap<String, ImageIcon> scaledImageCache = new ConcurrentHashMap<String, ImageIcon>();

    /**
     * This method loads an icon asynchronously. Until the image is loaded,
     * the returned iconWrapper shows the default icon.
     *
     * @param uri  the path to the image
     * @param size the required height, or -1 for the original size
     * @return the iconWrapper, which will be replaced with the actual content
     */
    public static ImageIcon loadIconAsync(final String uri, final int size) {
        String uriIntern = uri;
        if (uriIntern == null) {
            uriIntern = "/buttons/empty_1x24.gif";
        }
        // For size 24 and "/a.png" the key is "24/a.png". For size -1 it is "-1/a.png".
        String fullPath = size + uriIntern;
        if (size == -1 && imageCache.containsKey(uriIntern)) {
            return imageCache.get(uriIntern);
        }
        if (scaledImageCache.containsKey(fullPath)) {
            return scaledImageCache.get(fullPath);
        }
        ImageIcon iconWrapper = new ImageIcon();
        // Reference comparison: only the literal assigned above, or an interned equal string,
        // takes the synchronous branch.
        if (uriIntern != "/buttons/empty_1x24.gif") {
            // Show the default icon until the real one has been loaded in the background.
            // Putting it into the cache is sort of misleading, because the default icon is not the real icon.
            iconWrapper.setImage((loadIcon("/buttons/empty_1x24.gif")).getImage());
            // Cached before the load starts, so repeated calls get this same wrapper, which is
            // filled in place once loading ends.
            if (size == -1) {
                imageCache.put(uriIntern, iconWrapper);
            } else {
                scaledImageCache.put(fullPath, iconWrapper);
            }
            // If the pool rejects the task, the wrapper keeps the placeholder and stays cached.
            loadInBackground(iconWrapper, uriIntern, size);
        } else {
            loadIntoIcon(iconWrapper, uriIntern, size);
        }
        return iconWrapper;
    }

    /**
     * Loads the image and fits it to the specified height.
     *
     * @param uri    file path (in a jar) or as a file
     * @param height target size the loaded image should be fitted to
     * @return {@link ImageIcon}
     */
    public static ImageIcon loadIcon(final String uri, final int height) {
        ImageIcon iconWrapper = new ImageIcon();
        String uriIntern = uri;
        if (uriIntern == null) {
            uriIntern = "/buttons/empty_1x24.gif";
        }
        String fullPath = height + uriIntern;
        // Check if we have that exact image.
        if (scaledImageCache.containsKey(fullPath)) {
            // Returns a new icon sharing the cached image, not the cached instance itself.
            iconWrapper.setImage(scaledImageCache.get(fullPath).getImage());
            return iconWrapper;
        }
        // Width follows the aspect ratio: a 48x32 image at height 16 gets width 24. max(1, ...)
        // keeps very narrow images at least 1 pixel wide.
        ImageIcon loadedIcon = new ImageIcon();
        loadIntoIcon(loadedIcon, uriIntern, -1);
        Image img = loadedIcon.getImage();
        int width = img.getWidth(null);
        int imgHeight = img.getHeight(null);

        // Create an image of the target height, keeping the aspect ratio.
        Image scaledImage = img.getScaledInstance(Math.max(1, (int) (width * (height / (double) imgHeight))), height,
                Image.SCALE_SMOOTH);
        ImageIcon scaledIcon = new ImageIcon(scaledImage);
        scaledImageCache.put(fullPath, scaledIcon);
        return scaledIcon;
    }

    /**
     * Loads the image in its original size.
     *
     * @param uri file path (in a jar) or as a file
     * @return {@link ImageIcon}
     */
    public static ImageIcon loadIcon(String uri) {
        if (uri == null) {
            uri = "/buttons/empty_1x24.gif";
        }
        // use the image from the buffer, if already loaded
        if (imageCache.containsKey(uri)) {
            // The shared cached instance is returned. Changes to it affect every caller.
            return imageCache.get(uri);
        }

        ImageIcon iconWrapper = new ImageIcon();
        // Both branches load synchronously. loadIntoIcon stores the result in imageCache.
        if (uri != "/buttons/empty_1x24.gif") {
            loadIntoIcon(iconWrapper, uri, -1);
        } else {
            loadIntoIcon(iconWrapper, uri, -1);
        }
        return iconWrapper;
    }

    /**
     * Load the image of the given size in a background thread and store it into the given icon.
     *
     * @param iconWrapper the icon to contain the image
     */
    private static void loadInBackground(final ImageIcon iconWrapper, final String uri, final int size) {
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadIntoIcon(iconWrapper, uri, size);
                    } catch (RuntimeException e) {
                        log.warn("loadIconAsync could not load " + uri, e);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            log.warn("loadIconAsync could not be started", e);
        }
    }

    /**
     * @param iconWrapper will be filled with the loaded and resized image
     * @param uri         the path to the image
     * @param size        the iconTarget size
     */
    static void loadIntoIcon(ImageIcon iconWrapper, String uri, int size) {
        BufferedImage originalImage = actualLoadImage(uri);
        ImageProducer img;
        if (originalImage.getColorModel().hasAlpha()) {
            img = originalImage.getSource();
        } else {
            TransparencyFilter filter = new TransparencyFilter(originalImage.getRGB(0, 0));
            img = new FilteredImageSource(originalImage.getSource(), filter);
        }
        Image transparentImage = Toolkit.getDefaultToolkit().createImage(img);
        ImageIcon icon = new ImageIcon(transparentImage);
        // The original-size image is cached under the plain uri even when a scaled size is
        // requested.
        imageCache.put(uri, icon);
        if (size != -1) {
            int width = originalImage.getWidth(null);
            int imgHeight = originalImage.getHeight(null);

            // Create an image of the target height, keeping the aspect ratio.
            Image scaledImage = transparentImage.getScaledInstance(Math.max(1, (int) (width * (size / (double) imgHeight))),
                    size, Image.SCALE_SMOOTH);
            icon = new ImageIcon(scaledImage);
            scaledImageCache.put(size + uri, icon);
        }
        // Updates the wrapper in place, so icons already handed out show the new image, possibly
        // from a pool thread.
        iconWrapper.setImage(icon.getImage());
    }

    /**
     * Load the image without resizing it.
     *
     * @param uri
     * @return The original image in BufferedImage format
     */
    public static BufferedImage actualLoadImage(String uri) {
        BufferedImage originalImage;
        try {
            // Lookup order: classpath, then file system, then one retry with "." prepended, e.g.
            // "/img/a.png" becomes "./img/a.png". The startsWith(".") check stops a second retry.
            URL imageUrl = IconLoader.class.getResource(uri);
            if (imageUrl == null) {
                File file = new File(uri);
                if (file.exists()) {
                    originalImage = ImageIO.read(file);
                } else {
                    if (uri.startsWith(".")) {
                        throw new IllegalArgumentException("Image not found:" + uri);
                    } else {
                        // Retry with a . prepended
                        return (actualLoadImage("." + uri));
                    }
                }
            } else {
                originalImage = ImageIO.read(imageUrl);
            }
        } catch (IOException e) {
            // I/O failures are turned into an unchecked IllegalArgumentException, so callers are
            // not forced to catch them.
            throw new IllegalArgumentException();
        }
        return originalImage;
    }

    static class TransparencyFilter extends RGBImageFilter {
        private int transparentRgb;

        TransparencyFilter(int transColor) {
            // Alpha bits are forced on so only RGB is compared, e.g. 0x00123456 becomes
            // 0xFF123456.
            transparentRgb = transColor | 0xFF000000;
        }

        /**
         * Pixels matching the key color in RGB get alpha 0: with key 0xFF123456, pixel 0x80123456
         * becomes 0x00123456.
         */
        @Override
        public final int filterRGB(int x, int y, int rgb) {
            // is the current color, disregarding alpha, equal to the transparentRgb color?
            if ((rgb | 0xFF000000) == transparentRgb)
                return 0x00FFFFFF & rgb; // return the color with full transparency
            return rgb;
        }
    }
}
