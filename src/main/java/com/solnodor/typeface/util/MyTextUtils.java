/*
 * Builds TextView text in which chosen substrings are coloured and tappable, reporting each tap by
 * the index of the matched substring; also checks whether the system language is Chinese. Calls
 * chain: getBuilder, then click, then clickInto to attach the text and make the spans respond.
 */
package com.solnodor.typeface.util;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class MyTextUtils {
    public interface OnClickListener {
        void onClick(int clickPosition);
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SpannableStringBuilder strBuilder;

        private Builder() {
            strBuilder = new SpannableStringBuilder();
        }

        /**
         * Appends charSequence, then marks the first occurrence of each string within it. Strings
         * that are not found get no span but still take up an index. Example: click("Accept Terms
         * and Privacy", c, l, "Terms", "Privacy") makes a tap on Privacy call l.onClick(1).
         */
        public Builder click(final CharSequence charSequence,
                             final int color, final OnClickListener onClickListener,
                             String... strings) {
            strBuilder.append(charSequence);
            for (int i = 0; i < strings.length; i++) {
                String string = strings[i];
                int startIndex = charSequence.toString().indexOf(string);

                if (startIndex >= 0) {
                    // Copied into a final local so that each anonymous span keeps its own index.
                    final int clickPosition = i;
                    strBuilder.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            if (onClickListener != null) {
                                onClickListener.onClick(clickPosition);
                            }
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // The default link styling is applied first; the colour then replaces
                            // the link colour and the underline is removed.
                            super.updateDrawState(ds);
                            ds.setColor(color);
                            ds.setUnderlineText(false);
                        }
                    }, startIndex, startIndex + string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                }

            }
            return this;
        }


        public Builder clickInto(TextView textView) {

            // Without LinkMovementMethod the ClickableSpans receive no taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // 背景色需要设置为透明，否则会有一层背景覆盖
            textView.setHighlightColor(Color.TRANSPARENT);
            textView.setText(strBuilder);
            return this;
        }
    }

    /**
     * 判断当前系统语言是否是中文
     */
    public static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Compares only the language code, so zh with any region, such as zh-TW, counts.
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }
}
