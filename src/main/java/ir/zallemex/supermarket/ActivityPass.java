/*
 * Guards the customer list behind a four-digit PIN typed on an on-screen keypad, with fingerprint
 * entry as an alternative. Keypad taps fill four TextView slots from left to right, and the delete
 * key empties them from right to left. Filling the fourth slot compares the joined digits with the
 * string pass obtained from the a.b store. Fingerprint authentication starts on every onResume and
 * is cancelled in onPause; tapping the fingerprint icon starts it again. Both success paths go
 * through openCustomerList, which replaces this screen with ActivityCustomerList.
 */
package ir.zallemex.supermarket;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.infinum.goldfinger.Goldfinger;

import d.d.a.a.a;

import ir.zallemex.supermarket.customer.customer.ActivityCustomerList;

import tools.ActivityContext;
import tools.AppUtils;

public class ActivityPass extends ActivityContext {

    /**
     * Each slot holds at most one digit; which slots are filled is the only record of entry
     * progress.
     */
    TextView pinDigit1, pinDigit2, pinDigit3, pinDigit4;
    ImageView fingerprintIcon;
    /**
     * Each startFingerprintAuth call replaces it, and onPause cancels only the latest instance.
     */
    Goldfinger goldfinger;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass);


        pinDigit1 = findViewById(R.id.edt1);
        pinDigit2 = findViewById(R.id.edt2);
        pinDigit3 = findViewById(R.id.edt3);
        pinDigit4 = findViewById(R.id.edt4);
        fingerprintIcon = findViewById(R.id.imgFing);

        // One listener serves all ten digit keys and the delete key; onKeypadClick tells them
        // apart by id and label.
        View.OnClickListener digitClickListener = this::onKeypadClick;

        findViewById(R.id.txt0).setOnClickListener(digitClickListener);
        findViewById(R.id.txt1).setOnClickListener(digitClickListener);
        findViewById(R.id.txt2).setOnClickListener(digitClickListener);
        findViewById(R.id.txt3).setOnClickListener(digitClickListener);
        findViewById(R.id.txt4).setOnClickListener(digitClickListener);
        findViewById(R.id.txt5).setOnClickListener(digitClickListener);
        findViewById(R.id.txt6).setOnClickListener(digitClickListener);
        findViewById(R.id.txt7).setOnClickListener(digitClickListener);
        findViewById(R.id.txt8).setOnClickListener(digitClickListener);
        findViewById(R.id.txt9).setOnClickListener(digitClickListener);
        findViewById(R.id.txtDel).setOnClickListener(digitClickListener);

        fingerprintIcon.setOnClickListener(this::onFingerprintClick);

        AppUtils.applyFont((ViewGroup) (ActivityPass.this.getWindow().getDecorView()));
    }

    private void onFingerprintClick(View view) {
        startFingerprintAuth();
    }

    /**
     * If either check on the new instance fails, the fingerprint icon and the txt label are hidden
     * and no prompt is shown.
     */
    void startFingerprintAuth() {
        goldfinger = new Goldfinger.Builder(this).build();
        if (goldfinger.c() && goldfinger.a()) {
            final Goldfinger.PromptParams.Builder builder = new Goldfinger.PromptParams.Builder(this);
            builder.c(getString(R.string.enter_by_finger));
            builder.b(getString(R.string.cansel2));
            final Goldfinger.PromptParams promptInfo = builder.build();
            goldfinger.authenticate(promptInfo, new Goldfinger.Callback() {
                @Override
                public void onResult(@NonNull Goldfinger.Result value) {
                    // Only AUTHENTICATION_SUCCESS opens the list; other result reasons and errors
                    // leave the keypad usable.
                    if (value.reason().equals(Goldfinger.Reason.AUTHENTICATION_SUCCESS)) {
                        openCustomerList();
                    }
                }

                @Override
                public void onError(@NonNull Exception error) {
                }
            });
        } else {
            fingerprintIcon.setVisibility(View.GONE);
            findViewById(R.id.txt).setVisibility(View.GONE);
        }
    }

    void onKeypadClick(View view) {
        // One animation object is started on the changed slot. For the fourth digit, that same
        // object carries the listener that checks the PIN.
        Animation flash = AnimationUtils.loadAnimation(this, R.anim.fade_in_fast);
        if (!(view instanceof TextView))
            return;

        // Delete clears the rightmost filled slot: with 1, 2 and 3 entered it empties slot three.
        // With every slot empty nothing happens and there is no vibration.
        if ((view.getId() == R.id.txtDel)) {
            if (pinDigit4.getText().toString().length() > 0) {
                pinDigit4.setText("");
                pinDigit4.startAnimation(flash);
                AppUtils.vibrate(this, 5);
            } else if (pinDigit3.getText().toString().length() > 0) {
                pinDigit3.setText("");
                pinDigit3.startAnimation(flash);
                AppUtils.vibrate(this, 5);
            } else if (pinDigit2.getText().toString().length() > 0) {
                pinDigit2.setText("");
                pinDigit2.startAnimation(flash);
                AppUtils.vibrate(this, 5);
            } else if (pinDigit1.getText().toString().length() > 0) {
                pinDigit1.setText("");
                pinDigit1.startAnimation(flash);
                AppUtils.vibrate(this, 5);
            }
        } else {
            // Parses the key's own label, so each digit key must show a single integer or parseInt
            // throws.
            int digit = Integer.parseInt(((TextView) view).getText().toString());
            // Fills the leftmost empty slot; for example, with 1 and 2 entered, a tap on 7 fills
            // slot three. When all four are full no branch matches and the tap is ignored.
            if (pinDigit1.getText().toString().length() < 1) {
                pinDigit1.setText(digit + "");
                pinDigit1.startAnimation(flash);
                AppUtils.vibrate(this, 5);

            } else if (pinDigit2.getText().toString().length() < 1) {
                pinDigit2.setText(digit + "");
                pinDigit2.startAnimation(flash);
                AppUtils.vibrate(this, 5);
            } else if (pinDigit3.getText().toString().length() < 1) {
                pinDigit3.setText(digit + "");
                pinDigit3.startAnimation(flash);
                AppUtils.vibrate(this, 5);
            } else if (pinDigit4.getText().toString().length() < 1) {
                pinDigit4.setText(digit + "");
                pinDigit4.startAnimation(flash);
                AppUtils.vibrate(this, 5);

                // The PIN is checked once the fourth digit has been entered
                flash.setAnimationListener(new Animation.AnimationListener() {
                    // The listener is attached after startAnimation, but onAnimationStart fires
                    // when the animation begins on its next drawn frame, so the check still runs.
                    @Override
                    public void onAnimationStart(Animation animation) {
                        a.b store = new a.b(ActivityPass.this);
                        store.g("CHANGE_ME_PREFS_PASSWORD");

                        String pass = store.f().p("loginpass", "");
                        // Joins the slots in order, so 4, 0, 1, 9 gives 4019, and it needs an
                        // exact string match with pass.
                        String enterdPass = pinDigit1.getText().toString() + pinDigit2.getText().toString() + pinDigit3.getText().toString() + pinDigit4.getText().toString();
                        if (pass.equals(enterdPass)) {
                            openCustomerList();
                        } else {
                            // On a mismatch the whole row shakes and vibrates longer, 20 against
                            // 5. The slots stay filled, so the user must delete digits before
                            // trying again.
                            Animation flash = AnimationUtils.loadAnimation(ActivityPass.this, R.anim.shake);
                            findViewById(R.id.lytEditText).startAnimation(flash);
                            AppUtils.vibrate(ActivityPass.this, 20);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }

    /**
     * Finishing this activity keeps the PIN screen off the back stack, so pressing back in the
     * customer list does not return here.
     */
    void openCustomerList() {
        startActivity(new Intent(ActivityPass.this, ActivityCustomerList.class));
        ActivityPass.this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Guards the case where no authentication has been started yet.
        if (goldfinger != null)
            goldfinger.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarting here brings the prompt back each time the screen returns, for example after
        // onPause cancelled it.
        startFingerprintAuth();
    }
}
