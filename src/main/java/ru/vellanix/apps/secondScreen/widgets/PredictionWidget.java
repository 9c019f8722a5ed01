/*
 * Builds a prediction widget: options with one right answer, images, result images and two delays,
 * all from "content", plus a score from the top-level object. It reports the longer of the two
 * delays as its relocation delta. Variant names are sorted after parsing, and the right-answer
 * index follows the same name, so getVariants() and isRightVariant() share positions.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PredictionWidget extends RelocatableWidget {
    @SuppressWarnings("unused")
    private static final String TAG = "PredictionWidget";
    private static final String TRUE_VALUE = "1";
    private String mTitle;
    private String[] mVariants;
    private BaseImage[] mImages;
    private int mRightVariantIndex;
    private int mDeltaTime;
    private int mScore;
    private BaseImage[] mResultImages;
    private int mResultsDelta;
    private String mAlternativeText;

    public PredictionWidget(JSONObject json) {
        super(json);
        setType(WidgetType.Prediction);
        parseJson(json);
    }

    /**
     * Each field is read in turn; any exception is logged and stops parsing, keeping whatever was
     * set before it.
     */
    private void parseJson(JSONObject json) {
        try {
            if (json.has("content")) {
                JSONObject content = json.getJSONObject("content");
                if (content.has("description")) {
                    mTitle = content.getString("description");
                }
                if (content.has("alternative_text")) {
                    mAlternativeText = content.getString("alternative_text");
                }
                mImages = parseImages(content);

                if (content.has("result_image_url")) {
                    JSONArray popups = content.getJSONArray("result_image_url");
                    int length = popups.length();
                    if (length > 0)
                        mResultImages = new BaseImage[length];
                    for (int i = 0; i < length; i++) {
                        mResultImages[i] = new BaseImage(popups.getJSONObject(i));
                    }
                }

                if (content.has("time")) {
                    mDeltaTime = content.getInt("time");
                }
                if (content.has("result_time")) {
                    mResultsDelta = content.getInt("result_time");
                }
                // The score is read from the outer object, not from "content".
                if (json.has("score")) {
                    mScore = json.getInt("score");
                }
                if (content.has("variant")) {
                    JSONObject jVariants = content.getJSONObject("variant");
                    int variantsSize = jVariants.length();
                    if (variantsSize > 0) {
                        mVariants = new String[variantsSize];
                        JSONArray names = jVariants.names();
                        // Variant names are the keys of the "variant" object; the one whose value
                        // equals "1", ignoring case, is the right answer. With several such keys
                        // the last one in names() order wins; with none the index stays 0, so the
                        // first name is taken.
                        for (int i = 0; i < variantsSize; i++) {
                            mVariants[i] = (String) names.get(i);
                            if (jVariants.getString(mVariants[i]).equalsIgnoreCase(TRUE_VALUE)) {
                                mRightVariantIndex = i;
                            }
                        }
                        // The right name is saved before sorting, then found again. For example,
                        // names b, a, c with "a" right give index 1, and after sorting to a, b, c
                        // the search returns 0. Keys are unique, so the search finds the exact
                        // name.
                        String s = mVariants[mRightVariantIndex];
                        Arrays.sort(mVariants);
                        mRightVariantIndex = Arrays.binarySearch(mVariants, s);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String[] getVariants() {
        return mVariants;
    }

    public BaseImage[] getImages() {
        return mImages;
    }

    public BaseImage[] getResultImages() {
        return mResultImages;
    }

    public boolean isRightVariant(int variantNum) {
        return mRightVariantIndex == variantNum;
    }

    public int getDeltaTime() {
        return mDeltaTime;
    }

    public int getResultsDelta() {
        // Never shorter than the answer time: time 30 and result_time 20 give 30.
        return mResultsDelta > mDeltaTime ? mResultsDelta : mDeltaTime;
    }

    @Override
    public int getRelocateDeltaTime() {
        return getResultsDelta();
    }

    public int getScore() {
        return mScore;
    }

    public String getAlternativeText() {
        return mAlternativeText;
    }
}
