/*
 * Keeps the list of attachment file paths and writes, copies, lists and deletes files in the
 * service's attach directory. The path list is static, so every caller shares it. Changes made
 * through addFilePath, deletePath, clearAttachments or loadPathsOfSavedScreenShots are pushed to
 * the service's current package info, while loadPathsFromPackage and clearPathsOfAttachments
 * change the list without pushing. When the list is empty, both capacity checks first reload it
 * from files already in the directory. Images are detected by file extension and videos by a
 * marker in the path, and these rules drive deletion and the type lookup.
 */
package com.sysabex.service.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.sysabex.common.models.AttachmentPair;
import com.sysabex.common.utils.FileUtility;
import com.sysabex.service.R;
import com.sysabex.service.UberService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AttachmentHelper {
    /**
     * canAddScreenshot checks this cap; addFilePath itself does not enforce it.
     */
    public final static int MaxAttachmentCount = 5;
    static private AttachmentHelper mInstance;
    /**
     * The list is static, so the singleton and the static loaders share it.
     */
    static private List<String> sFilePathes = new ArrayList<String>();
    private static final String[] mExtensions = {"jpg", "png", "jpeg"};
    private IFileLoadListener mFileLoadListener;

    public enum AttachmentType {IMAGE, VIDEO, OTHER}

    private AttachmentHelper() {
    }

    public static boolean canAddScreenshot() {
        // An empty list may only mean nothing has been loaded yet, so the attach directory is
        // rescanned before counting. With 4 paths this returns true; with 5 it returns false.
        if (sFilePathes.size() == 0) loadPathsOfSavedScreenShots();
        return sFilePathes.size() < MaxAttachmentCount;
    }

    public static boolean canRecordVideo() {
        if (sFilePathes.size() == 0) loadPathsOfSavedScreenShots();
        for (String fp: sFilePathes){
            // Any path that contains the video marker, in any letter case, blocks a second
            // recording.
            if(fp.toLowerCase().contains("ut-video".toLowerCase()))
                return false;
        }
        return true;
    }

    static public AttachmentHelper getInstance() {
        if (mInstance == null) mInstance = new AttachmentHelper();
        return mInstance;
    }

    /**
     * Empty paths and duplicates are ignored. Only a real addition is pushed to the package. The
     * file-load thread and the main thread both add the path they load.
     */
    public synchronized void addFilePath(String path) {
        if (TextUtils.isEmpty(path)) return;

        if (!sFilePathes.contains(path)) {
            sFilePathes.add(path);
            updatePackageAttachments();
        }
    }

    private static void updatePackageAttachments(){
        // Without a service or a current package there is nothing to update, so the change stays
        // only in the local list.
        if(UberService.instance() == null )return;
        if(UberService.instance().getPackageInfo() == null) return;

        UberService.instance().getPackageInfo().setAttachments(sFilePathes);
    }


    public boolean hasFile(String path) {
        if (sFilePathes == null || TextUtils.isEmpty(path)) return false;

        for (String filePath : sFilePathes) {
            if (filePath.equals(path)) return true;
        }

        return false;
    }

    public List<String> getFilePathes(){
        return sFilePathes;
    }

    /**
     * Replaces the file at path with the bitmap as a JPEG at quality 80. Write errors are only
     * logged, so the old file may already be deleted when writing fails.
     */
    public void overrideBitmap(Bitmap bitmap, String path){
        deleteFile(path);

        OutputStream fOut = null;
        File file = new File(path);
        try {
            fOut = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Images are copied into the attach directory and the copy's path is used. Other files keep
     * their original path. The listener is called on this thread with a null bitmap. An image whose
     * copy fails is not added.
     */
    public void addFile(File file){
        String filePath = file.getAbsolutePath();
        if(isImage(file)){
            filePath = saveFile(file);
        }
        if (filePath == null) return;

        fireFileLoaded(null, filePath, null);

        addFilePath(filePath);
        updatePackageAttachments();
    }

    private String saveFile(File src){
        String imageFileName = src.getName();
        // The target keeps the source's own name, so two sources with the same name map to one
        // target path.
        String dirPath = UberService.instance().getAttachDirPath();
        File dir = new File(dirPath);
        // mkdir creates only the last directory level, and it returns false without error when the
        // directory already exists.
        dir.mkdir();

        File file = new File(dir, imageFileName);
        try {
            FileUtility.copyFile(src, file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        String filePath = file.getAbsolutePath();
        return filePath;
    }

    private String saveBitmap(Bitmap screenshot, String fileName) {
        OutputStream fOut = null;
        String dirPath = UberService.instance().getAttachDirPath();
        File dir = new File(dirPath);
        dir.mkdir();

        File file = new File(dir, fileName);
        try {
            fOut = new FileOutputStream(file);
            try {
                // Quality 60 keeps screenshots smaller than the quality 80 used by overrideBitmap.
                // The path is returned even when writing failed.
                screenshot.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String filePath = file.getAbsolutePath();
        return filePath;
    }

    @SuppressLint("SimpleDateFormat")
    public String addBitmap(Bitmap screenshot, String activityName) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").
                format(new Date());

        // The name is the activity name, an underscore and the local date and time to the second,
        // so two screenshots from one activity within the same second share a file. The path is
        // returned but not added to the list here.
        String imageFileName = activityName + "_" + timeStamp + ".jpg";

        return saveBitmap(screenshot, imageFileName);
    }

    public static void clearPathsOfAttachments() {
        if (sFilePathes != null)
            sFilePathes.clear();
    }

    public static void loadPathsFromPackage(ArrayList<String> attachments) {
        if (sFilePathes == null)
            sFilePathes = new ArrayList<String>();

        // Replaces the list contents rather than merging, and does not push to the package info.
        sFilePathes.clear();
        sFilePathes.addAll(attachments);
    }

    public static void loadPathsOfSavedScreenShots() {
        String dirPath = UberService.instance().getAttachDirPath();

        File dir = new File(dirPath);
        // mkdir runs first so that a missing directory is created; the exists and isDirectory
        // tests then catch a path that is a plain file.
        dir.mkdir();

        if (!dir.exists()) return;
        if (!dir.isDirectory()) return;

        String[] paths = dir.list();
        if (paths == null) return;

        for (int i = 0; i < paths.length; i++) {
            String savedPath = dir.getAbsolutePath() + File.separator + paths[i];
            // Zero-length or vanished files are deleted from disk and never listed; every other
            // file is added once.
            if(checkIsEmpty(savedPath))
                deleteFile(savedPath);
            else if (!sFilePathes.contains(savedPath))
                sFilePathes.add(savedPath);
        }

        updatePackageAttachments();
    }

    /**
     * For a directory only direct children are removed before the directory itself. Any exception
     * is logged and reported as false. A file that is already gone counts as deleted.
     */
    private static  boolean deleteFile(String path){
         boolean result = false;
        try {
            File file = new File(path);
            if (file.isDirectory()) {
                String[] children = file.list();
                for (int i = 0; i < children.length; i++) {
                    new File(file, children[i]).delete();
                }
            }
            result = !file.exists() || file.delete();
        } catch (Exception ex) {

            ex.printStackTrace();
        }
       return result;
    }

    private static boolean checkIsEmpty(String path){
        // A missing file counts as empty. Any exception leaves the result false, so that file is
        // kept.
        boolean result = false;
        try {
            File file = new File(path);
            if(file.exists())
                result = file.length() == 0;
            else result = true;
        } catch (Exception ex) {

            ex.printStackTrace();
        }
        return result;
    }


    public boolean deleteAttachment(String path) {
        // The cached bitmap is dropped first, so it is recycled even if the file is not deleted.
        if(isImage(path))
            BitmapLoader.delete(path);

        boolean result = true;

        String dirPath = UberService.instance().getAttachDirPath();
        File dir = new File(dirPath);
        // Only files inside the attach directory are deleted from disk. A path elsewhere, such as
        // a non-image file added under its original path, is only removed from the list.
        if (path.startsWith(dir.getAbsolutePath())) {
            result = deleteFile(path);
        }

        // If the disk deletion fails, the path stays listed and false is returned.
        if(result)
            deletePath(path);

        return result;
    }

    public List<AttachmentPair> getAttachmentPairs() {
        List<AttachmentPair> attachments = new ArrayList<AttachmentPair>();
        for (final String path : sFilePathes) {
            final File file = new File(path);
            try {
                byte[] bytes = FileUtility.convertFileToBytes(file);

                if (bytes != null) {
                    // Base64.DEFAULT breaks the output into lines. Each AttachmentPair holds the
                    // bare file name and this encoded text.
                    String content = Base64.encodeToString(bytes, Base64.DEFAULT);
                    attachments.add(new AttachmentPair(file.getName(), content));
                }

            } catch (IOException e) {

                // An unreadable file is skipped. The alert is posted to the service handler, so
                // the dialog is shown on that handler's thread rather than the caller's.
                UberService.instance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                      DialogUtils.showAlertDialog(String.format(UberService.instance().getAndroidService().getString(R.string.access_file_denied), file.getName()),
                                "OK", null);
                    }
                });
                e.printStackTrace();
            }
        }
        return attachments;
    }

    public static interface IFileLoadListener {
        public void onFileLoaded(Bitmap b, String path);
    }

    private void fireFileLoaded(final Bitmap b, final String path, Handler handler) {
        // With a handler, the listener runs later on that handler's thread; with null, it runs at
        // once on the caller's thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fireLoaded(b, path);
                }
            });

        } else fireLoaded(b, path);
    }

    private void fireLoaded(final Bitmap b, final String path) {
        if (mFileLoadListener != null) mFileLoadListener.onFileLoaded(b, path);
    }

    public void setFileLoadListener(IFileLoadListener listener) {
        mFileLoadListener = listener;
    }

    public static boolean isImage(File file) {
        return isImage(file.getName());
    }

    public static boolean isImage(String filePath) {
        // Compares the lowercased name's ending without a dot. photo.JPG and photo.jpeg are
        // images, and so is any name ending in those letters.
        for (String extension : mExtensions)
            if (filePath.toLowerCase().endsWith(extension)) return true;

        return false;
    }

    public static AttachmentType getAttachmentType(String path){
        // The video marker is tested first, so a marked path that ends in .jpg is VIDEO.
        if(path.toLowerCase().contains("ut-video".toLowerCase()))
            return AttachmentType.VIDEO;
        else if (isImage(path)) return AttachmentType.IMAGE;
        else return AttachmentType.OTHER;
    }

    private int deletePath(String path) {
        int indx = sFilePathes.indexOf(path);
        // Returns the former index, or -1 when the path is absent. The package info is pushed in
        // both cases.
        if (indx > -1)
            sFilePathes.remove(indx);

        updatePackageAttachments();
        return indx;
    }

    public void clearAttachments() {
        // The list is cleared and pushed before any files are removed, so an early return for a
        // missing directory still leaves an empty list.
        sFilePathes.clear();

        updatePackageAttachments();

        String dirPath = UberService.instance().getAttachDirPath();
        File dir = new File(dirPath);
        if (!dir.exists()) return;

        String[] pathList = dir.list();
        if (pathList == null) return;

        for (String filePath : pathList) {
            // deleteFile also empties a subdirectory one level deep before removing it.
            deleteFile(dir.getAbsolutePath() + File.separator + filePath);
        }
    }

    public static List<String> getVideoSlidePaths(String pathToSlides) {
        File dir = new File(pathToSlides);

        String[] files = dir.list();

        // Null means there is no directory or no entries. A directory holding only non-image files
        // gives an empty list instead.
        if (files == null || files.length == 0) return null;

        List<String> images = new ArrayList<String>(files.length);
        String path = dir.getAbsolutePath();
        for (String file : files) {
            if (AttachmentHelper.isImage(file))
                images.add(String.format("%s/%s", path, file));
        }

        // Plain case-insensitive name order puts slide_10 before slide_2, so names need
        // fixed-width numbers to stay in sequence.
        Collections.sort(images, new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });

        return images;
    }

    public static Comparator<String> getPathComparator(){
        return new Comparator<String>() {
            @Override
            public int compare(String valA, String valB) {
                try {
                    // Compares by the number before the first underscore in the last path segment.
                    // Example: /a/12_x.jpg against /b/9_y.jpg compares 12 with 9 and returns a
                    // positive value, whereas plain string order would put 12 first.
                    String[] valAParts = valA.split("/");
                    String[] valBParts = valB.split("/");

                    if (valAParts == null || valBParts == null) return 0;
                    if (valAParts.length == 0 || valBParts.length == 0) return 0;
                    valA = valAParts[valAParts.length - 1];
                    valB = valBParts[valBParts.length - 1];

                    valAParts = valA.split("_");
                    valBParts = valB.split("_");

                    if (valAParts == null || valBParts == null) return 0;
                    if (valAParts.length == 0 || valBParts.length == 0) return 0;

                    Long unixTimeA = Long.parseLong(valAParts[0]);
                    Long unixTimeB = Long.parseLong(valBParts[0]);

                    return unixTimeA.compareTo(unixTimeB);
                } catch (Exception ex) {
                }

                // A segment without a leading number throws NumberFormatException, which is
                // caught, so such a path compares as equal to any other.
                return 0;
            }
        };
    }
}
