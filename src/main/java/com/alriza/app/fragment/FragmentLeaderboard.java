/*
 * Shows a pull-to-refresh ranking of users fetched as JSON, one row per entry with rank, id,
 * username, points and stories completed. The fragment and LeaderboardAdapter share one ArrayList.
 * Each successful load clears that list, refills it in response order and announces the change
 * with notifyDataSetChanged. Offline, error and empty results replace the list with a text
 * message.
 */
package com.alriza.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alriza.app.R;
import com.alriza.app.adapter.LeaderboardAdapter;
import com.alriza.app.model.LeaderboardItem;
import com.alriza.app.util.ApiClient;
import com.alriza.app.util.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLeaderboard extends Fragment {

    private RecyclerView rvLeaderboard;
    private SwipeRefreshLayout swipeRefresh;
    private TextView tvEmpty;
    private View loadingOverlay;
    
    private LeaderboardAdapter adapter;
    /**
     * Shared by reference with the adapter, so it is changed in place and never reassigned.
     */
    private ArrayList<LeaderboardItem> leaderboardList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_leaderboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        rvLeaderboard = view.findViewById(R.id.rvLeaderboard);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        tvEmpty = view.findViewById(R.id.tvEmpty);
        loadingOverlay = view.findViewById(R.id.loadingOverlay);
        
        adapter = new LeaderboardAdapter(leaderboardList);
        rvLeaderboard.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvLeaderboard.setAdapter(adapter);
        
        swipeRefresh.setColorSchemeResources(R.color.accent);
        // A pull reruns the load; loadLeaderboard turns the spinner off in the offline, success
        // and error paths alike.
        swipeRefresh.setOnRefreshListener(this::loadLeaderboard);
        
        loadLeaderboard();
    }

    private void loadLeaderboard() {
        // Without a network the error text replaces the list and no request is sent.
        if (!NetworkUtils.isNetworkAvailable(requireContext())) {
            swipeRefresh.setRefreshing(false);
            tvEmpty.setText(R.string.error_occurred);
            tvEmpty.setVisibility(View.VISIBLE);
            rvLeaderboard.setVisibility(View.GONE);
            return;
        }
        
        // The overlay covers only a load with no rows yet; refreshes over existing rows rely on
        // the pull spinner.
        if (leaderboardList.isEmpty()) {
            loadingOverlay.setVisibility(View.VISIBLE);
        }
        
        ApiClient.get("https://app.example/alriza/leaderboard.php", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                swipeRefresh.setRefreshing(false);
                loadingOverlay.setVisibility(View.GONE);
                
                try {
                    JSONObject obj = new JSONObject(response);
                    // A false success flag leaves the current rows and their visibility as they
                    // were; a missing field throws and reaches the catch.
                    if (obj.getBoolean("success")) {
                        JSONArray data = obj.getJSONArray("data");
                        // Cleared only once the response reports success, so failures keep the old
                        // ranking on screen.
                        leaderboardList.clear();
                        
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject item = data.getJSONObject(i);
                            // Rank comes from position in the response, not from points: the third
                            // element gets rank 3 whatever its score, so the server's ordering
                            // decides the ranking.
                            leaderboardList.add(new LeaderboardItem(
                                i + 1,
                                item.getInt("id"),
                                item.getString("username"),
                                item.getInt("points"),
                                item.getInt("stories_completed")
                            ));
                        }
                        
                        // An empty data array shows the no-data message instead of a blank list.
                        if (leaderboardList.isEmpty()) {
                            tvEmpty.setText("No data yet");
                            tvEmpty.setVisibility(View.VISIBLE);
                            rvLeaderboard.setVisibility(View.GONE);
                        } else {
                            tvEmpty.setVisibility(View.GONE);
                            rvLeaderboard.setVisibility(View.VISIBLE);
                            // One full refresh is enough because the adapter reads this same list.
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    tvEmpty.setText(R.string.error_occurred);
                    tvEmpty.setVisibility(View.VISIBLE);
                    rvLeaderboard.setVisibility(View.GONE);
                }
            }
            
            @Override
            public void onError(String error) {
                // Request failures hide both progress cues and show the same error text as the
                // offline path.
                swipeRefresh.setRefreshing(false);
                loadingOverlay.setVisibility(View.GONE);
                tvEmpty.setText(R.string.error_occurred);
                tvEmpty.setVisibility(View.VISIBLE);
                rvLeaderboard.setVisibility(View.GONE);
            }
        });
    }
}
