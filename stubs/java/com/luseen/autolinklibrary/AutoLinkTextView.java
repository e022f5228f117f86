// Stand-in for autolinklibrary's AutoLinkTextView (com.luseen.autolinklibrary, not served by any
// registry): a TextView that finds links of the modes added (URLs, phone numbers, e-mail addresses,
// #hashtags, @mentions) in the text given to setAutoLinkText with regular expressions, colours them per
// mode and reports a tap on one to the AutoLinkOnClickListener. A pressed link is highlighted in the
// selected-state colour.
package com.luseen.autolinklibrary;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Links are found and styled in the view's own code: setAutoLinkText tries each added mode in
 * ORDER and drops any match that overlaps a range already taken, so modes must be added before
 * that call. Each kept match gets a LinkSpan, which reads its mode's colour from the map when
 * drawn (blue if unset) and passes its mode and text to whichever listener is set when tapped.
 * Null text shows as empty, and the movement method is installed only when some link was found.
 */
public class AutoLinkTextView extends TextView {

    private static final Pattern HASHTAG = Pattern.compile("(?<![\\p{L}\\p{N}_#])#[\\p{L}\\p{N}_]+");
    private static final Pattern MENTION = Pattern.compile("(?<![\\p{L}\\p{N}_@.])@[\\p{L}\\p{N}_.]*[\\p{L}\\p{N}_]");
    private static final Pattern PHONE = Pattern.compile("(?<![\\p{N}])\\+?[\\p{N}][\\p{N} \\-()]{5,}[\\p{N}](?![\\p{N}])");

    /** Order of the search: an earlier mode keeps the characters it matched (an e-mail is not a URL). */
    private static final AutoLinkMode[] ORDER = {
            AutoLinkMode.MODE_EMAIL, AutoLinkMode.MODE_URL, AutoLinkMode.MODE_PHONE,
            AutoLinkMode.MODE_HASHTAG, AutoLinkMode.MODE_MENTION
    };

    private final EnumSet<AutoLinkMode> modes = EnumSet.noneOf(AutoLinkMode.class);
    private final Map<AutoLinkMode, Integer> colors = new EnumMap<>(AutoLinkMode.class);
    private AutoLinkOnClickListener clickListener;
    private static final int DEFAULT_COLOR = Color.BLUE;

    public AutoLinkTextView(Context context) {
        this(context, null);
    }

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHighlightColor(Color.TRANSPARENT);
    }

    public void addAutoLinkMode(AutoLinkMode... autoLinkModes) {
        for (AutoLinkMode mode : autoLinkModes) modes.add(mode);
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) {
        this.clickListener = listener;
    }

    public void setUrlModeColor(int color) {
        colors.put(AutoLinkMode.MODE_URL, color);
    }

    public void setPhoneModeColor(int color) {
        colors.put(AutoLinkMode.MODE_PHONE, color);
    }

    public void setEmailModeColor(int color) {
        colors.put(AutoLinkMode.MODE_EMAIL, color);
    }

    public void setHashtagModeColor(int color) {
        colors.put(AutoLinkMode.MODE_HASHTAG, color);
    }

    public void setMentionModeColor(int color) {
        colors.put(AutoLinkMode.MODE_MENTION, color);
    }

    /** Background of a link while it is pressed. */
    public void setSelectedStateColor(int color) {
        setHighlightColor(color);
    }

    /** Shows text with the links of the added modes coloured and tappable. */
    public void setAutoLinkText(String text) {
        if (text == null) text = "";
        SpannableString spannable = new SpannableString(text);
        List<int[]> taken = new ArrayList<>();
        for (AutoLinkMode mode : ORDER) {
            if (!modes.contains(mode)) continue;
            Matcher m = patternOf(mode).matcher(text);
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                if (overlaps(taken, start, end)) continue;
                taken.add(new int[]{start, end});
                spannable.setSpan(new LinkSpan(mode, text.substring(start, end)), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(spannable);
        if (!taken.isEmpty()) setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static Pattern patternOf(AutoLinkMode mode) {
        switch (mode) {
            case MODE_URL:
                return Patterns.WEB_URL;
            case MODE_EMAIL:
                return Patterns.EMAIL_ADDRESS;
            case MODE_PHONE:
                return PHONE;
            case MODE_HASHTAG:
                return HASHTAG;
            default:
                return MENTION;
        }
    }

    private static boolean overlaps(List<int[]> taken, int start, int end) {
        for (int[] r : taken) {
            if (start < r[1] && end > r[0]) return true;
        }
        return false;
    }

    private final class LinkSpan extends ClickableSpan {
        private final AutoLinkMode mode;
        private final String matched;

        LinkSpan(AutoLinkMode mode, String matched) {
            this.mode = mode;
            this.matched = matched;
        }

        @Override
        public void onClick(View widget) {
            if (clickListener != null) clickListener.onAutoLinkTextClick(mode, matched);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            Integer color = colors.get(mode);
            ds.setColor(color != null ? color : DEFAULT_COLOR);
            ds.setUnderlineText(false);
        }
    }
}
