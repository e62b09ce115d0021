/*
 * Binds leaderboard rows into a RecyclerView. Each inflated row gets a view holder that looks up
 * its four text views once. Each bind fills those views from the item at the same position in the
 * shared list.
 */
package com.alriza.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alriza.app.R;
import com.alriza.app.model.LeaderboardItem;

import java.util.ArrayList;

/**
 * Shows each user's rank, username, points and stories completed. The list is kept by reference,
 * so the owner changes it in place and then notifies the adapter.
 */
public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.LeaderboardViewHolder> {

    /**
     * Must not be null, since getItemCount calls size() on it; the adapter never copies or
     * replaces it.
     */
    private ArrayList<LeaderboardItem> leaderboardList;

    public LeaderboardAdapter(ArrayList<LeaderboardItem> leaderboardList) {
        this.leaderboardList = leaderboardList;
    }

    @NonNull
    @Override
    public LeaderboardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are resolved.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_leaderboard, parent, false);
        return new LeaderboardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LeaderboardViewHolder holder, int position) {
        LeaderboardItem item = leaderboardList.get(position);
        // Rank, points and stories get fixed decorations, e.g. rank 1 with 10 points and 1 story
        // shows "#1", "10 poin" and "1 cerita".
        holder.tvRank.setText("#" + item.getRank());
        holder.tvUsername.setText(item.getUsername());
        holder.tvPoints.setText(item.getPoints() + " poin");
        holder.tvStoriesCompleted.setText(item.getStoriesCompleted() + " cerita");
    }

    @Override
    public int getItemCount() {
        return leaderboardList.size();
    }

    /**
     * Caches the row's text views so rebinding a recycled row needs no findViewById calls.
     */
    static class LeaderboardViewHolder extends RecyclerView.ViewHolder {
        TextView tvRank, tvUsername, tvPoints, tvStoriesCompleted;

        LeaderboardViewHolder(@NonNull View itemView) {
            super(itemView);
            tvRank = itemView.findViewById(R.id.tvRank);
            tvUsername = itemView.findViewById(R.id.tvUsername);
            tvPoints = itemView.findViewById(R.id.tvPoints);
            tvStoriesCompleted = itemView.findViewById(R.id.tvStoriesCompleted);
        }
    }
}
