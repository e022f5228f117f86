// Stand-in for autolinklibrary (com.luseen.autolinklibrary, not served by any registry): the kinds of
// link AutoLinkTextView can find in its text.
package com.luseen.autolinklibrary;

public enum AutoLinkMode {
    MODE_HASHTAG,
    MODE_MENTION,
    MODE_URL,
    MODE_PHONE,
    MODE_EMAIL
}
