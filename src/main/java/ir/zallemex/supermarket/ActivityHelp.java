/*
 * Builds a help screen from fixed sections and prepends a list of education videos fetched from
 * the server. It also posts user comments to the same endpoint. onCreate fills contentLayout once
 * with buildHelpSections, then loadEducationVideos posts the getEducationVideos action; on success
 * showEducationVideos clears the layout, rebuilds the fixed sections and puts the video group
 * first. Pull-to-refresh reruns the same load, and every success, parse failure, offline and
 * network error path turns the swipeRefresh spinner off. A comment goes from onClick validation to
 * sendComment and ends in handleCommentResult or handleCommentError; both clear the send view's
 * click listener, and both paths dismiss the progress dialog.
 */
package ir.zallemex.supermarket;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ir.zallemex.supermarket.login.UserSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tools.ActivityWatchVideo;
import tools.AppUtils;
import tools.BaseActivity;
import tools.DialogUtils;

public class ActivityHelp extends BaseActivity implements View.OnClickListener {

    /**
     * Parent of all sections; it is emptied and refilled each time the video list loads
     * successfully.
     */
    LinearLayout contentLayout;
    /**
     * Its spinner shows while a video request is in flight, and pulling it starts another load.
     */
    SwipeRefreshLayout swipeRefresh;
    /**
     * Read by onClick and cleared after a successful send; handleCommentResult checks each one for
     * null before clearing it.
     */
    EditText nameInput, contactInput, descriptionInput;
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_view);

        contentLayout = findViewById(R.id.lytAll);
        swipeRefresh = findViewById(R.id.swipe);
        pageTitle = getString(R.string.help);

        // The shared activity_view layout has a bottom bar that this screen hides.
        findViewById(R.id.bottomBar).setVisibility(View.GONE);
        // The fixed sections are drawn right away, so the screen has content even when the video
        // request fails or the device is offline.
        buildHelpSections();

        // A pull repeats the same request; showEducationVideos rebuilds the whole layout, so
        // repeated refreshes do not duplicate sections.
        swipeRefresh.setOnRefreshListener(this::loadEducationVideos);
        loadEducationVideos();
        // This covers only the views that exist now; views added later by showEducationVideos get
        // their own applyFont call on contentLayout.
        AppUtils.applyFont((ViewGroup) (ActivityHelp.this.getWindow().getDecorView()));

    }

    /**
     * Posts a user_comment action with the given fields, the session user name and the value of
     * AppUtils.getImei(). Nothing is sent while offline. Volley delivers the outcome on the main
     * thread to handleCommentResult or to the error lambda.
     */
    void sendComment(final String name, final String contact, final String desc) {

        if (!AppUtils.isOnline()) {
            AppUtils.showMessage(getString(R.string.noInternet));
            return;
        }
        // The progress dialog is handed to the success callback so it can be dismissed there. The
        // error path dismisses it too.
        final Dialog pd = AppUtils.showProgressDialog(this);
        StringRequest sr = new StringRequest(
                Request.Method.POST,
                "https://www.supermarket-server.example/app/supermarket/actions.php", r -> handleCommentResult(pd, r),
                e -> {
                    AppUtils.dismissDialog(pd);
                    handleCommentError(e);
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so the captured final
                // arguments are form-encoded at send time.
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "user_comment");
                params.put("name", name);
                params.put("user_contact", contact);
                params.put("description", desc);
                params.put("user_name", UserSession.getUserName());
                params.put("imei", AppUtils.getImei());
                return params;
            }
        };
        // The first attempt has a 35000 ms timeout and there is one retry. Volley raises the
        // timeout by timeout × multiplier on a retry, so the second attempt waits 70000 ms, about
        // 105 s in total before the error callback runs.
        sr.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1f));
        App.getInstance().addToRequestQueue(sr, "");
    }

    /**
     * Acts only on the exact bodies successful and error. Any other text, including null, just
     * closes the dialog without a message.
     */
    private void handleCommentResult(Dialog pd, String resp) {
        AppUtils.dismissDialog(pd);
        // Removes the send view's click listener in every outcome, so later taps on it do nothing
        // until a listener is set again.
        if (findViewById(R.id.send) != null)
            findViewById(R.id.send).setOnClickListener(null);

        if ((resp != null) && resp.equals("successful")) {
            AppUtils.showToast(R.string.your_message_send_successfully);

            // Fields are emptied only on success, so after an error reply the user keeps the text
            // they typed.
            if (nameInput != null)
                nameInput.setText("");

            if (contactInput != null)
                contactInput.setText("");

            if (descriptionInput != null)
                descriptionInput.setText("");
        } else if ((resp != null) && resp.equals("error")) {
            AppUtils.showToast(R.string.error_try_again);
        }

    }

    /**
     * Network and HTTP failures end here, and the message comes from AppUtils.handleVolleyError
     * rather than from a server reply.
     */
    private void handleCommentError(VolleyError error) {
        if (findViewById(R.id.send) != null)
            findViewById(R.id.send).setOnClickListener(null);
        AppUtils.handleVolleyError(error);
    }

    void loadEducationVideos() {
        // When offline, it stops a spinner that a pull may already have started and leaves the
        // current sections in place.
        if (!AppUtils.isOnline()) {
            swipeRefresh.setRefreshing(false);
            AppUtils.showMessage(getString(R.string.noInternet));
            return;
        }
        swipeRefresh.setRefreshing(true);
        StringRequest sr = new StringRequest(
                Request.Method.POST,
                "https://www.supermarket-server.example/app/supermarket/actions.php", this::showEducationVideos, this::onVideosError
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "getEducationVideos");
                return params;
            }
        };
        // Same timeout and retry settings as sendComment.
        sr.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1f));
        App.getInstance().addToRequestQueue(sr, "");
    }


    /**
     * Expects a JSON array of objects, each with link and description strings. A parse error or a
     * missing key jumps to the catch before the layout is cleared, so the previous content stays
     * on screen.
     */
    private void showEducationVideos(String r) {
        try {

            swipeRefresh.setRefreshing(false);

            JSONArray jsonArray = new JSONArray(r);

            View creatView = getLayoutInflater().inflate(R.layout.single_help_subgroup, null);

            LinearLayout lytTop = creatView.findViewById(R.id.lytRoot);
            lytTop.setBackgroundColor(ContextCompat.getColor(this, R.color.bgLight));

            TextView txtTitle = creatView.findViewById(R.id.txtTitle);
            txtTitle.setText(R.string.edu_videos);
            // setPadding takes raw pixels, so this is 20 px at the top and bottom whatever the
            // screen density.
            lytTop.setPadding(0, 20, 0, 20);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = (JSONObject) jsonArray.get(i);
                String link = object.getString("link");
                String desc = object.getString("description");

                View v = getLayoutInflater().inflate(R.layout.video_player_single, null);
                final TextView t = v.findViewById(R.id.txt);
                t.setText(desc);
                t.setTextIsSelectable(false);

                // link and desc are fresh locals in each iteration, so each row opens its own
                // video.
                v.setOnClickListener(v12 -> openVideo(link, desc, v12));

                lytTop.addView(v);
            }


            // Clearing first keeps one copy of the fixed sections. With two videos the layout ends
            // with five children: the video group at index 0, then the four views
            // buildHelpSections adds. With an empty array only those four remain.
            contentLayout.removeAllViews();

            buildHelpSections();

            if (jsonArray.length() > 0)
                contentLayout.addView(creatView, 0);

            // The newly inflated views need the font, because the pass in onCreate only reached
            // views that existed then.
            AppUtils.applyFont(contentLayout);

        } catch (Exception e) {
            swipeRefresh.setRefreshing(false);
            AppUtils.reportException(AppUtils.getAppContext(), e);
        }
    }

    /**
     * The sections already shown stay as they were, and a failed video load shows no message.
     */
    private void onVideosError(VolleyError error) {
        swipeRefresh.setRefreshing(false);
    }

    private void openGooglePlay(View view) {
        AppUtils.openGooglePlayPage(this);
    }

    private void openWebsite(View view) {
        AppUtils.openWebsitePage(this);
    }

    private void openContact(View view) {
        DialogUtils.showContactDialog(this);
    }

    private void openVideo(String link, String desc, View view) {

        // Links shorter than two characters are treated as not yet available; they show a toast
        // and do not open the player.
        if (link.length() < 2) {
            AppUtils.showToast(R.string.under_construction);
            return;
        }

        beforeStartActivity();

        Intent i = new Intent(ActivityHelp.this, ActivityWatchVideo.class);
        i.putExtra("link", link);
        i.putExtra("description", desc);
        startActivity(i);
    }

    /**
     * Appends four views to contentLayout in a fixed order: the about group, the FAQ group, the
     * links group and the contact_us2 view. It does not clear the layout, so callers must empty
     * contentLayout first or the sections appear twice.
     */
    void buildHelpSections() {

        View creatView = getLayoutInflater().inflate(R.layout.single_help_subgroup, null);

        LinearLayout lytTop = creatView.findViewById(R.id.lytRoot);

        TextView txtTitle = creatView.findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.help_about_app_title));

        // An empty title makes createHelpItem hide the title view, so the about text shows without
        // a heading.
        lytTop.addView(createHelpItem("", getString(R.string.help_about_app_desc)));

        contentLayout.addView(creatView);

        creatView = getLayoutInflater().inflate(R.layout.single_help_subgroup, null);

        lytTop = creatView.findViewById(R.id.lytRoot);

        txtTitle = creatView.findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.FAQ);

        // Items appear in the order they are added, so question 2 is shown above question 1.
        lytTop.addView(createHelpItem(getString(R.string.help_qa_2_title), getString(R.string.help_qa_2_desc)));
        lytTop.addView(createHelpItem(getString(R.string.help_qa_1_title), getString(R.string.help_qa_1_desc)));

        contentLayout.addView(creatView);

        ///لینک به اپ و سایت

        creatView = getLayoutInflater().inflate(R.layout.single_help_subgroup, null);

        lytTop = creatView.findViewById(R.id.lytRoot);
        lytTop.setBackgroundColor(ContextCompat.getColor(this, R.color.bgLight));

        txtTitle = creatView.findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.help_to_recive_application);
        lytTop.setPadding(0, 20, 0, 20);


        // The link rows reuse the video row layout; txtIcon gets a string resource, not an image.
        View v = getLayoutInflater().inflate(R.layout.video_player_single, null);
        final TextView t = v.findViewById(R.id.txt);
        final TextView txtIcon = v.findViewById(R.id.txtIcon);
        t.setText(R.string.our_page_in_google_play);
        txtIcon.setText(getString(R.string.googleplay));
        t.setTextIsSelectable(false);

        v.setOnClickListener(v1 -> openGooglePlay(v1));

        lytTop.addView(v);


        v = getLayoutInflater().inflate(R.layout.video_player_single, null);
        final TextView t1 = v.findViewById(R.id.txt);
        final TextView txtIcon1 = v.findViewById(R.id.txtIcon);
        t1.setText(R.string.our_web_page);
        txtIcon1.setText(getString(R.string.web));
        t1.setTextIsSelectable(false);

        v.setOnClickListener(v1 -> openWebsite(v1));

        lytTop.addView(v);

        contentLayout.addView(creatView);

        v = getLayoutInflater().inflate(R.layout.contact_us2, null);

        // This button shares the id send that onClick and the comment callbacks look up. Here it
        // opens the contact dialog.
        v.findViewById(R.id.send).setOnClickListener(v1 -> openContact(v1));
        contentLayout.addView(v);
    }

    /**
     * Returns one question and answer view. The caller adds it to a group; this method does not
     * attach it anywhere.
     */
    View createHelpItem(String title, String desc) {
        View v = getLayoutInflater().inflate(R.layout.single_help, null);

        TextView txtTitle = v.findViewById(R.id.txtTitle),
                txtDescription = v.findViewById(R.id.txtDesc);

        txtTitle.setText(title);

        // Html.fromHtml treats raw newlines as spaces, so each one becomes <br>; for example a\nb
        // renders on two lines.
        txtDescription.setText(Html.fromHtml(desc.replace("\n", "<br>")));

        // An empty title hides its view instead of leaving a blank line.
        if (title.length() < 1)
            txtTitle.setVisibility(View.GONE);

        return v;
    }

    /**
     * For a view with id send, this checks connectivity, then validates the fields, detaches the
     * send listener and sends the comment.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send) {

            if (!AppUtils.checkConnection(ActivityHelp.this)) return;

            Animation flash = AnimationUtils.loadAnimation(this, R.anim.shake);

            // Names shorter than four characters are rejected: abc (3) fails and abcd (4) passes.
            // The name is checked first, so only one field shakes per tap.
            if (nameInput.getText().toString().length() < 4) {
                AppUtils.showToast(R.string.please_enter_your_name_atlest_5_char);
                nameInput.startAnimation(flash);
                return;
            }

            // Descriptions need at least 15 characters; the contact field is not validated and may
            // be empty.
            if (descriptionInput.getText().toString().length() < 15) {
                AppUtils.showToast(R.string.enter_your_desc_atlest_15_char);
                descriptionInput.startAnimation(flash);
                return;
            }

            if (findViewById(R.id.send) != null)
                findViewById(R.id.send).setOnClickListener(null);

            sendComment(
                    nameInput.getText().toString(),
                    contactInput.getText().toString(), descriptionInput.getText().toString());
        }
    }
}
