/*
 * Immutable leaderboard row holding the player's name, score and user id.
 */
package com.seltalix.sdk;

class FbScoreObj {
    final String name;
    final int score;
    final String id;

    FbScoreObj(String name, int score, String id) {
        this.name = name;
        this.score = score;
        this.id = id;
    }
}
