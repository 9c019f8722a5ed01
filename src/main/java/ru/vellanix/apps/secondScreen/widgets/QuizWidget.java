/*
 * Builds a quiz widget: a question, images, answer options with one right choice, an answer time,
 * a result text and a score. All are read from "content" except the score, which comes from the
 * top-level object. Options are sorted by name after parsing and the right-answer index moves with
 * them, so isRightVariant() takes a position in getVariants().
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizWidget extends BaseWidget {
    @SuppressWarnings("unused")
    private static final String TAG = "QuizWidget";
    private static final String TRUE_VALUE = "1";
    private BaseImage[] mImages;
    private String mTitle;
    private int mRightVariantIndex;
    private String[] mVariants;
    private String mResultText;
    private int mDeltaTime;
    private int mScore;


    public QuizWidget(JSONObject json) {
        super(json);
        setType(WidgetType.Quiz);
        parseJson(json);
    }

    private void parseJson(JSONObject json) {
        try {
            // Without "content" nothing is read, not even the score, and every field keeps 0 or
            // null.
            if (json.has("content")) {
                JSONObject content = json.getJSONObject("content");
                if (content.has("description"))
                    mTitle = content.getString("description");
                mImages = parseImages(content);
                if (content.has("time")) {
                    mDeltaTime = content.getInt("time");
                }
                if (json.has("score")) {
                    mScore = json.getInt("score");
                }
                if (content.has("result_text")) {
                    mResultText = content.getString("result_text");
                }
                if (content.has("variant")) {
                    JSONObject jVariants = content.getJSONObject("variant");
                    int variantsSize = jVariants.length();
                    if (variantsSize > 0) {
                        mVariants = new String[variantsSize];
                        JSONArray names = jVariants.names();
                        // Keys of "variant" are the options; a value equal to "1", ignoring case,
                        // marks the right one. Several marked keys leave the last in names()
                        // order; none leaves index 0, the first name.
                        for (int i = 0; i < variantsSize; i++) {
                            mVariants[i] = (String) names.get(i);
                            if (jVariants.getString(mVariants[i]).equalsIgnoreCase(TRUE_VALUE)) {
                                mRightVariantIndex = i;
                            }
                        }
                        // Saving the name before Arrays.sort lets binarySearch find its new
                        // position: names c, a with "c" right give 0, then 1 after sorting.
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

    public boolean isRightVariant(int variantNum) {
        return mRightVariantIndex == variantNum;
    }

    public int getDeltaTime() {
        return mDeltaTime;
    }

    public int getScore() {
        return mScore;
    }

    public String getAnswer() {
        return mResultText;
    }
}
