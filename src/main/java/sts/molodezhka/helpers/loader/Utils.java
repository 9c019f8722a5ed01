/*
 * Keeps loader helpers used across the app: key-name lists for pictures, colours and strings, a
 * base URL for uploaded images, a stream copy routine, and Android-version-dependent lookups for
 * the external cache directory and storage removability. Every member is static, and the URL is
 * built once when the class is first loaded. JsonTag repeats the key names as string constants.
 */
package sts.molodezhka.helpers.loader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;

public class Utils {
    /**
     * Built once during class initialisation from the base_url string resource, so
     * MolodezhkaApplication.context must already be set before anything first touches Utils.
     */
    public static String rootImageLink = MolodezhkaApplication.context.getResources().getString(R.string.base_url) + "Uploads/Images/";
    public static String[] picture = new String[]{"MenuIcoAllSeries", "MenuIcoAllSeriesActive", "MenuIcoAbout", "MenuIcoAboutActive", "MenuIcoCharacters", "MenuIcoCharactersActive", "MenuIcoPhotos", "MenuIcoPhotosActive", "MenuIcoNews", "MenuIcoNewsActive", "MenuIcoArrow", "MenuIcoArrowActive", "MenuIcoPlay", "MenuIcoPlayActive", "MenuIcoActive", "MenuIco", "ListDivider", "MenuVideoBackground", "MenuDivider", "DetailsHeaderArrow", "DetailsHeaderArrowActive", "MenuDivider320x2", "MenuIco78x82", "ListHeaderBackground3000x150", "ListHeaderBackground2000x100", "ListHeaderBackground1500x75", "ListHeaderBackground1000x50", "DetailsHeaderArrowActive", "ListHeaderBackground3000x150", "ListHeaderBackground2000x100", "ListHeaderBackground1500x75", "ListHeaderBackground1000x50", "MenuIcoSpecialLink", "MenuIcoSpecialLinkActive", "AndroidMenuBackground653x870", "AndroidMenuBackground960x1280", "AndroidMenuBackground1280x1707", "AndroidMenuBackground1920x2560", "SocialShareButton", "SocialShareButtonActive", "ListIcoArrow", "ListIcoArrowActive", "MenuHeaderBackground", "AdvertisingIcoClose", "AdvertisingIcoCloseActive"};
    public static String[] color = new String[]{"LastUpdate", "MenuColorTrailerBorder", "MenuColorTrailerBorderActive", "MenuColorNameText", "MenuColorItemsText", "MenuColorItemsTextActive", "ListColorHeaderText", "ListColorNameText", "ListColorNameTextActive", "ListColorDescriptionText", "ListColorDescriptionTextActive", "ListColorBorder", "ListColorBorderActive", "ListColorBackground", "DetailsColorSliderMarker", "DetailsColorSliderMarkerActive", "DetailsColorNameText", "DetailsColorDescriptionText", "DetailsColorAdditional", "DetailsColorPhotoBorder", "DetailsColorPhotoBorderActive"};
    public static String[] string = new String[]{"SpecialLinkMenuItemName"};
    public static boolean debug = false;
    /**
     * Size of the buffer CopyStream copies through.
     */
    public static int IO_BUFFER_SIZE = 1024;

    /**
     * Copies input to output until end of stream. Neither stream is flushed or closed here, so the
     * caller owns both. A read or write error ends the copy and is thrown on, so the caller can
     * tell a partial copy from a complete one.
     */
    public static void CopyStream(InputStream input, OutputStream output) throws IOException {
        try {
            byte buffer[] = new byte[IO_BUFFER_SIZE];
            int count = 0;
            // read may return fewer bytes than the buffer holds, so only count bytes are written
            // each time; for example, a 2500-byte stream is copied as 1024, 1024 and then 452
            // bytes before read returns -1.
            while ((count = input.read(buffer, 0, IO_BUFFER_SIZE)) != -1) {
                output.write(buffer, 0, count);
            }
        } catch (IOException io) {
            throw io;
        }
    }

    /**
     * Returns the directory without creating it. When hasFroyo() is true the platform's external
     * cache directory is used, which can be null if shared storage is unavailable. Otherwise the
     * path is assembled by hand; for a package named a.b it becomes the external storage root
     * followed by /Android/data/a.b/cache/.
     */
    @TargetApi(8)
    public static File getExternalCacheDir(Context context) {
        File cacheDir;
        // Fully qualified because this class is also named Utils; the check is a different class's
        // helper.
        if (sts.molodezhka.util.Utils.hasFroyo()) {
            cacheDir = context.getExternalCacheDir();
        } else {
            final String cacheDirPath = "/Android/data/" + context.getPackageName() + "/cache/";
            cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + cacheDirPath);
        }
        return cacheDir;
    }

    /**
     * The lint suppression relies on the SDK_INT guard below, which keeps the API 9 call from
     * running on older devices.
     */
    @SuppressLint("NewApi")
    public static boolean isExternalStorageRemovable() {
        if (Build.VERSION.SDK_INT >= 9) {
            return Environment.isExternalStorageRemovable();
        }
        // Below API 9 the storage is reported as removable.
        return true;
    }


    /**
     * Each field holds its own name as its value, so a constant can be used wherever the literal
     * key is expected. The set is not the same as the arrays above: it includes keys such as
     * MenuIcoSecondScreen and GoogleAnalyticsId, and it has no LastUpdate.
     */
    public static class JsonTag {
        public static String MenuColorTrailerBorder = "MenuColorTrailerBorder";
        public static String MenuColorTrailerBorderActive = "MenuColorTrailerBorderActive";
        public static String MenuColorNameText = "MenuColorNameText";
        public static String MenuColorItemsText = "MenuColorItemsText";
        public static String MenuColorItemsTextActive = "MenuColorItemsTextActive";
        public static String MenuIcoAllSeries = "MenuIcoAllSeries";
        public static String MenuIcoAllSeriesActive = "MenuIcoAllSeriesActive";
        public static String MenuIcoAbout = "MenuIcoAbout";
        public static String MenuIcoAboutActive = "MenuIcoAboutActive";
        public static String MenuIcoCharacters = "MenuIcoCharacters";
        public static String MenuIcoCharactersActive = "MenuIcoCharactersActive";
        public static String MenuIcoPhotos = "MenuIcoPhotos";
        public static String MenuIcoPhotosActive = "MenuIcoPhotosActive";
        public static String MenuIcoNews = "MenuIcoNews";
        public static String MenuIcoSecondScreen = "MenuIcoSecondScreen";
        public static String MenuIcoNewsActive = "MenuIcoNewsActive";
        public static String MenuIcoSecondScreenActive = "MenuIcoSecondScreenActive";
        public static String MenuIcoArrow = "MenuIcoArrow";
        public static String MenuIcoArrowActive = "MenuIcoArrowActive";
        public static String MenuIcoPlay = "MenuIcoPlay";
        public static String MenuIcoPlayActive = "MenuIcoPlayActive";
        public static String ListColorHeaderText = "ListColorHeaderText";
        public static String ListColorNameText = "ListColorNameText";
        public static String ListColorNameTextActive = "ListColorNameTextActive";
        public static String ListColorDescriptionText = "ListColorDescriptionText";
        public static String ListColorDescriptionTextActive = "ListColorDescriptionTextActive";
        public static String ListColorBorder = "ListColorBorder";
        public static String ListColorBorderActive = "ListColorBorderActive";
        public static String ListDivider = "ListDivider";
        public static String ListColorBackground = "ListColorBackground";
        public static String ListHeaderBackground3000x150 = "ListHeaderBackground3000x150";
        public static String ListHeaderBackground2000x100 = "ListHeaderBackground2000x100";
        public static String ListHeaderBackground1500x75 = "ListHeaderBackground1500x75";
        public static String ListHeaderBackground1000x50 = "ListHeaderBackground1000x50";
        public static String DetailsColorSliderMarker = "DetailsColorSliderMarker";
        public static String DetailsColorSliderMarkerActive = "DetailsColorSliderMarkerActive";
        public static String DetailsColorNameText = "DetailsColorNameText";
        public static String DetailsColorDescriptionText = "DetailsColorDescriptionText";
        public static String DetailsColorAdditional = "DetailsColorAdditional";
        public static String DetailsColorPhotoBorder = "DetailsColorPhotoBorder";
        public static String DetailsColorPhotoBorderActive = "DetailsColorPhotoBorderActive";
        public static String MenuVideoBackground = "MenuVideoBackground";
        public static String MenuDivider = "MenuDivider";
        public static String DetailsHeaderArrow = "DetailsHeaderArrow";
        public static String DetailsHeaderArrowActive = "DetailsHeaderArrowActive";
        public static String MenuIcoActive = "MenuIcoActive";
        public static String MenuIco = "MenuIco";
        public static String GoogleAnalyticsId = "GoogleAnalyticsId";
        public static String MenuIcoSpecialLink = "MenuIcoSpecialLink";
        public static String MenuIcoSpecialLinkActive = "MenuIcoSpecialLinkActive";
        public static String AndroidMenuBackground653x870 = "AndroidMenuBackground653x870";
        public static String AndroidMenuBackground960x1280 = "AndroidMenuBackground960x1280";
        public static String AndroidMenuBackground1280x1707 = "AndroidMenuBackground1280x1707";
        public static String AndroidMenuBackground1920x2560 = "AndroidMenuBackground1920x2560";
        public static String SocialShareButton = "SocialShareButton";
        public static String SocialShareButtonActive = "SocialShareButtonActive";
        public static String SpecialLinkMenuItemName = "SpecialLinkMenuItemName";
        public static String ListIcoArrow = "ListIcoArrow";
        public static String ListIcoArrowActive = "ListIcoArrowActive";
        public static String MenuHeaderBackground = "MenuHeaderBackground";
        public static String AdvertisingIcoClose = "AdvertisingIcoClose";
        public static String AdvertisingIcoCloseActive = "AdvertisingIcoCloseActive";
    }
}
