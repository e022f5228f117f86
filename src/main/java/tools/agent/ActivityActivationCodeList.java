/*
 * Shows the activation codes bought by the current agent, fetched again each time the screen
 * resumes or is swiped down. loadCodes empties the list and posts a request with the agent name
 * and device IMEI, and onCodesLoaded parses the JSON array into CodeItems whose label gets a
 * prefix chosen from the code text. CodeAdapter renders straight from the shared codes list, and
 * tapping a row copies that code to the clipboard. The success and error callbacks both stop the
 * refresh spinner and dismiss the loading dialog.
 */
package tools.agent;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ir.zallemex.supermarket.App;
import ir.zallemex.supermarket.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.WrapContentLinearLayoutManager;
import tools.BaseActivity;
import tools.custom_views.MyRecyclerView;
import tools.AppUtils;

public class ActivityActivationCodeList extends BaseActivity {

    CodeAdapter adapter;
    MyRecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    Dialog progressDialog;
    /**
     * Backing list read by the adapter; loadCodes empties it and onCodesLoaded appends to it.
     */
    ArrayList<CodeItem> codes = new ArrayList<>();

    private void onCodesLoaded(String response) {
        // The spinner and dialog are stopped before parsing, so they end even when the body
        // returns early or throws.
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        AppUtils.dismissDialog(progressDialog);

        if (response == null) return;
        try {

            // The literal text "null" means there are no codes, so the list stays empty.
            if (!response.equals("null")) {
                JSONArray arr = new JSONArray(response);
                for (int a = 0; a < arr.length(); a++) {
                    JSONObject object = arr.getJSONObject(a);

                    CodeItem item = new CodeItem();
                    item.code = AppUtils.getString(object, "code");
                    item.label = item.code;
                    // "used" anywhere in the code wins over every other rule: it is stripped from
                    // the code so copying yields the bare code, and the label gets the prefix with
                    // the third buildPrefix flag set. Otherwise the first matching two-character
                    // start picks the prefix, so "g2ABC" keeps its code and gets the g2 label; a
                    // code matching none shows as itself.
                    if (item.code.contains("used")) {
                        item.code = item.code.replace("used", "");
                        item.label = AppUtils.buildPrefix(" (مصرف شده) ", false, true) + item.code;
                    } else if (item.code.startsWith("s1")) {
                        item.label = AppUtils.buildPrefix(" (نقره\u200cای یکساله) ", false, false) + item.code;
                    } else if (item.code.startsWith("s2")) {
                        item.label = AppUtils.buildPrefix(" (نقره\u200cای دوساله) ", false, false) + item.code;
                    } else if (item.code.startsWith("s3")) {
                        item.label = AppUtils.buildPrefix(" (نقره\u200cای نامحدود) ", false, false) + item.code;
                    } else if (item.code.startsWith("g1")) {
                        item.label = AppUtils.buildPrefix(" (طلایی یکساله) ", false, false) + item.code;
                    } else if (item.code.startsWith("g2")) {
                        item.label = AppUtils.buildPrefix(" (طلایی دوساله) ", false, false) + item.code;
                    } else if (item.code.startsWith("g3")) {
                        item.label = AppUtils.buildPrefix(" (طلایی نامحدود) ", false, false) + item.code;
                    }

                    codes.add(item);
                }
                // One refresh after the whole array has been added.
                adapter.notifyDataSetChanged();
            }

        } catch (JSONException e) {
            AppUtils.showToast(R.string.error_try_again);
            AppUtils.dismissDialog(progressDialog);

            AppUtils.logException(AppUtils.getTag(), e);
        }
    }

    /**
     * On a network error the list stays as loadCodes emptied it.
     */
    private void onCodesError(VolleyError error) {
        AppUtils.logError(error);
        AppUtils.dismissDialog(progressDialog);
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    private void onRefresh() {
        loadCodes();
    }

    /**
     * Without network the spinner is stopped and nothing is cleared; a failed permission check
     * also returns before anything changes.
     */
    void loadCodes() {

        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);

            return;
        }
        if (!AppUtils.checkPermission(this)) return;
        // Emptied before the request so a reload does not append duplicates.
        codes.clear();
        adapter.notifyDataSetChanged();

        // Kept in a field so both callbacks can dismiss it.
        progressDialog = AppUtils.showLoadingDialog(this);

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                "http://www.market.example/app/supermarket/actions.php",
                s -> onCodesLoaded(s),
                e -> onCodesError(e)) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("charset", "utf-8");
                map.put("action", "get_buyed_codes");
                map.put("agent_name", UserSession.userName);
                map.put("imei", AppUtils.getImei());
                return map;
            }
        };
        // 35 second timeout, one retry, backoff multiplier 1.0.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
        App.getRequestQueue().add(stringRequest, "");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);
        title = "لیست کدهای خریداری شده";

        // init views
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
        recyclerView = (MyRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        // init adapter
        adapter = new CodeAdapter();
        recyclerView.setAdapter(adapter);

        // listeners
        swipeRefresh.setOnRefreshListener(() -> onRefresh());
        swipeRefresh.setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from another screen fetches the list again.
        loadCodes();
    }

    static class CodeItem {
        String code;
        String label;
    }

    /**
     * Reads the activity's codes list directly; there is no copy of the data.
     */
    public class CodeAdapter extends RecyclerView.Adapter<CodeAdapter.CodeViewHolder> {

        class CodeViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            TextView titleView;

            CodeViewHolder(View view) {
                super(view);
                rootLayout = view.findViewById(R.id.lytRoot);
                titleView = view.findViewById(R.id.txtTitle);
                titleView.setTag("en");
                // The code text is left-aligned for Latin characters.
                titleView.setGravity(Gravity.LEFT);

                // The shared row layout's date and extra section are hidden because a code row
                // shows only its label.
                view.findViewById(R.id.txtDate).setVisibility(View.GONE);
                view.findViewById(R.id.lyt).setVisibility(View.GONE);
                AppUtils.applyFont(rootLayout);
            }
        }

        /**
         * Copies item.code, not the label, so the HTML prefix is never copied.
         */
        private void copyCode(CodeItem item, View view) {
            hideKeyboard();
            AppUtils.copyToClipboard(ActivityActivationCodeList.this, item.code);
            AppUtils.showToast(R.string.copied);
        }

        @Override
        public void onBindViewHolder(final CodeViewHolder holder, final int position) {
            CodeItem item = codes.get(position);

            // Labels may hold HTML from buildPrefix, so they are rendered through Html.fromHtml.
            holder.titleView.setText(Html.fromHtml(item.label));
            // Rebound on every bind so a recycled view copies the item it now shows.
            holder.rootLayout.setOnClickListener(v -> copyCode(item, v));
        }

        @Override
        public CodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(ActivityActivationCodeList.this);
            View view = inflater.inflate(R.layout.single_last_change, parent, false);
            return new CodeViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return codes.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
    }
}
