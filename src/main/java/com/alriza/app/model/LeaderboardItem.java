/*
 * Immutable leaderboard row: all fields are set once in the constructor, and the adapter reads
 * them through the getters.
 */
package com.alriza.app.model;

/** One user's row on the leaderboard; rank is the position in the server's answer. */
public class LeaderboardItem {
    private final int rank;
    private final int id;
    private final String username;
    private final int points;
    private final int storiesCompleted;

    public LeaderboardItem(int rank, int id, String username, int points, int storiesCompleted) {
        this.rank = rank;
        this.id = id;
        this.username = username;
        this.points = points;
        this.storiesCompleted = storiesCompleted;
    }

    public int getRank() {
        return rank;
    }

    public String getUsername() {
        return username;
    }

    public int getPoints() {
        return points;
    }

    public int getStoriesCompleted() {
        return storiesCompleted;
    }
}
