/*
 * Manages item, shop and order images. It uploads a bitmap as a multipart POST, downloads sized
 * variants into per-category folders under a cache directory, reads and writes those files, and
 * decodes picked photos at reduced size. Uploads and downloads run as AsyncTask subclasses whose
 * results reach listeners on the main thread. A download passes three gates in order before a task
 * is started: a non-empty name, no in-flight task with the same category, name and size, and a
 * short history of recent requests. The task then stays tracked in imageDownloads until its
 * onPostExecute removes it. Local files are named by prefixing the server name with a size letter,
 * so the download, read, save and resize paths share one naming scheme, and init must run before
 * any method that builds a cache path.
 */
package com.taltevik.sale;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

// 图片管理器
public class ImageManager {
    /**
     * Each size except ImageSizeExtraSmall has a file-name prefix below; ImageSizeExtraSmall gets
     * no prefix and no server style, and is the key for 60x60 thumbnails held in the in-memory
     * cache.
     */
    public enum ImageSize {
        ImageSizeExtraSmall,    // 极小(60x60)
        ImageSizeSmall,         // 小
        ImageSizeMedium,        // 中
        ImageSizeLarge,         // 大
        ImageSizeOriginal       // 原始大小
    }

    /**
     * Category names serve both as sub-folder names under the cache directory and as the selector
     * for which Endpoints base URL a download uses.
     */
    public final static String ITEM_IMAGES_CATEGORY = "ItemImages";
    public final static String SHOP_IMAGES_CATEGORY = "ShopImages";
    public final static String ORDER_IMAGES_CATEGORY = "OrderImages";
    /**
     * On-disk name prefixes per size, e.g. a large copy of abc.jpg is stored as l_abc.jpg, while
     * the server is asked for the bare abc.jpg.
     */
    public final static String SMALL_IMAGE_NAME_PREFIX = "s_";
    public final static String MEDIUM_IMAGE_NAME_PREFIX = "m_";
    public final static String LARGE_IMAGE_NAME_PREFIX = "l_";
    public final static String ORIGINAL_IMAGE_NAME_PREFIX = "o_";
    // 上传图片最大为1024000字节
    private static final int MAX_UPLOAD_IMAGE_SIZE = 1024000;

    // image download
    private ArrayList<ImageDownloadTask> imageDownloads;

    // image cache
    private ArrayList<ImageCache> imageCaches;

    // image cache directory, set in init
    private String cacheDirectory;

    /**
     * Shared instance created at class load; the constructor is still public, so any other
     * instance has its own task list, cache and history.
     */
    private static ImageManager ourInstance = new ImageManager();
    /**
     * recentDownloadHistory is declared near allowDownload at the end of the class but must be
     * created here, since allowDownload calls contains on it.
     */
    public ImageManager() {
        imageDownloads = new ArrayList<>();
        imageCaches = new ArrayList<>();
        recentDownloadHistory = new ArrayList<>();
    }
    public static ImageManager getInstance() {
        return ourInstance;
    }

    /**
     * Must be called before any download, local read or save, because getPathByCategory appends
     * the category to this value; the value is not checked here.
     */
    public void init(String _cacheDirectory) {
        cacheDirectory = _cacheDirectory;
    }

    /**
     * Returns cacheDirectory/category, creating the folder on demand; the mkdirs result is not
     * checked, so a folder that could not be made only surfaces as an exception from the later
     * file write.
     */
    private String getPathByCategory(String category) {
        String storePath = cacheDirectory + File.separator + category;
        File appDir = new File(storePath);
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        return storePath;
    }

    // 压缩上传图片，循环方式，设定质量减10，重新生成流
    public static int getCompressQuality(Bitmap bmp) {
        // Compresses the whole bitmap to JPEG at 100, then 90, 80 and so on until the output is
        // under MAX_UPLOAD_IMAGE_SIZE, returning the first quality that fits. For example, 1.4 MB
        // at 100 and 0.95 MB at 90 gives 90. The caller compresses again at that quality, so the
        // bitmap is encoded at least twice.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.toByteArray().length >= MAX_UPLOAD_IMAGE_SIZE) {
            baos = new ByteArrayOutputStream();
            quality -= 10;
            // 重新压缩，ByteArrayOutputStream会被初始化
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        return quality;
    }

    /**
     * Called from onPostExecute on the main thread with the name passed to uploadImage and the
     * server's response body, or an empty string when anything in the upload failed.
     */
    public interface ImageUploadListener {
        void onComplete(String imageId, String responseText);
    }
    /**
     * Builds a multipart/form-data body by hand: one text part per parameter, then one file part
     * holding the JPEG, closed by the boundary followed by two hyphens.
     */
    public class ImageUploadTask extends AsyncTask<Void, Integer, String> {
        private String crlf = "\r\n";
        private String twoHyphens = "--";
        /**
         * The boundary appears both in the Content-Type header and between parts, and must be the
         * same string in both places.
         */
        private String boundary = "*****";

        // 上传文件服务器地址
        private String endpointURL;
        /**
         * Text form fields, sent in list order; null means no text parts.
         */
        private ArrayList<Pair<String, String>> parameters;
        // 上传文件params
        private String imageParamName;
        // 上传文件名称
        private String imageName;
        // 上传图片
        private Bitmap imageBitmap;

        private ImageUploadListener listener;

        public ImageUploadTask(String _endpointURL, ArrayList<Pair<String, String>> _parameters, String _imageParamName,
                               String _imageName, Bitmap _imageBitmap, ImageUploadListener _listener) {
            endpointURL = _endpointURL;
            parameters = _parameters;
            imageParamName = _imageParamName;
            imageName = _imageName;
            imageBitmap = _imageBitmap;
            listener = _listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String resText = "";
            HttpURLConnection httpConn = null;
            try {
                URL url = new URL(endpointURL);
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setUseCaches(false);
                httpConn.setDoOutput(true);
                httpConn.setDoInput(true);

                // POST Method
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("Connection", "Keep-Alive");
                httpConn.setRequestProperty("Cache-Control", "no-cache");
                httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);

                // The whole body is written before getInputStream below, which is what sends the
                // request and waits for the reply.
                DataOutputStream request = new DataOutputStream(httpConn.getOutputStream());

                // 添加参数
                if (parameters != null) {
                    for (Pair<String, String> para : parameters) {
                        request.writeBytes(twoHyphens + boundary + crlf);
                        request.writeBytes("Content-Disposition: form-data; name=\"" + para.first + "\"" + crlf);
                        request.writeBytes(crlf);
                        // Values are URL-encoded as UTF-8 before writing, since writeBytes keeps
                        // only the low byte of each char; the receiver therefore sees the encoded
                        // form, e.g. a space as +.
                        request.writeBytes(URLEncoder.encode(para.second, "utf-8") + crlf);
                    }
                }

                // file
                request.writeBytes(twoHyphens + boundary + crlf);
                // Field name and file name go into the part header through writeBytes without
                // encoding; imageName is also the name later reported to the listener.
                request.writeBytes("Content-Disposition: form-data; name=\"" + imageParamName + "\";filename=\"" + imageName + "\"" + crlf);
                request.writeBytes(crlf);
                // 压缩图片
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality is chosen by getCompressQuality so the file part stays under
                // MAX_UPLOAD_IMAGE_SIZE bytes, then the same bitmap is compressed once more to get
                // the bytes to send.
                int quality = getCompressQuality(imageBitmap);
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                request.write(baos.toByteArray());
                request.writeBytes(crlf);
                // Closing delimiter: the boundary with two trailing hyphens ends the multipart
                // body.
                request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

                InputStream responseStream = httpConn.getInputStream();
                StringBuilder responseStrBuilder = new StringBuilder();
                String line;
                BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
                // readLine drops line breaks, so a multi-line response comes back joined into one
                // string.
                while ((line = responseStreamReader.readLine()) != null)
                    responseStrBuilder.append(line);

                resText = responseStrBuilder.toString();

                // The request stream is flushed and closed only after the response is read; the
                // finally block disconnects again, which also covers the error path.
                request.flush();
                request.close();
                httpConn.disconnect();
            } catch (Exception e) {
                // Any failure, including an HTTP error status that makes getInputStream throw,
                // yields an empty response rather than an exception.
                resText = "";
            } finally {
                if (httpConn != null) httpConn.disconnect();
            }
            return resText;
        }

        /**
         * Runs on the main thread; the listener is called for success and failure alike, told
         * apart only by the response text.
         */
        @Override
        protected void onPostExecute(String resText) {
            if (AppGlobal.SHOW_LOG) Log.d("Upload complete", resText);
            listener.onComplete(imageName, resText);
        }
    }
    /**
     * Null or empty names are dropped silently with no listener callback. Unlike downloads,
     * uploads are not tracked or deduplicated: each call starts a new task.
     */
    public void uploadImage(String endpointURL, ArrayList<Pair<String, String>> parameters, String imageParamName, String imageName,
                            Bitmap imageBitmap, ImageUploadListener listener) {
        if (imageName == null || imageName.equals("")) {
            return;
        }
        if (AppGlobal.SHOW_LOG) Log.d("Upload image", imageName);
        ImageUploadTask task = new ImageUploadTask(endpointURL, parameters, imageParamName, imageName, imageBitmap, listener);
        task.execute();
    }

    /**
     * Only called when a task was actually started; requests dropped by the download gates get no
     * callback.
     */
    public interface ImageDownloadListener {
        // result: SUCCESS,ERROR
        void onComplete(String result);
    }

    /**
     * Linear scan of in-flight tasks; a match needs the same category, name and size, so a small
     * and a large copy of one image may download at the same time.
     */
    private boolean downloadExists(String imageCategory, String imageName, ImageSize imageSize) {
        boolean exists = false;
        for (ImageDownloadTask task : imageDownloads) {
            if (task.imageCategory.equals(imageCategory) && task.imageName.equals(imageName) && task.imageSize == imageSize) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Fetches one size of one image into a .tmp file, then renames it to the final name only if
     * the header decodes as an image, so readers of the final path do not see a half-written
     * download.
     */
    public class ImageDownloadTask extends AsyncTask<Void, Void, String> {
        /**
         * Read by downloadExists to find duplicate requests; together they are the task's key.
         */
        public String imageCategory;
        public String imageName;
        public ImageSize imageSize;

        // 存储路径
        private String cachePath;
        private ImageDownloadListener listener;

        public ImageDownloadTask(String _imageCategory, String _imageName, ImageSize _imageSize, String _cachePath,
                                 ImageDownloadListener _listener) {
            imageCategory = _imageCategory;
            imageName = _imageName;
            imageSize = _imageSize;
            cachePath = _cachePath;
            listener = _listener;
        }

        @Override
        protected String doInBackground(Void... aVoids) {
            String result = "ERROR";
            try {
                if (AppGlobal.SHOW_LOG) Log.d("Download image", imageName + ":" + imageSize);
                // This local shadows the field: it becomes the prefixed file name on disk, while
                // this.imageName stays the bare name used in the URL. For ImageSizeMedium and
                // abc.jpg, the file is m_abc.jpg and the URL ends
                // /abc.jpg?x-oss-process=style/mobile-app-medium.
                String imageName = this.imageName;
                // 阿里云图片后缀
                String sizeSuffix = "";
                if (imageSize == ImageSize.ImageSizeSmall) {
                    imageName = SMALL_IMAGE_NAME_PREFIX + this.imageName;
                    sizeSuffix = "?x-oss-process=style/mobile-app-small";
                } else if (imageSize == ImageSize.ImageSizeMedium) {
                    imageName = MEDIUM_IMAGE_NAME_PREFIX + this.imageName;
                    sizeSuffix = "?x-oss-process=style/mobile-app-medium";
                } else if (imageSize == ImageSize.ImageSizeLarge) {
                    imageName = LARGE_IMAGE_NAME_PREFIX + this.imageName;
                    sizeSuffix = "?x-oss-process=style/mobile-app-large";
                } else if (imageSize == ImageSize.ImageSizeOriginal) {
                    // Original gets a prefix but no style suffix, so its URL has no query;
                    // ImageSizeExtraSmall matches no branch and keeps both the bare name and no
                    // suffix.
                    imageName = ORIGINAL_IMAGE_NAME_PREFIX + this.imageName;
                }
                URL imageURL = null;
                // An unknown category leaves imageURL null, nothing is fetched and the result
                // stays ERROR.
                if (imageCategory.equals(ITEM_IMAGES_CATEGORY)) {
                    imageURL = new URL(Endpoints.getInstance().getItemResURL() + "/" + this.imageName + sizeSuffix);
                } else if (imageCategory.equals(SHOP_IMAGES_CATEGORY)) {
                    imageURL = new URL(Endpoints.getInstance().getShopResURL() + "/" + this.imageName + sizeSuffix);
                } else if (imageCategory.equals(ORDER_IMAGES_CATEGORY)) {
                    imageURL = new URL(Endpoints.getInstance().getOrderResURL() + "/" + this.imageName + sizeSuffix);
                }
                if (imageURL != null) {
                    if (AppGlobal.SHOW_LOG) Log.d("Download image url", imageURL.toString());
                    URLConnection conn = imageURL.openConnection();
                    InputStream is = conn.getInputStream();

                    // Downloading to name.tmp leaves any earlier copy at the final path untouched
                    // until the new file has been checked.
                    String tempImagePath = cachePath + File.separator + imageName + ".tmp";
                    String imagePath = cachePath + File.separator + imageName;
                    File tempSaveFile = new File(tempImagePath);
                    OutputStream os = new FileOutputStream(tempSaveFile);
                    byte[] buff = new byte[1024];
                    try {
                        // Cancellation is checked between 1 KB reads; a cancelled task stops early
                        // and skips the check and rename below.
                        while (!isCancelled()) {
                            int readed = is.read(buff);
                            // read returns -1 at end of stream; zero is treated as the end too.
                            if (readed <= 0) {
                                break;
                            }
                            os.write(buff, 0, readed);
                        }
                    } finally {
                        os.close();
                        is.close();
                    }
                    if (!isCancelled()) {
                        // 判断文件是否有效
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        //Returns null, sizes are in the options variable
                        opts.inJustDecodeBounds = true;
                        // Bounds-only decode reads the header without allocating pixels; positive
                        // width and height are taken as the sign that the file is an image.
                        BitmapFactory.decodeFile(tempImagePath, opts);
                        if (opts.outWidth > 0 && opts.outHeight > 0) {
                            File tempFile = new File(tempImagePath);
                            File imageFile = new File(imagePath);
                            if (tempFile.exists()) {
                                tempFile.renameTo(imageFile);
                            }
                            if (AppGlobal.SHOW_LOG) Log.d("Downloaded file", imagePath);
                            result = "SUCCESS";
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Any exception, such as a network error or a malformed URL, leaves result as ERROR.
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (AppGlobal.SHOW_LOG) Log.d("Download complete", imageName + ":" + imageSize);
            // Removing the task here, on the main thread, frees its key in downloadExists; a new
            // request for the same key is still refused by allowDownload until the key leaves the
            // history.
            imageDownloads.remove(this);
            listener.onComplete(result);
        }
    }

    // ItemImages
    public void downloadItemImage(String imageName, ImageSize imageSize, ImageDownloadListener listener) {
        // Gates run in order: empty name, same request already in flight, then allowDownload,
        // which also records the key. A request refused by any gate returns without calling the
        // listener.
        if (imageName == null || imageName.equals("")) {
            return;
        }
        if (downloadExists(ITEM_IMAGES_CATEGORY, imageName, imageSize)) {
            return;
        }

        if (!allowDownload(ITEM_IMAGES_CATEGORY, imageName, imageSize)) {
            return;
        }

        if (AppGlobal.SHOW_LOG) Log.d("Download image", imageName);
        // execute runs before the task is added to imageDownloads; since onPostExecute is posted
        // later to the main thread, the add still precedes the matching remove when this is called
        // from the main thread.
        ImageDownloadTask task = new ImageDownloadTask(ITEM_IMAGES_CATEGORY, imageName, imageSize, getPathByCategory(ITEM_IMAGES_CATEGORY), listener);
        task.execute();
        imageDownloads.add(task);
    }

    // 本地图片
    public Bitmap localItemImageBitmap(String imageName, ImageSize imageSize) {
        if (imageName == null || imageName.equals("")) {
            return null;
        }
        // Same prefix mapping as the download task, so this finds what downloadItemImage stored;
        // ImageSizeExtraSmall looks up the bare name.
        if (imageSize == ImageSize.ImageSizeSmall) {
            imageName = SMALL_IMAGE_NAME_PREFIX + imageName;
        } else if (imageSize == ImageSize.ImageSizeMedium) {
            imageName = MEDIUM_IMAGE_NAME_PREFIX + imageName;
        } else if (imageSize == ImageSize.ImageSizeLarge) {
            imageName = LARGE_IMAGE_NAME_PREFIX + imageName;
        } else if (imageSize == ImageSize.ImageSizeOriginal) {
            imageName = ORIGINAL_IMAGE_NAME_PREFIX + imageName;
        }
        String imagePath = getPathByCategory(ITEM_IMAGES_CATEGORY) + File.separator + imageName;
        // 判断文件是否存在
        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            // Returns null both when the file is missing and when decodeFile cannot decode it; the
            // file is decoded at full size with no sampling.
            return BitmapFactory.decodeFile(imagePath, new BitmapFactory.Options());
        } else {
            return null;
        }
    }

    // 保存本地图片
    public boolean saveLocalItemImageBitmap(String imageName, ImageSize imageSize, Bitmap bitmap) {
        // Writes a JPEG at quality 100 under the prefixed name in the item folder, replacing any
        // existing file; any exception returns false. Unlike the read, an empty name is not
        // rejected here.
        try {
            if (imageSize == ImageSize.ImageSizeSmall) {
                imageName = SMALL_IMAGE_NAME_PREFIX + imageName;
            } else if (imageSize == ImageSize.ImageSizeMedium) {
                imageName = MEDIUM_IMAGE_NAME_PREFIX + imageName;
            } else if (imageSize == ImageSize.ImageSizeLarge) {
                imageName = LARGE_IMAGE_NAME_PREFIX + imageName;
            } else if (imageSize == ImageSize.ImageSizeOriginal) {
                imageName = ORIGINAL_IMAGE_NAME_PREFIX + imageName;
            }
            String imagePath = getPathByCategory(ITEM_IMAGES_CATEGORY) + File.separator + imageName;
            FileOutputStream out = new FileOutputStream(imagePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 本地创建小图,列表图默认宽
    public void createLocalItemImages(String oldImageName, String newImageName) {
        // Derives local small and large copies for newImageName from the original-size file of
        // oldImageName, bounded to 180x560 and 720x2160 with aspect kept. A 1080x1920 original
        // gives a 180x320 small and a 720x1280 large. No medium copy is made, and a missing
        // original writes nothing.
        Bitmap bitmap = localItemImageBitmap(oldImageName, ImageSize.ImageSizeOriginal);
        if (bitmap != null) {
            try {
                FileOutputStream out = new FileOutputStream(getPathByCategory(ITEM_IMAGES_CATEGORY) + File.separator +
                        SMALL_IMAGE_NAME_PREFIX + newImageName);
                Bitmap resizeBitmap = imageScaleResize(bitmap, 180, 560);
                resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                // Errors are swallowed; a failure after the small file is written leaves a small
                // copy without a large one.
                FileOutputStream lout = new FileOutputStream(getPathByCategory(ITEM_IMAGES_CATEGORY) + File.separator +
                        LARGE_IMAGE_NAME_PREFIX + newImageName);
                Bitmap lresizeBitmap = imageScaleResize(bitmap, 720, 2160);
                lresizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, lout);
                lout.close();
            } catch (Exception e) {
            }
        }
    }

    // ShopImages
    public void downloadShopImage(String imageName, ImageSize imageSize, ImageDownloadListener listener) {
        // Same gates and order as downloadItemImage, using the shop category, folder and base URL.
        if (imageName == null || imageName.equals("")) {
            return;
        }
        if (downloadExists(SHOP_IMAGES_CATEGORY, imageName, imageSize)) {
            return;
        }

        if (!allowDownload(SHOP_IMAGES_CATEGORY, imageName, imageSize)) {
            return;
        }

        if (AppGlobal.SHOW_LOG) Log.d("Download image", imageName);
        ImageDownloadTask task = new ImageDownloadTask(SHOP_IMAGES_CATEGORY, imageName, imageSize, getPathByCategory(SHOP_IMAGES_CATEGORY), listener);
        task.execute();
        imageDownloads.add(task);
    }

    // 本地图片
    public Bitmap localShopImageBitmap(String imageName, ImageSize imageSize) {
        if (imageName == null || imageName.equals("")) {
            return null;
        }
        // Same prefix mapping and null-on-missing rule as localItemImageBitmap, reading from the
        // shop folder.
        if (imageSize == ImageSize.ImageSizeSmall) {
            imageName = SMALL_IMAGE_NAME_PREFIX + imageName;
        } else if (imageSize == ImageSize.ImageSizeMedium) {
            imageName = MEDIUM_IMAGE_NAME_PREFIX + imageName;
        } else if (imageSize == ImageSize.ImageSizeLarge) {
            imageName = LARGE_IMAGE_NAME_PREFIX + imageName;
        } else if (imageSize == ImageSize.ImageSizeOriginal) {
            imageName = ORIGINAL_IMAGE_NAME_PREFIX + imageName;
        }
        String imagePath = getPathByCategory(SHOP_IMAGES_CATEGORY) + File.separator + imageName;
        // 判断文件是否存在
        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            return BitmapFactory.decodeFile(imagePath, new BitmapFactory.Options());
        } else {
            return null;
        }
    }

    // 保存本地图片
    public boolean saveLocalShopImageBitmap(String imageName, ImageSize imageSize, Bitmap bitmap) {
        // Mirror of saveLocalItemImageBitmap for the shop folder, with the same quality-100 JPEG
        // and false on any exception.
        try {
            if (imageSize == ImageSize.ImageSizeSmall) {
                imageName = SMALL_IMAGE_NAME_PREFIX + imageName;
            } else if (imageSize == ImageSize.ImageSizeMedium) {
                imageName = MEDIUM_IMAGE_NAME_PREFIX + imageName;
            } else if (imageSize == ImageSize.ImageSizeLarge) {
                imageName = LARGE_IMAGE_NAME_PREFIX + imageName;
            } else if (imageSize == ImageSize.ImageSizeOriginal) {
                imageName = ORIGINAL_IMAGE_NAME_PREFIX + imageName;
            }
            String imagePath = getPathByCategory(SHOP_IMAGES_CATEGORY) + File.separator + imageName;
            FileOutputStream out = new FileOutputStream(imagePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 本地创建小图,列表图默认宽
    public void createLocalShopImages(String oldImageName, String newImageName) {
        // Same 180x560 small and 720x2160 large derivation as createLocalItemImages, reading and
        // writing in the shop folder.
        Bitmap bitmap = localShopImageBitmap(oldImageName, ImageSize.ImageSizeOriginal);
        if (bitmap != null) {
            try {
                FileOutputStream out = new FileOutputStream(getPathByCategory(SHOP_IMAGES_CATEGORY) + File.separator +
                        SMALL_IMAGE_NAME_PREFIX + newImageName);
                Bitmap resizeBitmap = imageScaleResize(bitmap, 180, 560);
                resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                FileOutputStream lout = new FileOutputStream(getPathByCategory(SHOP_IMAGES_CATEGORY) + File.separator +
                        LARGE_IMAGE_NAME_PREFIX + newImageName);
                Bitmap lresizeBitmap = imageScaleResize(bitmap, 720, 2160);
                lresizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, lout);
                lout.close();
            } catch (Exception e) {
            }
        }
    }

    // OrderImages
    public void downloadOrderImage(String imageName, ImageSize imageSize, ImageDownloadListener listener) {
        // Same gates and order as the item and shop downloads, for the order category.
        if (imageName == null || imageName.equals("")) {
            return;
        }
        if (downloadExists(ORDER_IMAGES_CATEGORY, imageName, imageSize)) {
            return;
        }

        if (!allowDownload(ORDER_IMAGES_CATEGORY, imageName, imageSize)) {
            return;
        }

        if (AppGlobal.SHOW_LOG) Log.d("Download image", imageName);
        ImageDownloadTask task = new ImageDownloadTask(ORDER_IMAGES_CATEGORY, imageName, imageSize, getPathByCategory(ORDER_IMAGES_CATEGORY), listener);
        task.execute();
        imageDownloads.add(task);
    }


    public Bitmap localOrderImageBitmap(String imageName, ImageSize imageSize) {
        if (imageName == null || imageName.equals("")) {
            return null;
        }
        // Same prefix mapping and null-on-missing rule as the other local reads, from the order
        // folder.
        if (imageSize == ImageSize.ImageSizeSmall) {
            imageName = SMALL_IMAGE_NAME_PREFIX + imageName;
        } else if (imageSize == ImageSize.ImageSizeMedium) {
            imageName = MEDIUM_IMAGE_NAME_PREFIX + imageName;
        } else if (imageSize == ImageSize.ImageSizeLarge) {
            imageName = LARGE_IMAGE_NAME_PREFIX + imageName;
        } else if (imageSize == ImageSize.ImageSizeOriginal) {
            imageName = ORIGINAL_IMAGE_NAME_PREFIX + imageName;
        }
        String imagePath = getPathByCategory(ORDER_IMAGES_CATEGORY) + File.separator + imageName;
        // 判断文件是否存在
        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            return BitmapFactory.decodeFile(imagePath, new BitmapFactory.Options());
        } else {
            return null;
        }
    }

    // image cache
    private void addImageToCache(String imageName, ImageSize imageSize, Bitmap bitmap) {
        // 最大200个缓存
        if (imageCaches.size() > 200) {
            // The oldest entry is dropped whenever the list is above 200, before the duplicate
            // check, so the list peaks at 201 and a call for an already cached key can still evict
            // one. Eviction is first-in first-out; reads do not refresh an entry.
            imageCaches.remove(0);
        }
        boolean exists = false;
        for (ImageCache cache : imageCaches) {
            // The key is name plus size only, with no category.
            if (cache.imageName.equals(imageName) && cache.imageSize == imageSize) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            imageCaches.add(new ImageCache(imageName, imageSize, bitmap));
        }
    }

    /**
     * Returns the cached bitmap instance for name and size, or null when absent.
     */
    private Bitmap getImageCache(String imageName, ImageSize imageSize) {
        Bitmap bitmap = null;
        for (ImageCache cache : imageCaches) {
            if (cache.imageName.equals(imageName) && cache.imageSize == imageSize) {
                bitmap = cache.bitmap;
                break;
            }
        }
        return bitmap;
    }

    public Bitmap localExtraSmallItemImageBitmapFromCache(String imageName) {
        if (imageName == null || imageName.equals("")) {
            return null;
        }
        Bitmap bitmap = getImageCache(imageName, ImageSize.ImageSizeExtraSmall);
        if (bitmap != null) {
            return bitmap;
        }
        // Built from the local small (s_) item file, not the original, and scaled to fit 60x60
        // with aspect kept; a 180x320 small file becomes 34x60. Without a small file on disk, null
        // is returned and nothing is cached, so the next call reads the disk again.
        Bitmap originalBitmap = localItemImageBitmap(imageName, ImageSize.ImageSizeSmall);
        if (originalBitmap != null) {
            bitmap = imageScaleResize(originalBitmap, 60, 60);
            addImageToCache(imageName, ImageSize.ImageSizeExtraSmall, bitmap);
        }
        return bitmap;
    }

    /**
     * Clears only the in-memory thumbnails; files on disk, in-flight tasks and the download
     * history are kept.
     */
    public void clearImageCache() {
        imageCaches.clear();
    }

    private class ImageCache {
        public String imageName;
        public ImageSize imageSize;
        public Bitmap bitmap;

        public ImageCache(String _imageName, ImageSize _imageSize, Bitmap _bitmap) {
            imageName = _imageName;
            imageSize = _imageSize;
            bitmap = _bitmap;
        }
    }

    public static Bitmap imageScaleResize(Bitmap bitmap, int boundWidth, int boundHeight) {
        // Scales by one factor, the smaller of the two bound ratios, so both sides fit and aspect
        // is kept. An image already within bounds is returned as the same instance and is never
        // upscaled. For 1080x1920 into 720x2160 the ratios are 0.667 and 1.125, so the result is
        // 720x1280.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= boundWidth && height <= boundHeight) {
            return bitmap;
        } else {
            float s1 = ((float) boundWidth) / width;
            float s2 = ((float) boundHeight) / height;
            float s = Math.min(s1, s2);
            return Bitmap.createScaledBitmap(bitmap, Math.round(width * s), Math.round(height * s), false);
        }
    }

    // 获取按方向校正并缩小采样后的图片，防止Out Of Memory
    public static Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            // The first pass decodes only the bounds; the stream is opened again below for the
            // real decode because this one has been consumed.
            InputStream is = context.getContentResolver().openInputStream(photoUri);
            BitmapFactory.Options dbo = new BitmapFactory.Options();
            dbo.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, dbo);
            is.close();

            // getPathFromUri expects a document URI whose id has the form "type:number" and is
            // backed by MediaStore images. For a URI that is not a document URI it gives "", so
            // the orientation falls back to 0; a document id without a colon still throws there,
            // and this method returns null.
            int orientation = getCameraPhotoOrientation(context, photoUri, getPathFromUri(context, photoUri));

            // For 90 or 270 degrees width and height swap after rotation, so the size compared
            // with the request is the rotated one.
            int rotatedWidth, rotatedHeight;
            if (orientation == 90 || orientation == 270) {
                rotatedWidth = dbo.outHeight;
                rotatedHeight = dbo.outWidth;
            } else {
                rotatedWidth = dbo.outWidth;
                rotatedHeight = dbo.outHeight;
            }

            InputStream is2 = context.getContentResolver().openInputStream(photoUri);
            int inSampleSize = 1;
            if (rotatedWidth > reqWidth || rotatedHeight > reqHeight) {
                float widthRatio = (float) rotatedWidth / (float) reqWidth;
                float heightRatio = (float) rotatedHeight / (float) reqHeight;
                // The sample factor is the larger ratio truncated to an int, so the result can
                // stay above the requested size. A 4000x3000 file rotated 90 is checked as
                // 3000x4000; against 1080x1920 the ratios are 2.78 and 2.08, factor 2, decoding
                // 2000x1500, which rotation turns into 1500x2000.
                inSampleSize = (int) Math.max(widthRatio, heightRatio);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;
                bitmap = BitmapFactory.decodeStream(is2, null, options);
            } else {
                bitmap = BitmapFactory.decodeStream(is2);
            }
            is2.close();

            // Rotation creates a new filtered bitmap; orientation 0 keeps the decoded bitmap. Any
            // exception on the way, including a null decode reaching getWidth, ends in null.
            if (orientation > 0) {
                Matrix m = new Matrix();
                m.postRotate(orientation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Maps the EXIF orientation tag of the file at imagePath to degrees for Matrix.postRotate.
     * Only the three pure rotation values are recognised; mirrored orientations and a missing tag
     * give 0, as does any error, which is printed rather than thrown.
     */
    private static int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath) {
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    private static String getPathFromUri(Context context, Uri photoUri) {
        String imagePath;
        if (!DocumentsContract.isDocumentUri(context, photoUri)) {
            return "";
        }
        // The part after the first colon of the document id is used as the MediaStore _ID, e.g.
        // image:1234 gives 1234.
        String id = DocumentsContract.getDocumentId(photoUri).split(":")[1];
        String[] column = {MediaStore.Images.Media.DATA};
        String sel = MediaStore.Images.Media._ID + "=?";

        // Looks up the DATA column, the file path, among external images; no matching row gives an
        // empty path.
        Cursor cursor = context.getContentResolver().
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{id}, null);
        int columnIndex = cursor.getColumnIndex(column[0]);

        if (cursor.moveToFirst()) {
            imagePath = cursor.getString(columnIndex);
        } else {
            imagePath = "";
        }
        cursor.close();
        return imagePath;
    }

    // 防止过大的图片OOM
    public static Bitmap decodeUri(Uri selectedImage, ContentResolver resolver, int reqWidth, int reqHeight) {
        // Same two-pass sampled decode as getCorrectlyOrientedImage but without EXIF rotation, so
        // the stored width and height are compared with the request. try-with-resources closes
        // each stream even when decoding throws, and any exception returns null.
        try {

            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (InputStream is = resolver.openInputStream(selectedImage)) {
                BitmapFactory.decodeStream(is, null, o);
            }

            int srcWidth = o.outWidth;
            int srcHeight = o.outHeight;


            // If the bounds pass cannot read a header, outWidth and outHeight stay -1, this check
            // fails, and the unsampled decode is tried.
            if (srcWidth > reqWidth || srcHeight > reqHeight) {

                float widthRatio = (float) srcWidth / (float) reqWidth;
                float heightRatio = (float) srcHeight / (float) reqHeight;
                int inSampleSize = (int) Math.max(widthRatio, heightRatio);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = inSampleSize;
                try (InputStream is2 = resolver.openInputStream(selectedImage)) {
                    return BitmapFactory.decodeStream(is2, null, options);
                }
            } else {
                try (InputStream is2 = resolver.openInputStream(selectedImage)) {
                    return BitmapFactory.decodeStream(is2);
                }
            }

        } catch (Exception e) {
            return null;
        }
    }

    // 下载历史，防止重复下载
    private ArrayList<String> recentDownloadHistory;
    /**
     * Refuses a key seen among recent requests whether or not that download succeeded, otherwise
     * records it. A key looks like ItemImages:abc.jpg:ImageSizeSmall, using the enum name. The
     * oldest key is dropped once the list is above 30, so it holds at most 31 keys, and a refused
     * key becomes allowed again only after newer distinct requests push it out.
     */
    private boolean allowDownload(String category, String fileName, ImageSize imageSize) {
        String key = category + ":" + fileName + ":" + imageSize;
        boolean allow;
        if (recentDownloadHistory.contains(key)) {
            allow = false;
        } else {
            allow = true;
            // 保留最近的下载记录
            if (recentDownloadHistory.size() > 30) {
                recentDownloadHistory.remove(0);
            }
            recentDownloadHistory.add(key);
        }
        return allow;
    }
}
