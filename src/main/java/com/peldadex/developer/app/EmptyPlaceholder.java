package com.peldadex.developer.app;

/**
 * Intentionally empty class.
 */
public final class EmptyPlaceholder {
}
