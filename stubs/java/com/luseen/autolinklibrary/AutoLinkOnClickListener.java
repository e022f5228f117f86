// Stand-in for autolinklibrary (com.luseen.autolinklibrary, not served by any registry): told which link
// of an AutoLinkTextView was tapped, with its kind and its text.
package com.luseen.autolinklibrary;

public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
