/*
 * Compound form for a gift message with recipient name, sender and message fields, inflated
 * through view binding. Input filters reject any inserted chunk that holds an illegal character,
 * and for the message also any chunk that holds a newline. A watcher on the message sizes two bars
 * through their layout params, colors the count against maxWordCount, marks text beyond the limit,
 * and forwards each change. checkBadWord sends a message to the server for checking, apart from
 * any view instance.
 */
package com.zalrolix.wrenda.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitClient;
import com.alnoro.wrenda.commonlibrary.tools.text.TextSanitizer;
import com.zalrolix.wrenda.FormInputFilters;
import com.zalrolix.wrenda.databinding.GiftMessageBinding;
import com.zalrolix.wrendafr.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftMessageView extends ConstraintLayout {

    private GiftMessageBinding binding;

    private EditText nameEdit;

    private EditText senderEdit;

    private ImageView editButton;

    private EditText messageEdit;

    /**
     * Stays 0 until setMaxWordCount runs; with a limit of 0, any non-empty message counts as over
     * the limit.
     */
    private int maxWordCount = 0;

    private TextView wordCountText;

    private View countBar;

    private View remainingBar;

    /**
     * Read in initViews during construction, before any setter can run. At that point both flags
     * are false, so the edit icon and the word-count views start GONE.
     */
    private boolean editVisible;

    private boolean wordCountVisible;

    public GiftMessageView(Context context) {
        super(context);
        initViews();
    }

    public GiftMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GiftMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        binding = GiftMessageBinding.inflate(LayoutInflater.from(getContext()), this, true);
        nameEdit = binding.nameInput;
        senderEdit = binding.senderInput;
        editButton = binding.editIcon;
        messageEdit = binding.messageInput;
        wordCountText = binding.wordCountText;
        countBar = binding.wordCountBar;
        remainingBar = binding.wordCountBarRemain;

        editButton.setVisibility(editVisible ? VISIBLE : GONE);
        wordCountText.setVisibility(wordCountVisible ? VISIBLE : GONE);
        countBar.setVisibility(wordCountVisible ? VISIBLE : GONE);
        remainingBar.setVisibility(wordCountVisible ? VISIBLE : GONE);

        nameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        // Filters run in order, each on the previous one's output: forbidden characters, a
        // 31-character limit, then the sanitizer check.
        nameEdit.setFilters(
                new InputFilter[]{
                        new FormInputFilters.ForbiddenCharFilter(),
                        new FormInputFilters.MaxLengthFilter(31, getContext(), FormInputFilters.FormFieldType.FIRST_NAME),
                        (source, start, end, dest, dstart, dend) -> filterNameChars(source, start, end, dest, dstart, dend)
                });

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every change, including text set through setName.
                if (nameListener != null) {
                    nameListener.isChanged(s.toString());
                }
            }
        });

        senderEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        senderEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        senderEdit.setFilters(
                new InputFilter[]{
                        new FormInputFilters.ForbiddenCharFilter(),
                        new FormInputFilters.MaxLengthFilter(31, getContext(), FormInputFilters.FormFieldType.FIRST_NAME),
                        (source, start, end, dest, dstart, dend) -> filterSenderChars(source, start, end, dest, dstart, dend)
                });

        senderEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (senderListener != null) {
                    senderListener.isChanged(s.toString());
                }
            }
        });

        // Together with the unbounded line count, this makes long messages wrap instead of
        // scrolling sideways.
        messageEdit.setHorizontallyScrolling(false);
        messageEdit.setMaxLines(Integer.MAX_VALUE);

        // One span instance is reused, so removeSpan clears the one set earlier and setSpan moves
        // it rather than stacking copies.
        ForegroundColorSpan invalidSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.invalid_caption_color));

        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                ConstraintLayout.LayoutParams wordCountBarCLParams = (LayoutParams) countBar.getLayoutParams();
                // The count bar's E gets the length and the remaining bar's E gets the rest of the
                // limit. With a limit of 200 and 150 characters, these are 150 and 50.
                wordCountBarCLParams.E = (float) s.length();
                ConstraintLayout.LayoutParams wordCountBarRemainCLParams = (LayoutParams) remainingBar.getLayoutParams();
                wordCountBarRemainCLParams.E = (float) (maxWordCount - s.length());

                // There are three bands. Past the limit is red. The last 20 characters up to the
                // limit use the discount color. Below that is gray. With a limit of 200, 201 is
                // red, 180 to 200 is the discount color and 179 is gray.
                if (s.length() > maxWordCount) {
                    countBar.setBackgroundResource(R.color.invalid_caption_color);
                    wordCountText.setTextColor(getContext().getResources().getColor(R.color.invalid_caption_color));
                } else if ((s.length() >= (maxWordCount - 20)) && (s.length() <= maxWordCount)) {
                    countBar.setBackgroundResource(R.color.clr_text_discount);
                    wordCountText.setTextColor(getContext().getResources().getColor(R.color.clrTabTextNormal));
                } else {
                    countBar.setBackgroundResource(R.color.clrGray);
                    wordCountText.setTextColor(getContext().getResources().getColor(R.color.clrTabTextNormal));
                }

                // Past the limit the count is shown negated; 205 of 200 shows -205.
                String strWordCount = getContext().getString(R.string.TXT_GIFT_MESSAGE_WORD_COUNT,
                        s.length() > maxWordCount ? -s.length() : s.length(), maxWordCount);
                wordCountText.setText(strWordCount);

                if (s.length() > maxWordCount) {
                    // Only the overflow is marked: with a limit of 200 and 205 characters, indices
                    // 200 to 204 turn red.
                    s.setSpan(invalidSpan, maxWordCount, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    s.removeSpan(invalidSpan);
                }

                if (messageListener != null) {
                    messageListener.isChanged(s.toString());
                }
            }
        });

        // The message has no length filter, so text beyond the limit is allowed and only marked. A
        // paste such as "hi\nthere" is dropped whole because of its newline.
        messageEdit.setFilters(
                new InputFilter[]{
                        (source, start, end, dest, dstart, dend) -> filterMessageChars(source, start, end, dest, dstart, dend),
                        (source, start, end, dest, dstart, dend) -> filterNewlines(source, start, end, dest, dstart, dend)
                });
    }

    //==============================================================================================
    // Layout and Parameters
    //==============================================================================================

    @Nullable
    private static CharSequence filterNameChars(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Returning "" drops the whole inserted chunk if the sanitizer would change any part of
        // it; null keeps it unchanged. A deletion has an empty source and always passes.
        String input = source.subSequence(start, end).toString();
        String cleaned = TextSanitizer.removeIllegalCharactor(input);
        if (!input.equals(cleaned)) {
            return "";
        }
        return null;
    }

    @Nullable
    private static CharSequence filterSenderChars(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Same all-or-nothing rule as for the name, applied to the sender field.
        String input = source.subSequence(start, end).toString();
        String cleaned = TextSanitizer.removeIllegalCharactor(input);
        if (!input.equals(cleaned)) {
            return "";
        }
        return null;
    }

    @Nullable
    private static CharSequence filterMessageChars(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Same all-or-nothing rule, applied to the message; filterNewlines runs after it.
        String input = source.subSequence(start, end).toString();
        String cleaned = TextSanitizer.removeIllegalCharactor(input);
        if (!input.equals(cleaned)) {
            return "";
        }
        return null;
    }

    @Nullable
    private static CharSequence filterNewlines(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String input = source.subSequence(start, end).toString();
        // Only "\n" is checked here; any other line-break character is left to the sanitizer
        // filter.
        String cleaned = input.replace("\n", "");
        if (!input.equals(cleaned)) {
            return "";
        }
        return null;
    }

    public int getMaxWordCount() {
        return maxWordCount;
    }

    /**
     * Updates the label and the remaining bar's E only. The count bar's E and the colors catch up
     * at the next text change.
     */
    public void setMaxWordCount(int maxWordCount) {
        this.maxWordCount = maxWordCount;

        String strWordCount = getContext().getString(R.string.TXT_GIFT_MESSAGE_WORD_COUNT, messageEdit.getText().length(), maxWordCount);
        wordCountText.setText(strWordCount);

        ConstraintLayout.LayoutParams wordCountBarRemainCLParams = (LayoutParams) remainingBar.getLayoutParams();
        wordCountBarRemainCLParams.E = (float) maxWordCount;
    }

    //==============================================================================================
    // Action and Handling
    //==============================================================================================

    public String getName () {
        return nameEdit != null ? nameEdit.getText().toString() : "";
    }

    public void setName(String name) {
        if (nameEdit != null) {
            nameEdit.setText(name);
        }
    }

    public String getSender () {
        return senderEdit != null ? senderEdit.getText().toString() : "";
    }

    public void setSender(String sender) {
        if (senderEdit != null) {
            senderEdit.setText(sender);
        }
    }

    public void moveCursorToEnd () {
        if (messageEdit != null) {
            // Puts the caret after the last character.
            messageEdit.setSelection(messageEdit.getText().length());
        }
    }

    public String getMessage() {
        return messageEdit != null ? messageEdit.getText().toString() : "";
    }

    public void setMessage(String message) {
        if (messageEdit != null) {
            messageEdit.setText(message);
        }
    }

    /**
     * This overload passes the CharSequence through, so styled text keeps its spans.
     */
    public void setMessage(CharSequence charSequence) {
        if (messageEdit != null) {
            messageEdit.setText(charSequence);
        }
    }

    public void setShowWordCount(boolean visible) {
        // The flag is stored as well as applied.
        wordCountVisible = visible;
        if (wordCountText != null) {
            wordCountText.setVisibility(visible ? VISIBLE : GONE);
        }
        if (countBar != null) {
            countBar.setVisibility(visible ? VISIBLE : GONE);
        }
        if (remainingBar != null) {
            remainingBar.setVisibility(visible ? VISIBLE : GONE);
        }


    }

    public void setShowEdit(boolean visible) {
        editVisible = visible;
        if (editButton != null) {
            editButton.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setEditOnClickListener(OnClickListener onClickListener) {
        editButton.setOnClickListener(onClickListener);
    }

    public void setNameOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        nameEdit.setOnFocusChangeListener(onFocusChangeListener);
    }

    private NameChangedListener nameListener;

    public void setNameChangedListener(NameChangedListener listener) {
        nameListener = listener;
    }

    private MessageChangedListener messageListener;

    public void setMessageChangedListener(MessageChangedListener listener) {
        messageListener = listener;
    }

    private SenderChangedListener senderListener;

    public void setSenderChangedListener(SenderChangedListener listener) {
        senderListener = listener;
    }

    public interface NameChangedListener {
        void isChanged(String str);
    }

    public interface MessageChangedListener {
        void isChanged(String str);
    }

    public interface SenderChangedListener {
        void isChanged(String str);
    }

    /**
     * The message is posted under "gift_message", and the result reaches the callback through
     * RetrofitClient.request. If building the params fails, an empty object is still sent.
     */
    public static void checkBadWord(String message, ApiCallback<JSONObject> callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("gift_message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RetrofitClient.request(RetrofitClient.getService(FPApiStores.class).checkBadWords(params, 0), callback);
    }

}
