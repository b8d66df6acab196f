package com.elvovia.ad.internal.movie;

/**
 * The type in which the movie players keep their listener; MovieListener extends it.
 */
public interface PlayerListener {
}
