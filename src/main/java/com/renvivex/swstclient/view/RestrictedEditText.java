/*
 * An EditText that limits its text by a weighted length, summing TextWeight.weightOf for each
 * character instead of counting characters. The watcher records the text before and after the
 * edited range and the inserted text. After each change, if the weighted total exceeds maxLength,
 * truncateText rebuilds the string, keeping as many inserted characters as fit.
 * setRestrictedTextLength then sets a character-count LengthFilter. A maxLength of 0 or less turns
 * all of this off.
 */
package com.renvivex.swstclient.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.renvivex.swstclient.common.base.utils.TextWeight;

@SuppressLint("AppCompatCustomView")
public class RestrictedEditText extends EditText {
    private String textBeforeCursor = "";
    private String textAfterCursor = "";
    private String changedText;
    private int cursorPosition;
    /**
     * One watcher instance, so truncateText can remove and re-add exactly this listener.
     */
    private RestrictionWatcher watcher = new RestrictionWatcher();
    private int maxLength;

    public RestrictedEditText(Context context) {
        super(context);
        addTextChangedListener(watcher);
    }

    public RestrictedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(watcher);
    }


    /**
     * Records the text around the edited range before an edit (a replaced selection belongs to
     * neither side) and the inserted text during it, so afterTextChanged can rebuild the string
     * within the limit.
     */
    private class RestrictionWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (shouldSkipRestriction(s)) {
                return;
            }
            cursorPosition = start;
            textBeforeCursor = s.toString().substring(0, start);
            textAfterCursor = s.toString().substring(start + count);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (shouldSkipRestriction(s)) {
                return;
            }
            changedText = s.toString().substring(start, start + count);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // With no limit set, the watcher does nothing. Emptied text resets the saved sides so
            // that a later edit does not reuse old text.
            if (maxLength <= 0) {
                return;
            }
            if (TextUtils.isEmpty(s.toString())) {
                textBeforeCursor = "";
                textAfterCursor = "";
            } else {
                setRestrictedTextLength(truncateText(s.toString()));
            }
        }
    }

    // 统计在加权长度不超过上限时可以容纳的字符个数，放不下的字符跳过
    private int maxFittingLength(String text) {
        // Characters that do not fit are skipped, not treated as a stop. For example, with
        // maxLength 3 and weights 2, 2, 1: the first fits (2), the second would give 4 and is
        // skipped, the third gives 3 and fits, so the result is 2.
        int weightedLength = 0;
        int newLength = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int nextWeightedLength = TextWeight.weightOf(ch) + weightedLength;
            if (nextWeightedLength <= maxLength) {
                newLength++;
                weightedLength = nextWeightedLength;
            }
        }
        return newLength;
    }

    private int weightedLength(String text) {
        int weightedLength = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            weightedLength += TextWeight.weightOf(ch);
        }
        return weightedLength;
    }

    private boolean shouldSkipRestriction(CharSequence str) {
        // Also skips empty text, so the before and onTextChanged callbacks record nothing while
        // the field is empty.
        return maxLength <= 0 || TextUtils.isEmpty(str.toString());
    }

    private String truncateText(String text) {
        if (weightedLength(text) > maxLength) {
            // The watcher is removed during setText so the rebuilt text does not start another
            // restriction pass; it is added back before returning.
            removeTextChangedListener(watcher);
            StringBuilder newTextBuilder = new StringBuilder(textBeforeCursor);
            int afterWeightedLength = weightedLength(textBeforeCursor) + weightedLength(textAfterCursor);
            // For example, if the two sides weigh 3 in total with maxLength 5, and the inserted
            // characters weigh 1, 2 and 1: the first brings the total to 4 and is kept, the second
            // would give 6, so the loop breaks and the third is dropped. The loop also ends once
            // the total reaches maxLength.
            for (int i = 0; (afterWeightedLength < maxLength) && (i < changedText.length()); i++) {
                char ch = changedText.charAt(i);
                afterWeightedLength += TextWeight.weightOf(ch);
                if (afterWeightedLength <= maxLength) {
                    newTextBuilder.append(ch);
                    cursorPosition += 1;
                } else {
                    break;
                }
            }
            newTextBuilder.append(textAfterCursor);
            String newString = newTextBuilder.toString();
            setText(newString);
            // Moves the cursor back to the end of the text if counting the kept characters pushed
            // it past the end.
            if (cursorPosition >= newString.length()) {
                cursorPosition = newTextBuilder.length();
            }
            setSelection(cursorPosition);
            addTextChangedListener(watcher);
            return newString;
        } else {
            // Within the limit the cursor stays right after the inserted text, where the edit was.
            setSelection(cursorPosition + changedText.length());
            return text;
        }
    }

    private void setRestrictedTextLength(String text) {
        // Below the limit, the character filter is maxLength characters. At or above it, the
        // filter is set to the number of characters that fit, which blocks further typing. For
        // example, weights 2, 2, 1 with maxLength 5 total 5, which is not below 5, so
        // maxFittingLength gives a filter of 3.
        int currentLength = weightedLength(text);
        if (currentLength < maxLength) {
            setMaxTextLength(maxLength);
        } else {
            setMaxTextLength(maxFittingLength(text));
        }
    }

    public void setMaxEditLength(int maxEditLength) {
        // Sets both the weighted limit and a starting character filter of the same number.
        setMaxTextLength(maxEditLength);
        this.maxLength = maxEditLength;
    }

    public void setMaxTextLength(int maxTextLength) {
        // Replaces every filter set before, including any from XML, with a single LengthFilter.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxTextLength)});
    }
}
