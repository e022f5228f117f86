// Stand-in for Goldfinger (co.infinum.goldfinger, not served by any registry): fingerprint login. A
// fingerprint reader is a device this build does not drive, so this stand-in reports no hardware and no
// enrolled fingerprint; authenticate() answers at once with Reason.HARDWARE_UNAVAILABLE through
// Callback.onResult, and the callers fall back to their PIN keypad.
package co.infinum.goldfinger;

import android.content.Context;

public interface Goldfinger {

    /** True when the device has a fingerprint reader. Always false here. */
    boolean hasFingerprintHardware();

    /** True when at least one fingerprint is enrolled. Always false here. */
    boolean hasEnrolledFingerprint();

    /** Both checks above. */
    boolean canAuthenticate();

    void authenticate(PromptParams params, Callback callback);

    /** Stops a running authentication; nothing runs here. */
    void cancel();

    interface Callback {
        void onResult(Result result);

        void onError(Exception e);
    }

    enum Type {
        SUCCESS, INFO, ERROR
    }

    enum Reason {
        AUTHENTICATION_START,
        AUTHENTICATION_SUCCESS,
        AUTHENTICATION_FAIL,
        NEGATIVE_BUTTON,
        USER_CANCELED,
        CANCELED,
        HARDWARE_UNAVAILABLE,
        NO_BIOMETRICS,
        UNKNOWN
    }

    final class Result {
        private final Type type;
        private final Reason reason;
        private final String value;
        private final String message;

        public Result(Type type, Reason reason, String value, String message) {
            this.type = type;
            this.reason = reason;
            this.value = value;
            this.message = message;
        }

        public Type type() {
            return type;
        }

        public Reason reason() {
            return reason;
        }

        public String value() {
            return value;
        }

        public String message() {
            return message;
        }
    }

    /** What the system prompt would show. */
    final class PromptParams {
        private final CharSequence title;
        private final CharSequence subtitle;
        private final CharSequence description;
        private final CharSequence negativeButtonText;

        PromptParams(Builder b) {
            title = b.title;
            subtitle = b.subtitle;
            description = b.description;
            negativeButtonText = b.negativeButtonText;
        }

        public CharSequence title() {
            return title;
        }

        public CharSequence subtitle() {
            return subtitle;
        }

        public CharSequence description() {
            return description;
        }

        public CharSequence negativeButtonText() {
            return negativeButtonText;
        }

        public static final class Builder {
            private CharSequence title;
            private CharSequence subtitle;
            private CharSequence description;
            private CharSequence negativeButtonText;

            public Builder(Context context) {
            }

            public Builder title(CharSequence title) {
                this.title = title;
                return this;
            }

            public Builder subtitle(CharSequence subtitle) {
                this.subtitle = subtitle;
                return this;
            }

            public Builder description(CharSequence description) {
                this.description = description;
                return this;
            }

            public Builder negativeButtonText(CharSequence text) {
                this.negativeButtonText = text;
                return this;
            }

            public PromptParams build() {
                return new PromptParams(this);
            }
        }
    }

    final class Builder {
        public Builder(Context context) {
        }

        public Goldfinger build() {
            return new NoFingerprintGoldfinger();
        }
    }

    /** The device as this build sees it: no reader, nothing enrolled. */
    final class NoFingerprintGoldfinger implements Goldfinger {
        @Override
        public boolean hasFingerprintHardware() {
            return false;
        }

        @Override
        public boolean hasEnrolledFingerprint() {
            return false;
        }

        @Override
        public boolean canAuthenticate() {
            return hasFingerprintHardware() && hasEnrolledFingerprint();
        }

        @Override
        public void authenticate(PromptParams params, Callback callback) {
            callback.onResult(new Result(Type.ERROR, Reason.HARDWARE_UNAVAILABLE, null,
                    "No fingerprint hardware"));
        }

        @Override
        public void cancel() {
        }
    }
}
