/*
 * Shared model for all widgets. The constructor reads the common fields from JSON and parses
 * nested "childs" through WidgetFactory.parseWidget. Each subclass calls it first, then calls
 * setType and parses its own "content". When playback is recognized, setRecognized stores the
 * broadcast position and the phone's clock, then schedules each child on TranslationManager
 * relative to this widget's offset. Identity is the id plus the type, and the static helpers
 * remove widgets by id alone. BaseImage carries one image's per-device addresses, aspect ratio and
 * link or pixel URLs, and can be parcelled.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.vellanix.apps.secondScreen.TranslationManager;

public abstract class BaseWidget {

    private final static String TAG = "BaseWidget";

    private WidgetType mType;
    private long mId;
    /**
     * Время которое виджет должен показывать.
     */
    private long mTime;
    /**
     * False by default, so a widget counts as first shown until makeNotFirstShown is called. There
     * is no way to reset it.
     */
    private boolean mNotFirstShown;
    /**
     * Время в которое было по определено начало трансляции с точки зрения часыов на телефоне
     */
    private long mRecognitionTime = -1;
    /**
     * Настоящее время трансляции с точки зрения пользователя на момент определения
     */
    private long mRecognitionOffset = -1;
    /**
     * Null when "childs" is absent or empty. Otherwise it has one slot per JSON entry, in the same
     * order.
     */
    private BaseWidget[] mChilds;
    private boolean mIsOverlay;
    private boolean mIsTemporary;
    private boolean mIsShareable;

    /**
     * Sorts widgets by ascending offset. Long.compare avoids the overflow that subtracting times
     * would cause: the default time, Long.MIN_VALUE + 1, minus a positive offset would wrap
     * around.
     */
    public static class Comparator implements java.util.Comparator<BaseWidget> {

        @Override
        public int compare(BaseWidget lhs, BaseWidget rhs) {
            return Long.compare(lhs.getTime(), rhs.getTime());
        }
    }

    /**
     * Each constant carries its JSON type string, which toString returns. For example,
     * Ad.toString() gives "advertising".
     */
    public enum WidgetType {
        WhoIs("who_is"),
        WhatsThis("whats_is"),
        Ad("advertising"),
        Prediction("prediction"),
        BuyMelody("buy_melody"),
        CatchFrame("catch_frame"),
        Delete("delete"),
        ThisIsSS("this_is_ss"),
        Episode("episode"),
        PopupImage("image_popup"),
        Slider("slider"),
        Text("text"),
        Image("image"),
        Video("video"),
        Vote("vote"),
        Social("social"),
        Quiz("quiz"),
        Achievement("achievement"),
        TeamProfile("team_profile"),
        Archive("archive"),
        AdvVideo("adv_video"),
        Promo("promo");

        private final String text;

        WidgetType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Defaults when a key is absent: id -1, time Long.MIN_VALUE + 1 (which sorts before any real
     * offset), not overlay, not temporary, and shareable. If a present key has the wrong type, the
     * exception skips every later assignment. Those fields keep Java defaults, so a bad "uid"
     * leaves time 0 and shareable false.
     */
    public BaseWidget(JSONObject json) {
        try {
            mId = json.has("uid") ? json.getLong("uid") : -1;
            mTime = json.has("offset") ? json.getLong("offset") : Long.MIN_VALUE + 1;
            mIsOverlay = json.has("overlay") ? json.getBoolean("overlay") : false;
            mIsTemporary = json.has("temporary") ? json.getBoolean("temporary") : false;
            mIsShareable = json.has("share") ? json.getBoolean("share") : true;

            if (json.has("childs")) {
                JSONArray childsJSON = json.getJSONArray("childs");
                int childsCount = childsJSON.length();
                // An empty "childs" array allocates nothing, and the loop below then runs zero
                // times, so mChilds stays null.
                if (childsCount > 0) {
                    mChilds = new BaseWidget[childsCount];
                }
                for (int i = 0; i < childsCount; i++) {
                    JSONObject childJSON = childsJSON.getJSONObject(i);
                    BaseWidget child = WidgetFactory.parseWidget(childJSON);
                    mChilds[i] = child;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public boolean isShareable() {
        return mIsShareable;
    }

    public WidgetType getType() {
        return mType;
    }

    protected void setType(WidgetType type) {
        mType = type;
    }

    public long getTime() {
        return mTime;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public void makeNotFirstShown() {
        mNotFirstShown = true;
    }

    public boolean isFirstShown() {
        return !mNotFirstShown;
    }

    public boolean isOverlayWidget() {
        return mIsOverlay;
    }

    @Override
    public boolean equals(Object o) {
        // Two widgets are equal only when both id and type match. A Quiz and a Vote that share an
        // id differ here, but they match in equalsWithoutType.
        return o instanceof BaseWidget && mId == ((BaseWidget)o).getId() && mType == ((BaseWidget)o).getType();
    }

    public boolean equalsWithoutType(Object o) {
        return o instanceof BaseWidget && mId == ((BaseWidget)o).getId();
    }

    /**
     * Stores the broadcast position reported by recognition together with the local wall-clock
     * time at that moment. These are the two values exposed by getRecognitionOffset and
     * getRecognitionTime, and both are -1 until the first call.
     */
    public void setRecognized(long broadcastTimeMillis) {
        mRecognitionOffset = broadcastTimeMillis;
        mRecognitionTime = System.currentTimeMillis();
        // Дочерние виджеты планируются относительно времени родителя
        if (mChilds != null) {
            for (BaseWidget w : mChilds) {
                // Offsets are treated as seconds and converted to milliseconds below. For example,
                // a parent at 100 and a child at 130 give 30, so the child is scheduled 30000 ms
                // from now. A child at 99 gives -1 and is not scheduled.
                long seconds = w.getTime() - mTime;
                if (seconds > -1) {
                    TranslationManager.INSTANCE.removeWidgetAddition(w);
                    TranslationManager.INSTANCE.scheduleWidgetAddition(w, seconds * 1000);
                }
            }
        }
    }

    public long getRecognitionTime() {
        return mRecognitionTime;
    }

    public long getRecognitionOffset() {
        return mRecognitionOffset;
    }

    public boolean isTemporary() {
        return mIsTemporary;
    }

    public static class BaseImage implements Parcelable {

        private String mAndropad;
        private String mAndrophone;
        private String mIpad;
        private String mIphone;
        /**
         * 1.7 is used when "aspect" is absent.
         */
        private double mAspectRatio = 1.7;
        private String mUrl;
        private String mRaltevioUrl;
        private String mFolRaltevioUrl;

        /**
         * Used only by parseAchievementImage, which fills the fields directly.
         */
        private BaseImage() {

        }

        public BaseImage(JSONObject json) throws JSONException {
            if (json.has("aspect")) {
                // Accepts a comma as the decimal separator, so "1,5" becomes 1.5. Text that is not
                // a number throws NumberFormatException, which is not a JSONException.
                mAspectRatio = Double.valueOf(json.getString("aspect").replace(",", "."));
            }

            if (json.has("image")) {
                JSONObject imageJSON = json.getJSONObject("image");

                if (imageJSON.has("andropad")) {
                    mAndropad = imageJSON.getString("andropad");
                }
                if (imageJSON.has("ipad")) {
                    mIpad = imageJSON.getString("ipad");
                }
                if (imageJSON.has("androphone")) {
                    mAndrophone = imageJSON.getString("androphone");
                }
                if (imageJSON.has("iphone")) {
                    mIphone = imageJSON.getString("iphone");
                }
            }

            // An explicit JSON null leaves the field null, as it does for both pixel keys below.
            if (json.has("url") && !json.isNull("url")) {
                mUrl = json.getString("url");
            }
            if (json.has("raltevio_pixel") && !json.isNull("raltevio_pixel")) {
                mRaltevioUrl = json.getString("raltevio_pixel");
            }
            if (json.has("fol_raltevio_pixel") && !json.isNull("fol_raltevio_pixel")) {
                mFolRaltevioUrl = json.getString("fol_raltevio_pixel");
            }
        }

        /**
         * Reads the per-device keys from the top level of the object, not from a nested "image"
         * object. The link and pixel fields stay null. Returns null for a null argument or on any
         * JSONException, which is logged.
         */
        public static BaseImage parseAchievementImage(JSONObject json) {
            if (json == null)
                return null;

            try {
                BaseImage image = new BaseImage();
                if (json.has("andropad")) {
                    image.mAndropad = json.getString("andropad");
                }
                if (json.has("ipad")) {
                    image.mIpad = json.getString("ipad");
                }
                if (json.has("androphone")) {
                    image.mAndrophone = json.getString("androphone");
                }
                if (json.has("iphone")) {
                    image.mIphone = json.getString("iphone");
                }
                // Achievement картинка всегда одинакового размера
                image.mAspectRatio = 3.2;
                return image;
            } catch (JSONException e) {
                Log.w(TAG, "" + e);
                return null;
            }
        }

        public String getAndropad() {
            return mAndropad;
        }

        public String getAndrophone() {
            return mAndrophone;
        }

        public String getIpad() {
            return mIpad;
        }

        public String getIphone() {
            return mIphone;
        }

        public double getAspectRatio() {
            return mAspectRatio;
        }

        public String getLinkUrl() {
            return mUrl;
        }

        public String getRaltevioUrl() {
            return mRaltevioUrl;
        }

        public String getFolRaltevioUrl() {
            return mFolRaltevioUrl;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the four per-device strings and the aspect ratio are written. The link and both
            // pixel URLs are lost in a parcel round trip. The read order in the Parcel constructor
            // must match this write order exactly.
            dest.writeString(mAndropad);
            dest.writeString(mAndrophone);
            dest.writeString(mIpad);
            dest.writeString(mIphone);
            dest.writeDouble(mAspectRatio);
        }

        public static final Parcelable.Creator<BaseImage> CREATOR = new Parcelable.Creator<BaseImage>() {

            @Override
            public BaseImage createFromParcel(Parcel source) {
                return new BaseImage(source);
            }

            @Override
            public BaseImage[] newArray(int size) {
                return new BaseImage[size];
            }
        };

        private BaseImage(Parcel parcel) {
            mAndropad = parcel.readString();
            mAndrophone = parcel.readString();
            mIpad = parcel.readString();
            mIphone = parcel.readString();
            mAspectRatio = parcel.readDouble();
        }
    }

    /**
     * Returns null when "images_urls" is absent and an empty array when the list is empty.
     * Otherwise it returns one image per entry, in order. A failure in any entry throws and
     * discards the images already built.
     */
    public static BaseImage[] parseImages(JSONObject json) throws JSONException {
        if (json.has("images_urls")) {
            JSONArray images = json.getJSONArray("images_urls");
            int count = images.length();
            BaseImage[] baseImages = new BaseImage[count];
            for (int i = 0; i < count; i++) {
                baseImages[i] = new BaseImage(images.getJSONObject(i));
            }
            return baseImages;
        }
        return null;
    }

    /** remove all equal widgets */
    public static void removeAllEqualsWithoutType(Collection<BaseWidget> widgets, BaseWidget widget) {
        // Compares ids only, so widgets of every type that share the id are removed. The
        // collection's iterator must support remove.
        Iterator<BaseWidget> it = widgets.iterator();
        while (it.hasNext()) {
            BaseWidget candidate = it.next();
            if (candidate.equalsWithoutType(widget)) {
                it.remove();
            }
        }
    }

    /** remove first equal widget */
    public static void removeEqualsWithoutType(Collection<BaseWidget> widgets, BaseWidget widget) {
        // Stops after the first match. Which widget goes first therefore depends on the
        // collection's iteration order.
        Iterator<BaseWidget> it = widgets.iterator();
        while (it.hasNext()) {
            BaseWidget candidate = it.next();
            if (candidate.equalsWithoutType(widget)) {
                it.remove();
                break;
            }
        }
    }
}
